/*
 * Shows the newest images and videos from shared storage in a horizontal list. createView builds
 * the views, shows the progress indicator and starts the permission check. A grant leads to
 * onPermissionsGranted, which starts a CursorLoader whose result onLoadFinished hands to
 * MediaListAdapter; a denial shows a tappable permission message instead. Item taps go through
 * ItemClickHandler to onItemClicked, which opens the item in a viewer or, beyond the fifth row
 * without premium, the extended-version screen.
 */
package com.eldanor.sidebar.widget;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.model.DashboardWidget;
import com.eldanor.sidebar.thumbnail.MediaListAdapter;
import com.eldanor.sidebar.ui.ExtendedVersionActivity;
import com.eldanor.sidebar.util.PermissionUtils;
import com.eldanor.sidebar.util.Utils;

public class MediaWidget extends BaseWidget implements LoaderManager.LoaderCallbacks<Cursor>, PermissionUtils.PermissionCallback {

    /**
     * Projection for the loader; onItemClicked reads MEDIA_TYPE and _ID from it to build the
     * viewer URI.
     */
    private static final String[] MEDIA_COLUMNS = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.TITLE
    };

    private RecyclerView mediaList;
    private MediaListAdapter adapter;
    private TextView permissionInfo;
    private TextView emptyView;
    private ItemClickHandler itemClickListener = new ItemClickHandler();

    /**
     * Loader id taken from Utils.getOrAssignId with a key made of the class name and the dashboard
     * widget id, so each dashboard widget asks with its own key.
     */
    int loaderId;

    public MediaWidget(AppCompatActivity activity, DashboardWidget dashboardWidget) {
        super(activity, dashboardWidget);
        adapter = new MediaListAdapter(getContext(), R.layout.widget_media_list_item, null);
        loaderId = Utils.getOrAssignId(getClass().getSimpleName() + getDashboardWidget().getId());
    }

    @Override
    public View createView() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.widget_media, null, true);
        adapter.setClickListener(itemClickListener);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mediaList = (RecyclerView) root.findViewById(R.id.widget_media_list);
        mediaList.setLayoutManager(mLayoutManager);
        mediaList.setAdapter(adapter);

        permissionInfo = (TextView) root.findViewById(R.id.permissionInfoText);
        permissionInfo.setVisibility(View.GONE);
        // After a denial the permission message is visible, and tapping it repeats the request
        // with the same permissions and request code.
        permissionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtils.requestPermissions((AppCompatActivity)getContext(), getPermissions(), getRequestCode());
            }
        });

        emptyView = (TextView) root.findViewById(R.id.widget_media_no_data);
        emptyView.setVisibility(View.GONE);
        // The progress indicator stays up until onLoadFinished, onLoaderReset or onPermissionsDenied hides
        // it.
        setProgressVisible(true);
        PermissionUtils.checkAndRequest((AppCompatActivity)getContext(), this);
        return root;
    }

    @Override
    public void onPermissionsGranted() {
        permissionInfo.setVisibility(View.GONE);
        ((AppCompatActivity)getContext()).getSupportLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onPermissionsDenied() {
        // Drops any cursor already shown and hides the empty message so only the permission prompt
        // is visible.
        adapter.swapCursor(null);
        setProgressVisible(false);
        permissionInfo.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the external volume's Files table, which holds every media type, filtered below
        // to images and videos.
        Uri uri = MediaStore.Files.getContentUri("external");
        // Newest first; without premium a limit 5 suffix is appended to the sort order to cap the
        // rows at five.
        String sort = Utils.isPremium(getContext()) ? "date_added desc" : "date_added desc limit 5";
        return new CursorLoader(getContext(),
                uri,
                MEDIA_COLUMNS,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null,
                sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is treated like an empty one: the list is hidden and the no-data message
        // shown.
        if (data == null || data.getCount() == 0) {
            mediaList.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            mediaList.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        adapter.swapCursor(data);
        setProgressVisible(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter must stop using it.
        adapter.swapCursor(null);
        setProgressVisible(false);
    }

    @Override
    public String[] getPermissions() {
        return new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    @Override
    public int getRequestCode() {
        return 4;
    }

    private class ItemClickHandler implements MediaListAdapter.ItemClickListener {
        @Override
        public void onItemClick(int position, View view) {
            onItemClicked(position, view);
        }
    }

    private void onItemClicked(int position, View view) {

        // Without premium, positions 5 and beyond open the extended-version screen instead of the
        // media; for example position 5, the sixth row, never reaches the cursor lookup.
        if (!Utils.isPremium(getContext()) && position >= 5) {
            Intent intent = new Intent(getContext(), ExtendedVersionActivity.class);
            getContext().startActivity(intent);
            return;
        }

        // The adapter's cursor for the clicked row supplies MEDIA_TYPE, which picks the Images or
        // Video collection, and _ID, which is appended to it; an image with id 42 becomes the
        // Images URI plus /42. Any other type opens nothing.
        Cursor cursor = adapter.getCursorAt(position);
        int type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        Uri uri;
        switch (type) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
                break;
            default:
                return;
        }
        // ACTION_VIEW on the content URI lets whichever app handles it show the item.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        getContext().startActivity(intent);
    }
}
