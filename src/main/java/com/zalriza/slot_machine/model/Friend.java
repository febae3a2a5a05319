package com.zalriza.slot_machine.model;

/**
 * An Odnoklassniki friend offered an invite. checked is the state of the friend's check box.
 */
public class Friend {
	private long uid;
	private String name;
	private String surname;
	private boolean checked;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
