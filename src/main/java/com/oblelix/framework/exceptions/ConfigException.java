/*
 * Checked exception for configuration problems; the message is resolved from msgKey, and the
 * second constructor also keeps the cause and the message parameters.
 */
package com.oblelix.framework.exceptions;

@SuppressWarnings("serial")
public class ConfigException extends FrameException {

	public ConfigException(String msgKey) {
		super(msgService.getMessage("frm.ecd.ConfigException"), msgService
				.getMessage(msgKey), null);
	}

	public ConfigException(String msgKey, Throwable e, Object... params) {
		super(msgService.getMessage("frm.ecd.ConfigException"), msgService
				.getMessage(msgKey, params), e);
	}
}
