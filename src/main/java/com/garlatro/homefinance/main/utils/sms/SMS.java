/*
 * Holds one SMS, meaning its text, date and sender address (kept in mBank), plus an optional
 * linked Transaction. getSMS loads bank messages from the device inbox by querying it once per
 * stored template. Each query uses the template's bank as the exact sender and its card and type
 * texts as LIKE patterns, optionally limited to messages newer than a millisecond timestamp.
 * Results are de-duplicated by body text and sorted newest first.
 */
package com.garlatro.homefinance.main.utils.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbSMS;
import com.garlatro.homefinance.main.objects.docs.Transaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMS implements Serializable {
    private final String mText;
    private final Date mDate;
    private final String mBank;
    /**
     * This field is not final: getSMS fills it in when asked, and ParsingSMS.execute reads it to
     * skip messages that are already imported.
     */
    private Transaction mTransaction;

    public SMS(String text, Date date, String bank) {
        mText = text;
        mDate = date;
        mBank = bank;
    }

    /**
     * dateStr is compared as date>?, so a message dated exactly at dateStr is excluded. A null
     * dateStr returns every matching message.
     */
    public static List<SMS> getSMS(Context context, String dateStr, boolean getTransaction) {
        List<SMS> list = new ArrayList<>();
        Map<String, SMS> sms = new HashMap<>();
        List<SMSTemplate> smsTemplates = DbSMS.getSmsTemplates(null);
        for (SMSTemplate smsTemplate : smsTemplates) {
            String bank = smsTemplate.getBank();
            // The texts are wrapped in % as given, so any % or _ inside them also acts as a LIKE
            // wildcard.
            String cardNumber = "%" + smsTemplate.getCardNumberText() + "%";
            String cardType = "%" + smsTemplate.getTransactionTypeText() + "%";
            String whereClause;
            String[] whereArgs;
            if (dateStr == null) {
                whereClause = "address = ? and body like ? and body like ? ";
                whereArgs = new String[]{bank, cardNumber, cardType};
            } else {
                whereClause = "address = ? and body like ? and body like ? and date>? ";
                whereArgs = new String[]{bank, cardNumber, cardType, dateStr};
            }
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"body", "date", "address"}, whereClause,
                    whereArgs, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Date date = new Date();
                        date.setTime(Long.valueOf(cursor.getString(cursor.getColumnIndex("date"))));
                        SMS s = new SMS(cursor.getString(cursor.getColumnIndex("body")),
                                date,
                                cursor.getString(cursor.getColumnIndex("address")));
                        if (getTransaction) {
                            // When requested, each message is linked to a transaction looked up by
                            // its body text through AppManager.getTransactionBySMS.
                            s.setTransaction(AppManager.get().getTransactionBySMS(s.getText()));
                        }
                        // The first copy of a body wins, so a message matched by several templates
                        // appears once. Distinct messages with identical bodies also collapse into
                        // one.
                        if (!sms.containsKey(s.getText())) {
                            sms.put(s.getText(), s);
                            list.add(s);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        Collections.sort(list, (first, second) -> second.getDate().compareTo(first.getDate()));
        return list;
    }

    public Transaction getTransaction() {
        return mTransaction;
    }

    public void setTransaction(Transaction transaction) {
        this.mTransaction = transaction;
    }

    public String getText() {
        return mText;
    }

    public Date getDate() {
        return mDate;
    }

    public String getBank() {
        return mBank;
    }


}
