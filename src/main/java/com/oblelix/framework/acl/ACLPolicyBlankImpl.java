/*
 * Default ACLPolicy that AccessControlManage starts with: it answers from fixed in-memory objects
 * without using the Connection, and it reports that no user needs access control, so checkAccess
 * grants every request before any role lookup.
 */
package com.oblelix.framework.acl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ACLPolicyBlankImpl implements ACLPolicy {
  /**
   * The single role; its resource list holds the UID of res[0]. The same array is returned on
   * every call, so changes a caller makes to it are seen by later callers.
   */
  private AclRole[] aclRole = new AclRole[1];
  
  /** 
   * All entrance permitted. 
   */
  private AclResource[] res = new AclResource[1];
  private AclUser anonymous;
  private AclUser systemUser;
  
  public ACLPolicyBlankImpl() {
    res[0] = new AclResource("BlankResUID","ResName","This is Blank AclResource!");
    aclRole[0] = new AclRole("BlankRoleUID","BlankRole","This is blank aclRole");
    List<Object> ids = new ArrayList<Object>();
    ids.add(res[0].getUID());
    aclRole[0].setResourceUids(ids);
    
    anonymous =new AclUser("anonymous", null, null);
    systemUser =new AclUser("system", null, null);
  }

  public void init(Map map) {
  }

  public AclRole[] getRolesByUserUid(Connection conn,Object userUid) {
    return aclRole;
  }

  public AclResource[] getResourcesByRoleUid(Connection conn,Object roleId) {
    return res;
  }

  public AclUser getAnonymousUser(Connection conn) {
    return anonymous;
  }

  public AclUser getSystemUser(Connection conn) {
    return systemUser;
  }

  /**
   * No access control: every check is permitted. 
   */
  public boolean needAccessControl(AclUser usr) {
    return false;
  }

}
