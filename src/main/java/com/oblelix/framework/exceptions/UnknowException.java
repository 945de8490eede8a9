/*
 * Checked exception for unexpected failures; only the cause-only constructor looks up a fixed
 * message, while the others use the given text verbatim.
 */
package com.oblelix.framework.exceptions;

@SuppressWarnings("serial")
public class UnknowException extends FrameException {
	public UnknowException(Throwable t) {
		super(msgService.getMessage("frm.ecd.UnknowException"), msgService
				.getMessage("frm.msg.UnknowException"), t);
	}

	public UnknowException(String msg) {
		super(msgService.getMessage("frm.ecd.UnknowException"), msg, null);
	}

	public UnknowException(String msg, Throwable t) {
		super(msgService.getMessage("frm.ecd.UnknowException"), msg, t);
	}
}
