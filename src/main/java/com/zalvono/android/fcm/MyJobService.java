/*
 * Scheduled job that only logs a line. onStartJob returns false, which tells the system the work
 * is already done, and onStopJob returns false, so an interrupted job is not rescheduled.
 */
package com.zalvono.android.fcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class MyJobService extends JobService
{

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("MyJobService", "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
