/*
 * Shows the shared credits list as cards in a RecyclerView, one row for each Credit held by the
 * CreditsRepository singleton. onCreateViewHolder inflates a row and wraps its views in a
 * CreditsViewHolder; onBindViewHolder fills that holder from the credit at the same index and
 * hides the summary or icon when a credit has none. Tapping a card passes the credit's URL to
 * whatever app handles a view intent.
 */
package com.eldanor.sidebar.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.CreditsViewHolder> {
    /**
     * Used to start the view intent on a card click, so it must be able to start activities.
     */
    private Context context;

    private CreditsRepository repository;

    public CreditsAdapter(Context context) {

        this.context = context;
        repository = CreditsRepository.getInstance();
    }

    @Override
    public CreditsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public CreditsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_credits_list_item, parent, false);

        return new CreditsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CreditsViewHolder holder, int position) {
        bindCredit(holder, position);
    }

    /**
     * Each branch below sets visibility explicitly because RecyclerView reuses holders, and a
     * recycled row would otherwise keep the previous credit's summary, icon state or listener.
     */
    public void bindCredit(CreditsViewHolder holder, int position) {
        final CreditsRepository.Credit credit = repository.getCredits().get(position);

        holder.title.setText(credit.getTitle());

        // GONE takes the summary out of the layout, so a credit without one shows only its title.
        if(TextUtils.isEmpty(credit.getSummary())) {
            holder.summary.setText("");
            holder.summary.setVisibility(View.GONE);
        }
        else {
            holder.summary.setText(credit.getSummary());
            holder.summary.setVisibility(View.VISIBLE);
        }

        // -1 is Credit's default iconRes and means no icon was set; INVISIBLE keeps the image's
        // space so the rows stay aligned.
        if(credit.getIconRes() == -1) {
            holder.image.setVisibility(View.INVISIBLE);
        }
        else {
            holder.image.setImageResource(credit.getIconRes());
            holder.image.setVisibility(View.VISIBLE);
        }

        // The final credit is captured here, so each card opens the URL of the credit it was last
        // bound to.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(credit.getUrl()));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Guarded so that a null list counts as zero rows.
        return repository.getCredits() == null ? 0 : repository.getCredits().size();
    }

    /**
     * Looks up each child view once when the row is inflated, so binding makes no findViewById
     * calls.
     */
    public class CreditsViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView summary;
        public TextView url;

        public ImageView image;

        public CardView card;

        public CreditsViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.credits_title);
            summary = (TextView) itemView.findViewById(R.id.credits_summary);
            url = (TextView) itemView.findViewById(R.id.credits_url);

            image = (ImageView) itemView.findViewById(R.id.credits_image);

            card = (CardView) itemView.findViewById(R.id.credits_card_view);
        }
    }
}
