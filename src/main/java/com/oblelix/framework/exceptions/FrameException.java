/*
 * Base checked exception pairing a message with a separate error code; subclasses resolve both
 * through the shared static MessageService before calling this constructor.
 */
package com.oblelix.framework.exceptions;

import com.oblelix.framework.services.MessageService;

@SuppressWarnings("serial")
public class FrameException extends Exception {
	public static MessageService msgService = MessageService.getInstance();
	private String errCode = null;

	public String getErrCode() {
		return this.errCode;
	}

	public FrameException(String errCode, String msg, Throwable cause) {
		super(msg, cause);
		this.errCode = errCode;
	}
}
