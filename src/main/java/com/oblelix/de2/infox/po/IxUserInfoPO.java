package com.oblelix.de2.infox.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

/**
 * Row of IX_USER_INFO: the InfoX queue a DE user is reached on.
 */
public class IxUserInfoPO implements DataBean {
	/**
	 * Both values are kept as given, with no checks; a null queueName is stored like any other
	 * value.
	 */
	private String userId;
	private String queueName;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * There is no per-field code here; the XML comes from POFactoryUtil.
	 */
	public String toXMLString() {
		return POFactoryUtil.beanToXmlString(this);
	}
}
