package com.oblelix.po;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates and decimals the same way whatever the machine's locale.
 */
public class ObjFormater {

	public static String dateFormat(Date date) {
		// A new formatter per call, since SimpleDateFormat holds state while formatting and must
		// not be shared across threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static String decimalFormat(double val) {
		// Locale.ROOT always gives '.' as separator. Up to ten decimals are kept and trailing
		// zeros dropped: 2.50 gives "2.5", 3.0 gives "3".
		return new DecimalFormat("0.##########", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(val);
	}
}
