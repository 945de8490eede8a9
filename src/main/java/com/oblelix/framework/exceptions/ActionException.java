/*
 * Checked exception for action failures, always carrying the frm.ecd.ActionException error code.
 */
package com.oblelix.framework.exceptions;

import java.util.Locale;

@SuppressWarnings("serial")
public class ActionException extends FrameException {
	/**
	 * The message comes from msgKey, with no cause attached.
	 */
	public ActionException(String msgKey) {
		super(msgService.getMessage("frm.ecd.ActionException"), msgService
				.getMessage(msgKey), null);
	}

	public ActionException(String msgKey, Throwable t, Object... params) {
		super(msgService.getMessage("frm.ecd.ActionException"), msgService
				.getMessage(msgKey, params), t);
	}

	/**
	 * Locale variants localize only the message; the error code still goes through the default
	 * lookup.
	 */
	public ActionException(Locale locale, String msgKey) {
		super(msgService.getMessage("frm.ecd.ActionException"), msgService
				.getLocalizedMessage(locale, msgKey), null);
	}

	public ActionException(Locale locale, String msgKey, Throwable t,
			Object... params) {
		super(msgService.getMessage("frm.ecd.ActionException"), msgService
				.getLocalizedMessage(locale, msgKey, params), t);
	}
}
