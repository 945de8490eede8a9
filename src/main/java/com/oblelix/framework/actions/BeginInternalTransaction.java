/*
 * Opens a transaction through the non-contained transaction manager and a database connection, and
 * stores them in the ActionContext under "transaction" and "connection" for the flow's later
 * steps. EndInternalTransaction closes both. A stored transaction is reused unless it has
 * completed, and a stored connection is reused as is. Success returns 1; any failure is recorded
 * as the context's error and returns 0.
 */
package com.oblelix.framework.actions;

import com.oblelix.framework.ActionImpl;
import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.exceptions.FrameRuntimeException;
import com.oblelix.framework.exceptions.UnknowException;
import com.oblelix.framework.services.DBService;

import java.sql.Connection;

import org.springframework.transaction.TransactionStatus;

/**
 * <p>Title:节点流程事务管理</p>
 * <p>Description: InfoFrame框架产品</p>
 */

public class BeginInternalTransaction extends ActionImpl {

  public BeginInternalTransaction() {

  }

  /**
   * 建立一个数据库事务和连接，并将其放入执行的流程的ActionContext中
   */
  protected int performExecute(ActionContext atx) {
    try {
      Object ut = atx.getObjValue("transaction");
      // A stored value must be a Spring TransactionStatus, or the cast fails into the Throwable
      // branch.
      if (ut == null || ( (TransactionStatus) ut).isCompleted()) {
        ut = DBService.getInstance().getTransaction(DBService.
            NonContainedTxnManager);
      }
      // Stored at once, so the transaction is ended with the flow even when getting the
      // connection fails.
      atx.setObjValue("transaction", ut);

      Connection conn = (Connection) atx.getObjValue("connection");
      if (conn == null) {
        conn = DBService.getInstance().getConnection();
      }

      atx.setObjValue("connection", conn);

      return 1;
    }
    catch (FrameRuntimeException e) {
      atx.setErrorContext(e.getErrCode(), e.getMessage(), e);
      return 0;
    }
    catch (Throwable t) {
      UnknowException ue = new UnknowException(t);
      atx.setErrorContext(ue.getErrCode(), ue.getMessage(), ue);
      return 0;

    }
  }
}
