/*
 * Carries one task definition: the action it runs, its type, enable flag, priority, manual-run
 * flag and duration, plus the names of up to five parameters. All fields are wrapper types, so any
 * field left unset stays null.
 */
package com.oblelix.schedule.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

public class TsTaskPO implements DataBean {
	private Long taskId;// 任务ID
	private String actionId;// 函数ID
	private String actionName;// 任务名称
	private String actionDesc;// 任务描述
	private String taskType;// 任务类型
	/**
	 * queryAllTaskPlan in TsTaskPlanPOFactory keeps only rows whose TASK_STATUS column equals 1.
	 */
	private Integer taskStatus;// 是否可用(0:否; 1:是)
	/**
	 * queryAllTaskPlan sorts its result by the TASK_PRIORITY column, highest first.
	 */
	private Integer taskPriority;// 任务优先级(越大越优先)
	private Integer taskManual;// 手动执行支持
	private Long taskDuration;// 任务执行时间
	/**
	 * These are five fixed name slots rather than a list, and any slot left unset stays null.
	 */
	private String p1Name;// 参数1名称
	private String p2Name;// 参数2名称
	private String p3Name;// 参数3名称
	private String p4Name;// 参数4名称
	private String p5Name;// 参数5名称

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setActionDesc(String actionDesc) {
		this.actionDesc = actionDesc;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public void setTaskStatus(Integer taskStatus) {
		this.taskStatus = taskStatus;
	}

	public void setTaskPriority(Integer taskPriority) {
		this.taskPriority = taskPriority;
	}

	public void setTaskManual(Integer taskManual) {
		this.taskManual = taskManual;
	}

	public void setTaskDuration(Long taskDuration) {
		this.taskDuration = taskDuration;
	}

	public void setP1Name(String p1Name) {
		this.p1Name = p1Name;
	}

	public void setP2Name(String p2Name) {
		this.p2Name = p2Name;
	}

	public void setP3Name(String p3Name) {
		this.p3Name = p3Name;
	}

	public void setP4Name(String p4Name) {
		this.p4Name = p4Name;
	}

	public void setP5Name(String p5Name) {
		this.p5Name = p5Name;
	}

	public Long getTaskId() {
		return taskId;
	}

	public String getActionId() {
		return actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public String getActionDesc() {
		return actionDesc;
	}

	public String getTaskType() {
		return taskType;
	}

	public Integer getTaskStatus() {
		return taskStatus;
	}

	public Integer getTaskPriority() {
		return taskPriority;
	}

	public Integer getTaskManual() {
		return taskManual;
	}

	public Long getTaskDuration() {
		return taskDuration;
	}

	public String getP1Name() {
		return p1Name;
	}

	public String getP2Name() {
		return p2Name;
	}

	public String getP3Name() {
		return p3Name;
	}

	public String getP4Name() {
		return p4Name;
	}

	public String getP5Name() {
		return p5Name;
	}

	/**
	 * Delegates to POFactoryUtil.beanToXmlString with this bean.
	 */
	public String toXMLString() {
		return POFactoryUtil.beanToXmlString(this);
	}

}
