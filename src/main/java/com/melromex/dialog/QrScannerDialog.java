/*
 * Opens a full-screen camera scanner that decodes one code, hands its text to a TextListener and
 * then closes itself. onCreate builds the CodeScanner and its callbacks. startOrRequestPermission
 * then either starts the preview or shows a tappable permission notice, registers the dialog with
 * the host activity and asks for camera permission. onPositionChanged is the route back from the
 * host once the user answers. The host context must be a FragmentActivity, and onStop frees the
 * scanner whenever the dialog stops.
 */
package com.melromex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.codescanner.CodeScannerView;
import com.codescanner.CodeScanner;
import com.codescanner.DecodeCallback;
import com.codescanner.ErrorCallback;
import com.google.zxing.Result;
import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.network.listener.TextListener;
import com.melromex.callbacks.PositionCallback;
import com.melromex.commons.CommonUtils;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;

public class QrScannerDialog extends FullScreenDialog implements PositionCallback {

    private FontTextView permissionText;
    private CodeScanner scanner;
    private FragmentActivity activity;
    private TextListener resultListener;
    /**
     * Lets the anonymous callbacks below dismiss this dialog without naming the outer instance.
     */
    private QrScannerDialog self = this;

    public QrScannerDialog(Context context, TextListener listener) {
        super(context, true);
        // Window features must be requested before content is set, and onCreate sets the content,
        // so this is done in the constructor.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The cast throws ClassCastException at once if the context is not a FragmentActivity.
        activity = (FragmentActivity) context;
        resultListener = listener;
    }

    private void startOrRequestPermission() {
        if (CommonUtils.hasCameraPermission(activity)) {
            // When permission is already granted, the preview starts and the notice keeps its
            // current visibility.
            scanner.startPreview();
        } else {
            permissionText.setVisibility(View.VISIBLE);
            // The hosting activity reports the permission result back to this dialog
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).positionCallback = this;
            } else if (activity instanceof CustomerDetailActivity) {
                ((CustomerDetailActivity) activity).presenter = this;
            } else if (activity instanceof LeadDetailActivity) {
                ((LeadDetailActivity) activity).permissionCallback = this;
            } else if (activity instanceof WorkflowEntityDetailActivity) {
                ((WorkflowEntityDetailActivity) activity).permissionCallback = this;
            }
            androidx.core.app.ActivityCompat.requestPermissions(activity, CommonUtils.getCameraPermissions(), 2);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.dialog_scanner);
        permissionText = (FontTextView) findViewById(R.id.tv_permission);
        CodeScannerView scannerView = findViewById(R.id.scanner);
        scanner = new CodeScanner(activity, scannerView);
        // Each decoded result is posted to the UI thread, so the listener call and the dismiss
        // both run there. Only the first result takes effect, because the dialog closes right
        // after it.
        scanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(final Result result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resultListener != null) {
                            resultListener.onTextChanged(result.getText());
                        }
                        self.dismiss();
                    }
                });
            }
        });
        // Any scanner error is shown as a long toast carrying the exception message, and the scan
        // ends.
        scanner.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(final Exception exception) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
                        self.dismiss();
                    }
                });
            }
        });
        // Tapping the notice runs the check again, which either starts the preview or asks for
        // permission again.
        permissionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrRequestPermission();
            }
        });
        // Starts scanning as soon as the layout exists, or begins the permission request.
        startOrRequestPermission();
    }

    /**
     * Called back by the host activity after the permission result. It runs the check again, so a
     * denial shows the permission text again, which the user can tap to ask once more.
     */
    @Override
    public void onPositionChanged(int position) {
        if (CommonUtils.hasCameraPermission(activity)) {
            permissionText.setVisibility(View.GONE);
            scanner.startPreview();
        } else {
            permissionText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        // scanner is still null if the dialog stops before onCreate has run, hence the check.
        // Releasing here means the camera is not held while the dialog is stopped.
        if (scanner != null) {
            scanner.releaseResources();
        }
        super.onStop();
    }
}
