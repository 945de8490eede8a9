/*
 * Frame exception for a failed validation check, with caller-given code and message and no cause.
 */
package com.oblelix.framework.channels.http.validation;

import com.oblelix.framework.exceptions.FrameException;

public class ValidationCheckFailException extends FrameException {

	public ValidationCheckFailException(String errorCode , String errorMsg) {
		super(errorCode, errorMsg, null);
	}

}
