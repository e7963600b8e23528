/*
 * A dialog that lets the user take a photo, pick one from the gallery or remove the current one,
 * then crops the chosen image and returns it through ImagePickCallback. A camera or gallery click
 * launches the action at once when permission is held. Otherwise it registers the dialog on the
 * activity and requests permissions with code 2 or 4, and onPositionChanged later resumes the
 * action for that code. handleActivityResult expects the hosting activity to forward its results:
 * it starts a UCrop session for request codes 201 and 101 and delivers the crop output for
 * UCrop.REQUEST_CROP. imageData is filled when the camera launches and read again when the camera
 * result arrives.
 */
package com.melromex.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.melromex.BaseActivity;
import com.melromex.CustomerDetailActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.ManpowerDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.TrackApplication;
import com.melromex.model.MulImageData;
import com.melromex.trackwick.R;
import com.melromex.views.FontBoldTextView;
import com.melromex.views.ToastHelper;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class AddPhotoDialog extends Dialog implements PositionCallback {

    /**
     * Stays null when the context is none of the activity types checked in the constructor.
     */
    private Activity activity;
    private TrackApplication app;
    /**
     * When false, the remove option and the gallery divider are hidden.
     */
    private boolean hasExistingImage;
    private ImagePickCallback listener;
    private boolean galleryAllowed;
    private boolean cameraHidden;
    /**
     * Carries the capture Uri and file path from launching the camera to receiving its result. It
     * can also hold per-image crop limits and a type.
     */
    private MulImageData imageData;
    private AddPhotoDialog selfRef = this;

    @SuppressWarnings("all")
    public AddPhotoDialog(Context context, boolean hasExistingImage, boolean galleryAllowed, ImagePickCallback listener, boolean cameraHidden, MulImageData imageData) {
        super(context);
        // The title feature is requested here because a window rejects feature requests once
        // onCreate has called setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
        } else if (context instanceof CustomerDetailActivity) {
            this.activity = (CustomerDetailActivity) context;
        } else if (context instanceof LeadDetailActivity) {
            this.activity = (LeadDetailActivity) context;
        } else if (context instanceof ManpowerDetailActivity) {
            this.activity = (ManpowerDetailActivity) context;
        }
        // Used only for the employee's default crop width and height when imageData gives none.
        this.app = (TrackApplication) context.getApplicationContext();
        this.hasExistingImage = hasExistingImage;
        this.galleryAllowed = galleryAllowed;
        this.listener = listener;
        this.cameraHidden = cameraHidden;
        this.imageData = imageData;
    }

    /**
     * Leaves cameraHidden false and imageData null, so the camera option is shown and imageData is
     * created on the first capture.
     */
    @SuppressWarnings("all")
    public AddPhotoDialog(Context context, boolean hasExistingImage, boolean galleryAllowed, ImagePickCallback listener) {
        super(context);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (context instanceof BaseActivity) {
            this.activity = (BaseActivity) context;
        } else if (context instanceof CustomerDetailActivity) {
            this.activity = (CustomerDetailActivity) context;
        } else if (context instanceof LeadDetailActivity) {
            this.activity = (LeadDetailActivity) context;
        } else if (context instanceof ManpowerDetailActivity) {
            this.activity = (ManpowerDetailActivity) context;
        } else if (context instanceof WorkflowEntityDetailActivity) {
            this.activity = (WorkflowEntityDetailActivity) context;
        }
        this.app = (TrackApplication) context.getApplicationContext();
        this.hasExistingImage = hasExistingImage;
        this.galleryAllowed = galleryAllowed;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_add_photo);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout layoutCamera = (LinearLayout) findViewById(R.id.ll_camera);
        LinearLayout layoutGallery = (LinearLayout) findViewById(R.id.ll_gallery);
        LinearLayout layoutRemove = (LinearLayout) findViewById(R.id.ll_remove);
        View viewCamera = findViewById(R.id.view_camera);
        View viewGallery = findViewById(R.id.view_gallery);
        ((FontBoldTextView) findViewById(R.id.tv_header_title)).setTextColor(Color.BLACK);
        // Without gallery access and without an existing image, the gallery row and the camera
        // divider are hidden. With an existing image, only the gallery row is hidden.
        if (!galleryAllowed) {
            if (!hasExistingImage)
                viewCamera.setVisibility(View.GONE);
            layoutGallery.setVisibility(View.GONE);
        }
        if (!hasExistingImage) {
            layoutRemove.setVisibility(View.GONE);
            viewGallery.setVisibility(View.GONE);
        }
        if(cameraHidden){
            layoutCamera.setVisibility(View.GONE);
        }
        findViewById(R.id.ll_container).setBackground(AppUtils.createRoundedBackground(Color.WHITE, 10, 0, Color.WHITE));
        layoutCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Uri returned by captureImage and ImageUtils.getLastPhotoPath are stored, so
                // the camera branch of handleActivityResult can crop that same capture.
                if (CommonUtils.hasCameraPermission(activity)) {
                    Uri uri = ImageUtils.captureImage(activity);
                    if(imageData == null){
                        imageData = new MulImageData(uri, ImageUtils.getLastPhotoPath(), null, false);
                    } else {
                        imageData.setPath(ImageUtils.getLastPhotoPath());
                        imageData.setUri(uri);
                    }
                } else {
                    // The dialog is stored on the activity before the request is made. Code 2 is
                    // the one onPositionChanged treats as a camera request.
                    registerWithActivity();
                    ActivityCompat.requestPermissions(
                            activity,
                            CommonUtils.getCameraPermissions(),
                            2
                    );
                }
            }
        });
        layoutGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.hasStoragePermission(activity))
                    ImageUtils.pickImage(activity);
                else {
                    // As with the camera, but code 4 is the one onPositionChanged treats as a
                    // gallery request.
                    registerWithActivity();
                    ActivityCompat.requestPermissions(
                            activity,
                            CommonUtils.getStoragePermissions(),
                            4
                    );
                }
            }
        });
        layoutRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is reported through onCancel, and no image is passed.
                listener.onCancel();
                dismiss();
            }
        });
    }

    /**
     * Resumes the action whose permission request used this code. Code 4 opens the gallery picker,
     * and code 2 launches the camera and records the capture as a camera click does. Any other
     * code is ignored.
     */
    @Override
    public void onPositionChanged(int requestCode) {
        if (requestCode == 4) {
            ImageUtils.pickImage(activity);
        } else if (requestCode == 2) {
            Uri uri = ImageUtils.captureImage(activity);
            if(imageData == null){
                imageData = new MulImageData(uri, ImageUtils.getLastPhotoPath(), null, false);
            } else {
                imageData.setPath(ImageUtils.getLastPhotoPath());
                imageData.setUri(uri);
            }
        }
    }

    /**
     * Each activity type keeps the callback in a differently named field. An activity of no listed
     * type gets nothing registered.
     */
    private void registerWithActivity() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).positionCallback = selfRef;
        } else if (activity instanceof CustomerDetailActivity) {
            ((CustomerDetailActivity) activity).presenter = selfRef;
        } else if (activity instanceof LeadDetailActivity) {
            ((LeadDetailActivity) activity).permissionCallback = selfRef;
        } else if (activity instanceof ManpowerDetailActivity) {
            ((ManpowerDetailActivity) activity).pendingPermissionCallback = selfRef;
        }
    }

    /**
     * Crop bounds come from imageData when it sets them and otherwise from the employee, chosen
     * separately for each dimension. For example, an imageData with width 800 and no height gives
     * 800 wide and the employee's height.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        int width = (imageData != null && imageData.getImgWidth() != null)?imageData.getImgWidth():app.getEmployee().getImgWidth();
        int height = (imageData != null && imageData.getImgHeight() != null)?imageData.getImgHeight():app.getEmployee().getImgHeight();
        // image picked from the gallery
        if (requestCode == 201 && resultCode == BaseActivity.RESULT_OK && data != null && data.getData() != null) {

            // Every crop writes to the same file in the activity's cache directory, so a new crop
            // replaces the previous output.
            Uri destinationUri = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
            // The third argument is true only when imageData's type equals picture_with_geo or
            // pictures_with_geo, ignoring case.
            UCrop ucrop = UCrop.of(
                    data.getData(),
                    destinationUri,
                    (imageData != null && imageData.getType() != null) && (imageData.getType().equalsIgnoreCase("picture_with_geo") || imageData.getType().equalsIgnoreCase("pictures_with_geo"))?true:false
            );
            // Only gallery picks keep the source aspect ratio; camera captures are cropped without
            // this setting.
            ucrop.useSourceImageAspectRatio();
            ucrop.withMaxResultSize(width, height);
            ucrop.start(activity);
        // photo taken with the camera
        } else if (requestCode == 101 && resultCode == BaseActivity.RESULT_OK) {
            Uri destinationUri = Uri.fromFile(new File(activity.getCacheDir(), "cropped"));
            // Crops the Uri saved when the camera was launched, not anything in the result intent,
            // so a camera click in this dialog must have come first.
            UCrop ucrop = UCrop.of(
                    this.imageData.getUri(),
                    destinationUri,
                    (imageData != null && imageData.getType() != null) && (imageData.getType().equalsIgnoreCase("picture_with_geo") || imageData.getType().equalsIgnoreCase("pictures_with_geo"))?true:false
            );
            ucrop.withMaxResultSize(width, height);
            ucrop.start(activity);
        // crop result
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == BaseActivity.RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                // The listener receives the same imageData together with the cropped Uri, and the
                // dialog closes only on success.
                listener.onImageUriCaptured(imageData, resultUri);
                dismiss();
            } else if (resultCode == UCrop.RESULT_ERROR) {
                // A crop error shows its message as a short toast and leaves the dialog open. A
                // cancelled crop does nothing.
                final Throwable cropError = UCrop.getError(data);
                ToastHelper.getInstance(activity).showWithDuration(cropError.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }
}
