package com.zalriza.slot_machine.util;

public class Configuration {
	/**
	 * Name of the shared preferences file where Stat keeps its progress, SoundManager the
	 * silent setting and FriendsDialog the invited uids.
	 */
	public static final String PREFS = "settings";
}
