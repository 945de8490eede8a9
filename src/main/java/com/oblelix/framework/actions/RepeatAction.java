/*
 * Runs a sub-flow over and over until one of its steps routes to "break". Each pass first closes
 * any transaction and connection left in the ActionContext and then publishes the context in
 * ThreadLocalContext. It then runs the steps with FlowAction's routing plus "break", and cleans up
 * again afterward. Cleanup passes a false flag to closeTransaction when an error code is set and
 * true otherwise. The outer loop has no pass limit, and the value returned is the last pass's
 * code.
 */
package com.oblelix.framework.actions;

import com.oblelix.framework.Action;
import com.oblelix.framework.ActionImpl;
import com.oblelix.framework.conf.ActionInfo;
import com.oblelix.framework.conf.ActionStepInfo;
import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.exceptions.ConfigException;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.exceptions.FrameRuntimeException;
import com.oblelix.framework.services.DBService;
import com.oblelix.framework.services.MessageService;
import com.oblelix.framework.util.ThreadLocalContext;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <p>Title:repeat重复执行 </p>
 * <p>Description: InfoFrame框架产品</p>
 */

public class RepeatAction
    extends ActionImpl {

  private static MessageService msg = MessageService.getInstance();
  private static Logger logger = LogManager.getLogger(RepeatAction.class);
  private ActionInfo adef = null;
  /**
   * Set only when a step's on-item is "break"; it is the outer loop's only exit.
   */
  private boolean isBreak = false;

  /**
   * 设置action定义
   * @param adef ActionInfo
   */
  public void setActionDef(ActionInfo adef) {
    this.adef = adef;
  }
  
  protected int performExecute(ActionContext atx){
	  int ret = 0 ;
	  int count = 0 ;
	  // count is used only for the log line and starts at 0 for the first pass.
	  while (!isBreak) {
		  logger.info("========= " + atx.getActionID()
		  				+ " repeat execute :" + (count ++) + " ! =========");
		  try {
			  // Closes whatever an earlier step or pass left open before this pass starts its own
			  // work.
			  doClean(atx) ;
			  // Published after the first doClean, because doClean calls
			  // ThreadLocalContext.clean() and would remove it.
			  ThreadLocalContext.set(ThreadLocalContext.ACT_CTX, atx) ;
			  ret = this.performExecuteOnce(atx) ;
		  } finally {
			  doClean(atx) ;
			  // The next pass starts without this pass's error, so its own outcome decides its
			  // transaction; the last pass's error stays for the caller.
			  if (!isBreak) atx.setErrorContext(null, null, null) ;
		  }
	  }
	  logger.info("========= " + atx.getActionID()
	  				+ " repeat execute break ! =========");
	  // The code of the last pass, the one whose step routed to "break".
	  return ret ;
  }

  protected int performExecuteOnce(ActionContext actionContext) {
	    if (adef.getActionStepSize() == 0) { //校验是否从leader传入了内部动作流程定义
	      return 0;
	    }

	    //flow机制最后返回的是叶子节点的返回码
	    int i = 1;
	    String errorCode = null; //返回码
	    int returnCode = 0; //执行返回码
	    int execCount = 0; //执行次数
	    while ( i <= adef.getActionStepSize()) { //循环执行内部动作
	      ActionStepInfo actionStepDef = null;
	      Action action = null;
	      try {
	        actionStepDef = adef.getActionStepByIdx(i);
	        logger.debug(msg.getMessage("MSG_FRM_START_ACTIONSTEP",
	            actionStepDef.getActionClass().getName()));
	        action = actionStepDef.getAction();
	        ((ActionImpl) action).setLogger(
	            LogManager.getLogger(action.getClass()));
	        returnCode = action.execute(actionContext);
	      }
	      catch (Exception t) {
	        logger.error(t.getMessage(), t);
	        // A step that throws returns 0, as a failing step does, not the previous step's code.
	        returnCode = 0;
	        //如果起动内部动作时出错，则记录异常。注：如果不是框架异常，则记录内部错误EC-FRM-1000
	        if (t instanceof FrameException) {
	          actionContext.setErrorContext( ( (FrameException) t).getErrCode(),
	                                        t.getMessage(), t);
	        }
	        else if (t instanceof FrameRuntimeException) {
	          actionContext.setErrorContext( ( (FrameRuntimeException) t).
	                                        getErrCode(), t.getMessage(), t);
	        }
	        else {
	          actionContext.setErrorContext("EC-FRM-1000",
	                                        msg.getMessage("EC-FRM-1000"), t);
	        }
	      }
	      logger.debug("RETURN CODE:" + returnCode);
	      if (actionContext.getStringValue("error_code") != null) {
	        logger.error("ERROR_CODE : " +
	                     actionContext.getStringValue("error_code"));
	        logger.error("ERROR_MSG  : " +
	                     actionContext.getStringValue("error_message"));
	        logger.error("ERROR_EXCP : ",
	                     (Throwable) actionContext.getObjValue("exception"));
	      }
	      logger.debug(msg.getMessage("MSG_FRM_END_ACTIONSTEP",
	                                  actionStepDef.getActionClass().getName()));
	      //得到处理方式
	      String onItem = getOnItemByRetCode(actionStepDef, returnCode);
	      if (onItem == null) { //无定义
	        ConfigException err = new ConfigException(
	            "frm.msg.ConfigException.OnItemErrNull", null,
	            actionStepDef.getActionClass(), returnCode);
	        actionContext.setErrorContext(err.getErrCode(), err.getMessage(), err);
	        break;
	      }
	      // "break" ends this pass and the outer loop, while "return" ends only this pass, so the
	      // sub-flow starts again from step 1.
	      if ("break".equals(onItem)) {
	    	  isBreak = true ;
	    	  break ;
	      } else if ("return".equals(onItem)) { //返回当前返回码
	        break;
	      }
	      if ("next".equals(onItem)) {
	        i++; //继续执行下一个动作
	      }
	      else { //指定执行第X个
	        try {
	          int idx = Integer.parseInt(onItem);
	          if (adef.getActionStepByIdx(idx) == null || i == idx) {
	            throw new Exception("get ActionStepDef by retCode [" + idx +
	                                "] error !");
	          }
	          i = idx;
	        }
	        catch (Exception e) {
	          ConfigException err = new ConfigException(
	              "frm.msg.ConfigException.OnItemErrNull", null,
	              actionStepDef.getActionClass(), returnCode);
	          actionContext.setErrorContext(err.getErrCode(), err.getMessage(), err);
	          break;
	        }
	      }
	      // execCount is local, so each pass gets its own budget of 100 moves.
	      if (++execCount > 100) { //已经执行了一百次了，Just尽力...
	        ConfigException err = new ConfigException(
	            "frm.msg.ConfigException.MayBeDeadCircle", null, adef.getId());
	        actionContext.setErrorContext(err.getErrCode(), err.getMessage(), err);
	        break;
	      }
	    }
	    if (errorCode != null) {
	      logger.error(msg.getMessage("EC-FRM-1003"),
	                   (Exception) actionContext.getObjValue("exception"));
	    }
	    return returnCode;
	  }

	  //获得要处理的方法
	  //daf 子流程中的动作步
	  //retCode 子流程中的动作步的返回码
	  private String getOnItemByRetCode(ActionStepInfo daf, int retCode) {
	    String next = daf.getOnDoItem(Integer.toString(retCode));
	    if (next == null) {
	      next = daf.getOnOtherDo();
	    }
	    return next;
	  }
	  
	  /**
	   * Reads "error_code", treating null or blank as no error, and passes false to
	   * closeTransaction when an error remains. It then always tries to close the connection. A
	   * failure in either close is only logged. It finally clears the thread-local context and
	   * both entries.
	   */
	  private static void doClean(ActionContext atx){
			String errCode = atx.getStringValue("error_code") ;
			// For example, "  " becomes null and " E1 " becomes "E1".
			errCode = (((errCode != null) && (errCode.trim().length() != 0)) ? errCode.trim() : null) ;
			try {
				Object ut = atx.getObjValue("transaction") ;
    			if (ut != null) {
    				if(errCode != null) {
    					DBService.getInstance()
             			.closeTransaction(ut, false);
    				} else {
    					DBService.getInstance()
                     		.closeTransaction(ut, true);
    				}		
    			}
			} catch(Throwable e) {
				logger.error("process transaction error ", e);
			}finally {
    			// Runs even without a transaction, or when closing it failed; a close failure here
    			// is only logged.
    			try {
            		Connection con = (Connection)atx.getObjValue("connection") ;
            	    // Runs even when no transaction was stored, so a connection left alone is
            	    // still closed.
            	    DBService.getInstance().closeConnection(con);
            	} catch(Exception e) {
            		logger.error("process connection error ", e);
            	}
				ThreadLocalContext.clean();
				atx.setObjValue("transaction", null) ;
    			atx.setObjValue("connection", null) ;
			}
		}
}
