/*
 * Decides whether a user may reach a resource by delegating to a pluggable ACLPolicy and caching
 * what that policy returns. checkAccess first asks the policy whether control applies at all, then
 * looks for the resource among the resources of the anonymous user's roles, then among the user's
 * own roles. Role-to-resource UID sets and user-to-role UID lists are kept in DmsCache under
 * orgCode and usr. They are filled on the first lookup and dropped by the reload methods, so the
 * next check asks the policy again. One shared instance holds the current policy.
 */
package com.oblelix.framework.acl;

import com.oblelix.framework.services.MessageService;
import com.oblelix.framework.util.DmsCache;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <p>访问控制管理，单例</p>
 * <p>可设置具体的ACLPolicy 类实例</p>
 * 
 */
public class AccessControlManage {
  private static org.apache.log4j.Logger log = LogManager
      .getLogger(AccessControlManage.class);

  /**
   * Eagerly created shared instance; the private constructor keeps it the only one.
   */
  private static AccessControlManage acl = new AccessControlManage();
  private ACLPolicy policy = new ACLPolicyBlankImpl();
  private String orgCode = "ACL";
  private String usr = "USR";

  private AccessControlManage() {
  }

  /**
   * 得到AccessControlManage的实例
   */
  public static AccessControlManage getInstance() {
    return acl;
  }

  /**
   * 是否需要进行权限控制，比如系统自身调用、Ejb internal调用，不需要
   * @param usr AclUser
   * @return true 需要进行权限控制 false 不需要控制
   */
  public boolean needAccessControl(AclUser usr) {
    return policy.needAccessControl(usr);
  }

  /**
   * <p>对给定的用户，指定的资源进行控制</p>
   * @param conn Connection
   * @param aclUser User
   * @param resUID 具体的资源
   */
  public boolean checkAccess(Connection conn,AclUser aclUser, Object resUID) {
    if (policy.needAccessControl(aclUser) == false) {
      log.debug(MessageService.getInstance().getMessage("MSG_FRM_ACL_ACCESSCHECK", "success", aclUser, resUID));
      return true;
    }

    //匿名用户
    Object uid = getAnonymousUser(conn).getUID();
    List li = getRoleIdsByUsrId(conn, uid);
    Set resIds = null;
    for (int i = 0; i < li.size(); i++) {
      resIds = getResIdsByRoleId(conn, li.get(i));
      // contains relies on equals, so resUID must have the same type as the policy's resource
      // UIDs; a String "1" never matches an Integer 1.
      if (resIds.contains(resUID)) {
        log.debug(MessageService.getInstance().getMessage("MSG_FRM_ACL_ACCESSCHECK", "success", aclUser, resUID));
        return true;
      }
    }

    li = getRoleIdsByUsrId(conn, aclUser.getUID());
    resIds = null;
    for (int i = 0; i < li.size(); i++) {
      resIds = getResIdsByRoleId(conn, li.get(i));
      if (resIds.contains(resUID)) {
        log.debug(MessageService.getInstance().getMessage("MSG_FRM_ACL_ACCESSCHECK", "success", aclUser, resUID));
        return true;
      }
    }
    log.debug(MessageService.getInstance().getMessage("MSG_FRM_ACL_ACCESSCHECK", "failed", aclUser, resUID));
    return false;
  }

  /**
   * <p>查询指定Role UID所拥有的Resource UID</p>
   * @return acl Resource UID set
   */
  private Set getResIdsByRoleId(Connection conn, Object roleId) {
    // A cache miss (null) fills the set from the policy. A null array from the policy is cached as
    // an empty set, so the policy is not asked again until reloadRoleResource. roleId must not be
    // null because its toString is the key.
    HashSet resIds = (HashSet) DmsCache.getInstance().orgGet(orgCode,
        roleId.toString());

    if (null == resIds) {
      AclResource[] res = policy.getResourcesByRoleUid(conn, roleId);

      resIds = new HashSet();
      if (res != null) {
        for (int i = 0; i < res.length; i++) {
          resIds.add(res[i].getUID());
        }
      }

      DmsCache.getInstance().orgPut(orgCode, roleId.toString(), resIds);
    }

    return resIds;
  }

  /**
   * <p>查询指定用户所拥有的Role UID</p>
   * @return user role list
   */
  private List getRoleIdsByUsrId(Connection conn, Object usrId) {
    // The cached value must be an ArrayList, as put below; the key is usrId.toString() under
    // orgCode and usr.
    ArrayList roleIds = (ArrayList) DmsCache.getInstance().usrGet(orgCode, usr,
        usrId.toString());

    if (null == roleIds) {
      /*
       * 本方法由AccessControlManage 类内调用， 所以，用户ID 应该指定成内部使用的
       * UID ， 而不是用户登录使用的用户名;
       */
      AclRole[] obj = policy.getRolesByUserUid(conn, usrId);

      roleIds = new ArrayList();
      if (obj != null) {
        for (int i = 0; i < obj.length; i++) {
          roleIds.add(obj[i].getUID());
        }
      }

      DmsCache.getInstance().usrPut(orgCode, usr, usrId.toString(), roleIds);
    }

    return roleIds;
  }

  /**
   * <p>根据Role ID 删除缓存数据</p>
   */
  public synchronized void reloadRoleResource(Object roleId) {
	  if (DmsCache.getInstance().orgGet(orgCode, roleId.toString()) == null){
		     log.info("ACLManager ROLE ["+roleId.toString()+"] not in cache!");
  	  }else{
          log.info(MessageService.getInstance().getMessage("MSG_FRM_ACL_RELOAD",
          roleId.toString()));
  	  }
	   
    DmsCache.getInstance().orgRemove(orgCode, roleId.toString());
  }

  /**
   * <p>根据User ID 删除缓存数据</p>
   */
  public synchronized void reloadUserRole(Object usrId) {
	  if (DmsCache.getInstance().usrGet(orgCode, usr, usrId.toString()) == null){
		     log.info("ACLManager USER ["+usrId.toString()+"] not in cache!");
	  }else{
	     log.info(MessageService.getInstance().getMessage("MSG_FRM_ACL_RELOAD",
	        usrId.toString()));		
	  }
    DmsCache.getInstance().usrRemove(orgCode, usr, usrId.toString());
  }

  public ACLPolicy getPolicy() {
    return policy;
  }

  public void setPolicy(ACLPolicy policy) {
    // Role and resource ids cached under the previous policy stay until the reload methods remove
    // them.
    log.info(MessageService.getInstance().getMessage("MSG_FRM_ACL_POLICY",
        policy.getClass().getName()));
    this.policy = policy;
  }

  public AclUser getAnonymousUser(Connection conn) {
    return policy.getAnonymousUser(conn);
  }

  public AclUser getSystemUser(Connection conn) {
    return policy.getSystemUser(conn);
  }
}
