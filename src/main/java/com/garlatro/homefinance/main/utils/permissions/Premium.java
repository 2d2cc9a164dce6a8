/*
 * Reads Google Play purchases through the Checkout library, mirrors them into the shared
 * Subscriptions object, and persists the gold and silver state to SharedPreferences. check must
 * run first: it creates the callback and the ActivityCheckout, starts the checkout, and only then
 * loads the inventory. InventoryCallback.onLoaded sets the flags and calls updateStatusSubscribes.
 * The free week is stored separately as a start timestamp under FREE in both SharedPreferences and
 * DbConstants, which freeButtonPressed and Subscriptions.getFreeDate read back.
 */
package com.garlatro.homefinance.main.utils.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.database.db.DbConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;

public class Premium {
    /**
     * Taken from AppManager once, in the constructor; the callback writes purchase flags into it.
     */
    private final Subscriptions mSubs;
    private final AppCompatActivity mActivity;
    private InventoryCallback mInventoryCallback;
    /**
     * Created in check; reloadInventory depends on it.
     */
    private ActivityCheckout mCheckout;

    public Premium(AppCompatActivity activity) {
        mSubs = AppManager.get().getSubscriptios();
        this.mActivity = activity;
    }

    public static final String PREF_PREMIUM = "pref_pr";
    public static final String PREF_SILVER_ENABLE = "pref_sl_enable";
    public static final String PREF_GOLD_ENABLE = "pref_enable";
    /**
     * The same key names the timestamp in SharedPreferences and in DbConstants. It is
     * package-private so that Subscriptions can read it.
     */
    static final String FREE = "fr";
    /**
     * In-app SKUs
     */
    public final static String SKU_UNLIM = "unlim2015";

    /**
     * Subs SKUs
     */
    public final static String SKU_MONTH = "one_month_low";
    public final static String SKU_YEAR = "one_year_low";

    public final static String SKU_SILVER_MONTH = "sm";
    public final static String SKU_SILVER_YEAR = "sg";
    public final static String SKU_GOLD_MONTH = "gm";
    public final static String SKU_GOLD_YEAR = "gy";

    /**
     * @return a list of available in-app SKUs.
     */
    private static List<String> getInAppSkus() {
        List<String> result = new ArrayList<>();
        result.add(SKU_MONTH);
        result.add(SKU_UNLIM);
        result.add(SKU_YEAR);
        return result;
    }

    /**
     * Сохраняет статус подписок в настройках
     */
    public static void updateStatusSubscribes() {
        SharedPreferences pref = AppContext.get().getSharedPreferences(PREF_PREMIUM, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        // Only paid Gold is stored: AppManager.checkPremium reads it back as a gold month, and the
        // free week is counted from its own date.
        Subscriptions subs = AppManager.get().getSubscriptios();
        // An unlimited purchase also counts as gold for the stored flag. apply writes
        // asynchronously.
        ed.putBoolean(PREF_GOLD_ENABLE, subs.isGoldMonth() || subs.isGoldYear() || subs.isUnlim());
        ed.putBoolean(PREF_SILVER_ENABLE, AppManager.get().getSubscriptios().isSilver());
        ed.apply();
    }

    /**
     * Each call overwrites both stores with the current time in milliseconds. getFreeDate counts
     * the free period from the earlier of the two.
     */
    public static void setGoldOneWeek() {
        SharedPreferences pref = AppContext.get().getSharedPreferences(PREF_PREMIUM, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();

        Date date = new Date();

        ed.putLong(FREE, date.getTime());
        DbConstants.setValue(FREE, String.valueOf(date.getTime()));

        ed.apply();
    }


    /**
     * Получает данные о покупках и подписках с установленным Google Play.
     */
    public void check() {
        Billing billing = AppContext.get().getBilling();

        // The callback and checkout must exist and the checkout must be started before
        // reloadInventory uses them.
        mInventoryCallback = new InventoryCallback();
        mCheckout = Checkout.forActivity(mActivity, billing);
        mCheckout.start();

        reloadInventory();
    }

    /**
     * Запрашивает все покупки и данные о SKU подписок.
     */
    private void reloadInventory() {
        final Inventory.Request request = Inventory.Request.create();
        // load purchase info
        request.loadAllPurchases();
        // load SKU details
        request.loadSkus(ProductTypes.SUBSCRIPTION, getInAppSkus());
        // The result arrives asynchronously in InventoryCallback.onLoaded.
        mCheckout.loadInventory(request, mInventoryCallback);
    }

    public static boolean freeButtonPressed() {
        Context context = AppManager.get().getAppContext();
        SharedPreferences pref = context.getSharedPreferences(PREF_PREMIUM, Activity.MODE_PRIVATE);
        // True when either store holds a timestamp: a nonzero preference or any DbConstants value.
        return pref.getLong(FREE, 0L) != 0L || DbConstants.getValue(FREE) != null;
    }

    /**
     * Получает информацию об инвентаре и заполняет объект Subscription
     */
    private class InventoryCallback implements Inventory.Callback {

        /**
         * Переопределяем, чтобы получить информацию о текущих покупках и подписках
         */
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            // An unsupported product type returns before the subscriptions are read and before
            // anything is persisted.
            if (!product.supported) {
                return;
            }
            // Any in-app purchase at all, whatever its SKU, turns on unlimited.
            for (Purchase purchase : product.getPurchases()) {
                AppManager.get().getSubscriptios().setUnlim(true);
                mSubs.setUnlim(true);
            }

            final Inventory.Product productSubs = products.get(ProductTypes.SUBSCRIPTION);
            if (!productSubs.supported) {
                return;
            }
            //TODO Добавить обработку окончаний срока подиски
            for (Purchase purchase : productSubs.getPurchases()) {
                // The older month and year SKUs map to the gold tiers; unknown SKUs are ignored.
                switch (purchase.sku) {
                    case SKU_SILVER_MONTH:
                        mSubs.setSilverMonth(true);
                        break;
                    case SKU_SILVER_YEAR:
                        mSubs.setSilverYear(true);
                        break;
                    case SKU_GOLD_MONTH:
                    case SKU_MONTH:
                        mSubs.setGoldMonth(true);
                        break;
                    case SKU_GOLD_YEAR:
                    case  SKU_YEAR:
                        mSubs.setGoldYear(true);
                        break;
                }
            }

            updateStatusSubscribes();
        }
    }
}
