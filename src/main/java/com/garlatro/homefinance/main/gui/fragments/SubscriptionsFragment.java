/*
 * Shows the subscription plans screen and drives purchases through the Checkout billing library.
 * When the view is created it starts an activity-bound Checkout and loads the inventory.
 * InventoryCallback then rebuilds the shared Subscriptions flags, the price labels and the
 * current-plan text from the stored purchases. Button clicks start a new purchase or a
 * subscription change. PurchaseListener updates the flags and reloads the inventory, so each
 * billing change ends in a fresh onLoaded pass. mPurchase holds the purchase that the next buy
 * replaces.
 */
package com.garlatro.homefinance.main.gui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.garlatro.homefinance.R;
import com.garlatro.homefinance.main.AppContext;
import com.garlatro.homefinance.main.AppManager;
import com.garlatro.homefinance.main.gui.fragments.common.abstracts.MyFragment;
import com.garlatro.homefinance.main.utils.MyCalendar;
import com.garlatro.homefinance.main.utils.permissions.Premium;
import com.garlatro.homefinance.main.utils.permissions.Subscriptions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.PurchaseFlow;
import org.solovyev.android.checkout.Sku;

public class SubscriptionsFragment extends MyFragment implements View.OnClickListener {
	//	BILLING
	private final String mBackStack = "LimitFragment" + Calendar.getInstance().getTimeInMillis();

	private Button mGoldMonthBTN;
	private Button mGoldYearBTN;
	private Button mSilverMonthBTN;
	private Button mSilverYearBTN;
	private Button mGoldFreeBTN;
	private TextView mCurrentPlanTV;

	//	BILLING
	private final Subscriptions mSubs = AppManager.get().getSubscriptios();
	/**
	 * Assigned only in onCreateView, so onActivityResult and onDestroy assume the view was created
	 * first.
	 */
	@Nonnull private ActivityCheckout mCheckout;
	private InventoryCallback mInventoryCallback;
	/**
	 * Null means no known subscription, so buy starts a fresh purchase flow instead of a
	 * subscription change.
	 */
	private Purchase mPurchase = null;

	/**
	 * Returns a new mutable list on each call; these codes are the subscription SKUs whose details
	 * reloadInventory asks for.
	 */
	@Nonnull
	private static List<String> getInAppSkus() {
		return new ArrayList<>(Arrays.asList("one_month_low", "unlim2015", "one_year_low", "sm", "sg", "gm", "gy"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// In test mode the early return skips only the analytics event; the rest of setup happens
		// in onCreateView.
		if (AppManager.isTest()) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("ShopScreen", "Открыта");
		AppManager.get().sendAnalytics("Покупки", bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fillActionBar();
		View view = inflater.inflate(R.layout.subscriptions_new, container, false);

		mGoldMonthBTN = (Button) view.findViewById(R.id.gold_month_BTN);
		mGoldYearBTN = (Button) view.findViewById(R.id.gold_year_BTN);
		mGoldFreeBTN = (Button) view.findViewById(R.id.gold_free_BTN);
		mSilverMonthBTN = (Button) view.findViewById(R.id.silver_month_BTN);
		mSilverYearBTN = (Button) view.findViewById(R.id.silver_year_BTN);
		mCurrentPlanTV = (TextView) view.findViewById(R.id.current_plan_TV);

		// BILLING
		final Billing billing = AppContext.get().getBilling();
		mInventoryCallback = new InventoryCallback();
		mCheckout = Checkout.forActivity(mActivity, billing);
		mCheckout.start();
		reloadInventory();

		//  OTHERS
		setOnClickListeners();

		return view;
	}

	private void fillActionBar() {
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.premium);
			actionBar.setHomeAsUpIndicator(R.mipmap.ic_back);
		}
	}

	private void setOnClickListeners() {
		mGoldFreeBTN.setOnClickListener(this);
		mGoldYearBTN.setOnClickListener(this);
		mGoldMonthBTN.setOnClickListener(this);
		mSilverYearBTN.setOnClickListener(this);
		mSilverMonthBTN.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.silver_month_BTN:
				buy("sm");
			break;

			case R.id.silver_year_BTN:
				buy("sg");
			break;

			case R.id.gold_month_BTN:
				buy("gm");
			break;

			case R.id.gold_year_BTN:
				buy("gy");
			break;

			case R.id.gold_free_BTN:
				// No billing call is made; the reload re-runs onLoaded, which hides this button
				// once Premium reports it pressed.
				Premium.setGoldOneWeek();
				reloadInventory();
			break;

			default:
			break;
		}
	}

