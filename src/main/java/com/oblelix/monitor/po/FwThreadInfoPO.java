/*
 * Plain data bean for one monitored thread's record. Through POFactoryUtil's naming rules it maps
 * to the table FW_THREAD_INFO, with columns ID, NAME, STATUS, TYPE, SUMMARY, DESCRIPTION,
 * CREATE_DATE and UPDATE_DATE in field order.
 */
package com.oblelix.monitor.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

import java.util.Date;

/**
 * Data bean for the state of one monitored thread, written by ThreadMonitor.
 */
public class FwThreadInfoPO implements DataBean {

	/**
	 * A field left null is dropped from the generated INSERT, SET and WHERE lists, so null here
	 * means "not given", not "set to NULL".
	 */
	private Long id;
	private String name;
	private String status;
	private String type;
	private String summary;
	private String description;
	private Date createDate;
	private Date updateDate;

	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public String getSummary() {
		return summary;
	}

	public String getDescription() {
		return description;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	/**
	 * Gives an FW_THREAD_INFO element with one child per non-null field; the two dates are written
	 * as yyyy-MM-dd HH:mm:ss.
	 */
	public String toXMLString() {
		return POFactoryUtil.beanToXmlString(this);
	}

}
