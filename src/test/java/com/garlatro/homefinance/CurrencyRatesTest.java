// Currencies and the rate download (worker through WorkManager, "update rates" menu) against the bank's replacement server.
package com.garlatro.homefinance;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.referens.CurrencyFragment;
import com.garlatro.homefinance.main.gui.fragments.reports.ReportRatesFragment;
import com.garlatro.homefinance.main.utils.works.UploadRatesWorker;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import bank.RatesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests currency lists and rate downloads against the local RatesServer, which BankHost starts
 * before each test; it is stopped after each test. One test works the currency screens by hand:
 * the favourites, the update-rates menu, a manual edit of one day's rate, the graph and a change
 * of main currency. The other test uses an application whose WorkManager runs work inline, so
 * adding a favourite loads its history at once. Rates are checked as SQL rows formatted to four
 * decimals and ordered by day, against expected lists.
 */
public class CurrencyRatesTest extends AppTest {

    /**
     * Gives one row per day for the currency named by the argument, with its rate and cross rate
     * to four decimals, oldest first.
     */
    private static final String RATES = "select printf('%.4f %.4f', r.rate, r.cross_rate) from reg_CurrenciesRate r join ref_Currency c on c._id = r.currency_id where c.short_name = ? order by r.period";
    /** EUR per day -9 .. 0 from bank-rates.txt with USD main: roubles, and dollars (cross); days -5, -4 repeat day -6. */
    private static final List<String> EUR_IN_USD = Arrays.asList("99.0000 1.1000", "99.5000 1.0994", "100.1000 1.1000",
            "101.0000 1.1038", "101.0000 1.1038", "101.0000 1.1038", "101.2000 1.1000", "102.0000 1.1027",
            "102.3000 1.1000", "103.4000 1.1059");

    /**
     * Started fresh for each test and stopped after it.
     */
    private RatesServer bank;

    @Before
    public void startBank() throws Exception {
        bank = BankHost.start("/bank-rates.txt");
    }

    @After
    public void stopBank() {
        bank.stop();
    }

    @Test
    public void favouriteMenuUpdateManualRateGraphAndMainCurrency() {
        MainActivity a = HomeSteps.startWithCurrency("USD");
        Fragment list = RefSteps.open(a, R.id.nav_currencies);
        int currencies = RefSteps.rows("select * from ref_Currency").size();
        // Saving a new currency with no name is refused: the toast says "Name" and the number of
        // currencies is unchanged.
        RefSteps.click(list, R.id.add_fabView);
        shadowOf(a).clickMenuItem(R.id.menu_item_save);
        assertEquals("Name", ShadowToast.getTextOfLatestToast());
        assertEquals(currencies, RefSteps.rows("select * from ref_Currency").size());

        list = RefSteps.open(a, R.id.nav_currencies);
        // Adding Euro to the favourites marks it with favorite = 2, as USD already is, and loads
        // no rates yet.
        RefSteps.contextMenu(RefSteps.row(list, R.id.reference_RecycleView, "Euro (EUR)", R.id.relLayout), a.getString(R.string.addToFavorites));
        assertEquals(Arrays.asList(Arrays.asList("EUR"), Arrays.asList("USD")), RefSteps.rows("select short_name from ref_Currency where favorite = 2 order by 1"));
        assertTrue(RefSteps.rows("select * from reg_CurrenciesRate").isEmpty());

        // A manual update fills ten days, from day -9 to today, for each favourite.
        updateRates(a);
        assertEquals(EUR_IN_USD, column(RATES, "EUR"));
        assertEquals(10, column(RATES, "USD").size());
        // The oldest stored day is local midnight nine days back.
        assertEquals(day(-9), Long.parseLong(RefSteps.rows("select min(period) from reg_CurrenciesRate").get(0).get(0)));

        RefSteps.row(list, R.id.favorite_RecycleView, "Euro (EUR)", R.id.relLayout).performClick();
        CurrencyFragment euro = RefSteps.current(a);
        RefSteps.awaitRows(euro, R.id.rates_RecycleView, rows -> rows.size() == 20);
        // The third laid-out row, counting from today, is day -2, whose cross rate 1.1027 is entry
        // 7 of EUR_IN_USD.
        RefSteps.laidOut(euro, R.id.rates_RecycleView).getChildAt(2).findViewById(R.id.relLayout).performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText value = dialog.findViewById(R.id.value_editText);
        assertEquals("1.1027", value.getText().toString());
        value.setText("1.25");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The edit changes only the cross rate: the rate stays 102.0000 and the row is flagged
        // manual = 1.
        assertEquals(Arrays.asList(Arrays.asList("102.0000 1.2500", "1")), RefSteps.rows(
                "select printf('%.4f %.4f', rate, cross_rate), manual from reg_CurrenciesRate where period = ? and manual = 1", String.valueOf(day(-2))));

        RefSteps.click(euro, R.id.showGraph_Btn);
        ReportRatesFragment graph = RefSteps.current(a);
        LineChart chart = RefSteps.view(graph, R.id.chart);
        List<String> days = chart.getData().getXVals();
        List<Entry> points = chart.getData().getDataSets().get(0).getEntries();
        // The graph ends on today's dd.MM label, with today's cross rate of 1.1059 as its last
        // point.
        assertEquals(new SimpleDateFormat("dd.MM").format(day(0)), days.get(days.size() - 1));
        assertEquals(1.1059f, points.get(points.size() - 1).getVal(), 1e-6);

        list = RefSteps.open(a, R.id.nav_currencies);
        // A second update keeps the manual value: entry 7 (day -2) stays 1.2500 and every other
        // day is as before.
        updateRates(a);
        List<String> kept = new ArrayList<>(EUR_IN_USD);
        kept.set(7, "102.0000 1.2500");
        assertEquals(kept, column(RATES, "EUR"));

        // With EUR as the main currency, USD's cross rate becomes USD over EUR: day -9 gives 90 /
        // 99 = 0.9091 and day -8 gives 90.5 / 99.5 = 0.9095.
        RefSteps.contextMenu(RefSteps.row(list, R.id.favorite_RecycleView, "Euro (EUR)", R.id.relLayout), a.getString(R.string.todoMainCurrency));
        assertEquals(RefSteps.rows("select _id from ref_Currency where short_name = 'EUR'"),
                RefSteps.rows("select value from Constants where name = 'main_currency'"));
        assertEquals(Arrays.asList("90.0000 0.9091", "90.5000 0.9095"), column(RATES, "USD").subList(0, 2));
    }

