/*
 * Runs one queued plan as a framework Action inside a fresh ActionContext and writes the outcome
 * back onto its SchParams. executeAction checks that the action exists, builds the context with
 * buildDataContext, and places it in a thread-local. It then fills in the action id, the system
 * user, up to five named parameters and an optional transaction before executing the action.
 * Success or failure is copied onto the SchParams, and doClean then commits or rolls back the
 * transaction, closes the connection and clears the thread-local.
 */
package com.oblelix.schedule.impl;

import com.oblelix.framework.Action;
import com.oblelix.framework.Framework;
import com.oblelix.framework.acl.AccessControlManage;
import com.oblelix.framework.conf.ActionInfo;
import com.oblelix.framework.conf.DataContextInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.datacontext.DMSDataContext;
import com.oblelix.framework.datacontext.DataContextImpl;
import com.oblelix.framework.datacontext.DataElementType;
import com.oblelix.framework.exceptions.ActionNotFoundException;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.exceptions.FrameRuntimeException;
import com.oblelix.framework.services.DBService;
import com.oblelix.framework.services.MessageService;
import com.oblelix.framework.util.ThreadLocalContext;
import com.oblelix.schedule.SchConstant;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ActExecutor {
    /** 日志对象 */
    private static Logger loger = LogManager.getLogger(SchConstant.LOG_SCH);
    
    /** 变量信息 */
    private static DataElementInfo SCH_EXEC_MSG      = new DataElementInfo();
    private static DataElementInfo SCH_EXEC_DURATION = new DataElementInfo();
    private static DataElementInfo SCH_INVOKE_TYPE   = new DataElementInfo();
    private static DataElementInfo SCH_TASK_OWNER    = new DataElementInfo();
    /**
     * The array holds the same objects that the static block below names and types afterwards, so
     * it sees those settings even though it is built first.
     */
    private static DataElementInfo[] vars            = new DataElementInfo[]{
        SCH_EXEC_MSG,
        SCH_EXEC_DURATION,
        SCH_INVOKE_TYPE,
        SCH_TASK_OWNER,
        DataElementInfo.FRM_DEFVAR_USER
    };
    
    static {
        // 以下是任务执行相关变量，由Scheduler在执行计划任务时使用
        SCH_EXEC_MSG.setName(SchConstant.SCH_EXEC_MSG);
        // The names equal the SchConstant keys, so an action can set SCH_EXEC_MSG, which
        // executeAction reads back after the run.
        SCH_EXEC_MSG.setType(DataElementType.TYPE_STRING);
        SCH_EXEC_DURATION.setName(SchConstant.SCH_EXEC_DURATION);
        SCH_EXEC_DURATION.setType(DataElementType.TYPE_LONG);
        SCH_INVOKE_TYPE.setName(SchConstant.SCH_INVOKE_TYPE);
        SCH_INVOKE_TYPE.setType(DataElementType.TYPE_STRING);
        SCH_TASK_OWNER.setName(SchConstant.SCH_TASK_OWNER);
        SCH_TASK_OWNER.setType(DataElementType.TYPE_STRING);
    }
    
    /**
     * 执行指定计划任务
     * @param param
     */
    public static void executeAction(SchParams param) {
        ActionContext atx = null;
        
        try {
            String actId = param.getActionId();
            // This check runs before any context exists, so if it fails atx is still null and
            // doClean returns at once. It also guarantees that buildDataContext finds a
            // definition.
            if(actId==null || actId.trim().length()==0 || (Framework.getActionRepository().getActionDef(actId)==null))
                throw new ActionNotFoundException(actId);
            
            // 建立数据上下文
            atx = buildDataContext(param);

            // 设置线程变量
            ThreadLocalContext.set(ThreadLocalContext.ACT_CTX, atx);  

            // 填充action变量
            atx.setStringValue("action", actId);
            
            // 设置系统用户
            atx.setObjValue("user", AccessControlManage.getInstance().getSystemUser(null));
            
            // 填充参数变量
            if(param.getP1Name()!=null && param.getP1Name().trim().length()>0)
                atx.setStringValue(param.getP1Name(), param.getP1Value());
            
            if(param.getP2Name()!=null && param.getP2Name().trim().length()>0)
                atx.setStringValue(param.getP2Name(), param.getP2Value());

            if(param.getP3Name()!=null && param.getP3Name().trim().length()>0)
                atx.setStringValue(param.getP3Name(), param.getP3Value());

            if(param.getP4Name()!=null && param.getP4Name().trim().length()>0)
                atx.setStringValue(param.getP4Name(), param.getP4Value());

            if(param.getP5Name()!=null && param.getP5Name().trim().length()>0)
                atx.setStringValue(param.getP5Name(), param.getP5Value());
            
            // 初始化事务
            if(param.getTaskDuration()>0)
                atx.setObjValue("transaction", DBService.getInstance().getTransaction(DBService.NonContainedTxnManager, (int)param.getTaskDuration()));
            
            loger.debug("Schedule Excutor Context :\n" + atx.toString());
            Action action = Framework.getActionRepository().getAction(actId);
            // Execution happens in the context prepared above; the action reports results through
            // context variables rather than a return value.
            action.execute(atx);
            loger.debug("Schedule执行Action完成. ActionId="+actId);
            
            // An action may record an error in error_code, error_message and exception without
            // throwing; these are copied onto param as they are.
            param.setExecMsg(atx.getStringValue(SchConstant.SCH_EXEC_MSG));
            param.setErrCode(atx.getStringValue("error_code"));
            param.setErrMsg(atx.getStringValue("error_message"));
            param.setErrStack(SchUtil.getErrStack((Throwable)atx.getObjValue("exception")));
        } catch (FrameException e) {
            loger.error("Schedule执行Action失败", e);
            // Framework exceptions keep their own error code; any other Throwable falls through to
            // the generic EC-SCH-0004 branch, whose message includes the action id.
            param.setErrCode(e.getErrCode());
            param.setErrMsg(e.getMessage());
            param.setErrStack(SchUtil.getErrStack(e));
        } catch (FrameRuntimeException r) {
            loger.error("Schedule执行Action失败", r);
            param.setErrCode(r.getErrCode());
            param.setErrMsg(r.getMessage());
            param.setErrStack(SchUtil.getErrStack(r));
        } catch (Throwable t) {
            loger.error("Schedule执行Action失败", t);
            param.setErrCode("EC-SCH-0004");
            param.setErrMsg(MessageService.getInstance().getMessage("EC-SCH-0004", param.getActionId()));
            param.setErrStack(SchUtil.getErrStack(t));
        } finally {
            // An error the catch blocks recorded only on param is handed to the context, so that
            // doClean rolls the transaction back.
            if(atx!=null && param.getErrCode()!=null && atx.getStringValue("error_code")==null)
                atx.setStringValue("error_code", param.getErrCode());
            // doClean always runs here, whether the action succeeded, recorded an error, or threw.
            doClean(atx);
        }
    }
    
    /**
     * 计划任务执行处理对数据库相关的连接及事务处理：
     * 1、如果该计划任务执行正常，提交事务；
     * 2、如果计划任务执行异常，回滚事务；
     * 3、最后关闭事务及数据库连接。
     * @param atx
     */
    private static void doClean(ActionContext atx) {
        // 上下文未建立时无需清理
        if(atx==null) return;
        
        // An error code that is blank or only whitespace counts as success, the same as null.
        String errCode = atx.getStringValue("error_code");
        errCode = (errCode==null || errCode.trim().length()==0)?null:errCode.trim();
        
        // 处理事务
        try {
            Object ut = atx.getObjValue("transaction");
            if(ut!=null) {
                // Any error code rolls the transaction back (false); otherwise it is committed
                // (true).
                if(errCode!=null)
                    DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, ut, false);
                else
                    DBService.getInstance().closeTransaction(DBService.NonContainedTxnManager, ut, true);
            }
        } catch (Exception e1) {
            loger.error("process transaction error ", e1);
        } finally {
            // 处理数据库连接
            try {
                // The connection is closed in its own try block, so a failure here is logged
                // without hiding an earlier transaction error. Being in the finally block, it also
                // runs when the transaction close throws.
                Connection con = (Connection) atx.getObjValue("connection");
                // The connection is taken from the context's "connection" variable.
                DBService.getInstance().closeConnection(con);
            } catch (Exception e2) {
                loger.error("process connection error ", e2);
            }
            // This clears the thread-local whatever happened to the transaction or the connection.
            ThreadLocalContext.clean();
        }
    }

    /**
     * 建立执行计划任务所对应的Action的上下文
     * @param param 计划任务执行参数
     * @return Action执行上下文
     * @throws FrameException
     */
    private static ActionContext buildDataContext(SchParams param) throws FrameException {
        try {
            ActionInfo actionDef       = Framework.getActionRepository().getActionDef(param.getActionId());
            
            // 初始化action上下文信息
            ActionContext atx = new ActionContext();
    
            // 初始化Action上下文
            DMSDataContext dmsDataContext = new DMSDataContext();
            // The system layer is the framework's shared context object, not a copy; the other
            // layers are new for each run.
            dmsDataContext.setSystemDataContext(Framework.getSystemDataContext());
            dmsDataContext.setChannelDataContext(new DataContextImpl(new DataContextInfo()));
            
            DataContextInfo dc = new DataContextInfo();
            dc.setElements(vars);
            dmsDataContext.setSessionDataContext(new DataContextImpl(dc));
            
            dmsDataContext.setActionDataContext(new DataContextImpl(actionDef.getActionContextDef()));
            atx.setDmsDataContext(dmsDataContext);
            
            return atx;
        } catch (Throwable e) {
            throw new FrameException("EC-SCH-0003", MessageService.getInstance().getMessage("EC-SCH-0003", param.getActionId()), e);
        }
    }
}
