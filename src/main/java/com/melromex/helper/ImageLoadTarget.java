/*
 * Picasso load target that shows the loaded bitmap in an ImageView and hides a loading overlay. On
 * failure it hides the overlay and shows a placeholder drawable from the given activity's
 * resources. Equality and hash use only the two views, so targets built for the same views compare
 * equal regardless of placeholder or activity.
 */
package com.melromex.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.melromex.BaseActivity;

public class ImageLoadTarget implements Target {

	private ImageView imageView;
	private RelativeLayout loadingLayout;
	private int placeholderRes;
	private BaseActivity activity;

	public ImageLoadTarget(ImageView imageView, RelativeLayout loadingLayout, int placeholderRes, BaseActivity activity) {
		this.imageView = imageView;
		this.loadingLayout = loadingLayout;
		this.placeholderRes = placeholderRes;
		this.activity = activity;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		imageView.setImageBitmap(bitmap);
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	public int hashCode() {
		// Uses the same 31-multiplier pattern over the same two fields as equals, so equal targets
		// have equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((imageView == null) ? 0 : imageView.hashCode());
		result = prime * result + ((loadingLayout == null) ? 0 : loadingLayout.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (ImageLoadTarget.class != obj.getClass())
			return false;
		ImageLoadTarget other = (ImageLoadTarget) obj;
		if (imageView == null) {
			if (other.imageView != null)
				return false;
		} else if (!imageView.equals(other.imageView))
			return false;
		if (loadingLayout == null) {
			if (other.loadingLayout != null)
				return false;
		} else if (!loadingLayout.equals(other.loadingLayout))
			return false;
		return true;
	}



	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		loadingLayout.setVisibility(View.GONE);
		// placeholderRes must be a drawable id that the activity's resources can resolve.
		imageView.setImageDrawable(activity.getResources().getDrawable(placeholderRes));

	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {

	}

}
