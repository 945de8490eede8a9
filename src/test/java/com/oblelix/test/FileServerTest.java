/*
 * Exercises FileServerService against the test database, and the download action over HTTP. Every
 * test gets a transaction and connection in open, and rollback discards them afterwards, so files
 * written through the shared connection do not outlive the test. Tests can therefore reuse the
 * DEMO space and the same file names. Each test writes through writeFile, then reads the bytes
 * back, checks the FsFileInfoPO row by the returned id, or expects a refusal. downloadOverHttp
 * commits early so that a separate HTTP request can see its row.
 */
package com.oblelix.test;

import static org.junit.Assert.*;

import com.oblelix.fileserver.FileServerException;
import com.oblelix.fileserver.FileServerService;
import com.oblelix.fileserver.po.FsFileInfoPO;
import com.oblelix.fileserver.po.FsFileSpacePO;
import com.oblelix.framework.Framework;
import com.oblelix.framework.services.DBService;
import com.oblelix.po.POFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** FileServerService over the example file space, and action=DOWNLOAD over HTTP. */
public class FileServerTest {

    /**
     * Seventeen UTF-8 bytes; the quota tests size their spaces against DATA.length.
     */
    private static final byte[] DATA = "hello file server".getBytes(StandardCharsets.UTF_8);

    private final FileServerService fs = FileServerService.getInstance();
    /**
     * Opaque handle from getTransaction that is passed back to closeTransaction.
     */
    private Object txn;
    private Connection conn;

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    @Before
    public void open() {
        txn = DBService.getInstance().getTransaction();
        conn = DBService.getInstance().getConnection();
    }

    @After
    public void rollback() {
        DBService.getInstance().closeTransaction(txn, false);
    }

    @Test
    public void writeThenReadBack() throws Exception {
        assertSame(fs, Framework.getServiceRepository().getService("FileServerService"));
        // The returned id is the key for the read and for the FsFileInfoPO row checked below.
        Long id = fs.writeFile(conn, "DEMO", "alice", "note.txt", new ByteArrayInputStream(DATA), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fs.readFile(conn, id, "DEMO", "alice", out);
        assertArrayEquals(DATA, out.toByteArray());

        FsFileInfoPO cond = new FsFileInfoPO();
        cond.setFileId(id);
        FsFileInfoPO row = POFactory.getByPriKey(conn, cond);
        assertEquals("note.txt", row.getFileName());
        // The disk name is the file id plus the uploaded name's extension: id 42 with note.txt is
        // stored as 42.txt.
        assertEquals(id + ".txt", row.getFileDiskName());
        assertEquals(Long.valueOf(DATA.length), row.getFileLength());
        assertEquals("DEMO", row.getFileSpaceId());
        assertEquals(Integer.valueOf(0), row.getNeedDelete());
        assertTrue(fs.getFile(conn, id, "DEMO", "alice").getPath().contains("target/files/DEMO"));
    }

    @Test(expected = FileServerException.class)
    public void appWithoutSpaceIsRefused() throws Exception {
        fs.writeFile(conn, "NO_SUCH_APP", "alice", "a.txt", new ByteArrayInputStream(DATA), null);
    }

    /** An enabled, empty space of the given size for the app of the same name. */
    private void space(String id, long max) {
        FsFileSpacePO space = new FsFileSpacePO();
        space.setSpaceId(id);
        space.setAppId(id);
        space.setMaxSpace(max);
        // Usage starts at zero, so the whole of max is free.
        space.setCurrentSapce(0L);
        space.setEnable(1);
        space.setSpacePath("target/files/" + id);
        POFactory.insert(conn, space);
    }

    @Test(expected = FileServerException.class)
    public void spaceWithoutRoomIsRefused() throws Exception {
        // A 5-byte space is smaller than the 17 bytes of DATA, so even the first write is refused.
        space("TINY", 5L);
        fs.writeFile(conn, "TINY", "alice", "a.txt", new ByteArrayInputStream(DATA), null);
    }

    @Test
    public void spaceThatFillsUpIsRefused() throws Exception {
        // A 20-byte space: the first 17-byte write fits, but a second would bring usage to 34, so
        // it is refused with EC-FS-1001.
        space("SMALL", DATA.length + 3);
        fs.writeFile(conn, "SMALL", "alice", "a.txt", new ByteArrayInputStream(DATA), null);
        try {
            fs.writeFile(conn, "SMALL", "alice", "b.txt", new ByteArrayInputStream(DATA), null);
            fail();
        } catch (FileServerException e) {
            assertEquals("EC-FS-1001", e.getErrCode());
        }
    }

    @Test
    public void anotherOwnersFileIsRefused() throws Exception {
        Long id = fs.writeFile(conn, "DEMO", "alice", "a.txt", new ByteArrayInputStream(DATA), null);
        try {
            // The file belongs to the owner that wrote it, so reading it under another owner fails
            // with EC-FS-1002.
            fs.readFile(conn, id, "DEMO", "bob", new ByteArrayOutputStream());
            fail();
        } catch (FileServerException e) {
            assertEquals("EC-FS-1002", e.getErrCode());
        }
    }

    @Test
    public void downloadOverHttp() throws Exception {
        Long id = fs.writeFile(conn, "DEMO", "carol", "report.pdf", new ByteArrayInputStream(DATA), null);
        // The row is committed so that the HTTP request, served on its own connection, can see it.
        // txn is then cleared, so @After is handed null rather than the finished transaction.
        DBService.getInstance().closeTransaction(txn, true);
        txn = null;

        Http h = Http.form("HttpChannel", "action=DOWNLOAD&FILE_ID=" + id + "&FILE_OWNER=carol");
        assertEquals(200, h.status);
        assertEquals("application/pdf", h.contentType);
        assertEquals("attachment; filename=report.pdf", h.conn.getHeaderField("Content-Disposition"));
        assertArrayEquals(DATA, h.body);

        // An unknown id and a wrong owner both answer 404; the first goes through
        // DelphiXmlChannel.
        assertEquals(404, Http.form("DelphiXmlChannel", "action=DOWNLOAD&FILE_ID=999999&FILE_OWNER=carol").status);
        assertEquals(404, Http.form("HttpChannel", "action=DOWNLOAD&FILE_ID=" + id + "&FILE_OWNER=dave").status);
    }
}
