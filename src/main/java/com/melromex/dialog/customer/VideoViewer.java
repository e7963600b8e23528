/*
 * Activity that plays the video whose address comes in the intent's url extra, using an
 * AndExoPlayerView. It closes when the close icon is tapped.
 */
package com.melromex.dialog.customer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.potyvideo.library.AndExoPlayerView;
import com.melromex.trackwick.R;

public class VideoViewer extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_dialog);
        AndExoPlayerView andExoPlayerView = (AndExoPlayerView) findViewById(R.id.andExoPlayerView);
        andExoPlayerView.setSource(getIntent().getStringExtra("url"));
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
