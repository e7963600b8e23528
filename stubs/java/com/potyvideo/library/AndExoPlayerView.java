/*
 * Stand-in for AndExoPlayerView (HamidrezaAmz's AndExoPlayer), which no registry here serves.
 * Video playback is the device's: this view plays the given address in the platform's VideoView,
 * with its media controls, starting as soon as a source is set, as the library does.
 */
package com.potyvideo.library;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class AndExoPlayerView extends FrameLayout {

    private final VideoView videoView;

    public AndExoPlayerView(Context context) {
        this(context, null);
    }

    public AndExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        MediaController controller = new MediaController(context);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
    }

    /** Plays the video at the address; a null address leaves the player empty. */
    public void setSource(String source) {
        if (source == null) {
            return;
        }
        videoView.setVideoURI(Uri.parse(source));
        videoView.start();
    }
}
