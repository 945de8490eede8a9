package com.oblelix.framework.conf;

/**
 * One destination of an action or a channel: the return code it answers, how the channel goes
 * there (method) and where (content).
 */
public class PresentationContent {

	private String retCode;

	/**
	 * HttpChannel redirects when this is "redirect", in any case, and forwards for anything else,
	 * including null.
	 */
	private String method;

	private String content;

	public String getRetCode() {
		return retCode;
	}

	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
