/*
 * Runs one action for a request and then releases its resources: the action is looked up by the
 * context's action id, run with the context bound to the current thread, and any Throwable it
 * raises is logged and turned into an error in the context. Cleanup then closes the context's
 * transaction as success or failure depending on the error code, closes its connection and clears
 * the thread-local state.
 */
package com.oblelix.framework;

import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.services.DBService;
import com.oblelix.framework.services.MessageService;
import com.oblelix.framework.util.ThreadLocalContext;

import java.sql.Connection;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ActionExecutor {
    //Logger
    private static Logger logger =
            LogManager.getLogger(ActionExecutor.class);

    public static int executeAction(Channel channel, ActionContext context) {
        // Never reassigned, so 0 is returned on every path; the outcome travels in the context
        // instead.
        int retCode = 0;
        logger.debug(context.toString());
        String actionId = context.getActionID();
        Action action = Framework.getActionRepository().getAction(actionId);
        logger.debug(MessageService.getInstance().getMessage("MSG_FRM_START_ACTION", actionId));

        try {
            //设置action上下文到当前线程
            ThreadLocalContext.set(ThreadLocalContext.ACT_CTX, context);
            action.execute(context);
        } catch (Throwable t) {
            logger.error("执行Action出错", t);
            // An error code the action already set is kept, and only otherwise is the generic
            // EC-FRM-1000 recorded. An action id with no registered action also ends up here,
            // since execute on a null reference throws.
            if (context.getStringValue("error_code") == null) {
                context.setErrorContext("EC-FRM-1000", MessageService.getInstance().getMessage("EC-FRM-1000"), t);
            }
        }

        doClean(context);
        logger.debug(MessageService.getInstance().getMessage("MSG_FRM_END_ACTION", actionId));

        return retCode;
    }

    private static void doClean(ActionContext atx) {
        String errCode = atx.getStringValue("error_code");
        // Blank or whitespace-only codes count as no error, so a code of " " closes the
        // transaction with true and "E1" closes it with false.
        errCode = (errCode == null || errCode.trim().length() == 0) ? null : errCode.trim();
        try {
            Object ut = atx.getObjValue("transaction");
            if (ut != null) {
                if (errCode != null) {
                    DBService.getInstance().closeTransaction(ut, false);
                } else {
                    DBService.getInstance().closeTransaction(ut, true);
                }
            }
        } catch (Exception e) {
            logger.error("process transaction error ", e);

        } finally {
            // In the finally block so the connection is closed even when closing the transaction
            // fails; a failed close is logged separately.
            try {
                Connection con = (Connection) atx.getObjValue("connection");

                DBService.getInstance().closeConnection(con);
            } catch (Exception e) {
                logger.error("process connection error ", e);
            }
            ThreadLocalContext.clean();

        }
    }
}
