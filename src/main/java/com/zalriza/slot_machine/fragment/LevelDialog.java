/*
 * Announces a new level in a styled dialog, filling a format string with the level number and the
 * increase. The values are set through setContent before showing, saved in onSaveInstanceState and
 * restored in onCreate. That way onCreateView, which builds the message text, sees them on both
 * fresh and recreated dialogs. Both buttons only dismiss the dialog.
 */
package com.zalriza.slot_machine.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalriza.slot_machine.SlotActivity;
import com.zalriza.slotto.R;

public class LevelDialog extends DialogFragment implements View.OnClickListener {

	private final static String LOG_TAG = "level_dialog";
	private final static String STATE_LEVEL = "level";
	private final static String STATE_INC = "inc";

	private TextView txtMessage;
	private Button btnClose;
	private Button btnOk;

	private int level;
	private float inc;

	public static void show(SlotActivity activity, int level, float inc) {
		LevelDialog dlg = new LevelDialog();
		// setContent must run before show so the fields are already set when the view is created.
		dlg.setContent(level, inc);
		try {
			dlg.show(activity.getSupportFragmentManager(), null);
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "illegal state exception", e);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.SlotDialog);
		// A dialog recreated after rotation gets its content back from the saved state.
		if (savedInstanceState != null) {
			setContent(savedInstanceState.getInt(STATE_LEVEL), savedInstanceState.getFloat(STATE_INC));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_LEVEL, level);
		outState.putFloat(STATE_INC, inc);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_level, container);

		btnOk = (Button) v.findViewById(R.id.btn_level_ok);
		btnClose = (Button) v.findViewById(R.id.btn_level_close);
		txtMessage = (TextView) v.findViewById(R.id.txt_level_message);

		btnOk.setOnClickListener(this);
		btnClose.setOnClickListener(this);

		// The increase is cast to int, which truncates toward zero, so 2.9 shows as 2. The level
		// fills the first format argument and the truncated increase the second.
		String message = String.format(getString(R.string.new_level), level,
				(int) inc);
		txtMessage.setText(message);

		return v;
	}

	/**
	 * Only stores the values. The message is built later in onCreateView, so calling this after
	 * the view exists does not change the text shown.
	 */
	public void setContent(int level, float inc) {
		this.level = level;
		this.inc = inc;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_level_close:
			break;
		case R.id.btn_level_ok:
			break;
		}
		// Both buttons fall through to here, so any press closes the dialog.
		dismiss();
	}

}
