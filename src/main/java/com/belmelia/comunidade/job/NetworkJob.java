/*
 * Background WorkManager task that starts the history upload through the SyncHistoryUtils
 * singleton, using the application context rather than any activity.
 */
package com.belmelia.comunidade.job;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.belmelia.comunidade.utils.SyncHistoryUtils;

public class NetworkJob extends Worker {

    public NetworkJob(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        SyncHistoryUtils.getInstance().startUpload(getApplicationContext());

        // Success is reported once startUpload returns; no outcome of the upload is checked here.
        return Result.success();
    }
}
