package com.melromex;

import com.melromex.commons.AppUtils;
import com.melromex.model.MulImageData;
import com.melromex.api.listener.ResultListener;

/**
 * Re-runs the punch image upload when the confirm dialog stops.
 */
class RetryUploadAction implements ResultListener {
    ImageUploadCallback uploadCallback;

    RetryUploadAction(ImageUploadCallback callback){
        this.uploadCallback = callback;
    }
    @Override public void onStart(){

    }

    @Override public void onStop(){
        AppUtils.hideProgressDialog(uploadCallback.leadActivity.activity);
        // The retry passes a null callback, so its result never reaches submitPunch.
        uploadCallback.leadActivity.imageUploader.startUpload(uploadCallback.uploadPath, new MulImageData(uploadCallback.uploadUri, null, false),"punch", "IMAGE", null);
    }
}
