// Reports: by categories, income vs expense, balance and the currency rate graph, on data entered through the app.
package com.garlatro.homefinance;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.list.TransactionsListFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportByCategoriesFragment;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import bank.RatesServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test enters transactions through ReportSteps.addTransaction with RUB as the currency, opens
 * a report from the drawer and compares the chart's labels and values with what those entries must
 * give.
 */
public class ReportsTest extends AppTest {

    @Test
    public void byCategoriesHoldsSumsAndSharesGroupsSmallOnesAndDrillsDownToTheJournal() {
        // RUB gives the "₽" amounts expected in the lists.
        MainActivity a = HomeSteps.startWithCurrency("RUB");
        // Every entry is dated last month, so the report must be moved back one period before
        // these sums appear.
        ReportSteps.addTransaction(a, false, "120", ReportSteps.day(1, 3), "Shopping", "Food");
        ReportSteps.addTransaction(a, false, "300", ReportSteps.day(1, 5), "Shopping", "Clothing");
        ReportSteps.addTransaction(a, false, "80", ReportSteps.day(1, 6), "Car", "Fuel");
        ReportSteps.addTransaction(a, false, "5", ReportSteps.day(1, 6), "Charity");
        ReportSteps.addTransaction(a, false, "6", ReportSteps.day(1, 7), "Gifts");
        ReportSteps.addTransaction(a, true, "1000", ReportSteps.day(1, 1), "Salary");
        String other = a.getString(R.string.other);

        ReportSteps.drawer(a, R.id.nav_report_pie);
        // chart(a, null) waits for any data. Keeping that data object lets the next call wait
        // until the previous-period load replaces it.
        PieChart chart = ReportSteps.chart(a, null);
        Object old = chart.getData();
        ReportSteps.click(a, R.id.prev_period_imageView);
        chart = ReportSteps.chart(a, old);
        // Slices are ordered by sum: Shopping is 120 + 300 = 420, Car is 80, and Charity 5 and
        // Gifts 6 are merged into other as 11. The 1000 of income is not part of this expense
        // report.
        assertEquals(asList("Shopping", "Car", other), chart.getData().getXVals());
        assertEquals(asList(420f, 80f, 11f), ReportSteps.values(chart, 0));
        assertTrue(chart.isUsePercentValuesEnabled());
        // The list under the chart pairs each slice's name with its sum in rubles.
        assertEquals(asList("Shopping", "₽420", "Car", "₽80", other, "₽11"),
                Host.texts(ReportSteps.current(a).getView().findViewById(R.id.recycleView)));

        // Tapping the Shopping slice opens that group's own chart, again ordered by sum: Clothing
        // 300, then Food 120.
        ReportSteps.tap(chart, 0);
        PieChart group = ReportSteps.chart(a, null);
        assertEquals(asList("Clothing", "Food"), group.getData().getXVals());
        assertEquals(asList(300f, 120f), ReportSteps.values(group, 0));
        // Tapping Food opens the transactions journal. The wait covers its load, and only the 120
        // entry may appear, not the 300 one.
        ReportSteps.tap(group, 1);
        assertTrue(ReportSteps.current(a) instanceof TransactionsListFragment);
        Host.until(() -> Host.screenTexts(a).contains("₽120"), 10000);
        assertTrue(Host.screenTexts(a).contains("Shopping: Food"));
        assertFalse(Host.screenTexts(a).contains("₽300"));

        // Two backs leave the journal and then the Shopping chart. The top report loads again, so
        // its chart is awaited before other, at index 2, is tapped.
        ReportSteps.back(a);
        ReportSteps.back(a);
        ReportSteps.tap(ReportSteps.chart(a, null), 2);
        PieChart small = ReportSteps.chart(a, null);
        assertEquals(asList("Gifts", "Charity"), small.getData().getXVals());
        assertEquals(asList(6f, 5f), ReportSteps.values(small, 0));
    }

