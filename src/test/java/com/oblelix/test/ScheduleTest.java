/*
 * Exercises the scheduler end to end against the shared embedded web app. The plan helper inserts
 * a task and its plan in one committed transaction, and runAndWait queues that plan through
 * ScheduleService and polls the task log until the wanted row appears. planRow then reads the plan
 * back so the tests can check the counters the scheduler wrote. The due-plan test instead waits
 * for the scheduler's own scan and for the thread monitor's flush, while the last test calls
 * SchUtil.canBeExecute directly with no database. Tests share one database, so every lookup is
 * narrowed by plan id, or by thread name and a start time.
 */
package com.oblelix.test;

import static com.oblelix.test.WebApp.await;
import static com.oblelix.test.WebApp.db;
import static org.junit.Assert.*;

import com.oblelix.monitor.BaseThread;
import com.oblelix.monitor.po.FwThreadInfoPO;
import com.oblelix.po.POFactory;
import com.oblelix.schedule.ScheduleService;
import com.oblelix.schedule.impl.SchUtil;
import com.oblelix.schedule.po.TsTaskLogPO;
import com.oblelix.schedule.po.TsTaskPO;
import com.oblelix.schedule.po.TsTaskPlanPO;

import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The scheduler (ScheduleService, SchMng, Worker, task log) and the thread monitor. */
public class ScheduleTest {

    /**
     * Runs once before the class so the embedded server is up and the test actions that the plans
     * name are registered.
     */
    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /** A task on the action (T_SCH: with P1..P5 named p1..p5), and one plan with the values; gives the plan id. */
    private static Long plan(String actionId) throws Exception {
        // db commits on close, so the task and plan rows are visible to the scheduler's own
        // connections once this returns.
        return db(conn -> {
            TsTaskPO task = new TsTaskPO();
            // Keys are drawn on the same connection, and the plan takes its task id from the task,
            // so the task must be keyed before the plan is built.
            task.setTaskId(POFactory.getLongPriKey(conn, task));
            task.setActionId(actionId);
            task.setTaskStatus(1);
            task.setTaskPriority(1);
            task.setTaskDuration(60L);
            // Only T_SCH gets parameter names; the plan carries values a..e either way, and the
            // T_SCH test expects them joined as "a-b-c-d-e".
            if ("T_SCH".equals(actionId)) {
                task.setP1Name("p1");
                task.setP2Name("p2");
                task.setP3Name("p3");
                task.setP4Name("p4");
                task.setP5Name("p5");
            }
            POFactory.insert(conn, task);
            TsTaskPlanPO plan = new TsTaskPlanPO();
            plan.setPlanId(POFactory.getLongPriKey(conn, plan));
            plan.setTaskId(task.getTaskId());
            plan.setPlanOwner("tester");
            plan.setPlanStatus(1);
            plan.setRepeatType("DAY");
            plan.setP1Value("a");
            plan.setP2Value("b");
            plan.setP3Value("c");
            plan.setP4Value("d");
            plan.setP5Value("e");
            POFactory.insert(conn, plan);
            return plan.getPlanId();
        });
    }

    /** Queues the plan by hand and waits for its n-th log row. */
    private static TsTaskLogPO runAndWait(Long planId, int n) throws Exception {
        // Queueing happens in its own committed transaction before polling starts, so the queued
        // plan is visible to the scheduler.
        db(conn -> {
            ScheduleService.getInstance().addTaskPlan(conn, planId);
            return null;
        });
        // Polls up to 300 times, 100 ms apart, each time in a fresh transaction; with n=3 and only
        // two log rows the lambda gives null and await keeps waiting.
        return await(30, () -> db(conn -> {
            TsTaskLogPO cond = new TsTaskLogPO();
            cond.setPlanId(planId);
            List<TsTaskLogPO> logs = POFactory.select(conn, cond);
            return logs.size() >= n ? logs.get(n - 1) : null;
        }));
    }

    /**
     * Looked up by primary key after the run so the execute count and last-execute time come from
     * the scheduler's update.
     */
    private static TsTaskPlanPO planRow(Long planId) throws Exception {
        return db(conn -> {
            TsTaskPlanPO cond = new TsTaskPlanPO();
            cond.setPlanId(planId);
            return POFactory.getByPriKey(conn, cond);
        });
    }

    @Test
    public void planRunsItsActionWithParamsAndLogs() throws Exception {
        Long planId = plan("T_SCH");
        TsTaskLogPO log = runAndWait(planId, 1);
        assertEquals(Integer.valueOf(1), log.getExcResult());
        assertEquals("a-b-c-d-e", log.getExcMsg());
        // MANUAL marks a run queued by addTaskPlan; the scan-driven run in the monitor test is
        // logged as SYSTEM instead.
        assertEquals("MANUAL", log.getExcType());
        TsTaskPlanPO row = planRow(planId);
        assertEquals(Long.valueOf(1), row.getExecuteCount());
        assertNotNull(row.getLastExecute());

        // further runs, on the two workers, each get a live connection
        for (int n = 2; n <= 4; n++) {
            // Each pass waits for its own log row before queueing the next, so the count checked
            // afterwards is 1 + 3 = 4.
            assertEquals("run " + n, Integer.valueOf(1), runAndWait(planId, n).getExcResult());
        }
        assertEquals(Long.valueOf(4), planRow(planId).getExecuteCount());
    }

