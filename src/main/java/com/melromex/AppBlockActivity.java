package com.melromex;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.melromex.commons.TrackApplication;
import com.melromex.model.AppConfigResponse;
import com.melromex.trackwick.R;

/**
 * Opened by StartActivity instead of the app while the app config carries a block: shows the block's
 * message and offers no way on; back leaves the app.
 */
public class AppBlockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_app_block);
        AppConfigResponse config = ((TrackApplication) getApplication()).getConfig();
        TextView message = findViewById(R.id.tv_block_message);
        if (config != null) {
            message.setText(config.getBlock());
        }
    }
}
