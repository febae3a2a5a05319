/*
 * Hosts Google Play in-app billing (through IabHelper) and the Odnoklassniki social client for the
 * screens that extend it. onCreate starts billing setup and builds the Odnoklassniki client. Both
 * objects then live in fields until onDestroy. Dialogs reach them through the getters or through
 * the inventory, purchase and consume wrappers. Purchase flows come back through onActivityResult,
 * where the helper handles its own results before the default handling runs.
 */
package com.zalriza.slot_machine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zalriza.slot_machine.helper.GAEventsHelper;
import com.zalriza.slot_machine.util.IabHelper;
import com.zalriza.slot_machine.util.IabResult;
import com.zalriza.slot_machine.util.Purchase;
import com.zalriza.slotto.R;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class BillingActivity extends FragmentActivity
		implements IabHelper.OnIabSetupFinishedListener, OkTokenRequestListener {
	
	private static final String LOG_TAG = "billing_activity";
	
	private static final String APP_INVITE = "APP_INVITE";

	/**
	 * Product ids of the six gold packs; queryInventoryAsync requests them and PurchaseDialog
	 * lists them in this same order.
	 */
	public static final String SKU_GOLD_1 = "gold_1";
	public static final String SKU_GOLD_2 = "gold_2";
	public static final String SKU_GOLD_3 = "gold_3";
	public static final String SKU_GOLD_4 = "gold_4";
	public static final String SKU_GOLD_5 = "gold_5";
	public static final String SKU_GOLD_6 = "gold_6";
	
	private IabHelper mHelper;
	
	private Odnoklassniki mOdnoklassniki;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHelper = new IabHelper(this, getString(R.string.app_key_base64));
		// Setup reports asynchronously to onIabSetupFinished; a failed setup is only logged, and
		// nothing here blocks later billing calls.
		mHelper.startSetup(this);
		
		mOdnoklassniki = Odnoklassniki.createInstance(this, getString(R.string.ok_app_id), getString(R.string.ok_app_secret),
				getString(R.string.ok_app_key));
		mOdnoklassniki.setTokenRequestListener(this);
	}

	@Override
	protected void onDestroy() {
		// Detaches this activity as token listener before teardown; the same Odnoklassniki
		// instance is handed to FriendsDialog, which installs its own refresh listener on it.
		mOdnoklassniki.removeTokenRequestListener();
		
		super.onDestroy();
		
		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of launchPurchaseFlow arrive here; only results the helper does not claim go on
		// to the default handler.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (!result.isSuccess())
		{
			Log.e(LOG_TAG, "Problem setting up In-app Billing: " + result);
		}
	}
	
	public IabHelper getBillingHelper()
	{
		return mHelper;
	}
	
	public Odnoklassniki getOdnoklassniki()
	{
		return mOdnoklassniki;
	}
	
	public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener l)
	{
		List<String> skuList = new ArrayList<String>();
		skuList.add(SKU_GOLD_1);
		skuList.add(SKU_GOLD_2);
		skuList.add(SKU_GOLD_3);
		skuList.add(SKU_GOLD_4);
		skuList.add(SKU_GOLD_5);
		skuList.add(SKU_GOLD_6);
		// Queries all six gold SKUs in one call; the listener receives an Inventory from which
		// PurchaseDialog reads each SKU's details.
		mHelper.queryInventoryAsync(true, skuList, l);
	}
	
	public void purchase(String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener)
	{
		mHelper.launchPurchaseFlow(this, sku, requestCode, listener);
	}
	
	@Override
	public void onSuccess(String accessToken) {
	}
	
	@Override
	public void onError() {
	}
	
	@Override
	public void onCancel() {
	}
	
	public void authorizeOk()
	{
		mOdnoklassniki.requestAuthorization(this, false, "VALUABLE ACCESS", APP_INVITE);
		GAEventsHelper.eventIntent(this, GAEventsHelper.INTENT_OK_AUTHORIZE);
	}
	
	public void requestHelp()
	{
		// With a token the friends dialog opens at once; without one, authorization starts instead
		// and the user must ask again after it completes.
		if (mOdnoklassniki.hasAccessToken())
		{
			FriendsDialog.show((SlotActivity) this);
		}
		else
		{
			authorizeOk();
		}
	}
	
	public boolean isOkAuthorized()
	{
		return mOdnoklassniki.hasAccessToken();
	}
	
	public void consume(Purchase p, IabHelper.OnConsumeFinishedListener listener) 
	{
		mHelper.consumeAsync(p, listener);
	}
}
