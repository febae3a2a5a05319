/*
 * Stand-in for the store app's purchase screen: it asks BillingService to sell the product and
 * finishes at once with the store's answer as its result.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent answer = new Intent();
		int response = BillingService.connect(this).buy(getIntent().getStringExtra(BillingService.ITEM_ID), answer);
		answer.putExtra(BillingService.RESPONSE_CODE, response);
		setResult(response == BillingService.RESULT_USER_CANCELED ? RESULT_CANCELED : RESULT_OK, answer);
		finish();
	}
}
