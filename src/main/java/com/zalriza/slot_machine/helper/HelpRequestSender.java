/*
 * Runs a single "notification.sendMass" GET request through the Odnoklassniki SDK on a background
 * thread. An IOException is printed and otherwise ignored, and the task returns no result.
 */
package com.zalriza.slot_machine.helper;

import android.os.AsyncTask;

import java.io.IOException;

import ru.ok.android.sdk.Odnoklassniki;

public class HelpRequestSender extends AsyncTask<Void, Void, Void> {
	
	private Odnoklassniki mOdnoklassniki;
	
	public HelpRequestSender(Odnoklassniki odnoklassniki) {
		mOdnoklassniki = odnoklassniki;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			mOdnoklassniki.request("notification.sendMass", "GET");
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return null;
	}

}
