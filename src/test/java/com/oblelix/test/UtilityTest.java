/*
 * Covers several utilities, each test standing alone. The mail test starts the web app and an
 * in-process SMTP server, loads a copy of the app's mail settings, sends one templated message and
 * inspects what arrived. Another test checks DmsCache keys, MatrixObject row insertion and XMLUtil
 * decoding. The XOR test round-trips data and checks seed-length rejection. The last test feeds
 * LogAnalyseTool a temp log and record file twice to check that each block is returned once.
 */
package com.oblelix.test;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.oblelix.eworkshop.LogAnalyseTool;
import com.oblelix.framework.security.impl.XORInputStream;
import com.oblelix.framework.security.impl.XOROutputStream;
import com.oblelix.framework.FrameworkConstant;
import com.oblelix.framework.services.JMailService;
import com.oblelix.framework.services.MatrixObject;
import com.oblelix.framework.util.DmsCache;
import com.oblelix.framework.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** JMailService, the XOR streams and LogAnalyseTool. */
public class UtilityTest {

    @Test
    public void mailGoesToEveryRecipientFormatted() throws Exception {
        WebApp.start();
        // Receives on the loopback address at port 3025; it is stopped in finally so the port is
        // freed even when an assertion fails.
        GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        smtp.start();
        try {
            // the settings of WEB-INF/mail.properties less mail.debug, which is optional
            File conf = new File("mail-nodebug.properties").getAbsoluteFile();
            // The filtered copy is written to the working directory, leaving the app's own
            // mail.properties untouched.
            Files.write(conf.toPath(), Files.readAllLines(new File(FrameworkConstant.APP_CONTEXT_PATH, "WEB-INF/mail.properties").toPath())
                    .stream().filter(l -> !l.startsWith("mail.debug")).collect(Collectors.toList()));
            Map<String, String> params = new HashMap<>();
            params.put("StartService", "true");
            // ConfFile is given relative to the app context path, so the absolute path of the copy
            // is relativized against it.
            params.put("ConfFile", Paths.get(FrameworkConstant.APP_CONTEXT_PATH).relativize(conf.toPath()).toString());
            JMailService.getInstance().initialize(params);
            // The first array fills the subject and the second the body: node-1 gives "Alarm on
            // node-1", and T7 with noon gives "Task T7 failed at noon.".
            JMailService.getInstance().sendMail("alarm", new Object[] {"node-1"}, new Object[] {"T7", "noon"});

            // Waits up to 10 s for two deliveries; a single message addressed to two recipients
            // arrives once for each.
            assertTrue(smtp.waitForIncomingEmail(10000, 2));
            MimeMessage[] got = smtp.getReceivedMessages();
            assertEquals(2, got.length);
            assertEquals("Alarm on node-1", got[0].getSubject());
            assertEquals("infoframe@localhost", got[0].getFrom()[0].toString());
            assertEquals("Task T7 failed at noon.", GreenMailUtil.getBody(got[0]).trim());
            assertEquals(2, got[0].getAllRecipients().length);
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void cachesMatrixAndXmlText() throws Exception {
        // org and user keys with the separator in them stay apart
        DmsCache.getInstance().orgPut("A", "B_C", "one");
        // Joined by an underscore, both key pairs would read A_B_C, so the lookup must still
        // return "one".
        DmsCache.getInstance().orgPut("A_B", "C", "two");
        assertEquals("one", DmsCache.getInstance().orgGet("A", "B_C"));

        // the first row inserted into an empty matrix keeps its values
        MatrixObject m = new MatrixObject();
        // Inserting at index 0 of an empty matrix must keep both values, checked through column 1.
        m.insertRow(0, new Vector<Object>(Arrays.asList("x", "y")));
        assertEquals("y", m.get(0, 1));

        // XML text is read as the characters it is, whatever encoding its prologue declares
        assertEquals("中文", XMLUtil.getDocRootFromXmlString("<?xml version=\"1.0\" encoding=\"GBK\"?><a>中文</a>").getTextContent());
    }

    @Test
    public void xorStreamsRoundTripAndRefuseBadSeeds() throws Exception {
        // A five-byte seed over a longer text, so the seed repeats along the data.
        byte[] seed = {7, -3, 100, 42, 9};
        byte[] data = "some secret text, longer than the seed".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        try (XOROutputStream out = new XOROutputStream(enc, seed)) {
            out.write(data);
        }
        // ISO_8859_1 maps each byte to one char, so the check searches the raw encrypted bytes for
        // the plain word.
        assertFalse(new String(enc.toByteArray(), StandardCharsets.ISO_8859_1).contains("secret"));
        try (XORInputStream in = new XORInputStream(new ByteArrayInputStream(enc.toByteArray()), seed)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // Seeds of 3 and 1025 bytes must be refused by both constructors with an IOException
        // naming seed.length.
        for (byte[] bad : new byte[][] {new byte[3], new byte[1025]}) {
            try {
                new XOROutputStream(new ByteArrayOutputStream(), bad);
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("seed.length"));
            }
            try {
                new XORInputStream(new ByteArrayInputStream(data), bad);
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("seed.length"));
            }
        }
    }

    private static String block(int n) {
        // One block holds an ERROR line with a continuation line, the DEBUG end-of-step line and a
        // later INFO line, each tagged with n.
        return "2026-12-12 10:00:0" + n + " [http-8080-1] ERROR [Step] - failure " + n + "\n"
                + "  detail " + n + "\n"
                + "2026-12-12 10:00:0" + n + " [http-8080-1] DEBUG [FlowAction] - End of excute actionstep : "
                + "[com.oblelix.framework.actions.EndTransactionAction]\n"
                + "2026-12-12 10:00:1" + n + " [http-8080-1] INFO [Channel] - 完成 " + n + "\n";
    }

    @Test
    public void logBlocksAreReadOnceEach() throws Exception {
        File log = File.createTempFile("app", ".log");
        File record = File.createTempFile("record", ".properties");
        Files.write(log.toPath(), (block(1) + block(2)).getBytes(StandardCharsets.UTF_8));

        // The record file holds the read position between calls, so the first call returns both
        // failure blocks but not the INFO line.
        String first = LogAnalyseTool.getLogBlock(log.getPath(), record.getPath());
        assertTrue(first, first.contains("failure 1") && first.contains("failure 2"));
        assertFalse(first, first.contains("完成 1"));
        // nothing new: no block, and the record point stays
        assertEquals("", LogAnalyseTool.getLogBlock(log.getPath(), record.getPath()));

        // block 3 ends in a blank line, which is no record point
        Files.write(log.toPath(), (block(3) + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // Only the appended block comes back; blocks 1 and 2 lie before the stored position.
        String second = LogAnalyseTool.getLogBlock(log.getPath(), record.getPath());
        assertTrue(second, second.contains("failure 3"));
        assertFalse(second, second.contains("failure 1") || second.contains("failure 2"));
        // The trailing blank line gives nothing further to return.
        assertEquals("", LogAnalyseTool.getLogBlock(log.getPath(), record.getPath()));
    }
}
