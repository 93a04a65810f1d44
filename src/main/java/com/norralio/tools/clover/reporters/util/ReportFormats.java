package com.norralio.tools.clover.reporters.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * An object that holds the default formatting objects for the reporters.
 */
public class ReportFormats {
	/**
	 * The % pattern multiplies by 100, so 0.8567 formats as "85.7%".
	 */
	private static final DecimalFormat percentFormat =
	        new DecimalFormat("###.#%");

	private static final DecimalFormat countFormat =
	        new DecimalFormat("#,###");

	/**
	 * A default formatting object to be used by reports.
	 */
	private static final DateFormat dateFormat =
	        new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss z");

	private ReportFormats() {
	}

	/**
	 * A utility method for formatting percentages.  Returns a "-" for negative numbers.
	 * @param f percentage between 0 and 1
	 * @return the formatted string
	 */
	public static String formatPercent(float f) {
		// Any negative value yields " - " with surrounding spaces, used as a not-applicable
		// marker.
		return (f < 0) ? " - " : percentFormat.format(f);
	}

	/**
	 * A utility method for formatting integers.
	 * @param i integer to be formatted.
	 * @return the formatted string
	 */
	public static String formatCount(int i) {
		return countFormat.format(i);
	}
}
