/*
 * Exercises the persistence layer against the test database. It covers POFactory inserts, selects,
 * updates, deletes and version locks on PO classes, PageQuery paging, the SqlExp query builder,
 * validation on insert, TestEnv, DbLogService, XlsParser imports and CsvHelper output. Each test
 * gets a transaction and connection in open, which also creates ITEM and LOCK_ITEM if absent;
 * rollback discards the writes afterwards. Business types and ids built from System.nanoTime keep
 * the rows of one run apart from older rows. msg inserts a DE_MSG_INFO row under the next key from
 * getLongPriKey. byId, idOnly and lockIdOnly build conditions that set only the key.
 */
package com.oblelix.test;

import static org.junit.Assert.*;

import com.oblelix.de2.po.DeMsgInfoPO;
import com.oblelix.de2.po.DeMsgInfoPOFactory;
import com.oblelix.fileserver.po.FsFileSpacePO;
import com.oblelix.framework.exceptions.DAOException;
import com.oblelix.framework.services.DBService;
import com.oblelix.framework.services.DbLogService;
import com.oblelix.framework.util.CsvHelper;
import com.oblelix.framework.util.XlsParser;
import com.oblelix.po.DynaBean;
import com.oblelix.po.POFactory;
import com.oblelix.po.PageQuery;
import com.oblelix.po.TestEnv;
import com.oblelix.po.exp.GroupClause;
import com.oblelix.po.exp.SelectStatement;
import com.oblelix.po.exp.SqlExp;
import com.oblelix.po.exp.WhereExp;
import com.oblelix.po.validate.POValidateException;
import com.oblelix.test.po.ItemPO;
import com.oblelix.test.po.LockItemPO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** POFactory, PageQuery, the query builder, POValidate, TestEnv, DbLogService, XlsParser, CsvHelper. */
public class OrmTest {

    private Object txn;
    private Connection conn;

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    @Before
    public void open() throws Exception {
        txn = DBService.getInstance().getTransaction();
        conn = DBService.getInstance().getConnection();
        // ITEM.VER is NUMBER(10) to hold an Integer version, and LOCK_ITEM.VER is NUMBER(18) to
        // hold a Long one. These are the two version types versionedUpdateAndLock checks.
        conn.createStatement().execute("CREATE TABLE IF NOT EXISTS ITEM(ID NUMBER(18) PRIMARY KEY, NAME VARCHAR2(50), VER NUMBER(10))");
        conn.createStatement().execute("CREATE TABLE IF NOT EXISTS LOCK_ITEM(ID NUMBER(18) PRIMARY KEY, NAME VARCHAR2(50), VER NUMBER(18))");
    }

    @After
    public void rollback() {
        DBService.getInstance().closeTransaction(txn, false);
    }

    private DeMsgInfoPO msg(String bizType, int priority) {
        DeMsgInfoPO po = new DeMsgInfoPO();
        // getLongPriKey gives the next key for this PO; roundTrip expects two calls in a row to
        // give consecutive ids.
        po.setMsgId(POFactory.getLongPriKey(conn, po));
        po.setMsgType(1);
        po.setBizType(bizType);
        po.setMsgPriority(priority);
        // A fixed timestamp lets roundTrip compare the stored date by its millisecond value.
        po.setCreateDate(new Date(1200000000000L));
        POFactory.insert(conn, po);
        return po;
    }

    /**
     * Only the key is set, so a condition built here matches at most one row.
     */
    private static DeMsgInfoPO byId(Long id) {
        DeMsgInfoPO c = new DeMsgInfoPO();
        c.setMsgId(id);
        return c;
    }

