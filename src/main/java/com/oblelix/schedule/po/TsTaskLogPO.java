/*
 * Holds one row of the plan execution log. Worker.writeExecLog fills it after each item and
 * inserts it through POFactory.
 */
package com.oblelix.schedule.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

import java.util.Date;

public class TsTaskLogPO implements DataBean {

	/**
	 * Assigned from POFactory.getLongPriKey before the insert.
	 */
	private Long logId;
	private Long taskId;
	private Long planId;
	private String logOwner;
	private String excType;
	/**
	 * Worker writes 0 when an error code is present and 1 otherwise.
	 */
	private Integer excResult;
	/**
	 * Worker sets this only on success.
	 */
	private String excMsg;

	private Date startDate;
	/**
	 * Taken from the end time that Worker stamps just before building the row.
	 */
	private Date endDate;
	private String errCode;
	private String errMsg;
	/**
	 * When Worker catches a throwable, this holds SchUtil.getErrStack output of at most 500 bytes.
	 */
	private String errStack;

	public void setLogId(Long logId) {
		this.logId = logId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public void setPlanId(Long planId) {
		this.planId = planId;
	}

	public void setLogOwner(String logOwner) {
		this.logOwner = logOwner;
	}

	public void setExcType(String excType) {
		this.excType = excType;
	}

	public void setExcResult(Integer excResult) {
		this.excResult = excResult;
	}

	public void setExcMsg(String excMsg) {
		this.excMsg = excMsg;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public void setErrStack(String errStack) {
		this.errStack = errStack;
	}

	public Long getLogId() {
		return logId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public Long getPlanId() {
		return planId;
	}

	public String getLogOwner() {
		return logOwner;
	}

	public String getExcType() {
		return excType;
	}

	public Integer getExcResult() {
		return excResult;
	}

	public String getExcMsg() {
		return excMsg;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public String getErrCode() {
		return errCode;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public String getErrStack() {
		return errStack;
	}

	/**
	 * Delegates to POFactoryUtil.beanToXmlString with this bean.
	 */
	public String toXMLString() {
		return POFactoryUtil.beanToXmlString(this);
	}

}
