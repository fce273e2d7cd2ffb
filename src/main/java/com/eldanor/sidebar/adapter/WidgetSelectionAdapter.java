/*
 * Shows the widget catalog as selectable preview cards, followed by one extra "more" card that
 * invites the user to request a widget by email. At construction the adapter records the types
 * already on the dashboard. When hosted by SidebarInfoWidgetSelection, those entries show a check
 * mark and the rest show an add button that reports the chosen type to the
 * WidgetSelectionListener. In any other host the cards are plain previews without either control.
 */
package com.eldanor.sidebar.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.WidgetType;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.ui.SidebarInfoWidgetSelection;

import java.util.ArrayList;
import java.util.List;

public class WidgetSelectionAdapter extends RecyclerView.Adapter<WidgetSelectionAdapter.WidgetSelectionViewHolder> {
    private WidgetCatalog catalog;
    private SidebarWidgetStore store;

    private WidgetSelectionListener listener;
    private Context context;

    /**
     * Snapshot of the dashboard's widget types taken in the constructor; it is not updated when a
     * widget is added later.
     */
    private List<WidgetType> selectedTypes;

    public WidgetSelectionAdapter(Context context, WidgetSelectionListener listener) {
        this.catalog = WidgetCatalog.getInstance(context);
        this.store = new SidebarWidgetStore(context);
        this.listener = listener;
        this.context = context;

        selectedTypes = new ArrayList<>(store.getWidgets().size());

        for(DashboardWidget widget : store.getWidgets()) {
            selectedTypes.add(widget.getWidgetType());
        }
    }

    @Override
    public WidgetSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public WidgetSelectionViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_preview, parent, false);
        return new WidgetSelectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WidgetSelectionViewHolder holder, int position) {
        bindWidget(holder, position);
    }

    /**
     * The last position is the "more" card; for example, five catalog entries give six rows, and
     * position 5 binds the request card.
     */
    public void bindWidget(WidgetSelectionViewHolder holder, int position) {
        if(position + 1 == getItemCount()) {
            bindMoreItem(holder);
        }
        else {
            final WidgetInfo info = catalog.getWidgets().get(position);

            String title = info.getTitle();
            String description = info.getDescription();
            Integer icon = info.getIconRes();

            holder.title.setText(title);
            holder.summary.setText(description);
            // Cleared and made visible again because a holder last used for the "more" card would
            // otherwise keep its mail listener and hidden container.
            holder.summary.setOnClickListener(null);
            holder.icon.setVisibility(ImageView.VISIBLE);
            holder.container.setVisibility(View.VISIBLE);

            // A non-positive id means no icon, and the transparent color clears any image left
            // over from a reused holder.
            if(icon > 0) holder.icon.setImageResource(icon);
            else holder.icon.setImageResource(android.R.color.transparent);

            // Whether the add and check controls appear depends on the hosting activity, read from
            // the row's own context.
            if(holder.itemView.getContext() instanceof SidebarInfoWidgetSelection) {
                if(selectedTypes.contains(info.getType())) {
                    holder.addButton.setVisibility(View.GONE);
                    holder.check.setVisibility(View.VISIBLE);
                }
                else {
                    View.OnClickListener addListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // info is final, so each button reports the type of the entry it was
                            // bound to.
                            listener.onWidgetSelected(info.getType());
                        }
                    };

                    holder.addButton.setOnClickListener(addListener);
                    holder.addButton.setVisibility(View.VISIBLE);
                    holder.check.setVisibility(View.GONE);
                }
            }
            else {
                holder.addButton.setVisibility(View.GONE);
                holder.check.setVisibility(View.GONE);
            }
        }
    }

    private void bindMoreItem(WidgetSelectionViewHolder holder) {
        holder.container.setVisibility(View.GONE);

        holder.title.setText(context.getString(R.string.widget_selection_more_title));

        String summary = context.getString(R.string.widget_selection_more_summary);

        // The summary string is parsed as HTML before it is displayed.
        holder.summary.setText(Html.fromHtml(summary));
        holder.summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] recipients = {context.getString(R.string.about_contact_mail)};

                try {
                    // SENDTO with a bare mailto: URI is matched by email apps, while the recipient
                    // and subject travel as extras.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "ACI Sidebar: Widget Request");
                    intent.putExtra(Intent.EXTRA_EMAIL, recipients);

                    // Starting only when some app resolves the intent avoids an exception when no
                    // mail app is installed; any other failure shows a toast and is logged.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "could not prepare email", Toast.LENGTH_LONG).show();
                    Log.w("WidgetSelectionAdapter", "could not open mail app", e);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return catalog.getWidgets().size() + 1; // +1 for 'more'
    }

    public class WidgetSelectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView summary;
        public ImageView icon;
        public ImageView check;

        public View container;

        public Button addButton;

        public WidgetSelectionViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.widgetPreviewHeader);
            summary = (TextView) itemView.findViewById(R.id.widgetPreviewDescription);
            icon = (ImageView) itemView.findViewById(R.id.imageView);
            check = (ImageView) itemView.findViewById(R.id.imageCheck);

            addButton = (Button) itemView.findViewById(R.id.addWidget);

            container = itemView.findViewById(R.id.widgetPicContainer);
        }
    }

    /**
     * Receives the type of the entry whose add button was tapped.
     */
    public interface WidgetSelectionListener {
        void onWidgetSelected(WidgetType widgetType);
    }
}
