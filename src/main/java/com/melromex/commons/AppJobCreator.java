/*
 * Ignores the tag: every request, including unknown tags, gets a new BackgroundJob.
 */
package com.melromex.commons;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String s) {
        return new BackgroundJob();
    }
}
