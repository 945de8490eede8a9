/*
 * Checks the login-control implementations against both kick-out policies and idle expiry, then
 * checks PING over real HTTP sessions. kickFirst and kickLastAndExpiry hold the scenarios and run
 * against both the memory and the database implementation. Policy and timeout are static settings
 * shared with the running web app, so restore puts them back after every test. Database-backed
 * tests take user ids suffixed with System.nanoTime, because their rows stay in a shared table.
 */
package com.oblelix.test;

import static com.oblelix.test.WebApp.db;
import static org.junit.Assert.*;

import com.oblelix.framework.acl.Constant;
import com.oblelix.framework.acl.UserLoginControl;
import com.oblelix.framework.acl.impl.ULCDatabaseImpl;
import com.oblelix.framework.acl.impl.ULCMemoryImpl;
import org.json.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** ULCService's implementations under both policies, and expiry; PING's login check over HTTP sessions. */
public class UserLoginControlTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    @After
    public void restore() {
        UserLoginControl.setDefPolicy(Constant.ULC_POLICY_KICKOUT_FIRST);
        Constant.ULC_SESSION_TIMEOUT = 30;
    }

    /**
     * Under kick-out-first a second login succeeds and invalidates the first session.
     */
    private void kickFirst(UserLoginControl ulc, String u) throws Exception {
        UserLoginControl.setDefPolicy(Constant.ULC_POLICY_KICKOUT_FIRST);
        assertTrue(db(conn -> ulc.add("APP", u, "s1")));
        assertTrue(db(conn -> ulc.check("APP", u, "s1")));
        assertTrue(db(conn -> ulc.add("APP", u, "s2")));
        assertFalse(db(conn -> ulc.check("APP", u, "s1")));
        assertTrue(db(conn -> ulc.check("APP", u, "s2")));
    }

    /**
     * Under kick-out-last the second login is refused while the first session is still live.
     */
    private void kickLastAndExpiry(UserLoginControl ulc, String u) throws Exception {
        UserLoginControl.setDefPolicy(Constant.ULC_POLICY_KICKOUT_LAST);
        assertTrue(db(conn -> ulc.add("APP", u, "s1")));
        assertFalse(db(conn -> ulc.add("APP", u, "s2")));
        assertTrue(db(conn -> ulc.check("APP", u, "s1")));
        // once the first session is idle past the timeout, the new login takes over
        Constant.ULC_SESSION_TIMEOUT = 0;
        // With the timeout at 0, 1.1 s of idle time is enough to count as expired.
        Thread.sleep(1100);
        assertTrue(db(conn -> ulc.add("APP", u, "s2")));
        assertTrue(db(conn -> ulc.check("APP", u, "s2")));
        // and the sweep removes expired records
        Thread.sleep(1100);
        // By now s2 has also been idle past the zero timeout, so the sweep removes it.
        ulc.fresh();
        assertFalse(db(conn -> ulc.check("APP", u, "s2")));
    }

    @Test
    public void memoryKickFirst() throws Exception {
        kickFirst(new ULCMemoryImpl(), "mem-kf");
    }

    @Test
    public void memoryKickLastAndExpiry() throws Exception {
        kickLastAndExpiry(new ULCMemoryImpl(), "mem-kl");
    }

    @Test
    public void databaseKickFirst() throws Exception {
        // The database implementation keeps rows between runs, so a fresh nanoTime suffix keeps
        // earlier records from interfering.
        kickFirst(new ULCDatabaseImpl(), "db-kf-" + System.nanoTime());
    }

    @Test
    public void databaseKickLastAndExpiry() throws Exception {
        kickLastAndExpiry(new ULCDatabaseImpl(), "db-kl-" + System.nanoTime());
    }

    @Test
    public void removeIgnoresAStaleSession() throws Exception {
        ULCDatabaseImpl ulc = new ULCDatabaseImpl();
        String u = "db-rm-" + System.nanoTime();
        assertTrue(db(conn -> ulc.add("APP", u, "s1")));
        // Removing with a session id that isn't the recorded one leaves the record in place.
        db(conn -> { ulc.remove("APP", u, "old"); return null; });
        assertTrue(db(conn -> ulc.check("APP", u, "s1")));
        db(conn -> { ulc.remove("APP", u, "s1"); return null; });
        assertFalse(db(conn -> ulc.check("APP", u, "s1")));
    }

    /** Logs "u" in over the JSON channel in a new HTTP session and returns its cookie. */
    private static String login(String u) throws Exception {
        Http h = Http.form("JsonChannel", "action=T_LOGIN&user_id=" + u);
        assertEquals(1, new JSONObject(h.text()).getJSONObject("meta").getInt("SUCCESS"));
        // Only the name=value part of the cookie is kept; the attributes after the first ';' are
        // not sent back.
        return h.conn.getHeaderField("Set-Cookie").split(";")[0];
    }

    private static JSONObject ping(String cookie) throws Exception {
        return new JSONObject(Http.form("JsonChannel", "action=PING", "Cookie", cookie).text()).getJSONObject("meta");
    }

    @Test
    public void pingRefusesTheSessionALaterLoginKicked() throws Exception {
        String u = "http-kf-" + System.nanoTime();
        String first = login(u);
        assertEquals(1, ping(first).getInt("SUCCESS"));
        String second = login(u);
        // Once a later login has taken over, PING on the earlier session answers with EC-FRM-1010
        // instead of success.
        assertEquals("EC-FRM-1010", ping(first).getString("MSGCODE"));
        assertEquals(1, ping(second).getInt("SUCCESS"));
    }
}
