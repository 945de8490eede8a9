/*
 * Decides whether a scheduled plan is due again from its repeat type, execution time and last run.
 * It also turns a throwable into a short stack-trace string for storing. Worker calls canBeExecute
 * while it holds the plan row lock, and getErrStack when a task throws.
 */
package com.oblelix.schedule.impl;

import com.oblelix.schedule.SchConstant;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SchUtil {

	private static Logger logger = LogManager.getLogger(SchConstant.LOG_SCH);

	/**
	 * Returns true when lastExec is null. Otherwise the repeat type picks one test, and an
	 * unrecognised type ends at false. HOUR, WEEK, MONTH and YEAR only test whether a single
	 * calendar field differs from the last run.
	 */
	public static boolean canBeExecute(String repeatType, String execTime,
			Date lastExec) {
		if (lastExec == null) {
			return true;
		}

		Calendar base = Calendar.getInstance();
		Calendar last = Calendar.getInstance();
		last.setTime(lastExec);

		if (SchConstant.REPEAT_TYPE_MINUTE.equals(repeatType)) {
			long period = SchConstant.MNG_QUERY_INTERVAL;
			// execTime is a count of minutes, so "5" gives 5*60*1000 = 300000 ms. A blank value
			// keeps the default interval, and a non-numeric one throws NumberFormatException to
			// the caller.
			if (execTime != null && execTime.trim().length() != 0)
				period = Integer.parseInt(execTime) * 60 * 1000;// convert to ms

			if (base.getTimeInMillis() - last.getTimeInMillis() >= period) {
				return true;
			}
		}

		if (SchConstant.REPEAT_TYPE_HOUR.equals(repeatType)
				&& base.get(Calendar.HOUR_OF_DAY) != last
						.get(Calendar.HOUR_OF_DAY)) {
			return true;
		}

		if (SchConstant.REPEAT_TYPE_DAY.equals(repeatType)
				&& base.get(Calendar.DAY_OF_YEAR) != last
						.get(Calendar.DAY_OF_YEAR)) {
			// Once the day differs, execTime is HH:mm. With "17:01" the threshold is 1021 minutes,
			// so 16:30 (990) is not yet due and 17:05 (1025) is. A malformed or out-of-range value
			// is logged and the method returns false.
			if (execTime == null || execTime.trim().length() == 0)
				return true;

			try {
				String[] tmp = execTime.split(":");
				int hour = Integer.parseInt(tmp[0]);
				int min = Integer.parseInt(tmp[1]);

				if (hour < 0 || min < 0 || hour > 23 || min > 59) {
					throw new Exception("日期格式错误,应为[HH:mm]");
				}

				if (base.get(Calendar.HOUR_OF_DAY) * 60
						+ base.get(Calendar.MINUTE) >= hour * 60 + min) {
					return true;
				}
			} catch (Throwable t) {
				logger.error("执行时间错误:[" + execTime + "]", t);
			}
		}

		if (SchConstant.REPEAT_TYPE_WEEK.equals(repeatType)
				&& base.get(Calendar.WEEK_OF_YEAR) != last
						.get(Calendar.WEEK_OF_YEAR)) {
			return true;
		}

		if (SchConstant.REPEAT_TYPE_MONTH.equals(repeatType)
				&& base.get(Calendar.MONTH) != last.get(Calendar.MONTH)) {
			return true;
		}

		if (SchConstant.REPEAT_TYPE_YEAR.equals(repeatType)
				&& base.get(Calendar.YEAR) != last.get(Calendar.YEAR)) {
			return true;
		}

		return false;
	}

	public static String getErrStack(Throwable t) {
		if (t == null)
			return null;

		try {
			StringWriter buf = new StringWriter();
			PrintWriter pw = new PrintWriter(buf);
			t.printStackTrace(pw);
			pw.close();

			// Keeps at most the first 500 bytes of the trace, in the platform default charset.
			byte[] b = buf.getBuffer().toString().getBytes();
			return new String(b, 0, b.length > 500 ? 500
					: b.length);
		} catch (Exception e) {
			logger.error("取错误堆栈错误", t);
		}

		return null;
	}

	/**
	 * Prints the decision for a DAY plan set to 17:01, given a fixed last run.
	 */
	public static void main(String[] args) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date last = sdf.parse("2006-10-8 16:18");

		String excTime = "17:01";

		System.out.println(SchUtil.canBeExecute("DAY", excTime, last));
	}

}