	/**
	 * With no current subscription, a plain "subs" purchase flow starts. Otherwise, once billing
	 * is ready, a one-shot flow is built and the stored purchase's SKU is swapped for pSku. Any
	 * earlier flow is destroyed first so a new one can be created.
	 */
	private void buy(String pSku) {
		if (mPurchase == null) {
			mCheckout.destroyPurchaseFlow();
			mCheckout.startPurchaseFlow("subs", pSku, getString(R.string.pl), new PurchaseListener());
		} else {
			mCheckout.whenReady(new Checkout.EmptyListener() {
				@Override
				public void onReady(@Nonnull BillingRequests requests) {
					mCheckout.destroyPurchaseFlow();
					PurchaseFlow purchaseFlow = mCheckout.createOneShotPurchaseFlow(new PurchaseListener());
					requests.changeSubscription(Collections.singletonList(mPurchase.sku), pSku, getString(R.string.pl), purchaseFlow);
				}
			});
		}
	}

	/**
	 * loadAllPurchases makes purchases of every product type available, including the "inapp"
	 * product that onLoaded reads. SKU details are asked for only under "subs".
	 */
	private void reloadInventory() {
		final Inventory.Request request = Inventory.Request.create();
		request.loadAllPurchases();
		request.loadSkus("subs", getInAppSkus());
		mCheckout.loadInventory(request, mInventoryCallback);
	}

