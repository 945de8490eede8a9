/*
 * Shared constants for the HTTP channel: message keys, error code strings, numeric return codes
 * and the session_id name.
 */
package com.oblelix.framework.channels.http;

public interface HttpChannelConstant {
	/**
	 * Message keys are looked up through a message service, as DMSPresentJSPException does with
	 * MSG_HTTP_PRESENT_ERROR.
	 */
	public static final String MSG_HTTP_PRESENT_ERROR          = "MSG_HTTP_PRESENT_ERROR";
	public static final String MSG_HTTP_ACTION_MISSING         = "MSG_HTTP_ACTION_MISSING";
	public static final String MSG_HTTP_VALIDATION_CHECK_FAIL  = "MSG_HTTP_VALIDATION_CHECK_FAIL";
	/**
	 * By name, return code 1001 pairs with error code EC-HTTP-1001 for the same double-click case.
	 */
	public static final int RC_HTTP_DOUBLE_CLICK_ERROR         = 1001;
	public static final String EC_HTTP_DOUBLE_CLICK_ERROR      = "EC-HTTP-1001";
	public static final String EC_HTTP_PRESENT_ERROR           = "EC-HTTP-1002";
	public static final String EC_HTTP_ACTION_MISSING          = "EC-HTTP-1003";
	public static final String EC_HTTP_VALIDATION_CHECK_FAIL   = "EC-HTTP-1004";
	public static final int RC_HTTP_DOUBLE_LOGON               = -1010;
	public static final int RC_HTTP_VALIDATION_CHECK_FAIL      = -1004;
	public static final String SESSION_ID                      = "session_id";
}
