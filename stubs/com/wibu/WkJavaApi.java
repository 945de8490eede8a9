package com.wibu;

/**
 * Stand-in for the licence dongle's Java API. No dongle is attached here, so opening it always
 * fails: WkbOpen2 returns 0, the handle the caller treats as "no device".
 */
public class WkJavaApi
{
	public static long WkbOpen2(int port, int access, String server, long firmCode, long userCode, Object reserved)
	{
		return 0;
	}

	public static long WkbClose2(long handle)
	{
		return 0;
	}
}
