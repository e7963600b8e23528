/*
 * Shows a live camera preview in a full-screen dialog, takes one still, turns it upright and hands
 * the bitmap to an ImageListener. The camera opens from surfaceChanged through openCamera, or
 * through startCamera on API 23 and later. capturePhoto calls takePicture, and pictureCallback
 * then stores the rotated photo and releases the camera. The "use image" button calls submitPhoto,
 * which passes the photo on and dismisses the dialog. All click handlers and callbacks share the
 * camera, previewing, photo and cameraFacing fields, and previewing decides whether a capture, a
 * close or a reopen may run.
 */
package com.melromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melromex.commons.AppUtils;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.ImageListener;
import com.melromex.trackwick.R;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.io.IOException;

/**
 * Implements SurfaceHolder.Callback so that the preview surface's lifecycle drives when the camera
 * is opened and released.
 */
public class CameraDialog extends Dialog implements
        SurfaceHolder.Callback {

    private final ImageListener listener;
    private final Location location;
    /**
     * withLocationFlag picks the starting camera (back when true, front when false) and also which
     * listener method submitPhoto calls. withNameFlag is only passed through to onImageCaptured.
     */
    private final boolean withLocationFlag, withNameFlag;
    private final String label;

    private final FragmentActivity host;
    private Camera camera;
    private FontTextView useImageView;
    /**
     * Holds the rotated still from the last capture. It is null until the picture callback runs,
     * and it is cleared again by retake, by a camera switch and by submit.
     */
    private Bitmap photo;
    /**
     * True only while a camera is open and its preview is running. It gates capture and
     * closeCamera, and it blocks any reopen in openCamera and startCamera.
     */
    private boolean previewing = false;
    /**
     * Camera id passed to Camera.open: 0 is CAMERA_FACING_BACK and 1 is CAMERA_FACING_FRONT. The
     * switch button and the error dialog flip it between the two.
     */
    private int cameraFacing;
    private SurfaceHolder surfaceHolder;

    public CameraDialog(Context context, ImageListener cListener, Location location,
                        boolean withLocationFlag, String label, boolean withName) {
        super(context, R.style.full_screen_dialog);
        getWindow().getAttributes().windowAnimations = R.style.CalenderAnimation;
        // Window features must be requested before setContentView runs in onCreate, so the request
        // is made here in the constructor.
        getWindow().requestFeature (Window.FEATURE_NO_TITLE);
        // The context must be a FragmentActivity or this cast throws. host supplies the permission
        // checks, toasts, labels and the fragment manager used for the error dialog.
        host=(FragmentActivity)context;
        listener = cListener;
        this.location = location;
        this.withLocationFlag = withLocationFlag;
        this.withNameFlag = withName;
        this.label = label;

        if (withLocationFlag) {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

        else {
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_take_picture);

        FontTextView ic_retake=(FontTextView)findViewById(R.id.tv_retake);
        useImageView =(FontTextView)findViewById(R.id.tv_use_image);
        // Stays disabled until a capture starts, so submitPhoto can't be reached from a freshly
        // opened dialog.
        useImageView.setEnabled(false);
        ImageView ic_close=(ImageView)findViewById(R.id.iv_close);
        SurfaceView cameraView = (SurfaceView) findViewById(R.id.surfaceview);
        final ImageView ic_done = (ImageView)findViewById(R.id.iv_done);
        final ImageView ic_camera_switch = (ImageView)findViewById(R.id.iv_camera_switch);
        getWindow().setFormat(PixelFormat.UNKNOWN);
        surfaceHolder= cameraView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        ic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        ic_retake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Retake only acts once the picture callback has stored a photo. It then reopens
                // the same camera, which was released after the capture.
                if (photo != null) {
                    photo = null;
                    openCamera(cameraFacing);
                    useImageView.setText("");
                    useImageView.setEnabled(false);
                }
            }
        });

        useImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPhoto();
            }
        });

        // Hidden at start; openCamera and startCamera show it only for the back camera.
        findViewById(R.id.iv_camera_flash).setVisibility(View.GONE);

        ic_camera_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (photo != null) {
                    photo = null;
                }

                // The current camera is released first so that Camera.open can take the other one.
                closeCamera();

                // Flips the facing id. Going from front (1) to back (0) shows the flash button,
                // and going from back to front hides it.
                if(cameraFacing == 1){
                    cameraFacing = 0;
                    openCamera(0);
                    findViewById(R.id.iv_camera_flash).setVisibility(View.VISIBLE);
                }
                else {
                    cameraFacing = 1;
                    openCamera(1);
                    findViewById(R.id.iv_camera_flash).setVisibility(View.GONE);
                }
            }
        });

        findViewById(R.id.iv_camera_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between torch and off by reading the current mode. Any exception here,
                // including a NullPointerException when no camera is open, only shows a toast.
                try{
                    Camera.Parameters p = camera.getParameters();
                    if (!Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())){
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    else{
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    camera.setParameters(p);
                    camera.startPreview();
                }catch(Exception ex) {
                    ToastHelper.getInstance(host).show("Camera Flash is not supported");
                }
            }
        });

        ic_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capturePhoto();
            }
        });
    }


    /**
     * Nothing opens here. Opening waits for surfaceChanged, which follows creation and repeats on
     * each size or format change.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        // openCamera skips the open while previewing is true, so repeated surface changes don't
        // reopen a camera that is already running.
        openCamera(cameraFacing);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releasing when the surface goes away, such as when the dialog's window is removed, frees
        // the camera for other apps. The steps mirror releaseCamera.
        if (camera!=null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            findViewById(R.id.iv_camera_flash).setVisibility(View.GONE);
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    private void capturePhoto() {
        // Capture runs only with an open, previewing camera. Clearing previewing at once turns a
        // second tap before the callback into a no-op. The use-image button is enabled now, but
        // submitPhoto still does nothing until photo is set.
        if ((camera != null) && previewing) {
            camera.takePicture(null, null, pictureCallback);
            previewing = false;
            useImageView.setText(AppUtils.getLabel(host,host.getResources().getString(R.string.use_image)));
            useImageView.setEnabled(true);
        }
    }

    /**
     * Receives the JPEG bytes after takePicture. cameraFacing is read when the callback runs, not
     * when the capture starts.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera cameraObject) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            Matrix matrix = new Matrix();

            // Back-camera stills are turned 90 degrees and front-camera stills 270 degrees.
            // createBitmap then applies the matrix, with filtering, to the whole decoded image.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                matrix.preRotate(90);
            }

            else {
                matrix.preRotate(270);
            }

            photo = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // The camera is released after every capture, so the preview stays stopped until
            // retake or switch reopens it.
            releaseCamera();
        }
    };

    private void submitPhoto() {
        // With withLocationFlag the photo goes to onImageSaved along with the label; otherwise
        // onImageCaptured gets the location and withNameFlag. If listener or photo is null,
        // nothing happens and the dialog stays open.
        if (withLocationFlag) {
            if ((listener != null) && (photo != null)) {
                listener.onImageSaved(photo, label);
                photo = null;
                dismiss();
            }
        }

        else {
            if ((listener != null) && (photo != null)) {
                listener.onImageCaptured(photo, location, withNameFlag);
                photo = null;
                dismiss();
            }
        }
    }

    private void closeCamera() {
        // Acts only while previewing. After a capture the picture callback has already released
        // the camera, so this does nothing then.
        if ((camera!=null) && previewing) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    private void openCamera(int facing) {
        // Android 6.0+ run time camera permission check
        if (Build.VERSION.SDK_INT >= 23) {
            // Without the grant, only the permission request is made and nothing opens. Once the
            // grant exists, a later call reaches startCamera.
            if (host.checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                host.requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                        0);
            } else {
                startCamera(facing);
            }
        }

        else {
            // Below API 23 the open runs inline, using the same steps as startCamera but without
            // the camera-feature check.
            if (previewing==false) {
                try {
                    // Any camera still held is released first, because Camera.open throws while
                    // that camera is in use.
                    releaseCamera();

                    if(facing == 1){
                        findViewById(R.id.iv_camera_flash).setVisibility(View.GONE);
                    }
                    else {
                        findViewById(R.id.iv_camera_flash).setVisibility(View.VISIBLE);
                    }

                    camera = Camera.open(facing);
                    Camera.Parameters parameters;
                    parameters = camera.getParameters();
                    parameters.set("orientation", "portrait");
                    camera.setParameters(parameters);
                    // Rotates the preview 90 degrees clockwise for a portrait display.
                    camera.setDisplayOrientation(90);

                    if (camera != null) {
                        try {
                            camera.setPreviewDisplay(surfaceHolder);
                            camera.startPreview();
                            previewing = true;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            releaseCamera();
                            showCameraError();
                        }
                    }
                }

                catch (Exception e) {
                    showCameraError();
                    e.printStackTrace();
                }
            }
        }
    }

    private void startCamera(int facing) {
        // On a device without the camera feature, nothing opens and no error is shown.
        if (host.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)){
            if (previewing == false) {
                try {
                    releaseCamera();

                    if (facing == 1) {
                        findViewById(R.id.iv_camera_flash).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.iv_camera_flash).setVisibility(View.VISIBLE);
                    }

                    camera = Camera.open(facing);
                    Camera.Parameters parameters;
                    parameters = camera.getParameters();
                    parameters.set("orientation", "portrait");
                    camera.setParameters(parameters);
                    camera.setDisplayOrientation(90);

                    if (camera != null) {
                        try {
                            camera.setPreviewDisplay(surfaceHolder);
                            camera.startPreview();
                            previewing = true;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            releaseCamera();
                            showCameraError();
                        }
                    }
                } catch (Exception e) {
                    showCameraError();
                    e.printStackTrace();
                }
            }
        }
    }

    private void showCameraError() {
        // onStart dismisses the camera dialog. onStop releases the camera and retries with the
        // other facing, which shows this dialog again if that camera also fails.
        ResultListener callback = new ResultListener() {
            @Override
            public void onStart() {
                dismiss();
            }

            @Override
            public void onStop() {
                closeCamera();
                if(cameraFacing == 1){
                    cameraFacing = 0;
                    openCamera(0);
                }
                else {
                    cameraFacing = 1;
                    openCamera(1);
                }
            }
        };

        String title = AppUtils.getLabel(host, host.getResources().getString(R.string.failed_camera));
        String msg = AppUtils.getLabel(host, host.getResources().getString(R.string.failed_camera_msg));

        DialogFragment confirmDialog = ConfirmDialog.createConfirmWithLabel(callback, title, msg, null);
        confirmDialog.show(host.getSupportFragmentManager(), AppUtils.getLabel(host, host.getResources().getString(R.string.confirm)));
    }

    /**
     * Shared release path for capture, reopen and error handling. Unlike closeCamera, it acts
     * whenever a camera is held, previewing or not, and it also hides the flash button.
     */
    private void releaseCamera() {
        if (camera!=null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            findViewById(R.id.iv_camera_flash).setVisibility(View.GONE);
            camera.release();
            camera = null;
            previewing = false;
        }
    }
}
