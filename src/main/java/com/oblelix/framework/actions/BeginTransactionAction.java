/*
 * Guards the start of a flow with three checks run in order: function access for the current user,
 * login consistency for that user's session, and a u-key device check when the framework's check
 * bean turns it on. When nobody is logged in, the anonymous user is substituted and stored in the
 * context. A failure returns 0 with a forward code and an error context. An AccessControlException
 * takes its forward code from its error code, and every other failure uses -1000. The anonymous
 * and system user IDs are kept in static fields after the first lookup.
 */
package com.oblelix.framework.actions;

import com.oblelix.eworkshop.AuthenticationBean;
import com.oblelix.eworkshop.AuthenticationWibu;
import com.oblelix.framework.ActionImpl;
import com.oblelix.framework.FrameworkInitializer;
import com.oblelix.framework.acl.AccessControlManage;
import com.oblelix.framework.acl.AclUser;
import com.oblelix.framework.acl.ULCService;
import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.exceptions.AccessControlException;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.exceptions.FrameRuntimeException;
import com.oblelix.framework.exceptions.UnknowException;

/**
 * <p>Title:ACL认证</p>
 * <p>Description: InfoFrame框架产品</p>
 */

public class BeginTransactionAction
    extends ActionImpl {

  /**
   * Shared by all instances and filled through the context's connection on the first ulcCheck
   * call, so later calls skip these lookups.
   */
  private static Object anonymousUid = null;
  private static Object systemUid = null;

  public BeginTransactionAction() {

  }

  /**
   * 检验用户功能权限、登录一致性及u-key，失败时设置转向码和错误信息
   */
  protected int performExecute(ActionContext atx) {
    int retCode = 0;
    try{
      //检验用户功能权限
      aclCheck(atx);
      //检验用户登陆时口令的一致性
      ulcCheck(atx);
      checkWibu(atx);
      retCode = 1;
    }catch(AccessControlException e){
      // The forward code is the number after the last '-' of the error code; for example, a code
      // ending in "-302" gives 302.
      atx.setForwardCode(Integer.parseInt(e.getErrCode().substring(e.getErrCode()
         .lastIndexOf('-') + 1)));
      atx.setErrorContext(e.getErrCode(), e.getMessage(), e);
      return 0;
    }catch (FrameException e) {
      atx.setForwardCode(-1000);
      atx.setErrorContext(e.getErrCode(), e.getMessage(), e);
      return 0;
    }
    catch (FrameRuntimeException e) {
      atx.setForwardCode(-1000);
      atx.setErrorContext(e.getErrCode(), e.getMessage(), e);
      return 0;
    }
    catch (Throwable t) {
      atx.setForwardCode(-1000);
      UnknowException ue = new UnknowException(t);
      atx.setErrorContext(ue.getErrCode(), ue.getMessage(), ue);
      return 0;
    }
    return retCode;
  }

  /**
   * @param atx ActionContext
   * @throws AccessControlException
   */
  private void aclCheck(ActionContext atx)throws AccessControlException{
    // Set when the anonymous user was substituted, so a denial is reported as NoLogin rather than
    // AclDenied.
    boolean noSession = false;
    String actId = atx.getActionID();

    //if have no login the actionContext without user object
    AclUser usr = atx.getUser();
    if(usr == null){
       usr = AccessControlManage.getInstance()
           .getAnonymousUser(atx.getConnection());
       // Stored under "user" because ulcCheck reads the user back from that key.
       atx.setObjValue("user",usr);
       noSession = true;
    }

    if(!AccessControlManage.getInstance()
         .checkAccess(atx.getConnection(),usr,actId)){
      if(noSession){
        throw new AccessControlException("frm.ecd.acl.NoLogin",
                                         "frm.msg.AccessControlException.NoLogin",
                                         null);
      }else{
        throw new AccessControlException("frm.ecd.acl.AclDenied",
                                         "frm.msg.AccessControlException.AclDenied",
                                         null,
                                         usr.getUID().toString(),
                                         actId);
      }
    }
  }

  /**
   * @param atx ActionContext
   * @throws AccessControlException
   */
  private void ulcCheck(ActionContext atx)throws AccessControlException{
    String sessionId;

    if(anonymousUid == null){
      anonymousUid = AccessControlManage.getInstance()
          .getAnonymousUser(atx.getConnection()).getUID();
    }
    if(systemUid == null){
      systemUid = AccessControlManage.getInstance()
          .getSystemUser(atx.getConnection()).getUID();
    }
    AclUser user = (AclUser)atx.getObjValue("user");
    sessionId = atx.getStringValue("session_id");

    // No user, the anonymous or system user, or an action the ULC implementation ignores skips the
    // session check.
    if(user == null
        || user.getUID().equals(anonymousUid)
        || user.getUID().equals(systemUid)
        || ULCService.getULCImpl().isIgnoreAction(atx.getActionID())){
      return;
    }
    // The check is scoped to "INFOFRAME" with the user ID and the session ID; a false result means
    // the user's login no longer matches this session.
    if(!ULCService.getULCImpl().check(
              "INFOFRAME",user.getUID().toString(),sessionId)){
      throw new AccessControlException("frm.ecd.acl.RepeatLogin",
                                       "frm.msg.AccessControlException.RepeatLogin",
                                       null,user.getUID().toString());
    }
  }
  
  /**
   * Returns 1 when there is no check bean, when checking is off, or when the device check passes.
   * It returns 0 otherwise, and a parse or device error also records the u-key error context.
   */
  protected int verifyParameters(ActionContext actionContext) {
	  if(FrameworkInitializer.getCheckBean()==null 
			  || !FrameworkInitializer.getCheckBean().isCheck()){
		  return 1 ;
	  }
	try {
		if(wibuCheck(FrameworkInitializer.getCheckBean())){
			return 1;
		}
	} catch (NumberFormatException e) {
		e.printStackTrace();
		actionContext.setErrorContext(
	            "WIBU-CHECK-FRM-1000",
	            "请确认u-key",
	            e);
		return 0;
	} catch (Exception e) {
		e.printStackTrace();
		actionContext.setErrorContext(
                "WIBU-CHECK-FRM-1000",
                "请确认u-key",
                e);
		return 0;
	}
	// The device check returned false; no error context is set here, checkWibu sets it.
	return 0;
  }

	private boolean wibuCheck(AuthenticationBean bean) throws NumberFormatException, Exception {
		// Firm and user codes are parsed as Long, so a non-numeric code throws
		// NumberFormatException.
		return AuthenticationWibu.getInstance().check(
		        Long.valueOf(bean.getFirmCode()),
		        Long.valueOf(bean.getUserCode()));
	}

	private void checkWibu(ActionContext actionContext) throws Exception {
	    int rc = verifyParameters(actionContext);
	    // The plain Exception thrown below reaches performExecute's Throwable branch, which sets
	    // forward code -1000 and records an UnknowException error context.
	    if (rc != 1) {
	      // 参数验证不通过, 直接到错误处理
	    	actionContext.setErrorContext(
	                "WIBU-CHECK-FRM-1000",
	                "请确认u-key",
	                new Exception("不能连接到设备")
	                );
	        throw new Exception("不能连接到设备,请确认u-key!");
	    }
	}
}
