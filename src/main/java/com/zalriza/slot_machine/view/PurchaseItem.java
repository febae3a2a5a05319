/*
 * A store row for one product id that shows the base gold, the bonus percent and the total, and
 * runs the purchase. The buy button dismisses the dialog holding the row and starts the purchase
 * through the host activity. A successful purchase of the same id is consumed, and a successful
 * consume adds the total to the balance, saves it, shows a message and refreshes the shown sum.
 * The context is cast to BillingActivity and to SlotActivity, so the host has to be both.
 */
package com.zalriza.slot_machine.view;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalriza.slot_machine.BillingActivity;
import com.zalriza.slot_machine.SlotActivity;
import com.zalriza.slot_machine.model.Stat;
import com.zalriza.slot_machine.util.IabHelper;
import com.zalriza.slot_machine.util.IabResult;
import com.zalriza.slot_machine.util.Purchase;
import com.zalriza.slotto.R;

public class PurchaseItem extends RelativeLayout implements View.OnClickListener ,IabHelper.OnIabPurchaseFinishedListener,IabHelper.OnConsumeFinishedListener{

	/**
	 * Only setContent sets percent and sum; until it runs both are 0, and a completed purchase
	 * credits nothing.
	 */
	private int percent;
	private int sum;

	private TextView txtSum;

	private TextView txtPercent;

	private TextView txtGold;

	private Button btnBuy;
	 private String sku;
	 private static final int REQUEST_CODE = 10001;
	 	 
	public PurchaseItem(Context context, DialogFragment dialog, String sku) {
		super(context);
		this.percent = 0;
		LayoutInflater.from(context).inflate(R.layout.purchase_item, this);
		txtGold = (TextView) findViewById(R.id.txt_purchase_gold);
		txtPercent = (TextView) findViewById(R.id.txt_purchase_percent);
		txtSum = (TextView) findViewById(R.id.txt_purchase_sum);
		btnBuy = (Button) findViewById(R.id.btn_purchase_buy);
		btnBuy.setOnClickListener(this);
		this.dialog = dialog;
		this.sku = sku;
	}

	private DialogFragment dialog;
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_purchase_buy:
			if (dialog.isVisible()) {
				dialog.dismiss();
			}
			((BillingActivity) getContext()).purchase(sku, REQUEST_CODE,this);
		 
			break;
		}
	}

	public void setContent(int gold, int percent) {
		this.percent = percent;
		this.sum = gold;
		txtGold.setText(Integer.toString(gold));
		String perc = String.format("+%d%%", percent);
		txtPercent.setText(perc);
		// Integer math drops the fraction: gold of 150 with 15% gives 22 + 150 = 172. This must
		// match the amount credited in onConsumeFinished.
		int res = gold * percent / 100 + gold;
		txtSum.setText(Integer.toString(res));
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		BillingActivity billingActivity = (BillingActivity) getContext();
		if (result.isSuccess()) {
			// A result for any other product id is not consumed by this row.
			if (info.getSku().equals(sku)){
			billingActivity.consume(info,this);
			}
		}

	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		// Gold is credited only after consumption succeeds, so a failed consume adds nothing.
		if (result.isSuccess()) {
			SlotActivity slotActivity = (SlotActivity) getContext();
			Stat stat = slotActivity.getStat();
			if (purchase.getSku().equals(sku)) {
				int buySum = sum + sum * percent / 100;
				stat.incSum(buySum);
				// Stored at once, so the bought gold does not depend on a later save.
				stat.save(getContext());
				String message = String.format(getResources().getString(R.string.congratulations_buy), buySum);
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
				slotActivity.updateSum();
			}

		}

	}

}
