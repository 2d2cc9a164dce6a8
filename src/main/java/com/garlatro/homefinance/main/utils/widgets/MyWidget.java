/*
 * Draws a widget with three shortcuts that open ConfigActivity preset to record an income, an
 * expense or a money transfer, with no account attached. onUpdate redraws every instance it is
 * given. Nothing is stored per instance, so there is nothing to clean up when one is deleted.
 */
package com.garlatro.homefinance.main.utils.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.enums.TransactionType;
import com.garlatro.homefinance.main.gui.activities.ConfigActivity;

public class MyWidget extends AppWidgetProvider {
    private static final String ACTION_INCOME = "com.garlatro.homefinance.income";
    private static final String ACTION_EXPENSE = "com.garlatro.homefinance.expense";
    private static final String ACTION_TRANSFER = "com.garlatro.homefinance.transfer";

    /**
     * Every instance gets the same layout; only the widget id differs between instances, both in
     * the extras and as the request code.
     */
    private static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                  int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.income_expense_widget);

        Intent intent2 = new Intent(context, ConfigActivity.class);
        // Each button needs its own action because PendingIntent matching ignores extras. With
        // equal actions, the three buttons share one request code and would resolve to a single
        // PendingIntent carrying only one transaction type.
        intent2.setAction(ACTION_INCOME);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent2.putExtra("com.garlatro.homefinance.transaction_type_id", TransactionType.INCOME.getId());
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, appWidgetId, intent2, 0);
        views.setOnClickPendingIntent(R.id.income_textView, pendingIntent2);

        Intent intent3 = new Intent(context, ConfigActivity.class);
        intent3.setAction(ACTION_EXPENSE);
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent3.putExtra("com.garlatro.homefinance.transaction_type_id", TransactionType.EXPENSE.getId());
        PendingIntent pendingIntent3 = PendingIntent.getActivity(context, appWidgetId, intent3, 0);
        views.setOnClickPendingIntent(R.id.expense_textView, pendingIntent3);

        Intent intent4 = new Intent(context, ConfigActivity.class);
        intent4.setAction(ACTION_TRANSFER);
        intent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent4.putExtra("com.garlatro.homefinance.transaction_type_id", TransactionType.MONEY_TRANSFER.getId());
        PendingIntent pendingIntent4 = PendingIntent.getActivity(context, appWidgetId, intent4, 0);
        views.setOnClickPendingIntent(R.id.transfer_textView, pendingIntent4);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id the system lists is redrawn on its own, so one instance's views never depend on
        // another's.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for ( int appWidgetId : appWidgetIds ) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
