/*
 * Checks the framework as started once per class by WebApp.start(). Most tests run a configured
 * action through WebApp.run with a map of inputs, then inspect the returned ActionContext. The
 * flow test actions take a comma-separated codes value, use one code per step that runs, and
 * append each step's name to trace. The expected trace therefore spells out the route the flow
 * configuration took. Transaction tests write a row under a nanoTime-based user id and ask
 * WebApp.rowExists whether it survived. The remaining tests call the ACL, message, channel-config
 * and licence-check APIs directly.
 */
package com.oblelix.test;

import static org.junit.Assert.*;

import com.oblelix.eworkshop.AuthenticationBean;
import com.oblelix.framework.Framework;
import com.oblelix.framework.FrameworkInitializer;
import com.oblelix.framework.acl.AccessControlManage;
import com.oblelix.framework.acl.AclUser;
import com.oblelix.framework.conf.ChannelInfo;
import com.oblelix.framework.conf.ConfigParser;
import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.datacontext.DataElementType;
import com.oblelix.framework.services.MessageService;
import com.oblelix.framework.util.XMLUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, action flows, transactions, access control, messages and the licence check. */
public class FrameworkTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /**
     * Builds a map from alternating key and value arguments, so vals("codes", "1,0") gives
     * {codes=1,0}. A repeated key keeps its last value, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> vals(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void startLoadsWhatConfDeclares() {
        assertNotNull(Framework.getServiceRepository().getService("DBService"));
        assertNotNull(Framework.getServiceRepository().getService("ULCService"));
        assertNotNull(Framework.getActionRepository().getActionDef("PING"));
        // With the blank policy configured, any user is granted any action; see
        // blankPolicyGrantsEveryUser.
        assertEquals("ACLPolicyBlankImpl", AccessControlManage.getInstance().getPolicy().getClass().getSimpleName());
        // typed defaults of the system context are converted from their text
        assertEquals(20, Framework.getSystemDataContext().getIntValue("page_size"));
        // getLongValue converts the configured text, so the literal must equal the configured
        // value exactly.
        assertEquals(10485760L, Framework.getSystemDataContext().getLongValue("max_upload"));
        assertTrue(Framework.getSystemDataContext().getValue("start_date", DataElementType.TYPE_DATE) instanceof Date);
    }

    @Test
    public void exampleActionRuns() throws Exception {
        // PING with no inputs must end without an error code and without a transaction object left
        // in its context.
        ActionContext atx = WebApp.run("PING", vals());
        assertNull(atx.getStringValue("error_code"));
        assertNull(atx.getObjValue("transaction"));
    }

    @Test
    public void flowRoutesByReturnCode() throws Exception {
        // A returns 1 -> next (B) -> B returns 0 -> return
        assertEquals("A,B", WebApp.run("T_FLOW", vals("codes", "1,0")).getStringValue("trace"));
        // A returns 2 -> step 3 (A) returns 7: onOtherDo -> step 2 (B)
        assertEquals("A,A,B", WebApp.run("T_FLOW", vals("codes", "2,7,0")).getStringValue("trace"));
        // A returns 3: no on3Do, onOtherDo -> return
        assertEquals("A", WebApp.run("T_FLOW", vals("codes", "3")).getStringValue("trace"));
    }

    @Test
    public void throwingStepRoutesAsReturnCodeZero() throws Exception {
        // A returns 2 -> step 3 (A) throws: on0Do -> return, not onOtherDo with the stale 2
        ActionContext atx = WebApp.run("T_FLOW", vals("codes", "2,x"));
        assertEquals("A,A", atx.getStringValue("trace"));
        // The thrown step is reported as EC-FRM-1000, while trace keeps both steps that started.
        assertEquals("EC-FRM-1000", atx.getStringValue("error_code"));
    }

    @Test
    public void flowLoopStopsAsDeadCircle() throws Exception {
        // step 1 -> 3 -> 1 -> 3 ... until the cap of 100 jumps
        StringBuilder codes = new StringBuilder("2");
        // With the leading 2 this makes 121 codes, more than the 100-jump cap, so the cap and not
        // a shortage of codes ends the run.
        for (int i = 0; i < 120; i++) {
            codes.append(i % 2 == 0 ? ",5" : ",2");
        }
        ActionContext atx = WebApp.run("T_FLOW", vals("codes", codes.toString()));
        assertEquals("EC-FRM-1107", atx.getStringValue("error_code"));
        // The expected text comes from MessageService for the same key and action id, so it
        // follows whatever the bundle holds.
        assertEquals(MessageService.getInstance().getMessage("frm.msg.ConfigException.MayBeDeadCircle", "T_FLOW"),
                atx.getStringValue("error_message"));
    }

    @Test
    public void repeatRunsUntilBreak() throws Exception {
        // Codes 1,0,1,0,9: A and B alternate while A returns 1 and B returns 0, and A's final 9
        // ends the repeat after A alone.
        ActionContext atx = WebApp.run("T_REPEAT", vals("codes", "1,0,1,0,9"));
        assertEquals("A,B,A,B,A", atx.getStringValue("trace"));

        // a failed pass does not roll back the passes after it
        String user = "repeat-" + System.nanoTime();
        // Here trace A,A,B shows the passes, and the run still ends with no error code and with
        // its row kept.
        atx = WebApp.run("T_REPEAT_TXN", vals("user_id", user, "codes", "1,0,9"));
        assertEquals("A,A,B", atx.getStringValue("trace"));
        assertNull(atx.getStringValue("error_code"));
        assertTrue(WebApp.rowExists(user));
    }

    @Test
    public void transactionCommitsOrRollsBack() throws Exception {
        // nanoTime makes each user id unique, so rowExists only sees a row written by this run.
        String ok = "txn-ok-" + System.nanoTime();
        ActionContext atx = WebApp.run("T_TXN_OK", vals("user_id", ok));
        assertNull(atx.getStringValue("error_code"));
        assertTrue(WebApp.rowExists(ok));

        String bad = "txn-bad-" + System.nanoTime();
        // T_TXN fails with EC-TEST-0002, and its insert must be rolled back, leaving no row.
        atx = WebApp.run("T_TXN", vals("user_id", bad));
        assertEquals("EC-TEST-0002", atx.getStringValue("error_code"));
        assertFalse(WebApp.rowExists(bad));
    }

    @Test
    public void internalTransactionCommitsOrRollsBack() throws Exception {
        String ok = "int-ok-" + System.nanoTime();
        // The codes value picks the outcome of T_INTERNAL: 0 succeeds and keeps the row, while 1
        // fails with EC-TEST-0002 and leaves none.
        ActionContext a0 = WebApp.run("T_INTERNAL", vals("user_id", ok, "codes", "0"));
        assertNull(a0.getStringValue("error_code"));
        assertTrue(WebApp.rowExists(ok));

        String bad = "int-bad-" + System.nanoTime();
        assertEquals("EC-TEST-0002", WebApp.run("T_INTERNAL", vals("user_id", bad, "codes", "1")).getStringValue("error_code"));
        assertFalse(WebApp.rowExists(bad));
    }

    @Test
    public void blankPolicyGrantsEveryUser() {
        AccessControlManage acm = AccessControlManage.getInstance();
        // Even with a null first argument and a user holding only a uid, any action name is
        // granted.
        assertTrue(acm.checkAccess(null, new AclUser("someone", null, null), "ANY_ACTION"));
        assertEquals("anonymous", acm.getAnonymousUser(null).getUID());
    }

    @Test
    public void messagesByLocaleWithArguments() {
        MessageService ms = MessageService.getInstance();
        assertEquals("Action X ran in 5 ms", ms.getLocalizedMessage(Locale.ENGLISH, "MSG_FRM_ACTION_EXCUTETIME", "X", "5"));
        // The same arguments fill the same positions in each locale's pattern.
        assertEquals("Action X 执行时间 5 毫秒", ms.getLocalizedMessage(Locale.SIMPLIFIED_CHINESE, "MSG_FRM_ACTION_EXCUTETIME", "X", "5"));
        // a key the locale lacks falls back to the base bundle
        assertEquals("Data a (b) is not in scope",
                ms.getLocalizedMessage(Locale.SIMPLIFIED_CHINESE, "frm.msg.DataContextException.NotInScope", "a", "b"));
        // An unknown key yields the key wrapped in ??? rather than an exception.
        assertEquals("???no.such.key???", ms.getMessage("no.such.key"));
        // a key missing in one locale is still found in another
        ms.loadResource(Locale.SIMPLIFIED_CHINESE, "TestMessages");
        // t.zh.only is loaded for Chinese only: the English lookup stays at the ??? marker, while
        // the Chinese one finds the text.
        assertEquals("???t.zh.only???", ms.getLocalizedMessage(Locale.ENGLISH, "t.zh.only"));
        assertEquals("zh only", ms.getLocalizedMessage(Locale.SIMPLIFIED_CHINESE, "t.zh.only"));
    }

    @Test
    public void channelWithoutSessionContextGetsTheDefaultElements() throws Exception {
        // The ChannelContext here declares no session context, yet the parsed channel still gets
        // one with user in scope.
        ChannelInfo info = ConfigParser.parseChannelDef(XMLUtil.getDocRootFromXmlString(
                "<Channel id=\"C\" classname=\"com.oblelix.framework.channels.json.JsonChannel\"><ChannelContext/></Channel>"));
        assertTrue(info.getSessionContextDef().isInScope("user"));
    }

    @Test
    public void licenceCheckRefusesWithoutDongle() throws Exception {
        AuthenticationBean bean = new AuthenticationBean();
        // With the check switched on and codes set, any action is expected to fail with return
        // code -1000 and EC-FRM-1000.
        bean.setCheck(true);
        bean.setFirmCode("10");
        bean.setUserCode("20");
        FrameworkInitializer.setCheckBean(bean);
        try {
            ActionContext atx = WebApp.run("PING", vals());
            assertEquals(-1000, atx.getIntValue("return_code"));
            assertEquals("EC-FRM-1000", atx.getStringValue("error_code"));
        } finally {
            // The bean is static framework state; clearing it in finally keeps later tests in the
            // same JVM from running with the check on.
            FrameworkInitializer.setCheckBean(null);
        }
    }
}
