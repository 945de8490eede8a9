/*
 * Checks data exchange end to end against the MQ and InfoX test endpoints. Converters must
 * round-trip a message's ids, heads and VO content. An adapter's async send must reach the
 * receiving action and leave both message rows processed, and a sync call must return the action's
 * reply. Undecodable messages must be dead-lettered after repeated failures. WebApp.db runs a
 * lambda on a connection, WebApp.await polls until the lambda returns non-null or the given
 * seconds pass, and Echo.RECEIVED, filled by the receiving action, links sender and receiver by
 * message id.
 */
package com.oblelix.test;

import static com.oblelix.test.WebApp.await;
import static com.oblelix.test.WebApp.db;
import static org.junit.Assert.*;

import com.ibm.mq.MQMessage;
import com.oblelix.de2.DEDriverAdapter;
import com.oblelix.de2.DEException;
import com.oblelix.de2.DEMessage;
import com.oblelix.de2.DEService;
import com.oblelix.de2.agents.ActExecutor;
import com.oblelix.de2.convertor.DEMessageConvertor;
import com.oblelix.de2.convertor.JavaSerializeConvertor;
import com.oblelix.de2.convertor.XmlConvertor;
import com.oblelix.de2.convertor.XmlConvertor4YiQiP01;
import com.oblelix.de2.mq.MQDriver2;
import com.oblelix.de2.po.DeMsgInfoPO;
import com.oblelix.de2.vo.VOAttachFile;
import com.oblelix.de2.vo.VOError;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.infox.client.InfoX;
import com.oblelix.infox.client.InfoXFactory;
import com.oblelix.infox.client.InfoXMessage;
import com.oblelix.po.POFactory;
import com.oblelix.test.Steps.Echo;

import java.io.File;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data exchange over the MQ and InfoX stand-ins: converters, async send, receive and execute,
 * sync request and reply, and dead letters. The agents start 120 s after the web app.
 */
public class DataExchangeTest {

    /**
     * Addresses in MQDriver2's colon-separated form: the receive queue and the dead letter queue
     * on the same local endpoint.
     */
    private static final String MQ_RCV = "localhost:1414:SVRCONN:1208:QM1:DE.RCV.Q";
    private static final String MQ_DEAD = "localhost:1414:SVRCONN:1208:QM1:SYSTEM.DEAD.LETTER.QUEUE";

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /**
     * The content deliberately mixes non-ASCII text, the XML special characters & and <, and a
     * byte above 127, so each converter must keep both text and binary intact.
     */
    private static DEMessage message(String bizType) throws Exception {
        DEMessage msg = new DEMessage();
        msg.setSource("SENDER");
        msg.setDestination("RECEIVER");
        msg.setAppName("TEST");
        msg.setBizType(bizType);
        msg.getHeads().put("TRACE", "t-1");
        VOError err = new VOError();
        err.setErrCode("E1");
        err.setErrMsg("错误 & <detail>");
        VOAttachFile file = new VOAttachFile();
        file.setFileName("a.bin");
        file.writeContent().write(new byte[] {1, 2, 3, (byte) 200});
        msg.setContent(Arrays.asList(err, file));
        return msg;
    }

    /**
     * Compares only the app name, biz type, error message and file bytes; the error code is not
     * checked.
     */
    private static void assertSameContent(DEMessage expect, DEMessage got) throws Exception {
        assertEquals(expect.getAppName(), got.getAppName());
        assertEquals(expect.getBizType(), got.getBizType());
        VOError err = (VOError) got.getContent().get(0);
        assertEquals("错误 & <detail>", err.getErrMsg());
        VOAttachFile file = (VOAttachFile) got.getContent().get(1);
        assertEquals("a.bin", file.getFileName());
        try (InputStream in = file.readContent()) {
            assertArrayEquals(new byte[] {1, 2, 3, (byte) 200}, in.readAllBytes());
        }
    }

    @Test
    public void convertersRoundTrip() throws Exception {
        for (DEMessageConvertor c : new DEMessageConvertor[] {new JavaSerializeConvertor(), new XmlConvertor(),
                new XmlConvertor4YiQiP01()}) {
            DEMessage msg = message("BIZ");
            if (c instanceof JavaSerializeConvertor) {
                // Java serialization takes a file whose content is set as Base64 text
                VOAttachFile file = new VOAttachFile();
                file.setFileName("a.bin");
                file.setContent(Base64.getMimeEncoder().encodeToString(new byte[] {1, 2, 3, (byte) 200}));
                msg.setContent(Arrays.asList(msg.getContent().get(0), file));
            }
            msg.setMsgId(42L);
            msg.setPriority(7);
            // convert(DEMessage) gives the encoded form and convert on that form rebuilds a
            // message, so the second call is the decoding under test.
            DEMessage back = c.convert(c.convert(msg));
            String name = c.getClass().getSimpleName();
            assertEquals(name, Long.valueOf(42), back.getMsgId());
            assertEquals(name, Integer.valueOf(7), back.getPriority());
            assertEquals(name, "SENDER", back.getSource());
            assertEquals(name, "RECEIVER", back.getDestination());
            assertEquals(name, "t-1", back.getHeads().get("TRACE"));
            assertSameContent(msg, back);
        }
    }

