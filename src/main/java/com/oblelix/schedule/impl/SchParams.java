/*
 * A plain mutable holder for one run of a plan. SchMng.getSchParams fills the plan and task
 * columns, SchMng sets the invoke type, and the object passes through the locked queue to a
 * worker. ActExecutor reads the action id, parameters and duration, and writes the result message
 * and error fields back.
 */
package com.oblelix.schedule.impl;

import java.util.Date;

public class SchParams {
    
    //任务表
    private long planId;
    private long taskId;
    private String actionId;
    private String actionName;
    private String taskType;
    /**
     * When positive, ActExecutor casts this to int and uses it as the timeout of the transaction
     * it opens; otherwise no transaction is opened.
     */
    private long taskDuration;
    /**
     * The five name and value pairs become string variables in the action context, and a pair is
     * used only when its name is not null or blank.
     */
    private String p1Name;
    private String p2Name;
    private String p3Name;
    private String p4Name;
    private String p5Name;
    
    //计划表
    private String planOwner;
    private String planName;
    /**
     * repeatType, executeTime and lastExecute are the three inputs to SchUtil.canBeExecute in
     * SchMng's scan.
     */
    private String repeatType;
    private String executeTime;
    private Date lastExecute;
    /**
     * executeCount is copied from the plan row; nothing in ActExecutor or SchMng reads it.
     */
    private long executeCount;
    
    private String p1Value;
    private String p2Value;
    private String p3Value;
    private String p4Value;
    private String p5Value;
    
    //调用类型(MANUAL：手工; SYSTEM：系统)
    private String invokeType; 
    //执行开始结束时间
    private Date startTime;
    private Date endTime;
    //结果
    private String execMsg;
    /**
     * errCode is set either from the context's error_code or from a caught exception. When it is
     * non-null and the context has none, ActExecutor copies it into the context, so doClean rolls
     * the transaction back.
     */
    private String errCode;
    private String errMsg;
    /**
     * errStack holds the text that SchUtil.getErrStack produces from the exception, either the one
     * recorded in the context or the one caught.
     */
    private String errStack;
    
    public String getActionId() {
        return actionId;
    }
    public String getActionName() {
        return actionName;
    }
    public long getExecuteCount() {
        return executeCount;
    }
    public Date getLastExecute() {
        return lastExecute;
    }
    public String getP1Name() {
        return p1Name;
    }
    public String getP1Value() {
        return p1Value;
    }
    public String getP2Name() {
        return p2Name;
    }
    public String getP2Value() {
        return p2Value;
    }
    public String getP3Name() {
        return p3Name;
    }
    public String getP3Value() {
        return p3Value;
    }
    public String getP4Name() {
        return p4Name;
    }
    public String getP4Value() {
        return p4Value;
    }
    public String getP5Name() {
        return p5Name;
    }
    public String getP5Value() {
        return p5Value;
    }
    public long getPlanId() {
        return planId;
    }
    public String getPlanName() {
        return planName;
    }
    public String getPlanOwner() {
        return planOwner;
    }
    public String getRepeatType() {
        return repeatType;
    }
    public long getTaskDuration() {
        return taskDuration;
    }
    public long getTaskId() {
        return taskId;
    }
    public String getTaskType() {
        return taskType;
    }
    public void setActionId(String actionId) {
        this.actionId = actionId;
    }
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }
    public void setExecuteCount(long executeCount) {
        this.executeCount = executeCount;
    }
    public void setLastExecute(Date lastExecute) {
        this.lastExecute = lastExecute;
    }
    public void setP1Name(String name) {
        p1Name = name;
    }
    public void setP1Value(String value) {
        p1Value = value;
    }
    public void setP2Name(String name) {
        p2Name = name;
    }
    public void setP2Value(String value) {
        p2Value = value;
    }
    public void setP3Name(String name) {
        p3Name = name;
    }
    public void setP3Value(String value) {
        p3Value = value;
    }
    public void setP4Name(String name) {
        p4Name = name;
    }
    public void setP4Value(String value) {
        p4Value = value;
    }
    public void setP5Name(String name) {
        p5Name = name;
    }
    public void setP5Value(String value) {
        p5Value = value;
    }
    public void setPlanId(long planId) {
        this.planId = planId;
    }
    public void setPlanName(String planName) {
        this.planName = planName;
    }
    public void setPlanOwner(String planOwner) {
        this.planOwner = planOwner;
    }
    public void setRepeatType(String repeatType) {
        this.repeatType = repeatType;
    }
    public void setTaskDuration(long taskDuration) {
        this.taskDuration = taskDuration;
    }
    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(String invokeType) {
        this.invokeType = invokeType;
    }

    public Date getEndTime() {
        return endTime;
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

    public String getExecMsg() {
        return execMsg;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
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

    public void setExecMsg(String execMsg) {
        this.execMsg = execMsg;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public String getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(String executeTime) {
        this.executeTime = executeTime;
    }

}
