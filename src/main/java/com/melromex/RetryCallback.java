/*
 * Restarts the punch image upload when onStop is called: it hides progress, then uploads again
 * with the path and Uri kept by PunchUploadCallback, reporting the result to that same callback.
 */
package com.melromex;

import com.melromex.commons.AppUtils;
import com.melromex.model.MulImageData;
import com.melromex.api.listener.ResultListener;

class RetryCallback implements ResultListener {

    final PunchUploadCallback uploadCallback;

    RetryCallback(PunchUploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    @Override
    public void onStart() {
        // no-op
    }

    @Override
    public void onStop() {
        AppUtils.hideProgress(this.uploadCallback.detailActivity.activity);
        this.uploadCallback.detailActivity.imageUploader.startUpload(
                this.uploadCallback.filePath,
                new MulImageData(this.uploadCallback.uri, null, false),
                "punch",
                "IMAGE",
                this.uploadCallback
        );
    }
}