    @Test
    public void roundTrip() {
        String biz = "RT" + System.nanoTime();
        DeMsgInfoPO a = msg(biz, 1);
        DeMsgInfoPO b = msg(biz, 2);
        // Consecutive inserts get consecutive keys: if a gets 100, b gets 101.
        assertEquals(a.getMsgId() + 1, b.getMsgId().longValue());

        DeMsgInfoPO got = POFactory.getByPriKey(conn, byId(a.getMsgId()));
        assertEquals(biz, got.getBizType());
        assertEquals(Integer.valueOf(0), got.getProcess()); // the column's default
        assertEquals(1200000000000L, got.getCreateDate().getTime());

        DeMsgInfoPO cond = new DeMsgInfoPO();
        cond.setBizType(biz);
        assertEquals(2, POFactory.select(conn, cond).size());
        assertEquals(2, POFactory.count(conn, cond));
        // The named select returns DynaBeans that carry the given name and are keyed by column
        // name, such as MSG_ID, rather than by property name.
        List<DynaBean> rows = POFactory.select(conn, cond, "MSG");
        assertEquals(a.getMsgId(), rows.get(0).get("MSG_ID"));
        assertEquals("MSG", rows.get(0).getBeanName());

        DeMsgInfoPO val = new DeMsgInfoPO();
        val.setProcess(1);
        // update takes a condition bean and a value bean and returns the number of rows changed,
        // here 1.
        assertEquals(1, POFactory.update(conn, byId(a.getMsgId()), val));
        assertEquals(Integer.valueOf(1), POFactory.getByPriKey(conn, byId(a.getMsgId())).getProcess());

        // updateByNull sets the named column to NULL
        val = new DeMsgInfoPO();
        val.setProcess(2);
        assertEquals(1, POFactory.updateByNull(conn, byId(a.getMsgId()), val, Arrays.asList("MSG_PRIORITY")));
        got = POFactory.getByPriKey(conn, byId(a.getMsgId()));
        // MSG_PRIORITY was 1 before and now reads back as null, while PROCESS takes 2 from val in
        // the same call.
        assertNull(got.getMsgPriority());
        assertEquals(Integer.valueOf(2), got.getProcess());

        // updateNull matches the named column with IS NULL: only a now has no priority
        val = new DeMsgInfoPO();
        val.setComponent("X");
        assertEquals(1, POFactory.updateNull(conn, cond, val, Arrays.asList("MSG_PRIORITY")));
        assertEquals("X", POFactory.getByPriKey(conn, byId(a.getMsgId())).getComponent());
        assertNull(POFactory.getByPriKey(conn, byId(b.getMsgId())).getComponent());

        // selectForUpdate returns the matched rows as a list, here the single row of b.
        assertEquals(1, POFactory.selectForUpdate(conn, byId(b.getMsgId())).size());
        assertEquals(1, POFactory.delete(conn, byId(b.getMsgId())));
        assertNull(POFactory.getByPriKey(conn, byId(b.getMsgId())));
    }

    @Test
    public void versionedUpdateAndLock() {
        ItemPO item = new ItemPO();
        item.setId(1L);
        item.setName("a");
        item.setVer(3);
        POFactory.insert(conn, item);
        ItemPO cond = new ItemPO();
        cond.setId(1L);
        cond.setVer(3);
        ItemPO val = new ItemPO();
        val.setName("b");
        // The update matches id 1 at version 3, applies val, and raises the stored version by one,
        // to 4.
        assertEquals(1, POFactory.updateByVer(conn, cond, val));
        assertEquals(Integer.valueOf(4), POFactory.getByPriKey(conn, idOnly(1L)).getVer());
        // a second writer holding version 3 is refused
        try {
            // cond still carries version 3, which no longer matches, so the update throws
            // DAOException instead of writing.
            POFactory.updateByVer(conn, cond, new ItemPO());
            fail();
        } catch (DAOException e) {
            assertEquals("No record locked: it was changed by someone else", e.getMessage());
        }

        LockItemPO li = new LockItemPO();
        li.setId(1L);
        li.setVer(7L);
        POFactory.insert(conn, li);
        LockItemPO lcond = new LockItemPO();
        lcond.setId(1L);
        lcond.setVer(7L);
        // Locking at version 7 returns the bean at version 8, so the same stale condition then
        // fails.
        assertEquals(Long.valueOf(8), POFactory.lockByVersion(conn, lcond).getVer());
        try {
            POFactory.lockByVersion(conn, lcond);
            fail();
        } catch (DAOException e) {
            assertEquals("No record locked: it was changed by someone else", e.getMessage());
        }

        // each method takes the version type the bean has: Integer or Long
        cond.setVer(4);
        // ITEM is at version 4 after the update above, so locking with 4 yields 5. LOCK_ITEM is at
        // 8, so updateByVer with 8 leaves 9.
        assertEquals(Integer.valueOf(5), POFactory.lockByVersion(conn, cond).getVer());
        lcond.setVer(8L);
        assertEquals(1, POFactory.updateByVer(conn, lcond, new LockItemPO()));
        assertEquals(Long.valueOf(9), POFactory.getByPriKey(conn, lockIdOnly(1L)).getVer());
    }

    private static LockItemPO lockIdOnly(Long id) {
        LockItemPO c = new LockItemPO();
        c.setId(id);
        return c;
    }

    private static ItemPO idOnly(Long id) {
        ItemPO c = new ItemPO();
        c.setId(id);
        return c;
    }

    @Test
    public void sendQueueServesHigherPriorityFirst() throws Exception {
        String comp = "PRIO" + System.nanoTime();
        DeMsgInfoPO low = msg("P", 2);
        DeMsgInfoPO high = msg("P", 8);
        DeMsgInfoPO val = new DeMsgInfoPO();
        val.setComponent(comp);
        POFactory.update(conn, byId(low.getMsgId()), val);
        POFactory.update(conn, byId(high.getMsgId()), val);
        // Both rows share a component unique to this run, so the query sees only them. Priority 8
        // comes before 2, and the limit of 10 exceeds the two rows.
        assertEquals(Arrays.asList(high.getMsgId(), low.getMsgId()), DeMsgInfoPOFactory.queryMsgIdsForSendMsg(conn, comp, 10));
    }

