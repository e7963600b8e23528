/*
 * A scheduled job that restarts tracking when tracking is enabled, and always reports success.
 */
package com.melromex.commons;

import com.evernote.android.job.Job;
import com.melromex.TrackManager;

public class BackgroundJob extends Job {


    @Override
    protected Result onRunJob(Params params) {

        if (AppUtils.isTrackingEnabled(getContext())) {
            TrackManager.initWithContext(getContext());
        }
        return Result.SUCCESS;

    }


}
