/*
 * A list row showing a friend's name with a check box. Tapping anywhere on the row flips the box,
 * and each change of the box is copied into the attached Friend through onCheckedChanged.
 */
package com.zalriza.slot_machine.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalriza.slot_machine.model.Friend;
import com.zalriza.slotto.R;

public class FriendItem extends RelativeLayout implements CompoundButton.OnCheckedChangeListener ,View.OnClickListener{

	private TextView txtName;
	private CheckBox checkBox;
	private Friend friend;

	public FriendItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_friend, this);
		txtName = (TextView) findViewById(R.id.name_friend);
		checkBox = (CheckBox) findViewById(R.id.check_friend);
		checkBox.setOnCheckedChangeListener(this);
		setOnClickListener(this);
	}

	public void setName(String name) {
		txtName.setText(name);
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}

	public void setChecked(boolean ch) {
		checkBox.setChecked(ch);
	}
	
	/**
	 * onCheckedChanged skips a null friend, so a setChecked call made before this only changes the
	 * box and not the model.
	 */
	public void setFriend(Friend friend) {
		this.friend = friend;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (friend != null) {
			friend.setChecked(isChecked);
		}
	}

	@Override
	public void onClick(View v) {
	    // This goes through setChecked, so onCheckedChanged also fires for row taps and the model
	    // follows.
	    checkBox.setChecked(!checkBox.isChecked());
	}
}
