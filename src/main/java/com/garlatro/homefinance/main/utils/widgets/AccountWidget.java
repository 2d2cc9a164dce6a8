/*
 * Draws the home-screen widget bound to one account. It reads the account id saved for the widget
 * instance and wires three shortcuts that open ConfigActivity preset for an income, an expense or
 * a transfer on that account. An icon opens SplashActivity, and the widget shows the account's
 * name and balance. onUpdate redraws each instance it is given, and onDeleted drops the saved
 * account ids of removed instances.
 */
package com.garlatro.homefinance.main.utils.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.widget.RemoteViews;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.activities.ConfigActivity;
import com.garlatro.homefinance.main.gui.activities.SplashActivity;
import com.garlatro.homefinance.main.objects.references.Account;
import com.garlatro.homefinance.main.utils.ImageUtils;

public class AccountWidget extends AppWidgetProvider {
    private static final String ACTION_INCOME = "com.garlatro.homefinance.income";
    private static final String ACTION_EXPENSE = "com.garlatro.homefinance.expense";
    private static final String ACTION_TRANSFER = "com.garlatro.homefinance.transfer";

    /**
     * Public so a single instance can be redrawn from outside the provider. The account id must
     * already be saved under widget_account_<id> in the widget_pref preferences before this draws
     * anything.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId) {
        SharedPreferences widgetPrefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        String accountId = widgetPrefs.getString("widget_account_" + appWidgetId, null);
        // With no account chosen yet, the instance is left as it is rather than drawn with empty
        // shortcuts.
        if(accountId == null) return;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.account_widget);

        Intent intent2 = new Intent(context, ConfigActivity.class);
        // All shortcut PendingIntents use the widget id as their request code. The distinct
        // actions keep their intents from matching, so each button gets its own PendingIntent and
        // its own extras.
        intent2.setAction(ACTION_INCOME);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent2.putExtra("com.garlatro.homefinance.transaction_type_id", TransactionType.INCOME.getId());
        intent2.putExtra("com.garlatro.homefinance.account_id", accountId);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, appWidgetId, intent2, 0);
        views.setOnClickPendingIntent(R.id.income_textView, pendingIntent2);

        Intent intent3 = new Intent(context, ConfigActivity.class);
        intent3.setAction(ACTION_EXPENSE);
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent3.putExtra("com.garlatro.homefinance.transaction_type_id", TransactionType.EXPENSE.getId());
        intent3.putExtra("com.garlatro.homefinance.account_id", accountId);
        PendingIntent pendingIntent3 = PendingIntent.getActivity(context, appWidgetId, intent3, 0);
        views.setOnClickPendingIntent(R.id.expense_textView, pendingIntent3);

        Intent intent4 = new Intent(context, ConfigActivity.class);
        intent4.setAction(ACTION_TRANSFER);
        intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent4.putExtra("com.garlatro.homefinance.transaction_type_id", TransactionType.MONEY_TRANSFER.getId());
        intent4.putExtra("com.garlatro.homefinance.account_id", accountId);
        // The destination account starts equal to the source, and the opened screen receives both
        // ids.
        intent4.putExtra("com.garlatro.homefinance.account_to_id", accountId);
        PendingIntent pendingIntent4 = PendingIntent.getActivity(context, appWidgetId, intent4, 0);
        views.setOnClickPendingIntent(R.id.transfer_textView, pendingIntent4);

        Intent intent1 = new Intent(context, SplashActivity.class);
        // This intent has no action but targets a different component, so it still does not
        // collide with the shortcuts under the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent1, 0);
        views.setOnClickPendingIntent(R.id.app_imgView, pendingIntent);

        Account account = AppManager.get().getAccount(accountId);
        if(account != null) {
            views.setTextViewText(R.id.account_textView, account.getName());
            views.setTextViewText(R.id.balance_textView, account.getBalanceWithCurrency());
        } else {
            Resources res = AppContext.get().getResources();
            views.setTextViewText(R.id.account_textView, res.getString(R.string.deleted));
            views.setTextColor(R.id.account_textView, ImageUtils.getColor(R.color.red));
            views.setTextViewText(R.id.balance_textView, "0");
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for ( int appWidgetId : appWidgetIds ) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        SharedPreferences widgetPrefs = context.getSharedPreferences("widget_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = widgetPrefs.edit();
        for ( int appWidgetId : appWidgetIds ) {
            preferencesEditor.remove("widget_account_" + appWidgetId);
        }
        // apply writes asynchronously, and all removals from this one editor are committed
        // together.
        preferencesEditor.apply();
    }
}
