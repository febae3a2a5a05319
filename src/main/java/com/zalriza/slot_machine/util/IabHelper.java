/*
 * Wraps a BillingService connection for setup, product queries, purchases and consumes. startSetup
 * opens the connection and must run first, because every other call uses the service it stores,
 * and dispose clears it. Queries and consumes make their service call on a new thread and hand the
 * result to the main looper through one Handler, while startSetup calls its listener directly on
 * the calling thread. A purchase is split in two: launchPurchaseFlow records the request code and
 * listener, and handleActivityResult later matches the store's answer against them and clears
 * them.
 */
package com.zalriza.slot_machine.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's billing service. Queries and consumes run off the UI thread, and every
 * listener is called on the UI thread.
 */
public class IabHelper {

	/**
	 * 0 is the success code that IabResult.isSuccess tests; 6 is also used locally for a null
	 * result intent and for JSON that fails to parse.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private Context context;
	private BillingService service;
	/**
	 * Bound to the main looper, so posted listeners run on the UI thread whichever thread built
	 * the helper.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * These two fields hold the one purchase flow under way; a second launch before its answer
	 * overwrites them.
	 */
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context, so the helper does not hold on to a caller's activity.
		this.context = context.getApplicationContext();
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		service = BillingService.connect(context);
		// Asked synchronously, so the listener has its result before startSetup returns.
		int response = service.isBillingSupported();
		listener.onIabSetupFinished(new IabResult(response,
				response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "Billing unavailable"));
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				// Starts as success, so with querySkuDetails false the listener gets an empty
				// inventory and an OK result.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
				if (querySkuDetails) {
					Bundle answer = service.getSkuDetails(new ArrayList<String>(moreSkus));
					int response = answer.getInt(BillingService.RESPONSE_CODE);
					try {
						if (response == BILLING_RESPONSE_RESULT_OK) {
							// Each JSON string is parsed in turn; if the third of five fails, the
							// first two stay in inv while the result becomes code 6.
							for (String json : answer.getStringArrayList(BillingService.DETAILS_LIST)) {
								inv.addSkuDetails(new SkuDetails(json));
							}
						} else {
							// A non-OK service answer keeps its own code and leaves the inventory
							// empty.
							result = new IabResult(response, "Error refreshing inventory");
						}
					} catch (JSONException e) {
						result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad SKU details: " + e.getMessage());
					}
				}
				post(listener, result, inv);
			}
		}).start();
	}

	/**
	 * Starts the store's purchase screen. Its answer comes back through handleActivityResult with
	 * the same request code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		// Stored before the store screen starts, so its answer finds the listener already in
		// place.
		this.requestCode = requestCode;
		purchaseListener = listener;
		act.startActivityForResult(service.getBuyIntent(sku), requestCode);
	}

	/**
	 * Claims only the result of the purchase flow under way, and tells that flow's listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// False tells the caller the result belongs to something else, including when no flow is
		// under way or dispose has run.
		if (purchaseListener == null || requestCode != this.requestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so a repeated result with the same code is not claimed
		// twice and the listener may start a new flow.
		purchaseListener = null;

		// A missing response extra counts as 0, so with data present only resultCode or an
		// explicit code decides failure.
		int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra(BillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed"), null);
			return true;
		}
		try {
			// A payload without productId or purchaseToken makes Purchase throw, which is reported
			// as code 6 with no purchase.
			Purchase purchase = new Purchase(data.getStringExtra(BillingService.INAPP_PURCHASE_DATA));
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data"), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the new thread; the service's own code goes to the listener unchanged.
				final int response = service.consumePurchase(purchase.getToken());
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, new IabResult(response, "Consume of " + purchase.getSku()));
					}
				});
			}
		}).start();
	}

	public void dispose() {
		// After this, handleActivityResult returns false, and a service call would find no
		// service.
		service = null;
		purchaseListener = null;
	}

	private void post(final QueryInventoryFinishedListener listener, final IabResult result, final Inventory inv) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}
}
