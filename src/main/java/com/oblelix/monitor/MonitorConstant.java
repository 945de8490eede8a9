/*
 * Holds the monitor's flush interval in milliseconds (five minutes) and the type names given to
 * monitored threads.
 */
package com.oblelix.monitor;

public class MonitorConstant {

	//刷新状态间隔 单位：毫秒
	public static long FreshInterval = 300 * 1000;

	public static final String THREAD_TYPE_MONITOR = "ThreadMonitor";

	public static final String THREAD_TYPE_DEMANAGER = "DeManager";

	public static final String THREAD_TYPE_SCHMANAGER = "SchManager";

	public static final String THREAD_TYPE_SCHWORKER = "SchWorker";

}
