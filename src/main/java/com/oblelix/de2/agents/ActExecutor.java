/*
 * Runs one inbound message as the framework action named by its business type and returns the
 * message that action leaves in its output slot. executeAction checks the action id, builds a new
 * layered context through buildDataContext, stores the message as input and puts the context in
 * the thread-local slot. It then runs the action. On every path, doClean commits or rolls back the
 * context's transaction depending on whether an error code was recorded, closes the context's
 * connection and clears the thread-local state.
 */
package com.oblelix.de2.agents;

import com.oblelix.de2.DEConstant;
import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;
import com.oblelix.framework.Action;
import com.oblelix.framework.Framework;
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
import com.oblelix.framework.util.ThreadLocalContext;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ActExecutor {
	private static Logger loger = LogManager.getLogger(ActExecutor.class);

	/**
	 * Declares the object element that carries the incoming message, named by DE_ACTION_VAR_IN.
	 */
	public static DataElementInfo FRM_DE_MSGIN = new DataElementInfo();
	static {
		FRM_DE_MSGIN.setName(DEConstant.DE_ACTION_VAR_IN);
		FRM_DE_MSGIN.setType(DataElementType.TYPE_OBJECT);
	}
	/**
	 * Declares the object element where an action is expected to leave its reply, named by
	 * DE_ACTION_VAR_OUT.
	 */
	public static DataElementInfo FRM_DE_MSGOUT = new DataElementInfo();
	static {
		FRM_DE_MSGOUT.setName(DEConstant.DE_ACTION_VAR_OUT);
		FRM_DE_MSGOUT.setType(DataElementType.TYPE_OBJECT);
	}

	/**
	 * Element list given to each session context built in buildDataContext: input slot, output
	 * slot and the framework's user variable.
	 */
	public static DataElementInfo[] DEDatas = { FRM_DE_MSGIN, FRM_DE_MSGOUT,
			DataElementInfo.FRM_DEFVAR_USER };

	/**
	 * 执行消息
	 * 
	 * @param msg
	 * @return
	 */
	public static DEMessage executeAction(DEMessage msg) throws FrameException {
		loger.info("执行消息:" + MsgUtils.genDebugInfo(msg));
		ActionContext atx = null;
		try {
			// 初始化上下文
			String actId = msg.getBizType();
			// A blank id or one without a definition fails before any context exists, so atx stays
			// null and doClean returns at once.
			if (actId == null || actId.trim().length() == 0
					|| Framework.getActionRepository().getActionDef(actId) == null)
				throw new ActionNotFoundException(actId);
			atx = buildDataContext(actId);
			atx.setStringValue("action", actId);
			atx.setObjValue(DEConstant.DE_ACTION_VAR_IN, msg);
			loger.debug("DE Excutor Context :\n" + atx.toString());
			// 获得Action
			Action action = Framework.getActionRepository().getAction(actId);
			// 放入线程上下文
			ThreadLocalContext.set(ThreadLocalContext.ACT_CTX, atx);
			// 执行Action; 抛出异常时记录错误, 以便doClean回滚事务
			try {
				action.execute(atx);
			} catch (Throwable t) {
				// The generic EC-FRM-1000 error is recorded only if the action set no error code
				// of its own, so the action's own code wins; either way doClean sees a code and
				// rolls back.
				if (atx.getStringValue("error_code") == null)
					atx.setErrorContext("EC-FRM-1000", t.getMessage(), t);
				throw t;
			}
			loger.debug("DE执行Action完成. ActionId=" + actId);
			// 整理返回值
			if (atx.getStringValue("error_code") != null) {
				throw new DEException("Action: [" + actId
						+ "] 内部错误!",
						(Exception) atx.getObjValue("exception"));
			}
			// 输出返回值
			return (DEMessage) atx.getObjValue(DEConstant.DE_ACTION_VAR_OUT);
		} catch (FrameException e) {
			// Framework exceptions are logged and rethrown unchanged; only other throwables are
			// wrapped below as DE_ACTION_EXEC_ERROR.
			loger.error("DE执行Action失败", e);
			throw e;
		} catch (FrameRuntimeException t) {
			loger.error("DE执行Action失败", t);
			throw t;
		} catch (Throwable t) {
			loger.error("DE执行Action失败", t);
			// 异常转为执行异常
			throw new FrameException("DE_ACTION_EXEC_ERROR", "DE执行Action失败", t);
		} finally {
			// Runs on success, on failure and on the unknown-action case where atx is still null.
			doClean(atx);
		}
	}

	private static void doClean(ActionContext atx) {
		if (atx == null)
			return;
		Connection con = null;
		// An error code made only of whitespace counts as no error, so "  " leads to a commit.
		String errCode = atx.getStringValue("error_code");
		errCode = (errCode == null || errCode.trim().length() == 0) ? null
				: errCode.trim();
		try {
			// 关闭事务
			Object ut = atx.getObjValue("transaction");
			// Only a context holding a "transaction" object gets one closed; false is passed when
			// an error code exists (the rollback the executor's comment relies on), true
			// otherwise.
			if (ut != null) {
				if (errCode != null)
					DBService.getInstance()
							.closeTransaction(ut, false);
				else
					DBService.getInstance()
							.closeTransaction(ut, true);
			}
		} catch (Exception e) {
			loger.error("process transaction error ", e);
		} finally {
			// In the finally block so a failure closing the transaction still lets the connection
			// be closed.
			try {
				// 关闭数据库链接
				con = (Connection) atx.getObjValue("connection");
				// The connection is closed even when closing the transaction threw.
				DBService.getInstance()
						.closeConnection(con);
			} catch (Exception e) {
				loger.error("process connection error ", e);
			}
			// Cleared last, after both close attempts, so the next action run on this thread does
			// not see this context.
			ThreadLocalContext.clean();
		}
	}

	/**
	 * 初始化Action的上下文
	 * 
	 * @param actionId
	 * @return
	 * @throws DEException
	 */
	private static ActionContext buildDataContext(String actionId)
			throws DEException {
		// The context is layered: the framework's system context, an empty channel context, a
		// session context with DEDatas, and an action context from the action definition.
		try {
			ActionInfo actionDef = Framework.getActionRepository().getActionDef(actionId);
			ActionContext atx = new ActionContext();
			DMSDataContext dmsDataContext = new DMSDataContext();
			dmsDataContext.setSystemDataContext(Framework.getSystemDataContext());
			dmsDataContext.setChannelDataContext(new DataContextImpl(new DataContextInfo()));
			DataContextInfo de = new DataContextInfo();
			de.setElements(DEDatas);
			dmsDataContext.setSessionDataContext(new DataContextImpl(de));
			dmsDataContext.setActionDataContext(new DataContextImpl(actionDef.getActionContextDef()));
			atx.setDmsDataContext(dmsDataContext);
			return atx;
		} catch (Exception e) {
			// Any failure here, including a missing action definition failing at the
			// action-context step, surfaces as DEException.
			throw new DEException("初始化ActionContext错误！ActionId=" + actionId, e);
		}
	}
}
