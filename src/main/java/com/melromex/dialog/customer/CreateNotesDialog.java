/*
 * Dialog for writing a note for a customer, a lead or a workflow entity, with at most one
 * attachment. Attachment tiles come from the note types in the app config. IMAGE goes through the
 * activity's image flow and comes back through the capture callbacks. PDF, DOC and AUDIO first
 * check storage permission and then open a picker, and onFileChosen handles that picker's result
 * code. The chosen file is kept in the attachment field and shown in a preview that can open it,
 * play it or clear it. submitNote builds the request and uploads local files first; onProgress
 * sends the note, and onResponse closes the dialog on success.
 */
package com.melromex.dialog.customer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.melromex.CallBaseActivity;
import com.melromex.LeadDetailActivity;
import com.melromex.WorkflowEntityDetailActivity;
import com.melromex.callbacks.ImageListCallback;
import com.melromex.callbacks.ImagePickCallback;
import com.melromex.callbacks.PositionCallback;
import com.melromex.commons.AppUtils;
import com.melromex.commons.CommonUtils;
import com.melromex.commons.RequestInfo;
import com.melromex.commons.SharedFlags;
import com.melromex.commons.TrackApplication;
import com.melromex.dialog.BaseDialog;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.dialog.ImageViewer;
import com.melromex.helper.CustomImageView;
import com.melromex.helper.ImageUtils;
import com.melromex.model.Geo;
import com.melromex.model.LayoutDetails;
import com.melromex.model.MulImageData;
import com.melromex.network.ApiCaller;
import com.melromex.api.listener.ResultListener;
import com.melromex.network.listener.UploadView;
import com.melromex.request.NotesCreateRequest;
import com.melromex.response.GenericResponse;
import com.melromex.trackwick.R;
import com.melromex.upload.ImageUploader;
import com.melromex.upload.UriUtils;
import com.melromex.views.FontEditTextView;
import com.melromex.views.FontTextView;
import com.melromex.views.ToastHelper;

import java.io.IOException;

import org.apmem.tools.layouts.FlowLayout;

public class CreateNotesDialog extends BaseDialog implements ImagePickCallback, UploadView, ImageListCallback, PositionCallback {
    /**
     * Self-reference passed as the tile target, the upload listener and the API listener;
     * onResponse sets it to null after closing the dialog on success.
     */
    private CreateNotesDialog dialog;
    private CallBaseActivity activity;
    /**
     * Player for the attached audio; non-null only after a clip has started and before stopAudio
     * releases it.
     */
    private MediaPlayer audioPlayer;
    private TrackApplication app;
    private FlowLayout attachLayout;
    private FontTextView clearButton;
    private CustomImageView attachPreview;
    /**
     * At most one upload-retry prompt is held; onImageRemoved dismisses the previous one before
     * creating another.
     */
    private ConfirmDialog retryDialog;
    private FontEditTextView messageInput;
    /**
     * Rebuilt on every submitNote call and read by onProgress, which sends it.
     */
    private NotesCreateRequest noteRequest;
    /**
     * Current attachment; null means the note is sent as plain text. Each pick or capture replaces
     * it, and the clear button sets it back to null.
     */
    private MulImageData attachment;

    public CreateNotesDialog(Context context) {
        super(context);
        dialog = this;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // A transparent window background lets the rounded corners of the white container drawn in
        // onCreate show.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The context must be a CallBaseActivity; the cast throws ClassCastException otherwise.
        activity = (CallBaseActivity) context;
        app = (TrackApplication) activity.getApplication();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_create_notes);
        LinearLayout container = findViewById(R.id.ll_container);
        container.setBackground(AppUtils.createRoundedBackground(Color.WHITE, 10, 0, Color.WHITE));
        messageInput = findViewById(R.id.et_message);
        messageInput.setBackground(AppUtils.createRoundedBackground(Color.BLACK, 10, 2, Color.WHITE));
        attachLayout = findViewById(R.id.ll_attach);
        attachLayout.setBackground(AppUtils.createRoundedBackground(Color.WHITE, 10, 0, Color.WHITE));
        findViewById(R.id.tv_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );
        FontTextView attachText = findViewById(R.id.tv_attach);
        attachPreview = findViewById(R.id.iv_attach_file);
        clearButton = findViewById(R.id.tv_clear);
        loadNoteTypes(attachLayout, attachText);

