package com.oblelix.test;

import com.oblelix.framework.ActionImpl;
import com.oblelix.framework.acl.AclUser;
import com.oblelix.framework.acl.ULCService;
import com.oblelix.framework.channels.filter.HeadData;
import com.oblelix.framework.datacontext.ActionContext;

import com.oblelix.de2.DEMessage;

import java.sql.PreparedStatement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Business steps the tests' actions run (the framework holds none).
 */
public class Steps {

    /** Appends its name to "trace" and returns the next code of the comma list in "codes". */
    public static class Mark extends ActionImpl {
        protected int performExecute(ActionContext atx) {
            // The simple name, A or B for the subclasses, is what the trace records.
            String name = getClass().getSimpleName();
            String trace = atx.getStringValue("trace");
            atx.setStringValue("trace", trace == null ? name : trace + "," + name);
            // Limit 2 splits off only the first code: "1,0,1" gives code "1" and leaves "0,1"; a
            // null "codes" throws here.
            String[] codes = atx.getStringValue("codes").split(",", 2);
            // Once the list is used up, "0" is left, so every further step returns 0.
            atx.setStringValue("codes", codes.length > 1 ? codes[1] : "0");
            // trim allows "1, 0"; a code that is not a whole number throws NumberFormatException.
            return Integer.parseInt(codes[0].trim());
        }
    }

    /**
     * A and B differ only in class name, which is what Mark writes to the trace.
     */
    public static class A extends Mark {
    }

    public static class B extends Mark {
    }

    /** Inserts a TMP_ULC row for "user_id" through the action's connection. */
    public static class Insert extends ActionImpl {
        protected int performExecute(ActionContext atx) {
            // The insert runs on the action's own connection, so it commits or rolls back with
            // that action.
            try (PreparedStatement ps = atx.getConnection().prepareStatement(
                    "insert into TMP_ULC(app_id,user_id,session_id,login_time,lastaccess_time) values('TEST',?,'S',sysdate,sysdate)")) {
                ps.setString(1, atx.getStringValue("user_id"));
                ps.executeUpdate();
                return 1;
            } catch (Exception e) {
                atx.setErrorContext("EC-TEST-0001", e.getMessage(), e);
                // 0 reports failure, with the exception's message kept as the error text.
                return 0;
            }
        }
    }

    /** Inserts the TMP_ULC row "thrown" as Insert does, then throws; a top-level action that opens no transaction itself. */
    public static class InsertAndThrow extends Insert {
        protected int performExecute(ActionContext atx) {
            // A fixed user id, so the test can look for the row "thrown" afterwards.
            atx.setStringValue("user_id", "thrown");
            // The insert's result is ignored; the throw follows either way.
            super.performExecute(atx);
            throw new IllegalStateException("thrown after the insert");
        }
    }

    /** Logs "user_id" in: ULCService records it under the session's session_id, and the session keeps it as "user". */
    public static class Login extends ActionImpl {
        protected int performExecute(ActionContext atx) {
            String uid = atx.getStringValue("user_id");
            ULCService.getULCImpl().add("INFOFRAME", uid, atx.getStringValue("session_id"));
            atx.setObjValue("user", new AclUser(uid, uid, null));
            return 1;
        }
    }

    /** Fails with error code EC-TEST-0002. */
    public static class Fail extends ActionImpl {
        protected int performExecute(ActionContext atx) {
            atx.setErrorContext("EC-TEST-0002", "step failed", null);
            return 0;
        }
    }

    /** Copies the request's X-Agent header, as the header filter kept it, to "agent". */
    public static class Head extends ActionImpl {
        protected int performExecute(ActionContext atx) {
            atx.setStringValue("agent", ((HeadData) atx.getObjValue("HTTP_HEAD")).getHeader("x-agent"));
            return 1;
        }
    }

    /** Joins p1..p5 into SCH_EXEC_MSG, with a query on the action's connection. */
    public static class Join extends ActionImpl {
        protected int performExecute(ActionContext atx) {
            // Five bind values joined by "-" in SQL; the query needs a database that accepts dual
            // and ||.
            try (PreparedStatement ps = atx.getConnection().prepareStatement("select ?||'-'||?||'-'||?||'-'||?||'-'||? from dual")) {
                for (int i = 1; i <= 5; i++) {
                    ps.setString(i, atx.getStringValue("p" + i));
                }
                java.sql.ResultSet rs = ps.executeQuery();
                // A select from dual returns one row, so next() is not checked.
                rs.next();
                atx.setStringValue("SCH_EXEC_MSG", rs.getString(1));
                return 1;
            } catch (Exception e) {
                atx.setErrorContext("EC-TEST-0003", e.getMessage(), e);
                return 0;
            }
        }
    }

    /** Keeps DEMSGIN by its message id and answers it, source and destination swapped, in DEMSGOUT. */
    public static class Echo extends ActionImpl {
        /**
         * Static and shared by every test and worker thread, hence a concurrent map; entries are
         * never removed here.
         */
        public static final Map<Long, DEMessage> RECEIVED = new ConcurrentHashMap<>();

        protected int performExecute(ActionContext atx) {
            DEMessage in = (DEMessage) atx.getObjValue("DEMSGIN");
            // A message with an id already seen replaces the earlier one.
            RECEIVED.put(in.getMsgId(), in);
            DEMessage out = new DEMessage();
            out.setSource(in.getDestination());
            out.setDestination(in.getSource());
            out.setAppName(in.getAppName());
            out.setBizType(in.getBizType());
            out.setContent(in.getContent());
            atx.setObjValue("DEMSGOUT", out);
            return 1;
        }
    }
}