    @Test
    public void byCategoriesMenuSwitchesAndPeriodTakeEffectInTheDrillDown() {
        MainActivity a = HomeSteps.startWithCurrency("RUB");
        // These entries are dated this month, so no step back is needed.
        ReportSteps.addTransaction(a, false, "120", ReportSteps.day(0, 1), "Shopping", "Food");
        ReportSteps.addTransaction(a, false, "80", ReportSteps.day(0, 1), "Car", "Fuel");
        ReportSteps.addTransaction(a, true, "1000", ReportSteps.day(0, 1), "Salary");
        SharedPreferences pref = a.getSharedPreferences("pref", Context.MODE_PRIVATE);

        ReportSteps.drawer(a, R.id.nav_report_pie);
        PieChart chart = ReportSteps.chart(a, null);
        // Each menu switch is stored in the shared preferences file named pref; the default passed
        // to getBoolean matters only if the key is missing.
        ReportSteps.menu(a, R.id.menu_item_show_names);
        assertTrue(pref.getBoolean("pref_key_category_show_names", false));
        Object old = chart.getData();
        // The icons switch reloads the chart, so the old data is kept to wait for the new data;
        // the Shopping row's image is gone afterwards.
        ReportSteps.menu(a, R.id.menu_item_show_icons);
        chart = ReportSteps.chart(a, old);
        View row = ReportSteps.row(ReportSteps.current(a).getView(), "Shopping");
        assertEquals(View.GONE, row.findViewById(R.id.imageView).getVisibility());
        // Percent display starts on, and this switch turns it off both on the chart and in the
        // preferences.
        ReportSteps.menu(a, R.id.menu_item_in_percent);
        assertFalse(chart.isUsePercentValuesEnabled());
        assertFalse(pref.getBoolean("pref_key_category_use_percentage", true));
        // an emptied font-size field gives 10
        ReportSteps.fontSize(a, "");
        assertEquals(10, pref.getInt("pref_key_category_font_size", 0));

        // a period chosen in a group's report keeps the font size and goes back to the parent report
        ReportSteps.tap(chart, 0);
        ReportSteps.chart(a, null);
        ReportSteps.period(a, R.id.year_radioButton);
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // A year period shows as the bare year number.
        assertEquals(year, periodText(a));
        assertEquals(10, pref.getInt("pref_key_category_font_size", 0));
        ReportSteps.back(a);
        assertEquals(year, periodText(a));

        // income in a group's report restarts the report on income
        ReportSteps.tap(ReportSteps.chart(a, null), 0);
        ReportSteps.chart(a, null);
        ReportSteps.menu(a, R.id.menu_item_show_income_expenxe);
        PieChart income = ReportSteps.chart(a, null);
        // After the switch the screen is still a by-categories report, and its only slice is the
        // 1000 salary; no expense group remains.
        assertTrue(ReportSteps.current(a) instanceof ReportByCategoriesFragment);
        assertEquals(asList("Salary"), income.getData().getXVals());
        assertEquals(asList(1000f), ReportSteps.values(income, 0));
    }

