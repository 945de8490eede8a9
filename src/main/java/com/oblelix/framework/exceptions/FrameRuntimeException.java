/*
 * Unchecked counterpart of FrameException with the same error code and message pair; its
 * MessageService field is package-private for subclasses here.
 */
package com.oblelix.framework.exceptions;

import com.oblelix.framework.services.MessageService;

@SuppressWarnings("serial")
public class FrameRuntimeException extends RuntimeException {
	static MessageService msgService = MessageService.getInstance();

	private String errCode = null;

	public String getErrCode() {
		return this.errCode;
	}

	public FrameRuntimeException(String errCode, String msg, Throwable cause) {
		super(msg, cause);
		this.errCode = errCode;
	}
}
