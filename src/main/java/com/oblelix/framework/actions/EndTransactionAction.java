/*
 * Ends the flow's transaction through DBService's default closeTransaction, passing true when the
 * context has no "error_code" and false otherwise, then closes the stored connection. Without a
 * stored transaction the connection is left open. A close failure sets forward code -1000, records
 * a DAOException error and returns 0. Both context entries are cleared in every case.
 */
package com.oblelix.framework.actions;

import com.oblelix.framework.ActionImpl;
import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.exceptions.DAOException;
import com.oblelix.framework.services.DBService;

import java.sql.Connection;

/**
 * <p>Title:结束事务</p>
 * <p>Description: InfoFrame框架产品</p>
 */

public class EndTransactionAction
    extends ActionImpl {

  public EndTransactionAction() {
  }

  /**
   * 结束该事务并close其数据库连接
   */
  protected int performExecute(ActionContext atx) {

    String errorCode = atx.getStringValue("error_code");
    Object ut = atx.getObjValue("transaction");
    Connection con = (Connection) atx.getObjValue("connection");
    try {
      if (ut != null) {
        try {
          if (errorCode == null) {
            DBService.getInstance()
                .closeTransaction(ut, true);
          }
          else {
            DBService.getInstance()
                .closeTransaction(ut, false);
          }
        }
        finally {
          // The connection is closed even when closing the transaction fails.
          try{
            if(con != null && !con.isClosed()){
              con.close();
            }
          }catch(Throwable t){
            logger.error("关闭数据库连接出错！",t);
          }
        }
      }
    }
    catch (Throwable t) {
      // The -1000 forward code sends the flow to error handling.
      atx.setForwardCode(-1000);
      logger.error("关闭Transaction出错!", t);
      DAOException err = new DAOException("frm.msg.DAOException.CloseTxnErr", t);
      atx.setErrorContext(err.getErrCode(), err.getMessage(), t);
      return 0;
    }finally{
      atx.setObjValue("transaction", null);
      atx.setObjValue("connection", null);
    }
    return 1;
  }
}
