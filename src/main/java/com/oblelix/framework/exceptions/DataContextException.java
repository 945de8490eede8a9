/*
 * Unchecked exception the data contexts throw on scope or type mismatches, never with a cause.
 */
package com.oblelix.framework.exceptions;

@SuppressWarnings("serial")
public class DataContextException extends FrameRuntimeException {

	public DataContextException(String msgKey, Object... params) {
		super(msgService.getMessage("frm.ecd.DataContextException"), msgService
				.getMessage(msgKey, params), null);
	}
}