    @Test
    public void pageQuery() throws Exception {
        String biz = "PQ" + System.nanoTime();
        for (int i = 0; i < 5; i++) {
            msg(biz, i);
        }
        // Page size 2 over priorities 0 to 4: 5 records make 3 pages, page 2 holds priorities 2
        // and 3, and page 3 holds only 4.
        PageQuery pq = new PageQuery(conn, "select MSG_PRIORITY from DE_MSG_INFO where BIZ_TYPE=? order by MSG_PRIORITY",
                Arrays.asList(biz), 2);
        assertEquals(5, pq.getTotalRecords());
        assertEquals(3, pq.getTotalPage());
        List<DynaBean> page2 = pq.getResult("P", 2);
        assertEquals(2, page2.size());
        assertEquals(2L, page2.get(0).getLong("MSG_PRIORITY"));
        assertEquals(1, pq.getResult("P", 3).size());
    }

    @Test
    public void queryBuilder() throws Exception {
        String biz = "QB" + System.nanoTime();
        DeMsgInfoPO a = msg(biz, 1);
        DeMsgInfoPO b = msg(biz, 2);
        // c's business type starts with biz, so c passes the LIKE of the first query but not the
        // equality of the second. It is also the only row with MSG_TYPE=1 and that exact type in
        // the last query.
        DeMsgInfoPO c = msg(biz + "x", 3);
        DeMsgInfoPO val = new DeMsgInfoPO();
        val.setComponent("C");
        // Only b gets a COMPONENT, so notNULL keeps b and isNULL keeps a.
        POFactory.update(conn, byId(b.getMsgId()), val);

        SelectStatement ss = SqlExp.create();
        ss.add(SqlExp.crtFrom().add(SqlExp.from("DE_MSG_INFO")))
          .add(SqlExp.crtWhere().add(SqlExp.like("BIZ_TYPE", biz + "%"))
                  .add(SqlExp.in("MSG_ID", Arrays.asList(a.getMsgId(), b.getMsgId(), c.getMsgId())))
                  .add(SqlExp.notNULL("COMPONENT")))
          .add(SqlExp.crtOrderBy().add(SqlExp.orderDesc("MSG_ID")));
        // Querying with a PO prototype maps the rows onto that PO class; querying with a name
        // gives DynaBeans instead.
        List<DeMsgInfoPO> found = ss.Query(conn, new DeMsgInfoPO());
        assertEquals(1, found.size());
        assertEquals(b.getMsgId(), found.get(0).getMsgId());

        ss = SqlExp.create();
        ss.add(SqlExp.crtSelect().add(SqlExp.select("m.MSG_ID")).add(SqlExp.select("f.FILE_ID")))
          .add(SqlExp.crtFrom().add(SqlExp.LeftJoin("DE_MSG_INFO m", "FS_FILE_INFO f", "m.MSG_FILE_ID=f.FILE_ID")))
          .add(SqlExp.crtWhere().add(SqlExp.eq("m.BIZ_TYPE", biz)).add(SqlExp.isNULL("m.COMPONENT")))
          .add(SqlExp.crtOrderBy().add(SqlExp.orderAsc("m.MSG_ID")));
        // The left join keeps a although it has no file, so FILE_ID comes back null, and both
        // columns are keyed without their table alias.
        List<DynaBean> rows = ss.Query(conn, "ROW");
        assertEquals(1, rows.size());
        assertEquals(a.getMsgId(), rows.get(0).get("MSG_ID"));
        assertNull(rows.get(0).get("FILE_ID"));

        // empty where and group clauses and an order on a blank column add nothing
        ss = SqlExp.create();
        ss.add(SqlExp.crtSelect().add(SqlExp.select("count(*)", "N"))).add(SqlExp.crtFrom().add(SqlExp.from("FS_FILE_SPACE")))
          .add(SqlExp.crtWhere()).add(new GroupClause()).add(SqlExp.crtOrderBy().add(SqlExp.orderAsc("")));
        // POFactory.count with an empty condition counts every FS_FILE_SPACE row, which the bare
        // count(*) must equal.
        assertEquals(POFactory.count(conn, new FsFileSpacePO()), ss.Query(conn, "N").get(0).getLong("N"));

        // AND of a plain condition and an expression
        ss = SqlExp.create();
        ss.add(SqlExp.crtFrom().add(SqlExp.from("DE_MSG_INFO")))
          .add(SqlExp.crtWhere().add(new WhereExp(WhereExp.LOGIC_AND, "MSG_TYPE=1", SqlExp.eq("BIZ_TYPE", biz + "x"))));
        // Every msg row has MSG_TYPE 1, so only the BIZ_TYPE match selects c.
        assertEquals(c.getMsgId(), ss.Query(conn, new DeMsgInfoPO()).get(0).getMsgId());
    }

