/*
 * Runs a background loop as an Android Service that, every 30 seconds, sends stored requests and
 * starts a history upload while the network is available. onStartCommand starts the loop thread
 * once. onCreate and onDestroy set isRunning, which the loop reads to decide whether to run a pass
 * and when to stop the service and exit. Each pass runs on the loop thread itself, and isExecuting
 * marks one as in progress.
 */
package com.belmelia.comunidade.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.data.Request;
import com.belmelia.comunidade.utils.NetworkUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.SyncHistoryUtils;

import java.util.List;

public class DataService extends Service {

    private boolean isExecuting = false;
    /**
     * Volatile because onCreate and onDestroy write it on the service's calling thread while the
     * loop thread reads it.
     */
    private volatile boolean isRunning = false;
    private Thread loop;
    /**
     * 1 × 30 × 1000 = 30,000 ms; the sleep comes before each pass, so the first pass runs about 30
     * seconds after the first start command.
     */
    private final long interval = 1 * 30 * 1000;
    int mStartMode;
    IBinder mBinder;
    boolean mAllowRebind;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One loop thread per service: a later start command finds it running.
        if (loop != null)
            return mStartMode;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // An interrupt is swallowed, so the loop simply goes on to its checks
                        // early.
                        Thread.sleep(interval);

                    } catch (Exception e) {
                    }

                    // A pass is skipped while another is still executing, and once the service is
                    // destroyed.
                    if (!isExecuting && isRunning) {
                        executeThread();
                    }

                    // After onDestroy, the loop notices only on its next wake, up to 30 seconds
                    // later, then calls stopSelf and ends the thread.
                    if (!isRunning) {
                        stopSelf();
                        break;
                    }
                }
            }
        });

        loop = t;
        t.start();

        return mStartMode;
    }

    public boolean onUnbind(Intent intent) {
        return mAllowRebind;
    }

    public void onRebind(Intent intent) {

    }

    public void onDestroy() {
        isRunning = false;
    }

    private void executeThread() {
        isExecuting = true;

        DBHelper db = DBHelper.get();

        // Sync offline requests
        if (NetworkUtils.networkAvailable()) {
            // Prerequisite, customer must be set.
            if (PreferencesUtil.getCustomerInfoCount(getApplicationContext()) > 0) {
                // Send requests to server
                List<Request> requests = db.getRequests(true);
                for (Request r : requests) {
                    r.send();
                }
            }

            SyncHistoryUtils.getInstance().startUpload(getApplicationContext());
        }

        isExecuting = false;
    }
}
