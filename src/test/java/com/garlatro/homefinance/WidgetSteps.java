// Plays the launcher's widget host for the widget jobs (bind, update, configure, tap, delete) and walks the user's steps around them.
package com.garlatro.homefinance;

import android.app.Activity;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.garlatro.homefinance.main.gui.activities.ConfigActivity;
import com.garlatro.homefinance.main.gui.activities.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public final class WidgetSteps {

    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    private WidgetSteps() {
    }

    private static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The user drops a widget on the home screen: the host binds the id to the provider and sends
     * it APPWIDGET_UPDATE. The system addresses the provider alone (Robolectric's sendBroadcast
     * would hand it to every provider), so the receiver is built and called as the system does.
     */
    public static void add(Class<? extends AppWidgetProvider> provider, int id) {
        shadowOf(manager()).bindAppWidgetId(id, new ComponentName(RuntimeEnvironment.getApplication(), provider));
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /** The user removes the widget: the host sends APPWIDGET_DELETED to its provider. */
    public static void remove(Class<? extends AppWidgetProvider> provider, int id) {
        deliver(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private static void deliver(Class<? extends AppWidgetProvider> provider, Intent intent) {
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), provider));
        try {
            provider.newInstance().onReceive(RuntimeEnvironment.getApplication(), intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host.idle();
    }

    /** The widget as the host shows it: the views the provider last set, applied. */
    public static View view(int id) {
        return shadowOf(manager()).getViewFor(id);
    }

    /** The host starts the widget's configure activity for the id. */
    public static ActivityController<ConfigActivity> configure(int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), ConfigActivity.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Host.launch(ConfigActivity.class, intent);
    }

    /** Taps a widget button; its PendingIntent starts the activity, which is then built from that intent. */
    public static ConfigActivity tap(int id, int buttonId) {
        return Host.launch(ConfigActivity.class, tapIntent(id, buttonId)).get();
    }

    /** The intent a widget button's PendingIntent starts. */
    public static Intent tapIntent(int id, int buttonId) {
        view(id).findViewById(buttonId).performClick();
        Host.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Types digits on the calculator dialog that is open and applies them. */
    public static void calc(Activity a, String digits) {
        DialogFragment calc = (DialogFragment) a.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.calc");
        View pad = calc.getDialog().getWindow().getDecorView();
        for (char c : digits.toCharArray())
            pad.findViewById(DIGITS[c - '0']).performClick();
        SmsSteps.tap(a, pad.findViewById(R.id.insert_btn));
    }

    /** Types digits on the PIN pad of the dialog with the given tag. */
    public static void pin(Activity a, String tag, String digits) {
        View pad = ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
        for (char c : digits.toCharArray())
            pad.findViewById(DIGITS[c - '0']).performClick();
        Host.idle();
    }

    /**
     * The Back key as the phone sends it: the activity's own key handling first, then the
     * platform's default (pop the fragment back stack), which Robolectric's shadow replaces with
     * finish().
     */
    public static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        if (!a.isFinishing())
            a.getFragmentManager().popBackStackImmediate();
        SmsSteps.settle(a);
    }

    /** Accounts → + → name and balance → save. */
    public static void account(MainActivity a, String name, String balance) {
        SmsSteps.drawer(a, R.id.nav_accounts);
        SmsSteps.tap(a, a.findViewById(R.id.add_fabView));
        ((EditText) a.findViewById(R.id.accountName_editText)).setText(name);
        SmsSteps.tap(a, a.findViewById(R.id.accountAmount_editText));
        calc(a, balance);
        SmsSteps.tap(a, a.findViewById(R.id.save_imageView));
    }
}