    @Test
    public void failingActionLogsItsError() throws Exception {
        TsTaskLogPO log = runAndWait(plan("T_FAIL"), 1);
        // A step that returns 0 with an error context yields a failed log that carries that step's
        // own code and message.
        assertEquals(Integer.valueOf(0), log.getExcResult());
        assertEquals("EC-TEST-0002", log.getErrCode());
        assertEquals("step failed", log.getErrMsg());
    }

    @Test
    public void throwingActionIsLoggedAndRolledBack() throws Exception {
        TsTaskLogPO log = runAndWait(plan("T_THROW"), 1);
        assertEquals(Integer.valueOf(0), log.getExcResult());
        assertEquals("EC-SCH-0004", log.getErrCode());
        // rowExists reads through a separate connection, so false shows the row inserted before
        // the throw was never committed.
        assertFalse(WebApp.rowExists("thrown"));
    }

    @Test
    public void duePlanRunsOnTheScanAndThreadsAreMonitored() throws Exception {
        // Rounded down to the whole second, e.g. 12345678 ms becomes 12345000, so a row stamped at
        // second precision within this second still passes the !before(since) filters.
        Date since = new Date(System.currentTimeMillis() / 1000 * 1000);
        BaseThread done = new BaseThread() {
            public String getSummary() { return "done"; }
            public String getDesc() { return "finished thread"; }
        };
        done.setName("test-finished");
        done.start();
        // Joined before register, so the monitor meets a thread that has already ended and is
        // expected to report it DEAD.
        done.join();
        done.register();
        BaseThread live = new BaseThread() {
            public String getSummary() { return "live"; }
            public String getDesc() { return "live thread"; }
            public void run() {
                // Sleeps ten minutes so it stays alive through the monitor's flush; the daemon
                // flag keeps it from holding the JVM open if the final interrupt is never reached.
                try { Thread.sleep(600000); } catch (InterruptedException e) { }
            }
        };
        live.setName("test-live");
        live.setDaemon(true);
        live.start();
        live.register();

        // the example plan (LIST_SPACES every minute) is due at every scan: the first is 60 s
        // after the start, then one a minute
        TsTaskLogPO log = await(130, () -> db(conn -> {
            TsTaskLogPO cond = new TsTaskLogPO();
            cond.setPlanId(1L);
            cond.setExcType("SYSTEM");
            return POFactory.select(conn, cond).stream().filter(l -> !l.getStartDate().before(since))
                    .findFirst().orElse(null);
        }));
        assertEquals(Integer.valueOf(1), log.getExcResult());

        // the monitor flushes 60 s after the start, then every 300 s
        for (String[] expect : new String[][] {{"test-finished", "DEAD"}, {"test-live", "LIVE"}, {"SchMng", "LIVE"}}) {
            // Each name may wait up to 400 s, enough for the first flush at 60 s and one more
            // after 300 s.
            FwThreadInfoPO row = await(400, () -> db(conn -> {
                FwThreadInfoPO cond = new FwThreadInfoPO();
                cond.setName(expect[0]);
                return POFactory.select(conn, cond).stream().filter(r -> !r.getUpdateDate().before(since))
                        .findFirst().orElse(null);
            }));
            // The thread name is the assertion message, so a failure says which thread had the
            // wrong status.
            assertEquals(expect[0], expect[1], row.getStatus());
        }
        // Ends the live thread's sleep through its empty catch.
        live.interrupt();
    }

    private static Date ago(long minutes) {
        // e.g. ago(6) is 360000 ms before now.
        return new Date(System.currentTimeMillis() - minutes * 60 * 1000);
    }

    @Test
    public void canBeExecuteByRepeatType() {
        // With no last execution the plan counts as due.
        assertTrue(SchUtil.canBeExecute("DAY", null, null)); // never run
        // For MINUTE the test treats "5" as the interval: six minutes since the last run is due,
        // one minute is not.
        assertTrue(SchUtil.canBeExecute("MINUTE", "5", ago(6)));
        assertFalse(SchUtil.canBeExecute("MINUTE", "5", ago(1)));
        assertTrue(SchUtil.canBeExecute("HOUR", null, ago(60)));
        assertFalse(SchUtil.canBeExecute("HOUR", null, new Date()));
        assertTrue(SchUtil.canBeExecute("DAY", null, ago(24 * 60)));
        // A DAY plan with "00:00" is due a day after its last run, not right after it.
        assertTrue(SchUtil.canBeExecute("DAY", "00:00", ago(24 * 60)));
        assertFalse(SchUtil.canBeExecute("DAY", "00:00", new Date()));
        assertTrue(SchUtil.canBeExecute("WEEK", null, ago(7 * 24 * 60)));
        assertFalse(SchUtil.canBeExecute("WEEK", null, new Date()));
        assertTrue(SchUtil.canBeExecute("MONTH", null, ago(40 * 24 * 60)));
        assertFalse(SchUtil.canBeExecute("MONTH", null, new Date()));
        assertTrue(SchUtil.canBeExecute("YEAR", null, ago(400 * 24 * 60)));
        assertFalse(SchUtil.canBeExecute("YEAR", null, new Date()));
        // NONE is never due, not even 400 days after its last run.
        assertFalse(SchUtil.canBeExecute("NONE", null, ago(400 * 24 * 60)));
    }
}
