/*
 * Carries one scheduled plan: the task it runs, its owner, name and enable flag, its repeat rule,
 * last run, run count and five parameter values. Worker locks a row with an instance that has only
 * planId set, and updates it with one that has only executeCount and lastExecute set.
 */
package com.oblelix.schedule.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

import java.util.Date;

public class TsTaskPlanPO implements DataBean{
	private Long  planId;//计划ID
	private Long  taskId;//任务ID
	private String  planOwner;//计划者
	private String  planName;//计划名称
	private Integer  planStatus;//是否可用(0:否; 1:是)
	/**
	 * canBeExecute compares this value with the SchConstant repeat-type constants. Any other value
	 * is never due once the plan has run.
	 */
	private String  repeatType;//执行周期(MINUTE,HOUR,DAY,WEEK,MONTH,YEAR)
	/**
	 * Read as a minute count for MINUTE and as HH:mm for DAY. canBeExecute ignores it for the
	 * other types.
	 */
	private String  executeTime;//执行时间
	/**
	 * When this is null, canBeExecute reports the plan as due.
	 */
	private Date  lastExecute;//最后执行时间
	/**
	 * Worker treats null as 0 and writes back the old value plus one each time it claims the plan.
	 */
	private Long  executeCount;//执行计数
	private String  p1Value;//参数1值
	private String  p2Value;//参数2值
	private String  p3Value;//参数3值
	private String  p4Value;//参数4值
	private String  p5Value;//参数5值
	
	public void setPlanId(Long planId){
		this.planId = planId ;
	}
	public void setTaskId(Long taskId){
		this.taskId = taskId ;
	}
	public void setPlanOwner(String planOwner){
		this.planOwner = planOwner ;
	}
	public void setPlanName(String planName){
		this.planName = planName ;
	}
	public void setPlanStatus(Integer planStatus){
		this.planStatus = planStatus ;
	}
	public void setRepeatType(String repeatType){
		this.repeatType = repeatType ;
	}
	public void setExecuteTime(String executeTime){
		this.executeTime = executeTime ;
	}
	public void setLastExecute(Date lastExecute){
		this.lastExecute = lastExecute ;
	}
	public void setExecuteCount(Long executeCount){
		this.executeCount = executeCount ;
	}
	public void setP1Value(String p1Value){
		this.p1Value = p1Value ;
	}
	public void setP2Value(String p2Value){
		this.p2Value = p2Value ;
	}
	public void setP3Value(String p3Value){
		this.p3Value = p3Value ;
	}
	public void setP4Value(String p4Value){
		this.p4Value = p4Value ;
	}
	public void setP5Value(String p5Value){
		this.p5Value = p5Value ;
	}
	public Long getPlanId(){
		return planId;
	}
	public Long getTaskId(){
		return taskId;
	}
	public String getPlanOwner(){
		return planOwner;
	}
	public String getPlanName(){
		return planName;
	}
	public Integer getPlanStatus(){
		return planStatus;
	}
	public String getRepeatType(){
		return repeatType;
	}
	public String getExecuteTime(){
		return executeTime;
	}
	public Date getLastExecute(){
		return lastExecute;
	}
	public Long getExecuteCount(){
		return executeCount;
	}
	public String getP1Value(){
		return p1Value;
	}
	public String getP2Value(){
		return p2Value;
	}
	public String getP3Value(){
		return p3Value;
	}
	public String getP4Value(){
		return p4Value;
	}
	public String getP5Value(){
		return p5Value;
	}
	
	public String toXMLString(){
		return POFactoryUtil.beanToXmlString(this);
	}

}
