// First start: database copied and upgraded, categories seeded, main currency chosen, starter wallet, rate work.
package com.garlatro.homefinance;

import android.app.DialogFragment;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.activities.MainActivity;
import com.garlatro.homefinance.main.gui.fragments.MainScreenFragment;
import com.garlatro.homefinance.main.utils.works.UploadRatesWorker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test starts the app as a fresh launch through Host.start, which sends the launcher intent
 * to SplashActivity and then builds the MainActivity that SplashActivity asks for.
 */
public class FirstStartTest extends AppTest {

    @Test
    public void firstStartSeedsDataAndCreatesWalletInChosenCurrency() throws Exception {
        // Once start returns, the database is already prepared but no main currency is chosen yet.
        // HomeSteps.value returns the first column of the first row as a string, so every count
        // and number below is compared as text.
        MainActivity activity = Host.start().get();

        assertEquals("28", HomeSteps.value("PRAGMA user_version"));
        assertEquals("18", HomeSteps.value("select value from Constants where name = 'version'"));
        // The categories table holds a count in text form, so it is parsed before the comparison.
        // More than ten rows shows the categories were seeded.
        assertTrue(Integer.parseInt(HomeSteps.value("select count(*) from ref_Categories")) > 10);
        assertNull(AppManager.getMainCurrency());
        // get() blocks on the future until WorkManager answers. get(0) throws if no unique work
        // named UploadRates was enqueued, so the test fails at this point as well.
        List<WorkInfo> periodic = WorkManager.getInstance(AppContext.get()).getWorkInfosForUniqueWork("UploadRates").get();
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());

        BankHost.runWorkInline(AppContext.get());
        HomeSteps.chooseCurrency(activity, "USD");

        // The USD row id must appear twice: as the main_currency constant and as the currency of
        // the one account created by the choice.
        String usd = HomeSteps.value("select _id from ref_Currency where short_name = 'USD'");
        assertEquals(usd, HomeSteps.value("select value from Constants where name = 'main_currency'"));
        assertEquals("1", HomeSteps.value("select count(*) from ref_Accounts"));
        // The query joins the columns as name|currency_id|image. The expected name is read from
        // resources, so the check holds in any locale.
        assertEquals(activity.getString(R.string.YourWallet) + "|" + usd + "|acc_wallet_1",
                HomeSteps.value("select name || '|' || currency_id || '|' || image from ref_Accounts"));
        List<WorkInfo> rates = WorkManager.getInstance(AppContext.get())
                .getWorkInfosByTag(UploadRatesWorker.class.getName()).get();
        assertEquals(1, rates.size());
        assertEquals(WorkInfo.State.SUCCEEDED, rates.get(0).getState());

        // The account list is filled by the app's own threads, so the test runs the looper until
        // the wallet name shows. Host.until waits at least 30 s.
        Host.until(() -> Host.screenTexts(activity).contains(activity.getString(R.string.YourWallet)), 10000);
        assertEquals(View.GONE, activity.findViewById(R.id.chooseMainCurrencyBtn).getVisibility());
    }

    @Test
    public void withoutMainCurrencyNoTransactionOpensAndTheButtonAsksAgain() {
        MainActivity activity = Host.start().get();
        // The chooser is looked up by its fragment tag and cancelled instead of answered, which
        // leaves the main currency unset.
        DialogFragment chooser = (DialogFragment) activity.getFragmentManager().findFragmentByTag(HomeSteps.CHOOSER);
        chooser.getDialog().cancel();
        Host.idle();

        // With no main currency, the income button only shows a toast. The screen stays on the
        // main fragment and no account is created.
        activity.findViewById(R.id.income_Btn).performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.choose_main_currency), ShadowToast.getTextOfLatestToast());
        assertTrue(HomeSteps.current(activity) instanceof MainScreenFragment);
        assertEquals("0", HomeSteps.value("select count(*) from ref_Accounts"));
        // the report by categories opens empty
        ReportSteps.drawer(activity, R.id.nav_report_pie);
        assertTrue(ReportSteps.chart(activity, null).getData().getXVals().isEmpty());
        ReportSteps.back(activity);

        View button = activity.findViewById(R.id.chooseMainCurrencyBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // This commits the chooser fragment that the button shows, so that
        // HomeSteps.chooseCurrency can find it by tag. Without it, the lookup returns null.
        activity.getFragmentManager().executePendingTransactions();
        HomeSteps.chooseCurrency(activity, "RUB");

        assertEquals("RUB", AppManager.getMainCurrency().getShortName());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("1", HomeSteps.value("select count(*) from ref_Accounts"));
    }
}
