/*
 * Receives SMS broadcasts, but only when the subscription passes isGold. It joins the message
 * parts into one body and starts SmsService with the sender and body as extras. Only the
 * SMS_RECEIVED and SMS_DELIVER actions are handled, compared without regard to case.
 */
package com.garlatro.homefinance.main.utils.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.utils.services.SmsService;

public class SMSMonitor extends BroadcastReceiver {
    private static final String ACTION1 = "android.provider.Telephony.SMS_RECEIVED";
    private static final String ACTION2 = "android.provider.Telephony.SMS_DELIVER";
    @Override
    public void onReceive(Context context, Intent intent) {
        if(!AppManager.get().getSubscriptios().isGold()) return;
        // Any failure, such as null extras or a malformed PDU, is caught and logged, so onReceive
        // does not throw.
        try {
            if (intent != null && intent.getAction() != null &&
                    (ACTION1.compareToIgnoreCase(intent.getAction()) == 0 ||
                            ACTION2.compareToIgnoreCase(intent.getAction()) == 0)) {
                // A long SMS can arrive as several PDUs. Their bodies are joined in array order,
                // and the sender is taken from the first one.
                Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
                SmsMessage[] messages = null;
                String strMessage = "";
                if (pduArray != null) {
                    int varPduLength = pduArray.length;
                    messages = new SmsMessage[varPduLength];
                    for (int i = 0; i < pduArray.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);
                    }
                    StringBuilder bodyText = new StringBuilder();
                    for (int i = 0; i < varPduLength; i++) {
                        bodyText.append(messages[i].getMessageBody());
                    }
                    strMessage = bodyText.toString();
                    try {
                        Intent sms = new Intent(context, SmsService.class);
                        // The extra names sms_from and sms_body must match the ones SmsService
                        // reads.
                        sms.putExtra("sms_from", messages[0].getOriginatingAddress());
                        sms.putExtra("sms_body", strMessage);
                        context.startService(sms);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