    @Test
    @Config(application = BankHost.InlineWorkApp.class)
    public void workerFillsFavouritesAndTheRetiredQuoteServiceAddsNothing() throws Exception {
        MainActivity a = HomeSteps.startWithCurrency("USD");
        // At start with USD as the main currency, USD's own rows get a cross rate of 1.0000, for
        // example 90 / 90.
        assertEquals(Arrays.asList("90.0000 1.0000", "90.5000 1.0000"), column(RATES, "USD").subList(0, 2));
        assertEquals(10, column(RATES, "USD").size());

        Fragment list = RefSteps.open(a, R.id.nav_currencies);
        // With work run inline, adding a favourite has stored its ten days before the context-menu
        // step returns.
        RefSteps.contextMenu(RefSteps.row(list, R.id.reference_RecycleView, "Euro (EUR)", R.id.relLayout), a.getString(R.string.addToFavorites));
        assertEquals(EUR_IN_USD, column(RATES, "EUR"));
        // an id that ends in a letter: the history is asked for by its first six characters
        RefSteps.awaitRows(list, R.id.reference_RecycleView, rows -> !rows.contains("Euro (EUR)"));
        RefSteps.contextMenu(RefSteps.row(list, R.id.reference_RecycleView, "Turkish Lira (TRY)", R.id.relLayout), a.getString(R.string.addToFavorites));
        List<String> lira = column(RATES, "TRY");
        assertEquals(10, lira.size());
        // Day -9 gives 27 roubles over USD's 90, which is 0.3000.
        assertEquals(Arrays.asList("27.0000 0.3000", "28.0000 0.3027"), Arrays.asList(lira.get(0), lira.get(9)));

        RefSteps.click(list, R.id.add_fabView);
        Fragment editor = RefSteps.current(a);
        RefSteps.type(editor, R.id.currencyName_editText, "Bitcoin");
        RefSteps.type(editor, R.id.currencyShortName_editText, "BTC");
        RefSteps.type(editor, R.id.symbol_editText, "B");
        shadowOf(a).clickMenuItem(R.id.menu_item_save);
        assertEquals("B", RefSteps.rows("select symbol from ref_Currency where short_name = 'BTC'").get(0).get(0));
        list = RefSteps.current(a);
        RefSteps.contextMenu(RefSteps.row(list, R.id.reference_RecycleView, "Bitcoin (BTC)", R.id.relLayout), a.getString(R.string.addToFavorites));
        // The server has no BTC data, so nothing is stored for it and EUR's rows are unchanged.
        assertTrue(column(RATES, "BTC").isEmpty());
        assertEquals(EUR_IN_USD, column(RATES, "EUR"));

        int succeeded = 0;
        // Counts finished works tagged with the worker's class name: at least three, one for each
        // favourite added.
        for (WorkInfo work : WorkManager.getInstance(AppContext.get()).getWorkInfosByTag(UploadRatesWorker.class.getName()).get())
            if (work.getState() == WorkInfo.State.SUCCEEDED)
                succeeded++;
        assertTrue("one-time works run: " + succeeded, succeeded >= 3);
    }

    private static void updateRates(MainActivity a) {
        ShadowToast.reset();
        shadowOf(a).clickMenuItem(R.id.menu_update_rates);
        // Waits up to 10000 ms for the updated-rates toast.
        Host.until(() -> a.getString(R.string.updated_rates).equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /**
     * Keeps just the first column of each row.
     */
    private static List<String> column(String sql, String arg) {
        List<String> out = new ArrayList<>();
        for (List<String> row : RefSteps.rows(sql, arg))
            out.add(row.get(0));
        return out;
    }

    /** Local midnight of today plus the offset in days, as the app stores a rate's day. */
    private static long day(int offset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, offset);
        // The time fields are cleared after the days are added, so an offset of -2 gives midnight
        // two days before today.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }
}
