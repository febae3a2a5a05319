/*
 * Shows a styled dialog with three buttons. The buy and ask buttons hand off to the purchase or
 * friends dialog on the hosting SlotActivity. Every press, including close, ends by dismissing
 * this dialog. The static show method is the entry point, and onCreateView wires one shared click
 * handler to all three buttons.
 */
package com.zalriza.slot_machine.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalriza.slot_machine.FriendsDialog;
import com.zalriza.slot_machine.PurchaseDialog;
import com.zalriza.slot_machine.SlotActivity;
import com.zalriza.slotto.R;

public class InsufficientDialog extends DialogFragment implements View.OnClickListener {

	private final static String LOG_TAG = "insufficient_dialog";

	private Button btnClose;
	private Button btnBuy;
	private Button btnAsk;

	public static void show(SlotActivity activity) {
		InsufficientDialog dlg = new InsufficientDialog();
		// DialogFragment.show commits a fragment transaction, which throws IllegalStateException
		// once the activity has saved its state; the error is logged and the dialog is simply not
		// shown.
		try {
			dlg.show(activity.getSupportFragmentManager(), null);
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "illefal state exception", e);
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.SlotDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_insufficient, container);
		
		btnClose = (Button) v.findViewById(R.id.btn_insufficient_close);
		btnBuy = (Button) v.findViewById(R.id.btn_insufficient_buy);
		btnAsk = (Button) v.findViewById(R.id.btn_insufficient_ask);
		
		btnClose.setOnClickListener(this);
		btnBuy.setOnClickListener(this);
		btnAsk.setOnClickListener(this);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		// The host is cast to SlotActivity because the follow-up dialogs take that type; the next
		// dialog is requested before this one is dismissed.
		SlotActivity activity = (SlotActivity)getActivity();
		switch (v.getId()) {
		case R.id.btn_insufficient_buy:
			PurchaseDialog.show(activity);
			break;
		case R.id.btn_insufficient_ask:
			FriendsDialog.show(activity);
			break;
		}
		dismiss();
	}

}