    @Test
    public void validateRefusesNullKey() {
        DeMsgInfoPO po = new DeMsgInfoPO();
        po.setMsgType(1);
        try {
            // msgId is left null, so validation rejects the insert; the DAOException carries a
            // POValidateException as its cause.
            POFactory.insert(conn, po);
            fail();
        } catch (DAOException e) {
            assertTrue(e.getCause() instanceof POValidateException);
        }
    }

    @Test
    public void testEnvGivesAConnection() throws Exception {
        // TestEnv reads the db-beans.xml found under WebApp.BASE. The query only has to return a
        // row, so an empty table still passes.
        TestEnv env = new TestEnv(WebApp.BASE + "/src/main/webapp/WEB-INF/db-beans.xml");
        ResultSet rs = env.getConnection().createStatement().executeQuery("select count(*) from DE_MSG_INFO");
        assertTrue(rs.next());
    }

    @Test
    public void dbLogServiceWritesQueuedBeans() throws Exception {
        ItemPO item = new ItemPO();
        item.setId(System.nanoTime());
        item.setName("log");
        // The bean is written asynchronously, so the test polls up to 100 times at 100 ms, about
        // ten seconds, before asserting.
        DbLogService.getInstance().writeLog(item);
        for (int i = 0; i < 100 && POFactory.count(conn, idOnly(item.getId())) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, POFactory.count(conn, idOnly(item.getId())));
        POFactory.delete(conn, idOnly(item.getId()));
    }

    @Test
    public void xlsParserReadsRowsAndReportsBadCells() throws Exception {
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(xls);
        WritableSheet sheet = book.createSheet("s", 0);
        // Row 0 is the header. In row 2, x is not a number for prio, and row 3 has an empty id.
        String[][] cells = {{"id", "biz", "prio"}, {"1", "A", "5"}, {"2", "B", "x"}, {"", "C", "7"}};
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < 3; c++) {
                sheet.addCell(new Label(c, r, cells[r][c]));
            }
        }
        book.write();
        book.close();

        // Both parsers share this field mapping and differ only in bean.type, which names either a
        // DynaBean called ROW or the DeMsgInfoPO class. bean.prikey makes msgId the key, so a row
        // with an empty id is dropped.
        String fields = "bean.form=ROW\nbean.zero=1,0\nbean.prikey=msgId\n"
                + "bean.field.0=msgId,java.lang.Long\nbean.field.1=bizType,java.lang.String\n"
                + "bean.field.2=msgPriority,java.lang.Integer\n";
        XlsParser dyna = new XlsParser(new ByteArrayInputStream(("bean.type=DynaBean,ROW\n" + fields).getBytes()),
                new ByteArrayInputStream(xls.toByteArray()));
        List beans = dyna.getBeans();
        assertEquals(2, beans.size()); // the row with no key is skipped
        assertEquals(Long.valueOf(1), ((DynaBean) beans.get(0)).get("msgId"));
        // The 5 is converted to an Integer, as field.2 declares.
        assertEquals(5, ((DynaBean) beans.get(0)).get("msgPriority"));

        XlsParser po = new XlsParser(new ByteArrayInputStream(
                ("bean.type=Bean," + DeMsgInfoPO.class.getName() + "\n" + fields).getBytes()),
                new ByteArrayInputStream(xls.toByteArray()));
        beans = po.getBeans();
        // B's row is still returned although its priority failed to convert; the failure is listed
        // in getErrors.
        assertEquals("B", ((DeMsgInfoPO) beans.get(1)).getBizType());
        assertTrue(po.hasErrors());
        DynaBean err = po.getErrors().get(0);
        // ROW 2 and COL 2 point at the x in the third sheet row and third column, so both
        // positions count from 0.
        assertEquals(2, err.get("ROW"));
        assertEquals(2, err.get("COL"));
    }

    @Test
    public void csvHelperQuotes() throws Exception {
        DynaBean row = new DynaBean("R");
        row.add("A", "say \"hi\"");
        row.add("B", 3L);
        CsvHelper csv = new CsvHelper("x.csv", "UTF-8");
        csv.addLine(new String[] {"A", "B"});
        csv.addBean(Arrays.asList(row), new String[] {"A", "B"});
        // Each bean value is quoted, with inner quotes doubled, and the Long 3 is written as "3".
        // The header line from addLine stays unquoted, and every line ends with a bare newline.
        assertEquals("A,B\n\"say \"\"hi\"\"\",\"3\"\n", new String(csv.getByteResult(), "UTF-8"));
    }
}
