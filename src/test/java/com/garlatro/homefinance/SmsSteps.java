// Plays the phone's part for the SMS jobs (inbox provider, SMS-DELIVER PDUs, permissions) and walks the user's steps to them.
package com.garlatro.homefinance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.utils.services.SmsService;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

public final class SmsSteps {

    private SmsSteps() {
    }

    /** The phone's SMS inbox (content://sms/inbox) with the columns the app reads, newest first as on the phone. */
    public static class Inbox extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE inbox(_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("inbox", projection, selection, args, null, null, sort == null ? "date DESC" : sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("inbox", null, values));
        }

        /** A message arrives: the phone stores it with its time. */
        public void receive(String address, String body, long date) {
            ContentValues values = new ContentValues();
            values.put("address", address);
            values.put("body", body);
            values.put("date", date);
            insert(Uri.parse("content://sms/inbox"), values);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Registers the inbox for the authority "sms" and grants the SMS permissions, as the phone has them. */
    public static Inbox phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        return Robolectric.setupContentProvider(Inbox.class, "sms");
    }

    /**
     * SMS-DELIVER PDUs (3GPP TS 23.040) for a numeric sender and a UCS-2 text; a text longer than
     * one part goes out in parts with a concatenation header, as a network delivers it.
     */
    public static Object[] pdus(String from, String body) {
        int parts = body.length() <= 70 ? 1 : (body.length() + 66) / 67;
        Object[] out = new Object[parts];
        for (int p = 0; p < parts; p++) {
            String text = parts == 1 ? body : body.substring(p * 67, Math.min(body.length(), (p + 1) * 67));
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(0);                        // no SMSC address
            pdu.write(parts == 1 ? 0x04 : 0x44); // SMS-DELIVER, no more messages, UDH present for parts
            pdu.write(from.length());
            pdu.write(0x81);                     // unknown numbering, ISDN plan
            for (int i = 0; i < from.length(); i += 2) {
                int hi = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
                pdu.write(hi << 4 | (from.charAt(i) - '0'));
            }
            pdu.write(0);                        // protocol id
            pdu.write(0x08);                     // UCS-2
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int[] stamp = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
            for (int v : stamp)
                pdu.write((v % 10) << 4 | v / 10);
            byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
            if (parts == 1) {
                pdu.write(ud.length);
            } else {
                pdu.write(ud.length + 6);
                pdu.write(5);                    // UDH: concatenated message, 8-bit reference
                pdu.write(0);
                pdu.write(3);
                pdu.write(0x2A);
                pdu.write(parts);
                pdu.write(p + 1);
            }
            pdu.write(ud, 0, ud.length);
            out[p] = pdu.toByteArray();
        }
        return out;
    }
    /** Drawer item, as the user taps it. */
    public static void drawer(MainActivity activity, int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        Host.idle();
        activity.getFragmentManager().executePendingTransactions();
        Host.idle();
    }

    /** Subscriptions → the free gold week button. */
    public static void goldWeek(MainActivity activity) {
        drawer(activity, R.id.nav_subscriptions);
        activity.findViewById(R.id.gold_free_BTN).performClick();
        Host.idle();
    }

    /** Lays out a view tree (a dialog's or a screen's) so that lists bind their rows. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
    }

    /** The row of a RecyclerView whose texts contain the given text. */
    public static View row(RecyclerView list, String text) {
        View[] found = new View[1];
        try {
            Host.until(() -> {
                layout(list.getRootView());
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (Host.texts(list.getChildAt(i)).toString().contains(text))
                        found[0] = list.getChildAt(i);
                }
                return found[0] != null;
            }, 10000);
        } catch (AssertionError e) {
            throw new AssertionError("no row with " + text + " in " + Host.texts(list));
        }
        return found[0];
    }

    /** Marks a part of the message for a field: tap the field, select the part, tap OK. */
    public static void mark(Activity activity, int fieldId, String part) {
        activity.findViewById(fieldId).performClick();
        TextView sms = activity.findViewById(R.id.sms_view);
        int start = sms.getText().toString().indexOf(part);
        Selection.setSelection((Spannable) sms.getText(), start, start + part.length());
        activity.findViewById(R.id.save_textView).performClick();
        Host.idle();
    }

    /** Taps a view and lets the fragment changes it starts run. */
    public static void tap(Activity activity, View view) {
        view.performClick();
        settle(activity);
    }

    /** Runs the looper and the fragment changes due. */
    public static void settle(Activity activity) {
        Host.idle();
        activity.getFragmentManager().executePendingTransactions();
        Host.idle();
    }

    /** SMS list FAB → the sender in the bank dialog → the message in the SMS dialog → template settings. */
    public static void openSettings(Activity activity, String bank, String bodyPart) {
        tap(activity, activity.findViewById(R.id.add_fabView));
        tap(activity, row(dialogList(), bank));
        tap(activity, row(dialogList(), bodyPart));
    }

    /** Taps a binding field (account, category) and picks the named row in the list that opens. */
    public static void pick(Activity activity, int fieldId, String name) {
        tap(activity, activity.findViewById(fieldId));
        tap(activity, row((RecyclerView) activity.findViewById(R.id.reference_RecycleView), name));
    }

    /** The phone receives an SMS: stores it in the inbox and sends SMS_RECEIVED with its PDUs. */
    public static void receive(Inbox inbox, String from, String body) {
        inbox.receive(from, body, System.currentTimeMillis());
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus(from, body));
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Host.idle();
    }

    /** The SmsService start the app asked for, if any (other recorded service starts are skipped). */
    public static Intent startedSmsService() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null
                || !SmsService.class.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** Runs a started SmsService as the system would. */
    public static void runService(Intent intent) {
        Robolectric.buildService(SmsService.class, intent).create().startCommand(0, 1);
    }

    /** Opens a row's ⋮ menu and taps its item at the position. */
    public static void popupItem(Activity activity, View menuButton, int position) {
        tap(activity, menuButton);
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        layout(items);
        items.performItemClick(items.getChildAt(position), position, position);
        settle(activity);
    }

    /** The list of the dialog shown last. */
    public static RecyclerView dialogList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.list);
    }
}
