/*
 * Presents the game menu as a styled dialog with buttons to ask for help, share, buy, toggle sound
 * and close. Each action calls into the hosting SlotActivity or starts a system share chooser. It
 * then records a button-press event through GAEventsHelper and dismisses the dialog. The mute
 * button label is chosen once, at view creation, from the activity's current silent state.
 */
package com.zalriza.slot_machine.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalriza.slot_machine.PurchaseDialog;
import com.zalriza.slot_machine.SlotActivity;
import com.zalriza.slot_machine.helper.GAEventsHelper;
import com.zalriza.slotto.R;

public class MenuDialog extends DialogFragment implements View.OnClickListener {
	
	private final static String LOG_TAG = "menu_dialog";
	
	private Button btnAsk;
	private Button btnShare;
	private Button btnBuy;
	private Button btnMute;
	private Button btnClose;
	
	public static void show(SlotActivity activity) {
		MenuDialog dlg = new MenuDialog();
		try {
			dlg.show(activity.getSupportFragmentManager(), null);
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "illegal state exception", e);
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
		View v = inflater.inflate(R.layout.dialog_menu, container);
		
		btnAsk = (Button) v.findViewById(R.id.btn_menu_ask);
		btnShare = (Button) v.findViewById(R.id.btn_menu_share);
		btnBuy = (Button) v.findViewById(R.id.btn_menu_buy);
		btnMute = (Button) v.findViewById(R.id.btn_menu_mute);
		btnClose = (Button) v.findViewById(R.id.btn_menu_close);
		
		btnAsk.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnBuy.setOnClickListener(this);
		btnMute.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		// The label names the action the button will perform: enabling sounds while silent,
		// disabling them otherwise. It is read only here and not updated later in the dialog's
		// life.
		SlotActivity activity = (SlotActivity)getActivity();
		if (activity.isSilent()) {
			btnMute.setText(getString(R.string.enable_sounds));
		} else {
			btnMute.setText(getString(R.string.disable_sounds));
		}
		
		return v;
	}

	@Override
	public void onClick(View v) {
		SlotActivity activity = (SlotActivity)getActivity();
		// A detached fragment has no activity; in that case a press does nothing, not even
		// dismissing.
		if (activity != null) {
			switch (v.getId()) {
			case R.id.btn_menu_ask:
				activity.requestHelp();
				GAEventsHelper.eventBtnPressed(activity, GAEventsHelper.BTN_ASK);
				break;
			case R.id.btn_menu_share:
				share(activity);
				GAEventsHelper.eventBtnPressed(activity, GAEventsHelper.BTN_SHARE);
				break;
			case R.id.btn_menu_buy:
				PurchaseDialog.show(activity);
				GAEventsHelper.eventBtnPressed(activity, GAEventsHelper.BTN_BUY);
				break;
			case R.id.btn_menu_mute:
				activity.mute();
				// The silent state is read after mute() has run, so the event value is 1 if the
				// activity now reports silent and 0 otherwise.
				GAEventsHelper.eventBtnPressed(activity, GAEventsHelper.BTN_SILENT, activity.isSilent() ? 1L : 0L);
				break;
			}
			dismiss();
		}
	}

	/**
	 * Builds an ACTION_SEND plain-text intent with a subject and body from string resources and
	 * wraps it in a chooser so the user picks the target app. It logs a separate intent event
	 * besides the button event logged by the caller.
	 */
	private void share(Context context) {		
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_text));
		
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
		
		GAEventsHelper.eventIntent(context, GAEventsHelper.INTENT_SHARE);
	}
}
