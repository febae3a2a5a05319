/*
 * Stand-in for the device's billing service, which the store app provides and which is not here.
 * It sells the products of stubs/resources/billing_catalogue.json. A purchase answers unpaid
 * (cancelled) unless a test's own call to setPaid(true) says the buyer paid; a bought product
 * stays owned, in the store's preferences, until it is consumed.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public class BillingService {

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String ITEM_ID = "ITEM_ID";

	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private static boolean paid;

	private final Context context;
	private final SharedPreferences owned;
	private final Map<String, String> catalogue = new LinkedHashMap<String, String>();

	public static BillingService connect(Context context) {
		return new BillingService(context);
	}

	/** Only a test calls this: true makes the next purchases go through as paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	private BillingService(Context context) {
		this.context = context;
		owned = context.getSharedPreferences("billing_store_owned", Context.MODE_PRIVATE);
		InputStream in = BillingService.class.getResourceAsStream("/billing_catalogue.json");
		if (in != null) {
			try {
				JSONArray products = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				for (int i = 0; i < products.length(); i++) {
					catalogue.put(products.getJSONObject(i).getString("productId"), products.getString(i));
				}
			} catch (JSONException e) {
				catalogue.clear();
			}
		}
	}

	public int isBillingSupported() {
		return catalogue.isEmpty() ? RESULT_BILLING_UNAVAILABLE : RESULT_OK;
	}

	public Bundle getSkuDetails(ArrayList<String> skus) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				details.add(catalogue.get(sku));
			}
		}
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, RESULT_OK);
		answer.putStringArrayList(DETAILS_LIST, details);
		return answer;
	}

	/** The store's purchase screen for one product, to be started for a result. */
	public Intent getBuyIntent(String sku) {
		return new Intent(context, PurchaseActivity.class).putExtra(ITEM_ID, sku);
	}

	public int consumePurchase(String token) {
		for (Map.Entry<String, ?> entry : owned.getAll().entrySet()) {
			if (entry.getValue().equals(token)) {
				owned.edit().remove(entry.getKey()).commit();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	/** Sells the product when paid, writing the purchase data into the answer. */
	int buy(String sku, Intent answer) {
		if (!paid) {
			return RESULT_USER_CANCELED;
		}
		if (owned.contains(sku)) {
			return RESULT_ITEM_ALREADY_OWNED;
		}
		String token = UUID.randomUUID().toString();
		owned.edit().putString(sku, token).commit();
		try {
			answer.putExtra(INAPP_PURCHASE_DATA, new JSONObject().put("productId", sku)
					.put("purchaseToken", token).put("purchaseTime", System.currentTimeMillis()).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return RESULT_OK;
	}
}
