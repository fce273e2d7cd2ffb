/*
 * Loads a MediaStore mini thumbnail for one image or video off the main thread and shows it in the
 * given ImageView. Image thumbnails also go through ImageUtils.fixOrientation with the file path.
 * Video results make the play icon visible. Any other media type yields a null bitmap, which
 * clears the view.
 */
package com.eldanor.sidebar.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.eldanor.sidebar.util.ImageUtils;

public class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

	Context context;
	ImageView thumbnail;
	ImageView playIcon;
	int mediaId;
	String path;
	int mediaType;
	
	public ThumbnailTask(Context context, ImageView thumbnail, int mediaType, int mediaId, String path, ImageView playIcon) {
		super();
		this.context = context;
		this.thumbnail = thumbnail;
		this.playIcon = playIcon;
		this.mediaType = mediaType;
		this.mediaId = mediaId;
		this.path = path;
	}

	protected Bitmap loadThumbnail(Void... params) {
		Bitmap thumb = null;
		if (mediaType ==  MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
			thumb = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, 
					MediaStore.Images.Thumbnails.MINI_KIND, null);
			thumb = ImageUtils.fixOrientation(thumb, path);
		} else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, 
					MediaStore.Video.Thumbnails.MINI_KIND, null);			
		}
		return thumb;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return loadThumbnail(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		showThumbnail(result);
	}

	protected void showThumbnail(Bitmap result) {
		// A null bitmap leaves the view empty.
		thumbnail.setImageBitmap(result);
		if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			playIcon.setVisibility(View.VISIBLE);
		} else {
			playIcon.setVisibility(View.GONE);
		}
	}
}
