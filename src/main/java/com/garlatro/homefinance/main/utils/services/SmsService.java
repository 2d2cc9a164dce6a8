/*
 * Takes the sender and body of an incoming SMS from the intent extras. Unless parsing is disabled,
 * it builds an SMS stamped with the current time and passes it to ParsingSMS.doSMS, with saving on
 * and toasts off. A transaction that is no longer new produces a notification. A null or still-new
 * result schedules a full inbox rescan through ParsingSMS.execute ten seconds later.
 */
package com.garlatro.homefinance.main.utils.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.objects.docs.Transaction;
import com.garlatro.homefinance.main.utils.CommonUtils;
import com.garlatro.homefinance.main.utils.sms.ParsingSMS;
import com.garlatro.homefinance.main.utils.sms.SMS;

import java.util.Date;

public class SmsService extends IntentService {
    public SmsService() {
        super("SmsService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // When parsing is disabled, getStatusDisable also moves last_sms_date to now. Later
        // rescans therefore skip messages that arrived meanwhile.
        if (ParsingSMS.getStatusDisable()) return;
        String message = intent.getExtras().getString("sms_body");
        String sender = intent.getExtras().getString("sms_from");
        SMS sms = new SMS(message, new Date(), sender);
        // Parsing and the delayed rescan below both run on the main thread, not on this worker thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                AppContext appContext = AppContext.get();
                Transaction transaction = ParsingSMS.doSMS(sms, false, true);
                if (transaction == null || transaction.isNew()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> ParsingSMS.execute(appContext), 10000);
                } else {
                    CommonUtils.showNotification(transaction, appContext);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
