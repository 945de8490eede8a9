/*
 * Carries one IX_NODE_INFO row between the database layer and callers as a plain bean. Each column
 * is a private field with a getter and setter, and toXMLString hands the whole bean to
 * POFactoryUtil for its XML text.
 */
package com.oblelix.de2.infox.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

/**
 * Row of IX_NODE_INFO: one InfoX node; nodeType LOCAL marks the nodes this program receives on.
 */
public class IxNodeInfoPO implements DataBean {
	/**
	 * Numeric columns use wrapper types, so a column never set, or read as SQL NULL, stays null.
	 * Unboxing id, port or enable without a null check throws.
	 */
	private Long id;
	private String domain;
	private String nodeCode;
	private String queueName;
	private String host;
	private Integer port;
	private String nodeType;
	private Integer enable;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getNodeCode() {
		return nodeCode;
	}

	public void setNodeCode(String nodeCode) {
		this.nodeCode = nodeCode;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public Integer getEnable() {
		return enable;
	}

	public void setEnable(Integer enable) {
		this.enable = enable;
	}

	public String toXMLString() {
		return POFactoryUtil.beanToXmlString(this);
	}
}
