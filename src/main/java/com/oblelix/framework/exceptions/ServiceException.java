/*
 * Checked exception whose message is used as given, not looked up.
 */
package com.oblelix.framework.exceptions;

@SuppressWarnings("serial")
public class ServiceException extends FrameException {
	public ServiceException(String msg, Throwable cause) {
		super(msgService.getMessage("frm.ecd.ServiceException"), msg, cause);
	}
}