    @Test
    public void incomeExpenseHoldsEachStepsIncomeAndExpense() {
        MainActivity a = HomeSteps.startWithCurrency("RUB");
        // the first two months of the last quarter
        int first = Calendar.getInstance().get(Calendar.MONTH) % 3 + 3;
        ReportSteps.addTransaction(a, false, "200", ReportSteps.day(first, 15), "Shopping", "Food");
        ReportSteps.addTransaction(a, true, "900", ReportSteps.day(first, 20), "Salary");
        ReportSteps.addTransaction(a, true, "1000", ReportSteps.day(first - 1, 1), "Salary");
        ReportSteps.addTransaction(a, false, "300", ReportSteps.day(first - 1, 5), "Shopping", "Clothing");

        ReportSteps.drawer(a, R.id.nav_report_line);
        BarChart chart = ReportSteps.chart(a, null);
        Object old = chart.getData();
        ReportSteps.click(a, R.id.prev_period_imageView);
        // One step back reaches the previous quarter, which holds all four entries.
        chart = ReportSteps.chart(a, old);
        // Only the two months with entries get a column, each labelled with its first day. Set 0
        // is income, set 1 is expense and set 2 is their difference: 900 - 200 = 700 and 1000 -
        // 300 = 700.
        assertEquals(asList(label(first, 1), label(first - 1, 1)), chart.getData().getXVals());
        assertEquals(asList(900f, 1000f), ReportSteps.values(chart, 0));
        assertEquals(asList(200f, 300f), ReportSteps.values(chart, 1));
        assertEquals(asList(700f, 700f), ReportSteps.values(chart, 2));

        Spinner grouping = a.findViewById(R.id.toolbar_spinner);
        old = chart.getData();
        // Spinner position 4 gives each entry's date its own column, so income reads 0, 900, 1000
        // and 0 for the 15th, 20th, 1st and 5th.
        grouping.setSelection(4);
        chart = ReportSteps.chart(a, old);
        assertEquals(asList(label(first, 15), label(first, 20), label(first - 1, 1), label(first - 1, 5)),
                chart.getData().getXVals());
        assertEquals(asList(0f, 900f, 1000f, 0f), ReportSteps.values(chart, 0));
        // a year grouping over a quarter widens the period to the year
        old = chart.getData();
        grouping.setSelection(0);
        chart = ReportSteps.chart(a, old);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), periodText(a));

        // a period chosen redraws the report and keeps the font size
        ReportSteps.fontSize(a, "12");
        old = chart.getData();
        // Choosing the quarter again reloads the chart, which is awaited through the old data
        // before the stored font size is read.
        ReportSteps.period(a, R.id.quarter_radioButton);
        ReportSteps.chart(a, old);
        assertEquals(12, a.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("pref_key_income_expense_font_size", 0));
    }

    @Test
    public void balanceHoldsEachDaysBalanceOverThePeriod() {
        MainActivity a = HomeSteps.startWithCurrency("RUB");
        // Last month gets 1000 in on the 1st and 300 out on the 5th.
        ReportSteps.addTransaction(a, true, "1000", ReportSteps.day(1, 1), "Salary");
        ReportSteps.addTransaction(a, false, "300", ReportSteps.day(1, 5), "Shopping", "Food");

        ReportSteps.drawer(a, R.id.nav_balance);
        LineChart chart = ReportSteps.chart(a, null);
        Object old = chart.getData();
        ReportSteps.click(a, R.id.prev_period_imageView);
        chart = ReportSteps.chart(a, old);
        int days = ReportSteps.day(1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        List<Float> expected = new ArrayList<>();
        // The balance is 1000 on days 1 to 4 and 700 from the 5th on, one value per day; a 30-day
        // month gives 4 values of 1000 and 26 of 700.
        for (int day = 1; day <= days; day++)
            expected.add(day < 5 ? 1000f : 700f);
        assertEquals(expected, ReportSteps.values(chart, 0));
        // Labels start on the first day of last month, and there is one label per day.
        assertEquals(label(1, 1), chart.getData().getXVals().get(0));
        assertEquals(days, chart.getData().getXVals().size());
        // Index 4 is the 5th, and its tap shows the balance as a bare number in a toast.
        ReportSteps.tap(chart, 4);
        assertEquals("700", ShadowToast.getTextOfLatestToast());
        // a custom period left without its dates changes nothing
        String month = periodText(a);
        // The custom dialog is confirmed without dates, so the period text and the daily values
        // must stay as they were.
        ReportSteps.period(a, R.id.custom_radioButton);
        assertEquals(month, periodText(a));
        assertEquals(expected, ReportSteps.values(ReportSteps.chart(a, null), 0));
    }

    @Test
    public void rateGraphHoldsTheStoredRatesByDate() throws Exception {
        MainActivity a = HomeSteps.startWithCurrency("RUB");
        // the bank's replacement answers from its data file (USD up to 93,5000 today)
        RatesServer bank = BankHost.start("/bank-rates.txt");
        try {
            rateGraph(a);
        } finally {
            // The server is stopped in the finally block, so a failing check does not leave it
            // running.
            bank.stop();
        }
    }

    private void rateGraph(MainActivity a) {
        ReportSteps.drawer(a, R.id.nav_currencies);
        // USD is made a favorite before the rates are updated, and the stored USD rates are then
        // read back from the table.
        ReportSteps.contextMenu(ReportSteps.row(ReportSteps.current(a).getView(), "US Dollar (USD)"), a.getString(R.string.addToFavorites));
        ReportSteps.menu(a, R.id.menu_update_rates);
        // A shared query tail for the checks below: USD rates whose period lies between the
        // current month's begin and end, in milliseconds.
        String month = " from reg_CurrenciesRate r join ref_Currency c on c._id = r.currency_id where c.short_name = 'USD' and period between "
                + MyCalendar.getBeginMonth(Calendar.getInstance()).getTimeInMillis() + " and " + MyCalendar.getEndMonth(Calendar.getInstance()).getTimeInMillis();
        // The update runs in the background, so the test polls the table for up to 20 seconds.
        Host.until(() -> !rows("select rate" + month).isEmpty(), 20000);
        ReportSteps.clickText(ReportSteps.current(a).getView(), "US Dollar (USD)");
        ReportSteps.click(a, R.id.showGraph_Btn);
        LineChart chart = ReportSteps.chart(a, null);
        List<String> dates = new ArrayList<>();
        // The expected labels are the stored periods in order, formatted as day and month as the
        // chart labels are.
        for (String period : rows("select period" + month + " order by period"))
            dates.add(new SimpleDateFormat("dd.MM").format(Long.parseLong(period)));
        assertEquals(dates, chart.getData().getXVals());
        List<Float> rates = new ArrayList<>();
        for (String rate : rows("select rate" + month + " order by period"))
            rates.add(Float.parseFloat(rate));
        assertEquals(rates, ReportSteps.values(chart, 0));
        assertEquals(93.5f, rates.get(rates.size() - 1), 0f);

        // a currency the bank has no rates for shows an empty line
        ReportSteps.back(a);
        ReportSteps.back(a);
        ReportSteps.clickText(ReportSteps.current(a).getView(), "Euro (EUR)");
        ReportSteps.click(a, R.id.showGraph_Btn);
        // The chart still gets data, as ReportSteps.chart requires, but its first set holds no
        // values.
        assertTrue(ReportSteps.values(ReportSteps.chart(a, null), 0).isEmpty());
    }

    /**
     * Reads the period label of whichever report is current.
     */
    private static String periodText(MainActivity activity) {
        return ((TextView) ReportSteps.current(activity).getView().findViewById(R.id.period_textView)).getText().toString();
    }

    /**
     * Builds a chart label with the same dd.MM pattern for the given day of a month counted back
     * from the current one.
     */
    private static String label(int monthsBack, int day) {
        return new SimpleDateFormat("dd.MM").format(ReportSteps.day(monthsBack, day).getTime());
    }

    /**
     * Returns the first column of each row as a string, read straight from the app's database
     * through AppManager.
     */
    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        Cursor cursor = AppManager.getDbHelper().getReadableDatabase().rawQuery(sql, null);
        while (cursor.moveToNext())
            out.add(cursor.getString(0));
        cursor.close();
        return out;
    }
}
