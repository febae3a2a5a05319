package com.zalriza.slot_machine.util;

public class Configuration {
	/**
	 * Name of the shared preferences file where Stat keeps its progress.
	 */
	public static final String PREFS = "settings";
}
