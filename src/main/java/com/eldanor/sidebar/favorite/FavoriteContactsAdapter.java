/*
 * Binds contact cursor rows into list rows or grid cells, each with a name, a photo and a
 * checkbox, and tracks the ticked contacts as string ids. Ticking and unticking edit the list
 * passed to setSelectedIds directly. After each click, the SelectionChangeListener receives the
 * new count. When Utils.isPremium is false, any tick beyond five entries is refused, and a dialog
 * offers to open ExtendedVersionActivity.
 */
package com.eldanor.sidebar.favorite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.ui.ExtendedVersionActivity;
import com.eldanor.sidebar.util.AppUtils;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.ImageUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Collections;
import java.util.List;

/**
 * Main adapter for Contact selection dialog
 */

public class FavoriteContactsAdapter extends ResourceCursorAdapter {
    /**
     * The default is an immutable empty list. setSelectedIds must supply a mutable list before the
     * first tick, because add throws on this default.
     */
    private List<String> selectedIds = Collections.emptyList();
    /**
     * Must be set before any checkbox click, since the click handler calls it without a null
     * check.
     */
    private SelectionChangeListener changeListener;
    private boolean extendedVersion = false;

    public FavoriteContactsAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c, FLAG_REGISTER_CONTENT_OBSERVER);

        extendedVersion = Utils.isPremium(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The holder caches the child lookups once per inflated view, so bindView can reuse
        // recycled views without calling findViewById again.
        View rowView = super.newView(context, cursor, parent);

        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) rowView.findViewById(R.id.contact_name);
        holder.image = (RoundedImageView) rowView.findViewById(R.id.contact_image);
        holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
        holder.container = (ViewGroup) rowView.findViewById(R.id.itemContainer);
        rowView.setTag(holder);

        return rowView;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        // The indexes follow ContactSelectionDialog's CONTACT_PROJECTION order (3 thumbnail, 2
        // name, 0 id).
        final String thumbUri = cursor.getString(3);
        final String name = cursor.getString(2);
        final int contactId = cursor.getInt(0);
        // Ids are stored and compared as strings, so contact 42 is kept as "42".
        final String id = String.valueOf(contactId);

        holder.name.setText(name);
        holder.checkBox.setChecked(selectedIds.contains(id));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                // The checkbox has already toggled by the time onClick runs, so isChecked reports
                // the new state.
                if (checkBox.isChecked()) {
                    // the free version allows at most 5 favorites
                    if (!extendedVersion && selectedIds.size() >= 5) {
                        // For example, with five ids stored, ticking a sixth shows the dialog and
                        // unticks the box, and the listener still receives 5.
                        showExtendedVersionDialog();
                        checkBox.setChecked(false);
                    } else {
                        selectedIds.add(id);
                    }
                } else {
                    if (selectedIds.contains(id)) {
                        // id is a String, so this is remove(Object): it removes by value, not by
                        // index.
                        selectedIds.remove(id);
                    }
                }

                changeListener.onSelectionChanged(selectedIds.size());
            }
        });

        // When no bitmap is found, the row falls back to a themed placeholder. Clearing the image
        // bitmap keeps a recycled row from still showing the previous contact's photo.
        Bitmap bitmap = ImageUtils.loadBitmapOrContactPhoto(thumbUri, contactId, context);
        if (bitmap == null) {
            holder.image.setImageBitmap(null);
            holder.image.setBackgroundResource(AppUtils.getResourceIdFromAttr(context, R.attr.theme_icon_person_large));
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            holder.image.setImageBitmap(bitmap);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the item goes through the checkbox's own click handler, so the
                // limit and the listener apply the same way.
                holder.checkBox.performClick();
            }
        });
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setChangeListener(SelectionChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Uses the context given to the constructor, and fills the message with "5" as its format
     * argument.
     */
    public void showExtendedVersionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(String.format(mContext.getString(R.string.widget_fav_contact_go_pro), String.valueOf(5)));
        builder.setPositiveButton(R.string.widget_fav_contact_go_pro_details, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, ExtendedVersionActivity.class);
                mContext.startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private class ViewHolder {
        public TextView name;
        public RoundedImageView image;
        public CheckBox checkBox;
        public ViewGroup container;
    }

    public interface SelectionChangeListener {
        public void onSelectionChanged(int selectedCount);
    }
}
