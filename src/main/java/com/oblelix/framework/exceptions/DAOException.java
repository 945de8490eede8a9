/*
 * Unchecked data-access exception resolving msgKey; it reports the frm.ecd.ActionException error
 * code key rather than one of its own.
 */
package com.oblelix.framework.exceptions;

@SuppressWarnings("serial")
public class DAOException extends FrameRuntimeException {
	public DAOException(String msgKey) {
		super(msgService.getMessage("frm.ecd.ActionException"), msgService
				.getMessage(msgKey), null);
	}

	public DAOException(String msgKey, Throwable t) {
		super(msgService.getMessage("frm.ecd.ActionException"), msgService
				.getMessage(msgKey), t);
	}
}
