/*
 * Checked exception for an unknown action id, passed as the sole parameter of a fixed message key.
 */
package com.oblelix.framework.exceptions;

@SuppressWarnings("serial")
public class ActionNotFoundException extends FrameException {

	public ActionNotFoundException(String actionId) {
		super(msgService.getMessage("frm.ecd.ActionNotFoundException"),
				msgService.getMessage("frm.msg.ActionNotFoundException",
						actionId), null);
	}
}
