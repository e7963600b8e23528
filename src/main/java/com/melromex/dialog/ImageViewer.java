/*
 * Activity that shows one image full screen in a PhotoView, taken from the intent's extras, and
 * closes itself when the close button is tapped.
 */
package com.melromex.dialog;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.melromex.commons.AppUtils;
import com.melromex.trackwick.R;
import com.melromex.views.PhotoView;

public class ImageViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_dialog);
		String url = getIntent().getStringExtra("data");
		String path = getIntent().getStringExtra("path");
		String base64 = getIntent().getStringExtra("bitmapData");
		PhotoView photoView = findViewById(R.id.iv_full_screen);
		// The effective order is path, then the data URL, then bitmapData. A non-null path is
		// always loaded as a Uri, and base64 is decoded only when both of the others are null.
		// With no extras the view stays empty.
		if (url != null) {
			if (path != null) {
				Picasso.with(this).load(Uri.parse(path)).into(photoView);
			} else {
				Picasso.with(ImageViewer.this).load(url).into(photoView);
			}
		} else {
			if (path != null) {
				Picasso.with(this).load(Uri.parse(path)).into(photoView);
			} else if (base64 != null) {
				photoView.setImageBitmap(AppUtils.decodeBitmap(base64));
			}
		}
		findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageViewer.this.finish();
			}
		});
	}

}
