/*
 * Confirm-dialog action that retries a failed punch upload. On stop it hides the progress dialog
 * and starts the upload again from the path and Uri kept in the given ImageUploadCallback.
 */
package com.melromex;

import com.melromex.commons.AppUtils;
import com.melromex.model.MulImageData;
import com.melromex.api.listener.ResultListener;

class RetryUploadAction implements ResultListener {
    ImageUploadCallback uploadCallback;

    RetryUploadAction(ImageUploadCallback callback){
        this.uploadCallback = callback;
    }
    /**
     * Nothing happens when the dialog starts; the retry runs only in onStop.
     */
    @Override public void onStart(){

    }

    @Override public void onStop(){
        AppUtils.hideProgressDialog(uploadCallback.leadActivity.activity);
        // The retry reports its result to the same callback, so it reaches submitPunch.
        uploadCallback.leadActivity.imageUploader.startUpload(uploadCallback.uploadPath, new MulImageData(uploadCallback.uploadUri, null, false),"punch", "IMAGE", uploadCallback);
    }
}
