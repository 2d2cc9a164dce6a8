/*
 * Handles each start request by posting AppManager.registerObjectsFB to the main thread, so it
 * runs there instead of on the worker thread.
 */
package com.garlatro.homefinance.main.utils.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garlatro.homefinance.main.AppManager;

public class FBService extends IntentService {
    public FBService() {
        super("FBService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> AppManager.get().registerObjectsFB());
    }
}
