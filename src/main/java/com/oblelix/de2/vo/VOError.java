/*
 * Carries an error code and message as a VO. toXMLString returns the text from VOUtil.vo2Xml, or
 * null after printing the stack trace if that throws.
 */
package com.oblelix.de2.vo;

/**
 * <p>Title: VOError</p>
 * <p>Description: VO定义的错误封装类，如果远程发送结果返回的消息中包含该VO，则发送失败</p>
 */

public class VOError implements VO {
	private String errCode;
	private String errMsg;
	
	public String toXMLString() {

		try {
			return VOUtil.vo2Xml(this);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//getter和setter //平台内部逻辑**************************************************
	public String getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrCode(String code) {
		this.errCode = code;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

}