    @Test
    public void javaSerializationRefusesClassesOutsideTheMessage() throws Exception {
        DEMessage msg = new DEMessage();
        msg.getHeads().put("PATH", new File("a.txt"));
        JavaSerializeConvertor c = new JavaSerializeConvertor();
        byte[] b = c.convert(msg);
        try {
            // Decoding must reject the java.io.File in the heads, with the cause being
            // InvalidClassException, even though encoding accepted it.
            c.convert(b);
            fail();
        } catch (DEException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidClassException);
        }
    }

    @Test
    public void xmlConvertersKeepNullsLineBreaksAndVoSubclasses() throws Exception {
        Parcel p = new Parcel();
        Parcel file = new Parcel(); // a subclass, in a field declared as VOAttachFile
        file.setFileName("file");
        p.setFile(file);
        Parcel inner = new Parcel(); // a field whose type is a VO through its superclass only
        inner.setFileName("inner");
        p.setInner(inner);
        DEMessage msg = new DEMessage();
        msg.setSource("a\nb\tc");
        msg.getHeads().put("NOTE", "line 1\nline 2");
        // A head mapped to null must come back as a present key with a null value, not be dropped.
        msg.getHeads().put("NONE", null);
        msg.setContent(Collections.singletonList(p));
        DEMessage back = new XmlConvertor().convert(new XmlConvertor().convert(msg));
        assertNull(back.getMsgId());
        assertNull(back.getAppName());
        assertEquals("a\nb\tc", back.getSource());
        assertEquals("line 1\nline 2", back.getHeads().get("NOTE"));
        assertTrue(back.getHeads().containsKey("NONE"));
        assertNull(back.getHeads().get("NONE"));
        Parcel got = (Parcel) back.getContent().get(0);
        assertTrue(got.getFile() instanceof Parcel);
        assertEquals("file", got.getFile().getFileName());
        assertEquals("inner", got.getInner().getFileName());

        msg.getHeads().remove("NONE");
        // The second converter is checked only for its heads and source, with no content and
        // without the null-valued head.
        msg.setContent(null);
        XmlConvertor4YiQiP01 y = new XmlConvertor4YiQiP01();
        back = y.convert(y.convert(msg));
        assertNull(back.getMsgId());
        assertNull(back.getAppName());
        assertEquals("a\nb\tc", back.getSource());
        assertEquals("line 1\nline 2", back.getHeads().get("NOTE"));
    }

    @Test
    public void unknownAdapterNameFailsTheStartByName() {
        try {
            // The name is given with surrounding spaces and a trailing separator, and the error
            // must still name NOPE.
            DEService.getInstance().initialize(new java.util.HashMap<>(Collections.singletonMap("AdapterNames", " NOPE ;")));
            fail();
        } catch (FrameException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("NOPE"));
        }
    }

    @Test
    public void throwingActionIsRolledBack() throws Exception {
        try {
            // The action throws after writing; the row named "thrown" must be gone, which shows
            // its write was rolled back.
            ActExecutor.executeAction(message("T_THROW"));
            fail();
        } catch (FrameException e) {
            assertFalse(WebApp.rowExists("thrown"));
        }
    }

    /**
     * Looks up the message row by id and type; exchange reads type 2 for the receiving component
     * and its process state, and type 1 for the sending side.
     */
    private static DeMsgInfoPO row(Long id, int type) throws Exception {
        return db(conn -> {
            DeMsgInfoPO cond = new DeMsgInfoPO();
            cond.setMsgId(id);
            cond.setMsgType(type);
            return POFactory.getByPriKey(conn, cond);
        });
    }

    /** Sends asynchronously, waits for the receiver's action, and checks both rows; then a sync call. */
    private static void exchange(String adapterName) throws Exception {
        DEDriverAdapter adapter = DEService.getInstance().getComponent(adapterName);
        DEMessage msg = message("T_DE_ECHO");
        Long id = db(conn -> adapter.sendMessage(conn, msg));
        // Waits up to 240 s because the receiving agents start only 120 s after the web app.
        DEMessage got = await(240, () -> Echo.RECEIVED.get(id));
        assertSameContent(msg, got);
        assertEquals("SENDER", got.getSource());
        // Returning null keeps await polling until the received row shows process 1.
        assertEquals(Integer.valueOf(1), await(30, () -> {
            DeMsgInfoPO r = row(id, 2);
            return r != null && Integer.valueOf(1).equals(r.getProcess()) ? r.getProcess() : null;
        }));
        assertEquals(Integer.valueOf(1), row(id, 1).getProcess());
        assertEquals(adapterName, row(id, 2).getComponent());

        // a failing action leaves the received message unprocessed, one try counted
        Long failId = db(conn -> adapter.sendMessage(conn, message("T_FAIL")));
        // Polls until at least one try is counted; the asserts then require exactly one try with
        // the message still unprocessed.
        DeMsgInfoPO failed = await(60, () -> {
            DeMsgInfoPO r = row(failId, 2);
            return r != null && r.getTryTimes() != null && r.getTryTimes() > 0 ? r : null;
        });
        assertEquals(Integer.valueOf(1), failed.getTryTimes());
        assertEquals(Integer.valueOf(0), failed.getProcess());

        // a sync call returns the action's DEMSGOUT, under the request's message id
        DEMessage request = message("T_DE_ECHO");
        DEMessage reply = db(conn -> adapter.sendSyncMessage(conn, request));
        assertNotNull("no reply", reply);
        // The reply must carry the request's message id, with source and destination swapped
        // relative to the request.
        assertEquals(request.getMsgId(), reply.getMsgId());
        assertEquals("RECEIVER", reply.getSource());
        assertEquals("SENDER", reply.getDestination());
        assertSameContent(request, reply);
    }

    @Test
    public void exchangeOverMq() throws Exception {
        exchange("DEMQ");
    }

    @Test
    public void exchangeOverInfoX() throws Exception {
        exchange("DEINFOX");

        // the InfoX channel answers a sync message with source and destination swapped
        DEMessage msg = message("T_DE_ECHO");
        msg.setMsgId(7L);
        InfoXMessage x = new InfoXMessage();
        x.setDomain("DEMO");
        x.setSource("NODE_A");
        x.setDestination("NODE_B");
        x.setContent(new XmlConvertor().convert(msg));
        InfoX infox = InfoXFactory.getInfoX("localhost", Integer.parseInt(WebApp.start().split(":")[2].split("/")[0]));
        InfoXMessage answer = infox.SyncSend("IXQ", x);
        assertEquals("NODE_B", answer.getSource());
        assertEquals("NODE_A", answer.getDestination());
        DEMessage back = new XmlConvertor().convert(answer.getContent());
        assertEquals("SENDER", back.getDestination());
        assertEquals(Long.valueOf(7), back.getMsgId());
    }

    @Test
    public void mqMessageBackedOutPastTheLimitIsDeadLettered() throws Exception {
        MQMessage bad = new MQMessage();
        // A fixed id lets the dead letter queue be searched for exactly this message; the body
        // cannot be decoded as a data exchange message.
        bad.messageId = "BAD-MQ-1".getBytes();
        bad.write("not a message".getBytes(StandardCharsets.UTF_8));
        MQDriver2.send1(MQ_RCV, bad);
        MQMessage dead = await(400, () -> {
            MQMessage m = new MQMessage();
            m.messageId = "BAD-MQ-1".getBytes();
            return MQDriver2.recive1(MQ_DEAD, m);
        });
        // trim drops the padding of MQ's fixed-length message id field.
        assertEquals("BAD-MQ-1", new String(dead.messageId).trim());
    }

    @Test
    public void infoXMessageRolledBackPastTheLimitIsDeadLettered() throws Exception {
        // A copy-on-write list, because the appender is called from the driver's threads while the
        // test thread reads it.
        List<String> warnings = new java.util.concurrent.CopyOnWriteArrayList<>();
        LogManager.getLogger("com.oblelix.de2.infox.DEInfoXDriver").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                warnings.add(String.valueOf(e.getMessage()));
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        });
        InfoXMessage bad = new InfoXMessage();
        bad.setDomain("DEMO");
        bad.setBusinessCode1("IXQ");
        bad.setBusinessCode2("DEINFOX");
        bad.setContent("not a message".getBytes(StandardCharsets.UTF_8));
        String id = InfoXFactory.getInfoX("localhost", 0).AsyncSend(bad);
        // Waits for the driver's warning that names this message id together with rollbackCount:4,
        // which is logged when the message is moved to the dead letter queue.
        String line = await(400, () -> warnings.stream().filter(w -> w.contains(id) && w.contains("rollbackCount:4"))
                .findFirst().orElse(null));
        assertTrue(line, line.startsWith("将消息放入死信队列:"));
    }
}
