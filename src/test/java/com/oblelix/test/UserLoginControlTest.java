package com.oblelix.test;

import static com.oblelix.test.WebApp.db;
import static org.junit.Assert.*;

import com.oblelix.framework.acl.Constant;
import com.oblelix.framework.acl.UserLoginControl;
import com.oblelix.framework.acl.impl.ULCDatabaseImpl;
import com.oblelix.framework.acl.impl.ULCMemoryImpl;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** ULCService's implementations under both policies, and expiry. */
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

    private void kickFirst(UserLoginControl ulc, String u) throws Exception {
        UserLoginControl.setDefPolicy(Constant.ULC_POLICY_KICKOUT_FIRST);
        assertTrue(db(conn -> ulc.add("APP", u, "s1")));
        assertTrue(db(conn -> ulc.check("APP", u, "s1")));
        assertTrue(db(conn -> ulc.add("APP", u, "s2")));
        assertFalse(db(conn -> ulc.check("APP", u, "s1")));
        assertTrue(db(conn -> ulc.check("APP", u, "s2")));
    }

    private void kickLastAndExpiry(UserLoginControl ulc, String u) throws Exception {
        UserLoginControl.setDefPolicy(Constant.ULC_POLICY_KICKOUT_LAST);
        assertTrue(db(conn -> ulc.add("APP", u, "s1")));
        assertFalse(db(conn -> ulc.add("APP", u, "s2")));
        assertTrue(db(conn -> ulc.check("APP", u, "s1")));
        // once the first session is idle past the timeout, the new login takes over
        Constant.ULC_SESSION_TIMEOUT = 0;
        Thread.sleep(1100);
        assertTrue(db(conn -> ulc.add("APP", u, "s2")));
        assertTrue(db(conn -> ulc.check("APP", u, "s2")));
        // and the sweep removes expired records
        Thread.sleep(1100);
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
        db(conn -> { ulc.remove("APP", u, "old"); return null; });
        assertTrue(db(conn -> ulc.check("APP", u, "s1")));
        db(conn -> { ulc.remove("APP", u, "s1"); return null; });
        assertFalse(db(conn -> ulc.check("APP", u, "s1")));
    }
}
