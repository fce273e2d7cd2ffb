/*
 * Shows favorite contacts in a RecyclerView, followed by one trailing add cell whose tap calls
 * AddClickListener. Tapping a contact cell shows its name and photo and opens the system quick
 * contact card. Drag moves and swipe removals arrive through
 * SwipeDragCallback.ItemMoveSwipeListener. Each one changes the items list and is mirrored in
 * ItemStore through the items' WidgetConfig objects.
 */
package com.eldanor.sidebar.favorite;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.ItemStore;
import com.eldanor.sidebar.util.AppUtils;
import com.eldanor.sidebar.util.ImageUtils;
import com.eldanor.sidebar.util.recyclerview.SwipeDragCallback;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoriteContactsRecyclerAdapter extends RecyclerView.Adapter<FavoriteContactsRecyclerAdapter.ItemViewHolder> implements SwipeDragCallback.ItemMoveSwipeListener {
    /**
     * setItems stores the passed list itself, so moves and swipes also change the caller's list.
     */
    private List<FavoriteContactItem> items = new ArrayList<>();
    private Context context;
    private AddClickListener listener;

    public FavoriteContactsRecyclerAdapter(Context context, AddClickListener addClickListener) {
        this.context = context;
        listener = addClickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_fav_contact_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The last position always holds the add cell; with no items, that is position 0.
        if (position == getItemCount() - 1) { // the end
            bindAddButton(holder);
        } else {
            final FavoriteContactItem item = items.get(position);

            // Visibilities are reset on every bind, because a holder that last showed the add cell
            // can be reused for a contact.
            holder.addButton.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.VISIBLE);
            holder.nameText.setVisibility(View.VISIBLE);

            holder.nameText.setText(item.getDisplayName());

            Bitmap bitmap = ImageUtils.loadBitmapOrContactPhoto(item.getThumbnailUri(), item.getContactId(), context);
            if (bitmap == null) {
                holder.photoView.setImageBitmap(null);
                holder.photoView.setBackgroundResource(AppUtils.getResourceIdFromAttr(context, R.attr.theme_icon_person_large));
                holder.photoView.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                holder.photoView.setImageBitmap(bitmap);
                holder.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.root.setOnClickListener(new ContactClickListener(item));
        }
    }

    private void bindAddButton(ItemViewHolder holder) {
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onAddClicked();
            }
        });
        holder.addButton.setVisibility(View.VISIBLE);
        holder.photoView.setVisibility(View.GONE);
        holder.nameText.setVisibility(View.GONE);
    }

    public void setItems(List<FavoriteContactItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // one extra slot for the add button
        return items != null ? items.size() + 1 : 1;
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Both positions must fall inside items, so the add cell at index items.size() is never
        // moved and never used as a target; with 3 items, a move to 3 is ignored.
        if (items.size() > Math.max(fromPosition, toPosition)) {
            // Moves the item by adjacent swaps, which keeps the others in order. For example,
            // [A,B,C] moved from 0 to 2 becomes [B,A,C], then [B,C,A]. Each swap is repeated in
            // ItemStore on the two configs just exchanged.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                    ItemStore.getInstance(context).swapItems(items.get(i).getWidgetConfig(), items.get(i + 1).getWidgetConfig());
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                    ItemStore.getInstance(context).swapItems(items.get(i).getWidgetConfig(), items.get(i - 1).getWidgetConfig());
                }
            }
            // A single notification after all swaps matches the final order.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onItemSwiped(int position) {
        // Mirrored in ItemStore as moves are, so the favourite stays removed after a reload.
        ItemStore.getInstance(context).removeItem(items.remove(position).getWidgetConfig());
        notifyItemRemoved(position);
    }

    private class ContactClickListener implements View.OnClickListener {
        FavoriteContactItem item;

        public ContactClickListener(FavoriteContactItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The lookup URI combines the contact id and lookup key. The card is anchored to the
            // tapped view in large mode, and the null argument excludes no data kinds.
            Uri lookupUri = ContactsContract.Contacts.getLookupUri(item.getContactId(), item.getLookupKey());
            ContactsContract.QuickContact.showQuickContact(
                    context,
                    v,
                    lookupUri,
                    ContactsContract.QuickContact.MODE_LARGE,
                    null
            );
        }
    }

    public interface AddClickListener {
        public void onAddClicked();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView nameText;
        public RoundedImageView photoView;
        public View addButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            nameText = (TextView) root.findViewById(R.id.contact_name);
            photoView = (RoundedImageView) root.findViewById(R.id.contact_image);
            addButton = root.findViewById(R.id.item_add);
        }
    }
}
