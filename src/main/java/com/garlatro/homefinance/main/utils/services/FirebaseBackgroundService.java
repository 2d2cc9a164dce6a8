/*
 * Runs as a started, unbound service that keeps background syncing going. On creation it marks
 * AppManager as running inside a service and checks for a stored login password. With a password,
 * it goes to the foreground with a notification and calls AppManager.initFB(false). Without one,
 * it stops itself at once. On destruction it sets the syncing value in DbConstants back to "false"
 * and tells FB to stop.
 */
package com.garlatro.homefinance.main.utils.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbConstants;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.FBPack.FB;

import java.util.Date;

public class FirebaseBackgroundService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // This call comes first, so the service flag is already set when the password check and
        // init below run.
        AppManager.get().setIsService();
        AppManager.get().checkLoginPassword();
        if (AppManager.get().isHasLoginPassword()) {
            sendNotification();
            CommonUtils.log("Service init");
            AppManager.get().initFB(false);

        } else {
            // Without a login password the service stops, but the start log line below still runs.
            // The later onDestroy still resets the syncing value.
            stopSelf();
        }
        CommonUtils.log("Service started: " + new Date());
    }

    private void sendNotification() {
        String channelId = "com.garlatro.homefinance";
        int notificationId = 1555;
        // Below API 26 no channel is created and startForeground is never called, so the service
        // stays a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.sync);
            // The channel must exist before startForeground uses its id. IMPORTANCE_NONE gives the
            // channel the lowest importance.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(notificationId, new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setContentTitle("App is running in background for syncing")
                    .setSmallIcon(R.drawable.ic_hf)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE).build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DbConstants.setValue("syncing", "false");
        FB.getInstance().setIsStop();
        CommonUtils.log("Service stopped:" + new Date());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
