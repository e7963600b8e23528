/*
 * Receives the result of the punch image upload started by
 * WorkflowEntityDetailActivity.uploadImage and keeps the location, file path and Uri the upload
 * and any retry need. A reply of "Success", in any letter case, hides progress and, when the
 * uploaded image has a URL, hands the location and URL to onLocationReceived; other replies do
 * nothing. On error a retry confirmation opens, and its RetryCallback restarts the upload.
 */
package com.melromex;

import android.location.Location;
import android.net.Uri;

import com.melromex.commons.AppUtils;
import com.melromex.dialog.ConfirmDialog;
import com.melromex.model.MulImageData;
import com.melromex.trackwick.R;
import com.melromex.upload.ImageUploader;

class PunchUploadCallback implements ImageUploader.UploadCallback {

    /**
     * Package-visible so RetryCallback can reach the activity, path and Uri.
     */
    final WorkflowEntityDetailActivity detailActivity;
    final Location locationValue;
    final String filePath;
    final Uri uri;

    PunchUploadCallback(WorkflowEntityDetailActivity workflowEntityDetailActivity,
                        Location location, String filePath, Uri uri) {
        this.detailActivity = workflowEntityDetailActivity;
        this.locationValue = location;
        this.filePath = filePath;
        this.uri = uri;
    }

    @Override
    public void onSuccess(String s, MulImageData mulImageData) {
        if (s.equalsIgnoreCase("Success")) {
            AppUtils.hideProgress(this.detailActivity.activity);
            if (mulImageData != null && mulImageData.getUrl() != null) {
                this.detailActivity.onLocationReceived(locationValue, mulImageData.getUrl());
            }
        }
    }

    @Override
    public void onError(String s, MulImageData mulImageData) {
        ConfirmDialog.createConfirmWithLabel(
                new RetryCallback(this),
                AppUtils.translate(this.detailActivity.activity, this.detailActivity.getResources().getString(R.string.uploading_failed)),
                AppUtils.translate(this.detailActivity.activity, this.detailActivity.getResources().getString(R.string.uploading_again)),
                AppUtils.translate(this.detailActivity.activity, this.detailActivity.getResources().getString(R.string.retry))
        ).show(this.detailActivity.activity.getSupportFragmentManager(),
               AppUtils.translate(this.detailActivity.activity, this.detailActivity.getResources().getString(R.string.confirm)));
    }
}
