/*
 * Receives the result of a punch image upload for LeadDetailActivity and holds the location, file
 * path and source Uri of that upload. On a "Success" response that carries an image URL, it hides
 * the progress dialog and passes the location and URL to submitPunch. On error it shows a confirm
 * dialog whose action is a RetryUploadAction bound to this same object, so a retry reuses the
 * stored path and Uri.
 */
package com.melromex;

import android.location.Location;
import android.net.Uri;

import com.melromex.commons.AppUtils;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.model.MulImageData;
import com.melromex.trackwick.R;
import com.melromex.upload.ImageUploader;

class ImageUploadCallback implements ImageUploader.UploadCallback{
    final  Location locationOfUpload;
    final LeadDetailActivity leadActivity;
    final String uploadPath;
    final  Uri uploadUri;
    ImageUploadCallback(LeadDetailActivity activity, Location location, String imagePath, Uri sourceUri){
        this.leadActivity = activity;
        this.locationOfUpload = location;
        this.uploadPath = imagePath;
        this.uploadUri = sourceUri;
    }

    @Override
    public void onSuccess(String response, MulImageData imageData) {
        // The match ignores case. Any other response leaves the progress dialog showing and
        // submits nothing.
        if(response.equalsIgnoreCase("Success")){
            AppUtils.hideProgressDialog(leadActivity.activity);
            MulImageData data = imageData;
            if(data != null && data.getUrl() != null) {
                leadActivity.submitPunch(locationOfUpload, data.getUrl());
            }
        }

    }

    @Override
    public void onError(String errorCode, MulImageData imageData) {
        ConfirmDialog.createConfirmWithLabel(new RetryUploadAction(this),
                AppUtils.getTranslatedString(leadActivity.activity, leadActivity.getResources().getString(R.string.uploading_failed)),
                AppUtils.getTranslatedString(leadActivity.activity, leadActivity.getResources().getString(R.string.uploading_again)),
                AppUtils.getTranslatedString(leadActivity.activity, leadActivity.getResources().getString(R.string.retry))
        ).show(leadActivity.activity.getSupportFragmentManager(), AppUtils.getTranslatedString(leadActivity.activity, leadActivity.getResources().getString(R.string.confirm)));
    }
}
