/*
 * Sends Google Analytics hits for the UI: button presses, dialog displays, performed intents and
 * screen views. Every event method funnels into send with the fixed "UI Action" category, a
 * per-kind action string and a label taken from the public name constants. The tracker comes from
 * the SlottoApplication reached through the given context.
 */
package com.zalriza.slot_machine.helper;

import android.app.Activity;
import android.content.Context;

import com.zalriza.slot_machine.SlottoApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAEventsHelper {
	
	private static String CATEGORY_UI = "UI Action";
	private static String ACTION_BUTTON_PRESSED = "Button pressed";
	private static String ACTION_DIALOG_SHOWED = "Dialog showed";
	private static String ACTION_INTENT = "Intent performed";
	
	/**
	 * Label strings passed in by callers; each becomes the event label of the hit.
	 */
	public static String BTN_SPIN = "Spin";
	public static String BTN_BET = "Bet";
	public static String BTN_MAX_BET = "Max bet";
	public static String BTN_LINES = "Lines";
	public static String BTN_MENU = "Menu";
	public static String BTN_OK = "Odnoklassniki";
	public static String BTN_ADD = "Purchase";
	public static String BTN_ASK = "Invite";
	public static String BTN_BUY = "Buy";
	public static String BTN_SHARE = "Share";
	public static String BTN_SILENT = "Silent mode";
	
	
	public static String DIALOG_PURCHASE = "Purchase";
	public static String DIALOG_INVITE = "Invite";
	
	public static String INTENT_OK_AUTHORIZE = "Odnoklassniki authorization";
	public static String INTENT_SHARE = "Android sharing";
	
	public static String SCREEN_GAME = "Game";
	
	public static void eventBtnPressed(Context context, String btnName) {
		eventBtnPressed(context, btnName, null);
	}
	
	/**
	 * The value is optional. A null is left off the hit, while a number, such as the 1 or 0 for
	 * silent mode, is attached as the event value.
	 */
	public static void eventBtnPressed(Context context, String btnName, Long val) {
		send(context, CATEGORY_UI, ACTION_BUTTON_PRESSED, btnName, val);
	}
	
	public static void eventDlgShowed(Context context, String dlgName) {
		send(context, CATEGORY_UI, ACTION_DIALOG_SHOWED, dlgName, null);
	}
	
	public static void eventIntent(Context context, String intentName) {
		send(context, CATEGORY_UI, ACTION_INTENT, intentName, null);
	}
	
	public static void viewScreen(Context context, String screenName) {
		Tracker t = getTrackerFromContext(context);
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	private static void send(Context context, String category, String action, String label, Long value) {
		Tracker t = getTrackerFromContext(context);
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.setCategory(category).setAction(action).setLabel(label);
		if (value != null) {
			builder.setValue(value);
		}
		t.send(builder.build());
	}
	
	/**
	 * The context must be an Activity whose application is a SlottoApplication; any other context,
	 * such as an application context, fails here with a ClassCastException.
	 */
	private static Tracker getTrackerFromContext(Context context) {
		Activity activity = (Activity)context;
		SlottoApplication application = (SlottoApplication)activity.getApplication();
		return application.getTracker();
	}
}
