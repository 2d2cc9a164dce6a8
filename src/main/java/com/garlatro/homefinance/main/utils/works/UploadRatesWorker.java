/*
 * Schedules and runs background refreshes of currency rates through WorkManager. startPeriodicWork
 * registers a unique repeating job and startOneTimeWork queues a single run. Both end in doWork,
 * which calls uploadRates to fetch rates only when background data is allowed and a network is
 * active.
 */
package com.garlatro.homefinance.main.utils.works;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.CurrencyUtils;

import java.util.concurrent.TimeUnit;

public class UploadRatesWorker extends Worker {
    private static final String WORK_NAME = "UploadRates";

    public UploadRatesWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Repeats about every 16 minutes and may run within the last 15 minutes of each period. KEEP
     * leaves an already scheduled UploadRates job untouched, so calling this on every start does
     * not reset its timing.
     */
    public static void startPeriodicWork() {
        WorkManager mWorkManager = WorkManager.getInstance(AppContext.get());
        PeriodicWorkRequest updateRequest =
                new PeriodicWorkRequest.Builder(UploadRatesWorker.class,
                        16, TimeUnit.MINUTES,
                        15, TimeUnit.MINUTES)
                        .build();
        WorkManager.getInstance(AppContext.get())
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, updateRequest);

    }
    /**
     * This work is not unique: each call enqueues another run alongside any periodic one.
     */
    public static void startOneTimeWork() {
        WorkManager mWorkManager = WorkManager.getInstance(AppContext.get());
        OneTimeWorkRequest updateRequest =
                new OneTimeWorkRequest.Builder(UploadRatesWorker.class)
                        .build();

        WorkManager.getInstance(AppContext.get()).enqueue(updateRequest);

    }


    @Override
    public Result doWork() {
        CommonUtils.log("Start " + UploadRatesWorker.class.getSimpleName() + " " + this.getId());

        uploadRates();
        CommonUtils.log("End " + UploadRatesWorker.class.getSimpleName() + this.getId());

        // Reports success even when the fetch was skipped for lack of network, so a skipped fetch
        // is not retried.
        return Result.success();
    }

    private static void uploadRates() {
        ConnectivityManager cm =
                (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isBackgroundDataEnable = cm.getBackgroundDataSetting();
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isOnline = activeNetwork != null;
        // Both conditions must hold; otherwise the run does nothing.
        boolean needToBackup = isBackgroundDataEnable && isOnline;
        if(needToBackup) {
            CurrencyUtils.fillCurrenciesRates(null);
        }
    }
}
