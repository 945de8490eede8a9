/*
 * Checked framework exception whose error code and message are both looked up from keys the caller
 * gives.
 */
package com.oblelix.framework.exceptions;

@SuppressWarnings("serial")
public class AccessControlException extends FrameException {

	public AccessControlException(String errCode, String msgKey, Throwable t,
			Object... params) {
		super(msgService.getMessage(errCode), msgService.getMessage(msgKey,
				params), t);
	}
}
