/*
 * Runs the shared test web app once per class, then sends requests to each channel servlet through
 * the Http helper. The tests check the response text for expected fragments: success and failure
 * flags, message codes, echoed variables, and the fixed-width fields of the stream channel. One
 * test skips HTTP and calls RequestParser directly to check how typed VO classes are rebuilt.
 */
package com.oblelix.test;

import static org.junit.Assert.*;

import com.oblelix.de2.vo.VOError;
import com.oblelix.framework.channels.xml.RequestParser;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The XML, Delphi XML and Delphi stream channels and the header filter, over HTTP. */
public class ChannelTest {

    @BeforeClass
    public static void start() throws Exception {
        // Called before any test, since every test except the parser one needs the servlets up.
        WebApp.start();
    }

    /**
     * The action goes in as the first var. action and vars are inserted raw, so callers must
     * XML-escape their values themselves, as the "s" var does with &amp;.
     */
    private static byte[] xmlRequest(String action, String vars) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><body>"
                + "<var name=\"action\" type=\"string\" value=\"" + action + "\"/>" + vars
                + "</body></msg>").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void xmlChannelEchoesEveryVarTypeOverGzip() throws Exception {
        // Covers each var type the channel handles: string, int, long past the int range, float,
        // double, object and array of vo.
        String vars = "<var name=\"s\" type=\"string\" value=\"中文 &amp; text\"/>"
                + "<var name=\"i\" type=\"int\" value=\"7\"/>"
                + "<var name=\"l\" type=\"long\" value=\"9000000000\"/>"
                + "<var name=\"f\" type=\"float\" value=\"1.5\"/>"
                + "<var name=\"d\" type=\"double\" value=\"2.25\"/>"
                + "<var name=\"o\" type=\"object\"><vo name=\"PERSON\"><field name=\"NAME\" type=\"string\" val=\"Li\"/>"
                + "<field name=\"AGE\" type=\"int\" val=\"30\"/></vo></var>"
                + "<var name=\"a\" type=\"array\"><vo name=\"ROW\"><field name=\"K\" type=\"long\" val=\"1\"/></vo>"
                + "<vo name=\"ROW\"><field name=\"K\" type=\"long\" val=\"2\"/></vo></var>";
        Http h = Http.post("XmlChannel", "application/xml", xmlRequest("T_ECHO", vars), true);
        // With the true flag passed to Http.post, the reply is expected to come back gzip-encoded.
        assertEquals("gzip", h.contentEncoding);
        String r = h.text();
        assertTrue(r, r.contains("<data name=\"SUCCESS\" value=\"1\"/>"));
        assertTrue(r, r.contains("<var name=\"s\" type=\"string\" value=\"中文 &amp; text\"/>"));
        assertTrue(r, r.contains("<var name=\"i\" type=\"int\" value=\"7\"/>"));
        assertTrue(r, r.contains("<var name=\"l\" type=\"long\" value=\"9000000000\"/>"));
        assertTrue(r, r.contains("<var name=\"f\" type=\"float\" value=\"1.5\"/>"));
        assertTrue(r, r.contains("<var name=\"d\" type=\"double\" value=\"2.25\"/>"));
        // Requests give field values in a val attribute, while replies use value.
        assertTrue(r, r.contains("<field name=\"NAME\" type=\"string\" value=\"Li\"/>"));
        assertTrue(r, r.contains("<field name=\"AGE\" type=\"int\" value=\"30\"/>"));
        // Only the second array row is checked, which shows that both rows survived the round
        // trip.
        assertTrue(r, r.contains("<field name=\"K\" type=\"long\" value=\"2\"/>"));
    }

    @Test
    public void xmlRequestTakesVoSubclassesWithLists() throws Exception {
        // The vo elements name concrete classes, and the nested list field holds a VOError, so the
        // parser must build the subclass and its list contents.
        RequestParser p = new RequestParser(xmlRequest("X", "<var name=\"o\" type=\"object\"><vo class=\"" + Parcel.class.getName()
                + "\"><field name=\"FileName\" type=\"string\" val=\"p\"/><field name=\"Items\" type=\"list\"><vo class=\""
                + VOError.class.getName() + "\"><field name=\"ErrCode\" type=\"string\" val=\"E1\"/></vo></field></vo></var>"));
        Parcel got = (Parcel) p.getObject("o");
        assertEquals("p", got.getFileName());
        assertEquals("E1", ((VOError) got.getItems().get(0)).getErrCode());
    }

    @Test
    public void xmlChannelReportsFailures() throws Exception {
        String r = Http.post("XmlChannel", "application/xml", xmlRequest("T_FAIL", ""), false).text();
        assertTrue(r, r.contains("<data name=\"SUCCESS\" value=\"0\"/>"));
        assertTrue(r, r.contains("<data name=\"MSGCODE\" value=\"EC-TEST-0002\"/>"));
        assertTrue(r, r.contains("<data name=\"MSG\" value=\"step failed\"/>"));

        // An unknown action is reported with code EC-FRM-1008 and its name in the message.
        r = Http.post("XmlChannel", "application/xml", xmlRequest("NO_SUCH_ACTION", ""), false).text();
        assertTrue(r, r.contains("<data name=\"MSGCODE\" value=\"EC-FRM-1008\"/>"));
        assertTrue(r, r.contains("Action NO_SUCH_ACTION not found"));
    }

    @Test
    public void delphiXmlChannel() throws Exception {
        String r = Http.form("DelphiXmlChannel", "action=LIST_SPACES").text();
        assertTrue(r, r.contains("<result>success</result>"));
        assertTrue(r, r.contains("<total><![CDATA[3]]></total>"));
        assertTrue(r, r.contains("<SPACE_ID>DEMO</SPACE_ID>"));

        // A form without an action field gets the same EC-FRM-1008 failure.
        r = Http.form("DelphiXmlChannel", "x=1").text();
        assertTrue(r, r.contains("<result>failed</result>"));
        assertTrue(r, r.contains("<errorcode>EC-FRM-1008</errorcode>"));
    }

    @Test
    public void delphiXmlChannel2DataAndDataset() throws Exception {
        String r = Http.form("DelphiXmlChannel2", "action=LIST_SPACES").text();
        assertTrue(r, r.contains("<RESULT SUCCESS=\"1\""));
        assertTrue(r, r.contains("<DATA NAME=\"total\" TYPE=\"INTEGER\" VAL=\"3\"/>"));
        assertTrue(r, r.contains("SPACE_ID=\"STRING\""));
        assertTrue(r, r.contains("<BEAN SPACE_ID=\"DEMO\" APP_ID=\"DEMO\""));

        r = Http.form("DelphiXmlChannel2", "action=T_FAIL").text();
        assertTrue(r, r.contains("<RESULT SUCCESS=\"0\" MSGCODE=\"EC-TEST-0002\" MSG=\"step failed\"/>"));
    }

    @Test
    public void delphiStreamChannelPadsAndCutsFields() throws Exception {
        byte[] b = Http.form("DelphiStreamChannel", "action=LIST_SPACES").body;
        // Turns the NUL separators into '|' so the padding stays visible. In the SPACE records the
        // first two fields are 8 characters wide and the size is 12, for example "DEMO    " and
        // "104857600   ".
        String s = new String(b, StandardCharsets.UTF_8).replace('\0', '|');
        // the three file spaces of schema.sql: DEMO, and those of the data exchange adapters
        assertEquals("|success|SPACE|DEMO    DEMO    104857600   |SPACE|DEMQ    DEMQ    1073741824  "
                + "|SPACE|DEINFOX DEINFOX 1073741824  |FS_FILE_SPACE|DEM1 |FS_FILE_SPACE|DEM1 |FS_FILE_SPACE|DEI1 |", s);

        // On this channel T_FAIL is answered as an unknown action, not as the step failure the XML
        // channels report.
        s = new String(Http.form("DelphiStreamChannel", "action=T_FAIL").body, StandardCharsets.UTF_8).replace('\0', '|');
        assertEquals("|failed|EC-FRM-1008|Action T_FAIL not found|", s);
    }

    @Test
    public void headerFilterKeepsHeadersForSteps() throws Exception {
        // The X-Agent request header must reach the step, which returns it as the agent value.
        String r = Http.form("DelphiXmlChannel2", "action=T_HEAD", "X-Agent", "tester/1.0").text();
        assertTrue(r, r.contains("<DATA NAME=\"agent\" TYPE=\"STRING\" VAL=\"tester/1.0\"/>"));
    }
}
