/*
 * Keeps one login record per user in the table TMP_ULC, so that a user holds one session at a time
 * under the policy the parent class supplies. add() first makes sure the table exists through
 * checkTable(). It then inserts a new record, or lets the new session take over an existing one.
 * check() refreshes the row for a user and session, and remove() deletes it. fresh() only stores a
 * delete statement. The next check, add or remove call runs it through execFresh() to purge idle
 * rows, so the purge happens on those calling threads.
 */
package com.oblelix.framework.acl.impl;

import com.oblelix.framework.acl.Constant;
import com.oblelix.framework.acl.UserLoginControl;
import com.oblelix.framework.services.DBService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

public class ULCDatabaseImpl extends UserLoginControl {

    /**
     * Set to true only after checkTable() has tried to create the table. A successful probe
     * returns before reaching that assignment.
     */
    private boolean init = false;

    /**
     * Holds the pending purge statement. fresh() sets it and execFresh() clears it after a
     * successful run; null means no purge is waiting. It is read and written under the shared
     * lock.
     */
    private String freshSql = null;

    /**
     * Static, so all instances share one monitor for setting and running the purge.
     */
    private static Object lock = new Object();

    public ULCDatabaseImpl() {
    }

    /**
     * Refreshes lastAccess_time on the row that matches user, session and app together. An update
     * count of zero means there is no such login, and any exception also gives false. Any pending
     * purge runs first, so a row idle past the timeout is deleted before it could be refreshed.
     */
    @Override
    public boolean check(String appId, String usrId, String sessionId) {

        execFresh();

        Connection conn = null;
        PreparedStatement ps = null;

        try {
            String sql = "update TMP_ULC set lastAccess_time=sysdate where user_id=? and session_id=? and app_id=?";
            conn = DBService.getInstance().getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, usrId);
            ps.setString(2, sessionId);
            ps.setString(3, appId);
            int count = ps.executeUpdate();
            if (count <= 0) {
                log.debug("ULC check failed : userId=" + usrId + "; sessionId=" + sessionId);
                return false;
            } else {
                log.debug("ULC check success : userId=" + usrId + "; sessionId=" + sessionId);
                return true;
            }
        } catch (Exception e) {
            log.error("check user login record error!", e);
            return false;
        } finally {
            clean(ps, null);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void init() {
        super.init();
    }

    /**
     * Probes TMP_ULC with a count query and creates the table only when that query throws.
     */
    private void checkTable() {
        if (this.init) {
            return;
        } else {
            synchronized (this) {
                Connection conn = null;
                Statement ps = null;
                ResultSet rs = null;
                try {
                    conn = DBService.getInstance().getConnection();
                    String sql = "select count(*) from TMP_ULC";
                    // the table already exists when this query succeeds
                    try {
                        ps = conn.createStatement();
                        rs = ps.executeQuery(sql);
                        // Returning here leaves init false, so every later add() runs the probe
                        // again.
                        return;
                    } catch (Exception e) {
                        log.error("UserLoginControl temporary table not exist!", e);
                    } finally {
                        clean(ps, rs);
                    }

                    log.info("UserLoginControl : table 'TMP_ULC' not exist,create it!");

                    // The UNIQUE user_id is what limits each user to one row. add() therefore
                    // updates a found row instead of inserting a second one.
                    sql = "CREATE TABLE TMP_ULC(app_id VARCHAR2(20),user_id VARCHAR2(50) UNIQUE NOT NULL,session_id VARCHAR2(50) NOT NULL,login_time DATE NOT NULL,lastaccess_time DATE NOT NULL)";
                    ps = conn.createStatement();
                    ps.execute(sql);
                } catch (Exception e) {
                    log.error("UserLoginControl initial error !", e);
                } finally {
                    clean(ps, rs);
                }
                // Reached after the create attempt, whether it succeeded or logged an error, so a
                // failed create is not retried.
                this.init = true;
            }
        }

    }

    /**
     * Returns true when the user's row was inserted or taken over by this session. Returns false
     * when an earlier session keeps it, or on any error.
     */
    @Override
    public boolean add(String appId, String usrId, String sessionId) {
        checkTable();
        execFresh();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql = null;

        try {
            conn = DBService.getInstance().getConnection();
            // Reads sysdate in the same query as lastAccess_time, so the idle gap is measured
            // entirely on the database clock and not against the JVM clock.
            sql = "select lastAccess_time,sysdate,session_id from TMP_ULC where user_id=?";
            Date lastAssTime = null;
            Date curDate = null;
            String sesId = null;

            ps = conn.prepareStatement(sql);
            ps.setString(1, usrId);
            rs = ps.executeQuery();
            if (rs.next()) {
                lastAssTime = rs.getTimestamp(1);
                curDate = rs.getTimestamp(2);
                sesId = rs.getString(3);
            }

            // Closed here because ps and rs are reassigned for the insert or update. The finally
            // block then closes only the last statement.
            rs.close();
            ps.close();

            if (lastAssTime == null) {
                sql = "insert into TMP_ULC(App_Id,User_Id,Session_Id,Login_Time,LastAccess_Time) values(?,?,?,sysdate,sysdate)";
                ps = conn.prepareStatement(sql);
                ps.setString(1, appId);
                ps.setString(2, usrId);
                ps.setString(3, sessionId);
                if (ps.executeUpdate() > 0) {
                    log.debug("ULC add user record success : userId=" + usrId + "; sessionId=" + sessionId);
                    return true;
                } else {
                    log.debug("ULC add user record failed : userId=" + usrId + "; sessionId=" + sessionId);
                    return false;
                }
            } else {
                // The takeover rules are: the same session logging in again; KICK_FIRST, which
                // always replaces the earlier session; or KICK_LAST, which replaces it only when
                // it is idle longer than the timeout in minutes turned into milliseconds. For
                // example, with a 30-minute timeout, a row idle 31 minutes gives 1,860,000 ms,
                // which is above 1,800,000, so it is replaced. A row idle 29 minutes falls through
                // to return false.
                if (sesId.equals(sessionId)
                        || getDefPolicy().equals("KICK_FIRST")
                        || (getDefPolicy().equals("KICK_LAST") && (curDate.getTime() - lastAssTime.getTime()) > Constant.ULC_SESSION_TIMEOUT * 60 * 1000)) {
                    sql = "update TMP_ULC set session_id=?,login_time=sysdate,lastAccess_time=sysdate,app_id=?where user_id=?";
                    ps = conn.prepareStatement(sql);
                    ps.setString(1, sessionId);
                    ps.setString(2, appId);
                    ps.setString(3, usrId);
                    if (ps.executeUpdate() > 0) {
                        log.debug("ULC update user record success : userId=" + usrId + "; sessionId=" + sessionId);
                        return true;
                    } else {
                        log.debug("ULC update user record failed : userId=" + usrId + "; sessionId=" + sessionId);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Add user login record error!", e);
            return false;
        } finally {
            clean(ps, rs);
        }
        // Reached when a row exists and no takeover rule holds, so the earlier session keeps the
        // login.
        return false;
    }

    /**
     * The unlocked null test skips the lock in the common case. The second test under the lock
     * stops a thread that waited while another thread ran the purge and cleared it. The timeout is
     * bound in seconds: 30 minutes binds 1800. It is compared with
     * (sysdate-lastAccess_time)*86400, which turns the Oracle day difference into seconds.
     */
    private void execFresh() {

        if (this.freshSql == null) {
            return;
        } else {
            synchronized (lock) {
                if (this.freshSql == null) {
                    return;
                }

                Connection conn = null;
                PreparedStatement ps = null;
                int count = 0;

                try {
                    String sql = freshSql;

                    conn = DBService.getInstance().getConnection();
                    ps = conn.prepareStatement(sql);
                    ps.setInt(1, Constant.ULC_SESSION_TIMEOUT * 60);
                    count = ps.executeUpdate();
                    log.info("UserLoginControl kickout expired records : " + count);

                    // Cleared only after executeUpdate returns. If the delete throws, the
                    // statement stays pending and the next caller retries it.
                    this.freshSql = null;

                } catch (Exception e) {
                    log.error("UserLoginControl kickout expired records error!", e);
                } finally {
                    clean(ps, null);
                }
            }
        }
    }

    /**
     * Does no database work itself. It marks a purge as pending for the next check, add or remove
     * call to run.
     */
    @Override
    public void fresh() {
        synchronized (lock) {
            this.freshSql = "delete from TMP_ULC where (sysdate-lastAccess_time)*86400>? ";
        }
    }

    /**
     * Deletes only the row whose session matches. An old session logging out therefore cannot
     * remove a login that a newer session has taken over. Errors are logged and not rethrown.
     */
    @Override
    public void remove(String appId, String usrId, String sessionId) {
        execFresh();

        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DBService.getInstance().getConnection();
            String sql = "delete from TMP_ULC where User_Id=? and Session_Id=?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, usrId);
            ps.setString(2, sessionId);
            ps.execute();
            log.debug("remove user : usrId=" + usrId + "; sessionId=" + sessionId);
        } catch (Exception e) {
            log.error("remove user login record error!", e);
        } finally {
            clean(ps, null);
        }
    }

    /**
     * Closes the result set, then the statement, each in its own try, so a failure closing one
     * still lets the other close. Null arguments are skipped.
     */
    private void clean(Statement ps, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            log.error("Close database resultset error!", e);
        }
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (Exception e) {
            log.error("Close database statement error!", e);
        }
    }

}
