package com.mivorio.dev442089.app485343;

import java.util.Locale;

/**
 * Formats playback positions in milliseconds for the player's time labels.
 */
public class TimeFormat {

	/**
	 * Formats a time in milliseconds as minutes and seconds, "m:ss".
	 */
	public static String format(int millis) {
		// Truncates: 65999 ms is 65 s, "1:05"; an hour gives "60:00".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