        // Replaces the rounded outline set on the message box above with a flat fill in the
        // configured header colour. The bg colour is used when isBg is on, and the slider colour
        // otherwise.
        if (app.getAppConfig().getUi().isBg()) {
            messageInput.setBackground(AppUtils.createColorBackground(app.getAppConfig().getUi().getColors().getHeader().getBg()));
        } else {
            messageInput.setBackground(AppUtils.createColorBackground(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
        }

        // Clearing brings back the attach tiles and drops the attachment, so the next submit sends
        // a text-only note.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachPreview.setVisibility(View.GONE);
                clearButton.setVisibility(View.GONE);
                attachLayout.setVisibility(View.VISIBLE);
                attachment = null;
            }
        });

        findViewById(R.id.tv_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submitNote uses the screen title as the entity or customer id, so nothing is
                // sent without it.
                if(activity != null && activity.getScreenTitle()!=null) {
                    submitNote();
                }
            }
        });
        attachPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the preview opens the attachment by its type. Images open in
                // ImageViewer and audio plays in the local player. DOC and PDF open in any app
                // that handles the MIME type, with a toast if none is installed. stopAudio always
                // runs first, so tapping while audio plays restarts the clip from the beginning
                // rather than pausing it.
                if (attachment != null && attachment.getUri() != null) {
                    stopAudio();
                    if (attachment.getFileType().equals("IMAGE")) {
                        Intent intent = new Intent(activity, ImageViewer.class);
                        intent.putExtra("path", attachment.getUri().toString());
                        activity.startActivity(intent);
                    } else if (attachment.getFileType().equals("AUDIO")) {
                        playAudio(attachment.getUri().toString());
                    } else if (attachment.getFileType().equals("DOC")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // Grants the chosen viewer read access to the content URI so it can
                            // open the file.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(attachment.getUri(), "application/msword");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.no_doc_viewer_found)), Toast.LENGTH_SHORT);
                        }

                    } else if (attachment.getFileType().equals("PDF")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(attachment.getUri(), "application/pdf");
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.no_doc_viewer_found)), Toast.LENGTH_SHORT);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a fresh request and picks how to send it. The screen title becomes the entity id for
     * WorkflowEntityDetailActivity, a lead customer id for LeadDetailActivity, and a plain
     * customer id otherwise. A message is required even when a file is attached.
     */
    private void submitNote() {
        noteRequest = new NotesCreateRequest();
        if(activity instanceof WorkflowEntityDetailActivity) {
            noteRequest.setEntityId(activity.getScreenTitle());
        } else if (activity instanceof LeadDetailActivity){
            noteRequest.setEmpLeads(true);
            noteRequest.setEmpCustomerId(activity.getScreenTitle());
        } else {
            noteRequest.setEmpCustomerId(activity.getScreenTitle());
        }
        if (!messageInput.getText().toString().isEmpty()) {
            noteRequest.setNote(messageInput.getText().toString());
            if (attachment != null && attachment.getFileType() != null) {
                // With no local uri or path, the file is treated as already hosted: its url
                // becomes the attachment and the note is sent at once. This is the branch taken
                // when onImageAdded passes data that holds only a url.
                if (attachment.getUri() == null && attachment.getPath() == null) {
                    if (attachment.getUrl() != null) {
                        noteRequest.setAttachment(attachment.getUrl());
                        // Only the four known types set a type here; any other file type leaves
                        // the type unset on the request.
                        if (attachment.getFileType().equals("PDF"))
                            noteRequest.setType("PDF");
                        else if (attachment.getFileType().equals("IMAGE"))
                            noteRequest.setType("IMAGE");
                        else if (attachment.getFileType().equals("DOC"))
                            noteRequest.setType("DOC");
                        else if (attachment.getFileType().equals("AUDIO"))
                            noteRequest.setType("AUDIO");
                        onProgress(0);
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(attachment.getFileType() + " " + AppUtils.localize(activity, activity.getResources().getString(R.string.is_not_found)), Toast.LENGTH_SHORT);
                    }
                } else {
                    // Local files are uploaded first with this dialog as the listener, and this
                    // call does not send the note. A later onImageAdded call stores the returned
                    // data and runs submitNote again.
                    activity.showLoading();
                    if (attachment.getFileType().equals("PDF") || attachment.getFileType().equals("DOC") || attachment.getFileType().equals("AUDIO")) {
                        ImageUploader imageUploader = new ImageUploader(activity, dialog);
                        imageUploader.startUpload(attachment.getPath(), attachment, "customer/notes", attachment.getFileType(), null);
                    } else if (attachment.getFileType().equals("IMAGE"))
                        ImageUtils.attachFile(activity, dialog, attachment, "customer/notes");
                }
            } else {
                // Text-only note: the type is set to TEXT and the note is sent straight away with
                // progress 0.
                activity.showLoading();
                noteRequest.setType("TEXT");
                onProgress(0);
            }
        } else {
            ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.plz_enter_message)), Toast.LENGTH_SHORT);
        }

    }


    @Override
    public void onPositionChanged(int position) {
        // Codes 111, 112 and 113 are the request codes requestStoragePermission uses for AUDIO,
        // PDF and DOC, so each code opens the matching picker.
        if (position == 111)
            AppUtils.pickAudio(activity);
        else if (position == 112)
            AppUtils.pickPdf(activity);
        else if (position == 113)
            AppUtils.pickDoc(activity);
    }

    /**
     * Releases the player and restores the play icon; does nothing when no player is held.
     */
    public void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            // Release before dropping the reference.
            audioPlayer.release();
            audioPlayer = null;
            attachPreview.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_play));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Makes sure playback ends and the player is released whenever the dialog stops.
        stopAudio();
    }

    /**
     * Returns true when storage permission is already held, so the caller can open the picker
     * right away. Otherwise it registers this dialog as the activity's presenter and asks for
     * READ_EXTERNAL_STORAGE with a code that matches the file type. It then returns false. An
     * unknown type is requested with code 0.
     */
    private boolean requestStoragePermission(String storage_for) {
        boolean allow = true;
        if (!CommonUtils.hasStoragePermission(activity)) {
            allow = false;
            activity.presenter = dialog;
            int key = 0;
            if (storage_for.equals("PDF"))
                key = 112;
            else if (storage_for.equals("DOC"))
                key = 113;
            else if (storage_for.equals("AUDIO"))
                key = 111;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, key);
        }
        return allow;
    }

    /**
     * Starts a new player for the uri; the only caller runs stopAudio first, so any earlier player
     * has already been released. If setting the source or preparing fails, the player is released
     * and left null, and the icon does not change.
     */
    private void playAudio(String uri) {
        audioPlayer = new MediaPlayer();

        try {
            audioPlayer.setDataSource(activity, Uri.parse(uri));
        } catch (IOException e) {
            e.printStackTrace();
            audioPlayer.release();
            audioPlayer = null;
            return;
        }
        try {
            audioPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            audioPlayer.release();
            audioPlayer = null;
            return;
        }
        // Only reached when the source was set and the player prepared.
        audioPlayer.start();
        attachPreview.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_pause));
    }


    @Override
    public void onImageAdded(MulImageData data) {
        // Stores the data and runs submitNote again. That call sends the note once the data
        // carries a url and has no local uri or path.
        attachment = data;
        submitNote();
    }

    /**
     * Results other than RESULT_OK, and unknown request codes, are ignored. A null data intent or
     * a failed copy is caught here and shows the invalid-file toast.
     */
    public void onFileChosen(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                // request codes of the PDF, DOC and audio pickers
                if (requestCode == 501) {
                    attachFile(data.getData(), "PDF");
                } else if (requestCode == 601) {
                    attachFile(data.getData(), "DOC");
                } else if (requestCode == 701) {
                    attachFile(data.getData(), "AUDIO");
                }
            } catch (Exception e) {
                ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.plz_choose_valid_file)), Toast.LENGTH_SHORT);
            }
        }
    }

    private void attachFile(Uri uri, String type) throws IOException {
        if (type != null) {
            // Copies the picked content to a local file so the uploader gets a path. On Android 10
            // and later the copy goes into app data; on earlier versions it goes to an external
            // file.
            String path = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    UriUtils.copyToAppData(activity, uri) :
                    UriUtils.copyToExternalFile(activity, uri);
            if (path != null) {
                String extension = null;
                // The extension keeps the dot: /files/report.pdf gives .pdf. A path with no dot
                // leaves it null, which passes the PDF and DOC checks. The comparison is
                // case-sensitive, so .PDF does not match.
                if (path.contains(".")) {
                    extension = path.substring(path.lastIndexOf("."));
                }
                if (type.equals("PDF")) {
                    if (extension == null || extension.equals(".pdf")) {
                        attachment = new MulImageData(uri, path, null, false, "PDF");
                        attachPreview.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_pdf_file));
                        attachLayout.setVisibility(View.GONE);
                        attachPreview.setVisibility(View.VISIBLE);
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.plz_choose_valid_file)), Toast.LENGTH_SHORT);
                    }
                } else if (type.equals("DOC")) {
                    if (extension == null || extension.equals(".doc")) {
                        attachment = new MulImageData(uri, path, null, false, "DOC");
                        attachPreview.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_word_file));
                        attachLayout.setVisibility(View.GONE);
                        attachPreview.setVisibility(View.VISIBLE);
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.plz_choose_valid_file)), Toast.LENGTH_SHORT);
                    }
                } else if (type.equals("AUDIO")) {
                    // Audio is accepted without any extension check.
                    attachment = new MulImageData(uri, path, null, false, "AUDIO");
                    attachPreview.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_play));
                    attachLayout.setVisibility(View.GONE);
                    attachPreview.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    ToastHelper.getInstance(activity).showWithDuration(AppUtils.localize(activity, activity.getResources().getString(R.string.plz_choose_valid_file)), Toast.LENGTH_SHORT);
                }
            }
        }
    }


    /**
     * The location, start, stop, retry and cancel callbacks do nothing in this dialog, and isReady
     * always returns true.
     */
    @Override
    public void onLocationChosen(String address, Geo location) {

    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onRetry(int view_id) {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onResponse(GenericResponse response, RequestInfo requestInfo, int type) {
        // Loading is hidden before the response is checked, so it also clears on failure. On
        // success the shared flag is turned back on and the dialog closes; dialog is then null, so
        // it cannot be dismissed twice.
        activity.hideLoading();
        boolean ready = AppUtils.handleResponse(dialog, requestInfo, response, activity, type);
        if (ready && response != null) {
            SharedFlags.enabled = true;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    @Override
    public void onProgress(int progress) {
        // Sends the note. The shared flag is turned off here, and onResponse turns it back on
        // after a successful response.
        SharedFlags.enabled = false;
        ApiCaller.getInstance().createCustomerNote(
                dialog, noteRequest, app.getEmployee(), progress
        );
    }

    @Override
    public void onImagePicked(MulImageData data, Intent intent) {

    }

    @Override
    public void onImageUriPicked(MulImageData data, Uri uri) {

    }

    @Override
    public void onImageCaptured(MulImageData data, Intent intent) {

    }

    @Override
    public void onImageUriCaptured(MulImageData data, Uri destination) {
        // The captured data is stored first, so it stays the attachment if showPreview cannot
        // scale the image.
        attachment = data;
        showPreview(destination);
    }

    @Override
    public void onImageRemoved(final MulImageData image) {
        // Shows an upload-failed retry prompt and replaces any earlier one. The prompt's onStop
        // callback uploads the same image again through ImageUtils, but only if the image still
        // has a uri.
        activity.hideLoading();
        if (retryDialog != null) {
            retryDialog.dismiss();
            retryDialog = null;
        }
        ResultListener listener = new ResultListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {
                if (image != null && image.getUri() != null) {
                    activity.showLoading();
                    ImageUtils.attachFile(activity, dialog, image, "customer/notes");
                }
            }
        };

        retryDialog = ConfirmDialog.createConfirmWithLabel(
                listener,
                AppUtils.localize(activity, activity.getResources().getString(R.string.uploading_failed)),
                AppUtils.localize(activity, activity.getResources().getString(R.string.uploading_again)),
                AppUtils.localize(activity, activity.getResources().getString(R.string.retry))
        );

        retryDialog.show(activity.getSupportFragmentManager(), AppUtils.localize(activity, activity.getResources().getString(R.string.confirm)));
    }

    @Override
    public void onImageCropped(MulImageData data, Intent intent) {

    }

    private void showPreview(Uri uri) {
        // The preview controls appear before scaling, so they stay visible even when scaling fails
        // and the early return keeps the caller's attachment.
        attachLayout.setVisibility(View.GONE);
        attachPreview.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        Uri dest = ImageUtils.saveScaledImage(uri, activity);
        if (dest == null) {
            return;
        }
        // On success the attachment is replaced by the scaled copy, with the last photo path and
        // type IMAGE.
        attachment = new MulImageData(dest, ImageUtils.getLastPhotoPath(), null, false, "IMAGE");
        RequestCreator creator = Picasso.with(activity).load(dest);
        creator.fit();
        creator.centerCrop();
        creator.placeholder(activity.getResources().getDrawable(R.drawable.ic_image_file));
        creator.into(attachPreview);
    }

    /**
     * Rebuilds the attach tiles from the configured note types. A type without an icon gets no
     * tile, and a null or empty list hides both the label and the tile area.
     */
    private void loadNoteTypes(FlowLayout attachLayout, FontTextView attachText) {
        attachLayout.removeAllViews();
        if (app.getAppConfig().getEmployeeResponse().getNoteTypes() != null && !app.getAppConfig().getEmployeeResponse().getNoteTypes().isEmpty()) {
            attachLayout.setVisibility(View.VISIBLE);
            attachText.setVisibility(View.VISIBLE);
            for (LayoutDetails noteType : app.getAppConfig().getEmployeeResponse().getNoteTypes()) {
                if (noteType.getIcon() != null) {
                    View view = LayoutInflater.from(activity).inflate(R.layout.dialog_attach_file, null);
                    ImageView icon = view.findViewById(R.id.iv_icon);
                    FontTextView iconTV = view.findViewById(R.id.tv_name);
                    iconTV.setText(noteType.getValue());
                    RequestCreator creator = Picasso.with(activity).load(noteType.getIcon());
                    creator.fit();
                    creator.centerCrop();
                    creator.placeholder(activity.getResources().getDrawable(R.drawable.ic_file_attach));
                    creator.into(icon);
                    // Tints each icon with the same header colour used for the message box;
                    // parseColor throws IllegalArgumentException on a malformed colour string.
                    if (app.getAppConfig().getUi().isBg()) {
                        icon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getBg()));
                    } else {
                        icon.setColorFilter(Color.parseColor(app.getAppConfig().getUi().getColors().getHeader().getSlider()));
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // IMAGE hands off to the activity's image flow with this dialog as the
                            // target. PDF, DOC and AUDIO open their picker only when storage
                            // permission is already held.
                            if (noteType.getKey().equals("IMAGE"))
                                activity.onViewStateChanged(false, true, dialog);
                            else if (noteType.getKey().equals("PDF")) {
                                if (requestStoragePermission(noteType.getKey())) {
                                    AppUtils.pickPdf(activity);
                                }
                            } else if (noteType.getKey().equals("DOC")) {
                                if (requestStoragePermission(noteType.getKey())) {
                                    AppUtils.pickDoc(activity);
                                }
                            } else if (noteType.getKey().equals("AUDIO")) {
                                if (requestStoragePermission(noteType.getKey())) {
                                    AppUtils.pickAudio(activity);
                                }
                            }
                        }
                    });
                    attachLayout.addView(view);
                }
            }
        } else {
            attachText.setVisibility(View.GONE);
            attachLayout.setVisibility(View.GONE);
        }
    }
}
