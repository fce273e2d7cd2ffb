/*
 * Shows contacts from a cursor in a RecyclerView by delegating row inflation and binding to a
 * wrapped ResourceCursorAdapter. One extra row past the last cursor row is drawn as an add button.
 * The constructor reads preferences once: the name display mode, the icon size and the text style.
 * Binding reads cursor columns by index: 0 is the contact id, 2 the name and 3 the photo uri.
 * Every method moves the same shared cursor, so a caller must read a row before another call
 * repositions it.
 */
package com.eldanor.sidebar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.AppUtils;
import com.eldanor.sidebar.util.ImageUtils;
import com.eldanor.sidebar.util.Preferences;
import com.eldanor.sidebar.util.listeners.ContactItemClickListener;
import com.makeramen.roundedimageview.RoundedImageView;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> {

    private Context context;
    private ResourceCursorAdapter cursorAdapter;
    private ContactItemClickListener clickListener;
    /**
     * 1 always shows names, -1 always hides them, and any other value shows a name only when the
     * contact has no photo uri; the constructor overwrites this default.
     */
    private int displayMode = 1;
    private int iconSize;
    private int textStyle;

    public ContactAdapter(Context context, int layout, Cursor cursor, ContactItemClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;

        Preferences prefs = Preferences.getInstance();
        displayMode = prefs.getContactShowNameMode(context);
        if (prefs.isContactIconSmall(context)) {
            iconSize = context.getResources().getDimensionPixelSize(R.dimen.contact_sidebar_icon_size_small);
            textStyle = R.style.StyleSidebarTextSmallSize;
        } else {
            iconSize = context.getResources().getDimensionPixelSize(R.dimen.contact_sidebar_icon_size_normal);
            textStyle = R.style.StyleSidebarTextNormalSize;
        }

        // newView and bindView hold all row logic, so onCreateViewHolder and onBindViewHolder
        // simply forward to this adapter.
        cursorAdapter = new ResourceCursorAdapter(context, layout, cursor, ResourceCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View itemView = super.newView(context, cursor, parent);
                // The tagged holder is the one bindView reads; the holder returned by
                // onCreateViewHolder wraps the same view.
                itemView.setTag(new ContactViewHolder(itemView));
                return itemView;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ContactViewHolder holder = (ContactViewHolder) view.getTag();

                // getItemCount here is the outer adapter's, one more than the cursor count.
                // onBindViewHolder's move to that last position fails and leaves the cursor just
                // past the end, so its position equals the count. For example, with 5 contacts,
                // row 5 is the add button.
                if (cursor.getPosition() == getItemCount() - 1) { // empty entry (add button)
                    holder.addButton.setVisibility(View.VISIBLE);
                    holder.iconView.setVisibility(View.GONE);
                    holder.nameView.setVisibility(View.GONE);

                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.sidebar_item_fade_in);
                    // Delays the add button's fade-in by 100 ms.
                    anim.setStartOffset(100);
                    holder.addButton.startAnimation(anim);

                } else {
                    holder.addButton.setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.nameView.setVisibility(View.VISIBLE);

                    // photo uri
                    String photoUri = cursor.getString(3);
                    String name = cursor.getString(2);
                    long contactId = cursor.getLong(0);

                    // name
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        holder.nameView.setTextAppearance(textStyle);
                    }
                    else {
                        holder.nameView.setTextAppearance(context, textStyle);
                    }
                    holder.nameView.setText(name);
                    // check name display mode and set proper visibility
                    if (displayMode == 1) {
                        holder.nameView.setVisibility(View.VISIBLE);

                    } else if (displayMode == -1) {
                        holder.nameView.setVisibility(View.GONE);

                    } else { // optional display mode then hide name if image is available
                        // For example, with mode 0 a contact with a photo shows only the picture,
                        // and one without shows its name.
                        holder.nameView.setVisibility(TextUtils.isEmpty(photoUri) ? View.VISIBLE : View.GONE);
                    }

                    // icon image
                    ViewGroup.LayoutParams params = holder.iconView.getLayoutParams();
                    // The holder may be recycled after a size preference change, so the icon size
                    // is set on every bind.
                    params.height = iconSize;
                    params.width = iconSize;
                    Bitmap bitmap = ImageUtils.loadBitmapOrContactPhoto(photoUri, contactId, context);
                    // No photo: any recycled bitmap is cleared and the theme's person icon is
                    // shown centred as the background.
                    if (bitmap == null) {
                        holder.iconView.setImageBitmap(null);

                        int defaultUserImageId = AppUtils.getResourceIdFromAttr(context, R.attr.theme_icon_person_large);
                        holder.iconView.setBackgroundResource(defaultUserImageId);
                        holder.iconView.setScaleType(ImageView.ScaleType.CENTER);
                    } else { // set contact image
                        holder.iconView.setImageBitmap(bitmap);
                        holder.iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
            }
        };
    }

    /**
     * Returns the cursor position of the first name whose trimmed first character matches letter,
     * ignoring case, for example "b" with names anna, Bob gives 1. It returns -1 when no cursor or
     * rows exist or nothing matches, and 0 for "#". As a side effect the cursor stays at the match
     * or past the end.
     */
    public int findPositionForLetter(String letter) {
        int position = 0;

        if (cursorAdapter.getCursor() == null || cursorAdapter.getCursor().getCount() == 0)
            return -1;

        if (letter.equalsIgnoreCase("#"))
            return position;

        // -1 when no name starts with the letter
        position = -1;
        // Moving before the first row lets the loop's first moveToNext land on row 0.
        cursorAdapter.getCursor().moveToPosition(-1);
        while (cursorAdapter.getCursor().moveToNext()) {
            String item = cursorAdapter.getCursor().getString(2);
            if (!TextUtils.isEmpty(item) && item.trim().substring(0, 1).equalsIgnoreCase(letter)) {
                position = cursorAdapter.getCursor().getPosition();
                break;
            }
        }

        return position;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflation goes through the cursor adapter so the view gets its tagged holder; the click
        // listener is attached once per view here.
        View itemView = cursorAdapter.newView(context, cursorAdapter.getCursor(), parent);
        itemView.setOnClickListener(clickListener);

        return new ContactViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        // For the add-button position this move fails and leaves the cursor past the end, which
        // bindView detects.
        cursorAdapter.getCursor().moveToPosition(position);
        cursorAdapter.bindView(holder.itemView, context, cursorAdapter.getCursor());
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RoundedImageView iconView;
        Button addButton;

        public ContactViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.contact_name);
            iconView = (RoundedImageView) itemView.findViewById(R.id.contact_image);
            addButton = (Button) itemView.findViewById(R.id.contact_add);
        }
    }

    /**
     * CursorAdapter.changeCursor closes the old cursor; the RecyclerView is then told to redraw,
     * since the wrapped adapter does not notify it.
     */
    public void changeCursor(Cursor cursor) {
        cursorAdapter.changeCursor(cursor);
        notifyDataSetChanged();
    }

    /**
     * Returns the shared cursor moved to position, not a copy, so it must be read before anything
     * else moves it.
     */
    public Cursor getCursorAt(int position) {
        cursorAdapter.getCursor().moveToPosition(position);
        return getCursor();
    }

    public Cursor getCursor() {
        return cursorAdapter.getCursor();
    }

    @Override
    public int getItemCount() {
        // Adds one row for the add button; with no cursor or a closed one the count is 0, so the
        // button is hidden too.
        return cursorAdapter == null || // null exception prone
                cursorAdapter.getCursor() == null || // null exception prone
                cursorAdapter.getCursor().isClosed() ? 0 : cursorAdapter.getCursor().getCount() + 1;
    }
}
