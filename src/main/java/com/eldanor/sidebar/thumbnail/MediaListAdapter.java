/*
 * Shows media thumbnails in a RecyclerView by wrapping a ResourceCursorAdapter that inflates and
 * binds rows from a MediaStore cursor. Each bind reads the row's media type, id and path, cancels
 * any load still pending on the recycled holder, and starts a ThumbnailTask. Without premium, rows
 * from position 5 onward are not bound and show a premium label instead. Clicks go to a listener
 * held in a static field that all instances share.
 */
package com.eldanor.sidebar.thumbnail;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.Utils;
import com.makeramen.roundedimageview.RoundedImageView;

public class MediaListAdapter extends RecyclerView.Adapter<MediaListAdapter.ThumbnailViewHolder> {

	private Context context;

	/**
	 * Adapter to handle loading the {@link Cursor}
	 */
	private ResourceCursorAdapter cursorAdapter;

	// Listener to handle the click events
	private static ItemClickListener clickListener;	

	/**
	 * Constructor for {@link MediaListAdapter}
	 */
	public MediaListAdapter(final Context context, int resource, Cursor cursor) {
		super();
		this.context = context;

		// register a content observer on the cursor
		cursorAdapter = new ResourceCursorAdapter(context, resource, cursor, ResourceCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

			@Override
			public View newView(Context context,
					Cursor cursor, ViewGroup parent) {
				View view = super.newView(context, cursor, parent);
				// This tagged holder is the one bindView and resetView read for load state, not
				// the holder RecyclerView tracks.
				view.setTag(new ThumbnailViewHolder(view));
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				ThumbnailViewHolder holder = (ThumbnailViewHolder) view.getTag();

				final int type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
				final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
				final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

				// A recycled view may still be loading an earlier row. Cancelling both the
				// MediaStore request and the task keeps the old bitmap from landing on the new
				// row.
				if (holder.loadTask != null) {
					cancelThumbnail(holder.mediaType, holder.mediaId);
					holder.loadTask.cancel(true);
				}

				holder.mediaId = id;
				holder.mediaType = type;

				// Cleared so the previous row's image is not seen while the new task runs.
				holder.image.setImageBitmap(null);
				holder.image.setVisibility(View.VISIBLE);
				holder.playIcon.setVisibility(View.GONE);
				holder.premiumLabel.setVisibility(View.GONE);

				ThumbnailTask task = new ThumbnailTask(context, holder.image, type, id, path, holder.playIcon);
				task.execute();
				holder.loadTask = task;
			}
		};
	}

	/**
	 * Only image and video types have a MediaStore thumbnail request to cancel; other types are
	 * ignored.
	 */
	private void cancelThumbnail(int type, long thumbId) {
		if (type ==  MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
			MediaStore.Images.Thumbnails.cancelThumbnailRequest(context.getContentResolver(), thumbId);
		} else if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			MediaStore.Video.Thumbnails.cancelThumbnailRequest(context.getContentResolver(), thumbId);
		}
	}

	public void setClickListener(ItemClickListener listener) {
		// The field is static, so this replaces the listener for every adapter and holder.
		clickListener = listener;
	}

	@Override
	public ThumbnailViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = cursorAdapter.newView(context, cursorAdapter.getCursor(), viewGroup);
		// A second holder is built on the same view. Its constructor sets the click listener last,
		// so clicks report through the holder RecyclerView positions, while the tag keeps the
		// first one.
		return new ThumbnailViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ThumbnailViewHolder holder, int position) {
		// Example: without premium and with 8 cursor rows, positions 0–4 bind thumbnails and
		// positions 5–8 show the premium label.
		if (!Utils.isPremium(context) && position >= 5) {
			resetView(position, holder.itemView);
		} else {
			// The shared cursor must be positioned before bindView reads its columns.
			cursorAdapter.getCursor().moveToPosition(position);
			cursorAdapter.bindView(holder.itemView, context, cursorAdapter.getCursor());
		}
	}

	private void resetView(int position, View v) {
		ThumbnailViewHolder holder = (ThumbnailViewHolder) v.getTag();
		if (holder.loadTask != null) {
			cancelThumbnail(holder.mediaType, holder.mediaId);
			holder.loadTask.cancel(true);
		}
		holder.image.setImageBitmap(null);
		holder.image.setVisibility(View.GONE);
		holder.playIcon.setVisibility(View.GONE);
		holder.premiumLabel.setVisibility(View.VISIBLE);
	}

	public void swapCursor(Cursor cursor) {
		// CursorAdapter.changeCursor closes the old cursor. Then every row is rebound.
		cursorAdapter.changeCursor(cursor);
		notifyDataSetChanged();
	}

	public Cursor getCursorAt(int position) {
		// This moves the same cursor the adapter binds from, so read it before another bind
		// repositions it.
		cursorAdapter.getCursor().moveToPosition(position);
		return cursorAdapter.getCursor();
	}

	@Override
	public int getItemCount() {
		int count = cursorAdapter.getCount();
		// Example: 3 rows return 3; 8 rows without premium return 9, the extra position holding a
		// premium label.
		if (Utils.isPremium(context) || count < 5) {
			return count;
		} else {
			return count + 1;
		}
	}

	/**
	 * ViewHolder for the MediaListAdapter
	 */
	public static class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		/** The {@link ImageView} holding the image */
		public RoundedImageView image;

		public ImageView playIcon;

		public TextView premiumLabel;
		
		/** Stores the {@link AsyncTask} used to load the thumbnail */
		protected AsyncTask loadTask;

		public int mediaId;
		public int mediaType;

		/**
		 * Constructor for {@link ThumbnailViewHolder}
		 */
		public ThumbnailViewHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			this.image = (RoundedImageView) view.findViewById(R.id.widget_media_image);
			this.playIcon = (ImageView) view.findViewById(R.id.widget_media_play);
			this.premiumLabel = (TextView) view.findViewById(R.id.get_premium);			
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns NO_POSITION (−1) if the item was removed before the click
			// is handled.
			clickListener.onItemClick(getAdapterPosition(), view);
		}

	}

	/**
	 * Receives clicks on the list items
	 */
	public interface ItemClickListener {

		public void onItemClick(int position, View v);

	}

}