	private void onPurchaseChanged() {
		// Bolds the button of the newly bought plan and sets its flag. Any other code clears all
		// four flags.
		switch (mPurchase.sku) {
			case "sm":
				SpannableString spanString = new SpannableString(mSilverMonthBTN.getText());
				spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
				mSilverMonthBTN.setText(spanString);
				mSubs.setSilverMonth(true);
			break;
			case "sg":
				spanString = new SpannableString(mSilverYearBTN.getText());
				spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
				mSilverYearBTN.setText(spanString);
				mSubs.setSilverYear(true);
			break;
			case "gm":
				spanString = new SpannableString(mGoldMonthBTN.getText());
				spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
				mGoldMonthBTN.setText(spanString);
				mSubs.setGoldMonth(true);
			break;
			case "gy":
				spanString = new SpannableString(mGoldYearBTN.getText());
				spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
				mGoldYearBTN.setText(spanString);
				mSubs.setGoldYear(true);
			break;
			default:
				mSubs.setSilverMonth(false);
				mSubs.setGoldMonth(false);
				mSubs.setSilverYear(false);
				mSubs.setGoldYear(false);

				mSilverMonthBTN.setText(mSilverMonthBTN.getText());
				mSilverYearBTN.setText(mSilverYearBTN.getText());
				mGoldMonthBTN.setText(mGoldMonthBTN.getText());
				mGoldYearBTN.setText(mGoldYearBTN.getText());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the billing screen's result to Checkout so the active purchase flow can finish
		// and call PurchaseListener.
		mCheckout.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		// Releases the billing connection started in onCreateView.
		mCheckout.stop();
		super.onDestroy();
	}

	@Override
	public String getBackStack() {
		return mBackStack;
	}

	private class PurchaseListener extends EmptyRequestListener<Purchase> {
		@Override
		public void onSuccess(@Nonnull Purchase purchase) {
			// there is no previous subscription on the first purchase
			if (mPurchase != null) {
				changeSubscriptions(mPurchase, false);
			}
			changeSubscriptions(purchase, true);
			mPurchase = purchase;
			onPurchaseChanged();
			reloadInventory();
		}

		@Override
		public void onError(int response, @Nonnull Exception e) {
			super.onError(response, e);
			// Even on failure or cancel, the reload brings the labels and flags back in line with
			// what the store holds.
			reloadInventory();
		}
	}

	/**
	 * Codes with no case are ignored. "one_month_low" and "one_year_low" share the gold month and
	 * gold year flags with "gm" and "gy".
	 */
	private void changeSubscriptions(Purchase pPurchase, boolean pEnable) {
		switch (pPurchase.sku) {
			case "sm":
				mSubs.setSilverMonth(pEnable);
			break;
			case "sg":
				mSubs.setSilverYear(pEnable);
			break;
			case "gm":
			case "one_month_low":
				mSubs.setGoldMonth(pEnable);
			break;
			case "gy":
			case "one_year_low":
				mSubs.setGoldYear(pEnable);
			break;
		}
	}

	private class InventoryCallback implements Inventory.Callback {
		@Override
		public void onLoaded(@Nonnull Inventory.Products products) {
			// Clears all flags first, so after this pass they reflect only purchases found in this
			// load plus the promotion check.
			AppManager.get().getSubscriptios().disable();

			// isCheckUnlim stays true only when no "inapp" purchase exists, and only then is the
			// promotion checked. isCheckSub decides whether the free-week button may appear.
			boolean isCheckUnlim = true;
			boolean isCheckSub = true;
			Inventory.Product product = products.get("inapp");
			if (product.supported) {
				isCheckUnlim = true;
				for (Purchase purchase : product.getPurchases()) {
					isCheckUnlim = false;
					isCheckSub = false;
					AppManager.get().getSubscriptios().setUnlim(true);
					mSubs.setUnlim(true);
					Sku sku = product.getSku(purchase.sku);
					mCurrentPlanTV.setVisibility(View.VISIBLE);
					// With several "inapp" purchases, the last one's name is the text left shown.
					mCurrentPlanTV.setText(getNamePlan(sku, purchase));
				}
			}
			if (isCheckUnlim) {
				checkIsAction();
			}

			product = products.get("subs");
			if (product.supported) {
				for (Sku sku : product.getSkus()) {
					String s;
					double price;
					switch (sku.id.code) {
						case "sm":
							s = getString(R.string.Month);
							// The amount is in micro-units. For example, 2490000 gives 2.49 per
							// month.
							price = sku.detailedPrice.amount / 1000000d;
							s += "\n" + price + " " + sku.detailedPrice.currency + " " + getString(R.string.in_month);
							mSilverMonthBTN.setText(s);
						break;
						case "sg":
							s = getString(R.string.Year);
							// The yearly amount is spread over twelve months and rounded half-up
							// to two places. For example, 11990000 gives 11.99 / 12 = 0.99916…,
							// shown as 1.0.
							price = sku.detailedPrice.amount / 1000000d / 12d;
							price = new BigDecimal(price).setScale(2, RoundingMode.HALF_UP).doubleValue();
							s += "\n" + price + " " + sku.detailedPrice.currency + " " + getString(R.string.in_month);
							mSilverYearBTN.setText(s);
						break;
						case "gm":
							s = getString(R.string.Month);
							price = sku.detailedPrice.amount / 1000000d;
							s += "\n" + price + " " + sku.detailedPrice.currency + " " + getString(R.string.in_month);
							mGoldMonthBTN.setText(s);
						break;
						case "gy":
							s = getString(R.string.Year);
							price = sku.detailedPrice.amount / 1000000d / 12d;
							price = new BigDecimal(price).setScale(2, RoundingMode.HALF_UP).doubleValue();
							s += "\n" + price + " " + sku.detailedPrice.currency + " " + getString(R.string.in_month);
							mGoldYearBTN.setText(s);
						break;
					}
				}
				for (Purchase purchase : product.getPurchases()) {
					Sku sku = product.getSku(purchase.sku);
					// Cases that set mPurchase make a later buy a subscription change from that
					// SKU. When more than one such purchase exists, the last one wins.
					switch (purchase.sku) {
						case "one_month_low":
							isCheckSub = false;
							mSubs.setGoldMonth(true);
							mCurrentPlanTV.setVisibility(View.VISIBLE);
							mCurrentPlanTV.setText(getNamePlan(sku, purchase));
							mPurchase = purchase;
						break;
						case "one_year_low":
							isCheckSub = false;
							mSubs.setGoldYear(true);
							mCurrentPlanTV.setVisibility(View.VISIBLE);
							mCurrentPlanTV.setText(getNamePlan(sku, purchase));
							mPurchase = purchase;
						break;
						case "sm":
							SpannableString spanString = new SpannableString(mSilverMonthBTN.getText());
							spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
							mSilverMonthBTN.setText(spanString);
							// Only the silver-month button is disabled here; the other bought
							// plans stay clickable.
							mSilverMonthBTN.setEnabled(false);
							mSubs.setSilverMonth(true);
							mCurrentPlanTV.setText(getNamePlan(sku, purchase));
							mPurchase = purchase;
						break;
						// The silver cases leave isCheckSub untouched, so the free-week button can
						// still show while a silver plan is active.
						case "sg":
							spanString = new SpannableString(mSilverYearBTN.getText());
							spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
							mSilverYearBTN.setText(spanString);
							mSubs.setSilverYear(true);
							mCurrentPlanTV.setText(getNamePlan(sku, purchase));
							mPurchase = purchase;
						break;
						case "gm":
							isCheckSub = false;
							mSubs.setGoldMonth(true);
							spanString = new SpannableString(mGoldMonthBTN.getText());
							spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
							mGoldMonthBTN.setText(spanString);
							mCurrentPlanTV.setText(getNamePlan(sku, purchase));
						break;
						case "gy":
							isCheckSub = false;
							spanString = new SpannableString(mGoldYearBTN.getText());
							spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spanString.length(), 0);
							mGoldYearBTN.setText(spanString);
							mSubs.setGoldYear(true);
							mCurrentPlanTV.setText(getNamePlan(sku, purchase));
						break;
					}
				}
			}
			Premium.updateStatusSubscribes();

			// The button shows only when no qualifying purchase was found and the free week has
			// not been taken. Otherwise a free period that has not yet ended replaces the plan
			// text with a gold label and its end date.
			if (isCheckSub && !Premium.freeButtonPressed()) {
				mGoldFreeBTN.setVisibility(View.VISIBLE);
			} else {
				mGoldFreeBTN.setVisibility(View.GONE);
				Calendar date = Subscriptions.getFreeDate();
				if (date != null && date.after(Calendar.getInstance())) {
					mCurrentPlanTV.setVisibility(View.VISIBLE);
					String text = getString(R.string.current_plan) + " " + getString(R.string.gold)
							+ "\n (" + getString(R.string.until) + " " + MyCalendar.getDateText(date.getTime()) + ")";
					mCurrentPlanTV.setText(text);
				}
			}
		}

		/**
		 * sku is null when the purchase's code has no loaded details, which holds for "inapp"
		 * purchases since no "inapp" SKUs are requested. Then "unlim2015" is shown as gold and any
		 * other code is shown raw.
		 */
		private String getNamePlan(Sku sku, Purchase purchase) {
			if (sku == null) {
				if (purchase.sku.equals("unlim2015")) {
					return getString(R.string.current_plan) + " " + getString(R.string.gold);
				} else {
					return getString(R.string.current_plan) + " " + purchase.sku;
				}
			}
			return getString(R.string.current_plan) + " " + sku.getDisplayTitle();
		}
	}

	/**
	 * While AppManager reports a promotion, shows a gold plan with the benefit date formatted "dd
	 * MMMM yyyy" in the device locale. It also turns on both month flags, after disable() cleared
	 * them earlier in onLoaded.
	 */
	private void checkIsAction() {
		if (AppManager.isAction()) {
			mCurrentPlanTV.setVisibility(View.VISIBLE);
			SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
			String text = getString(R.string.current_plan) + " " + getString(R.string.gold) + " (" + format.format(AppManager.getBenefitDate()) + ")";
			mCurrentPlanTV.setText(text);
			AppManager.get().getSubscriptios().setGoldMonth(true);
			AppManager.get().getSubscriptios().setSilverMonth(true);
		}
	}
}
