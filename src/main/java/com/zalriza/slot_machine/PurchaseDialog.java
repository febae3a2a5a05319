/*
 * Shows the gold packs the player can buy. Creating the view asks the host BillingActivity for
 * inventory, with this dialog as listener. A successful query swaps the spinner for the content
 * and adds one PurchaseItem per SKU. Gold and bonus numbers are parsed from each SKU's store
 * description text.
 */
package com.zalriza.slot_machine;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalriza.slot_machine.util.IabHelper;
import com.zalriza.slot_machine.util.IabResult;
import com.zalriza.slot_machine.util.Inventory;
import com.zalriza.slot_machine.util.SkuDetails;
import com.zalriza.slot_machine.view.PurchaseItem;
import com.zalriza.slotto.R;

public class PurchaseDialog extends DialogFragment 
	implements View.OnClickListener, IabHelper.QueryInventoryFinishedListener {

	private static final String LOG_TAG = "purchase_dialog";
	
	private ProgressBar progress;
	private RelativeLayout content;
	private LinearLayout itemContainer;
	private Button btnClose;
	
	public static void show(SlotActivity activity)
	{
		PurchaseDialog dialog = new PurchaseDialog();
		try
		{
			dialog.show(activity.getSupportFragmentManager(), null);
		}
		catch (IllegalStateException e)
		{
			Log.e(LOG_TAG, "illegal state exception", e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NORMAL, R.style.SlotDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_purchase, container);
		
		btnClose = (Button) v.findViewById(R.id.btn_purchase_close);
		btnClose.setOnClickListener(this);
		
		itemContainer = (LinearLayout) v.findViewById(R.id.purchase_lines_container);
		progress = (ProgressBar) v.findViewById(R.id.purchase_loading);
		content = (RelativeLayout) v.findViewById(R.id.purchase_content);
		
		// get skus
		((BillingActivity)getActivity()).queryInventoryAsync(this);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The window exists by onResume, so its size is set here: fixed width from resources,
		// height fitted to content.
		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = getResources().getDimensionPixelSize(R.dimen.purchase_width);
		getDialog().getWindow().setAttributes(layoutParams);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.btn_purchase_close:
				dismiss();
				break;
		}
	}
	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isSuccess())
		{
			progress.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			
			// fill the list
			addItem(inv, BillingActivity.SKU_GOLD_1);
			addItem(inv, BillingActivity.SKU_GOLD_2);
			addItem(inv, BillingActivity.SKU_GOLD_3);
			addItem(inv, BillingActivity.SKU_GOLD_4);
			addItem(inv, BillingActivity.SKU_GOLD_5);
			addItem(inv, BillingActivity.SKU_GOLD_6);
		}
	}
	
	private void addItem(Inventory inv, String sku)
	{
		// Results can arrive after the dialog is detached; items are then skipped rather than
		// built without a context.
		Context context = getActivity();
		if (context != null)
		{
			SkuDetails details = inv.getSkuDetails(sku);
			int gold = getGold(details);
			int percents = getPercents(details);
			PurchaseItem item = new PurchaseItem(context, this, sku);
			item.setContent(gold, percents);
			itemContainer.addView(item);						
		}
	}
	
	private int getGold(SkuDetails details)
	{
		int gold = 0;
		try
		{
			// Reads the leading number of the description, e.g. "500 gold 10% bonus" gives 500; a
			// non-numeric first word gives 0.
			gold = Integer.parseInt(details.getDescription().split(" ")[0]);
		}
		catch (NumberFormatException e)
		{
		}
		return gold;
	}
	
	private int getPercents(SkuDetails details)
	{
		int percents = 0;
		try
		{
			String[] tokens = details.getDescription().split(" ");
			String value;
			// Requires at least four words and takes the third: "500 gold 10% bonus" gives "10%",
			// then 10 after stripping %; "500 gold 10%" has only three words and gives 0.
			if (tokens.length > 3)
			{
				value = tokens[2];
			}
			else
			{
				throw new NumberFormatException();
			}
			if (value.endsWith("%"))
			{
				value = value.substring(0, value.length() - 1);
			}
			percents = Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
		}
		return percents;
	}
}
