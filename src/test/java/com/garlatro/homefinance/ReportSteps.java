// User steps for the report tests: first start, transactions entered on the app's screens, menus, dialogs and chart taps.
package com.garlatro.homefinance;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

final class ReportSteps {

    private ReportSteps() {
    }
    static Fragment current(MainActivity activity) {
        activity.getFragmentManager().executePendingTransactions();
        Host.idle();
        return activity.getFragmentManager().findFragmentById(R.id.masterFragmentContainer);
    }

    static void drawer(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        current(activity);
    }

    /**
     * The back key as android.app.Activity.onBackPressed handles it with the drawer closed: the
     * fragment back stack is popped (Robolectric's shadow of that method only finishes the activity).
     */
    static void back(MainActivity activity) {
        activity.getFragmentManager().popBackStackImmediate();
        Host.idle();
    }

    static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.idle();
    }

    static void click(View view) {
        view.performClick();
        Host.idle();
    }

    static void click(MainActivity activity, int id) {
        click(current(activity).getView().findViewById(id));
    }

    static void clickText(View root, String text) {
        click(row(root, text));
    }

    /** The row (nearest clickable parent) of a text on the screen, scrolling its list and waiting for its loader. */
    static View row(View root, String text) {
        View view = null;
        RecyclerView list = root.findViewById(R.id.reference_RecycleView);
        long end = System.currentTimeMillis() + 30000;
        while (view == null && System.currentTimeMillis() < end) {
            Host.idle();
            view = find(root, text);
            for (int i = 0; view == null && list != null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                Host.idle();
                view = find(root, text);
            }
        }
        if (view == null)
            throw new AssertionError("no '" + text + "' in " + Host.texts(root));
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        return view;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Long press on a row, then the item of the context menu that opens. */
    static void contextMenu(View row, String item) {
        row.performLongClick();
        Host.idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no '" + item + "' in the context menu");
    }

    /** The period text of the current report, its dialog, a period type, OK. */
    static void period(MainActivity activity, int radioId) {
        click(activity, R.id.period_textView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.findViewById(radioId));
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The report's font-size menu item, the value typed, insert. */
    static void fontSize(MainActivity activity, String value) {
        menu(activity, R.id.menu_item_change_font_size);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value_editText)).setText(value);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The chart of the current report, once it holds data other than the given one (loads run on other threads). */
    static <C extends Chart<?>> C chart(MainActivity activity, Object old) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            C chart = current(activity).getView().findViewById(R.id.chart);
            if (chart.getData() != null && chart.getData() != old)
                return chart;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no chart data");
            Host.sleep(20);
        }
    }

    static List<Float> values(Chart<?> chart, int set) {
        List<Float> out = new ArrayList<>();
        for (Entry entry : ((DataSet<?>) chart.getData().getDataSets().get(set)).getEntries())
            out.add(entry.getVal());
        return out;
    }

    /**
     * A tap on the chart's entry: the chart stand-in draws nothing and has no touch position, so
     * the listener the app registered with the chart is called as the chart calls it on a tap.
     */
    static void tap(Chart<?> chart, int index) {
        try {
            Field field = Chart.class.getDeclaredField("mSelectionListener");
            field.setAccessible(true);
            Entry entry = ((DataSet<?>) chart.getData().getDataSets().get(0)).getEntries().get(index);
            ((OnChartValueSelectedListener) field.get(chart)).onValueSelected(entry, 0, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host.idle();
    }

    /** A day in the month monthsBack months before this one, at the current time of day. */
    static Calendar day(int monthsBack, int dayOfMonth) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, -monthsBack);
        day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return day;
    }

    /**
     * Main screen income or expense button; the amount on the calculator; the category through the
     * category lists; the wallet when no account is filled in; the date on the picker; save.
     */
    static void addTransaction(MainActivity activity, boolean income, String amount, Calendar date, String... categoryPath) {
        click(activity, income ? R.id.income_Btn : R.id.expense_Btn);
        DialogFragment calc = (DialogFragment) activity.getFragmentManager().findFragmentByTag("com.garlatro.homefinance.calc");
        for (char c : amount.toCharArray())
            click(calc.getView().findViewById(activity.getResources().getIdentifier("btn" + c, "id", activity.getPackageName())));
        click(calc.getView().findViewById(R.id.insert_btn));
        click(activity, R.id.category_Btn);
        for (String name : categoryPath)
            clickText(current(activity).getView(), name);
        View form = current(activity).getView();
        if (((TextView) form.findViewById(R.id.accountButton).findViewById(R.id.textViewBtn)).getText().length() == 0) {
            click(form.findViewById(R.id.accountButton));
            clickText(current(activity).getView(), activity.getString(R.string.YourWallet));
            form = current(activity).getView();
        }
        click(form.findViewById(R.id.dateButton));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        click(current(activity).getView().findViewById(R.id.save_imageView));
    }
}
