/*
 * Drives the JSP channel with real form and multipart posts and checks the rendered page text. It
 * also drives the JSON channel, parsing each reply with org.json. The GREET action carries the
 * form validation rules. assertRefused checks them one at a time, expecting the error page with
 * EC-HTTP-1004 and the label of the failing field. Redirects, a request without an action, a
 * missing validation file, and JSON success, failure and typed values are covered by the other
 * tests.
 */
package com.oblelix.test;

import static org.junit.Assert.*;

import com.oblelix.framework.channels.http.validation.ValidationInitializer;
import com.oblelix.framework.exceptions.ConfigException;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The JSP channel with form validation, and the JSON channel. */
public class HttpChannelTest {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    @Test
    public void formPostShowsResultPage() throws Exception {
        // tags is sent twice, and the page lists both values in the order sent; %20 is decoded to
        // a space.
        Http h = Http.form("HttpChannel", "action=GREET&name=Ada%20Lovelace&tags=math&tags=code");
        assertEquals(200, h.status);
        String page = h.text();
        assertTrue(page, page.contains("<td>name</td><td>Ada Lovelace</td>"));
        assertTrue(page, page.contains("<td>tags</td><td>[math, code]</td>"));
        // The result page's form posts back to the channel under the /InfoSmsGateway context path.
        assertTrue(page, page.contains("action=\"/InfoSmsGateway/HttpChannel\""));
    }

    /**
     * field is the label shown in the message, such as Name or Tags, and not the request parameter
     * name.
     */
    private static void assertRefused(String query, String field) throws Exception {
        String page = Http.form("HttpChannel", query).text();
        assertTrue(page, page.contains("Code: EC-HTTP-1004"));
        assertTrue(page, page.contains("Message: Validation of " + field + " failed"));
    }

    @Test
    public void eachValidationRuleLandsOnTheErrorPage() throws Exception {
        assertRefused("action=GREET", "Name");                                  // required
        assertRefused("action=GREET&name=%20%20", "Name");                      // not_null
        assertRefused("action=GREET&name=abcdefghijklmnopqrstuvwxyz", "Name");  // max_length
        assertRefused("action=GREET&name=R2D2", "Name");                        // pattern
        assertRefused("action=GREET&name=Bo&tags=ok&tags=NOT", "Tags");         // is_array: every value
    }

    @Test
    public void multipartFormTakesDecodedQueryParams() throws Exception {
        // The multipart body carries only action, while name comes from the URL query string. name
        // must still reach the action decoded, as it does in a plain form post.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nGREET\r\n--XyZ--\r\n";
        String page = Http.post("HttpChannel?name=Ada%20Lovelace", "multipart/form-data; boundary=XyZ",
                body.getBytes(StandardCharsets.UTF_8), false).text();
        assertTrue(page, page.contains("<td>name</td><td>Ada Lovelace</td>"));
    }

    @Test(expected = ConfigException.class)
    public void missingValidationConfigFailsTheLoad() throws Exception {
        new ValidationInitializer().loadValidConfig("no-such-validation.xml");
    }

    @Test
    public void redirectDestination() throws Exception {
        Http h = Http.form("HttpChannel", "action=T_REDIRECT");
        assertEquals(302, h.status);
        // Only the end of Location is compared, since the scheme, host and port depend on where
        // WebApp started.
        assertTrue(h.conn.getHeaderField("Location").endsWith("/InfoSmsGateway/result.jsp"));
    }

    @Test
    public void missingActionLandsOnTheErrorPage() throws Exception {
        String page = Http.form("HttpChannel", "name=x").text();
        assertTrue(page, page.contains("Code: EC-HTTP-1003"));
        assertTrue(page, page.contains("Message: No action in the request"));
    }

    @Test
    public void jsonSuccessAndFailure() throws Exception {
        JSONObject ok = new JSONObject(Http.form("JsonChannel", "action=LIST_SPACES").text());
        // meta.SUCCESS is 1 on success and 0 on failure; on failure, MSGCODE and MSG carry the
        // error code and its text.
        assertEquals(1, ok.getJSONObject("meta").getInt("SUCCESS"));
        JSONObject body = ok.getJSONObject("body");
        // total counts the spaces, three here, and the first row of both spaces and space_rows is
        // DEMO's.
        assertEquals(3, body.getInt("total"));
        assertEquals("DEMO", body.getJSONArray("spaces").getJSONObject(0).getString("SPACE_ID"));
        assertEquals(104857600L, body.getJSONArray("space_rows").getJSONObject(0).getLong("MAX_SPACE"));

        JSONObject failed = new JSONObject(Http.form("JsonChannel", "action=T_FAIL").text());
        assertEquals(0, failed.getJSONObject("meta").getInt("SUCCESS"));
        assertEquals("EC-TEST-0002", failed.getJSONObject("meta").getString("MSGCODE"));
        assertEquals("step failed", failed.getJSONObject("meta").getString("MSG"));

        // a request value reaches the action as the type its context declares
        JSONObject echo = new JSONObject(Http.form("JsonChannel", "action=T_ECHO&b=1.50").text());
        // b is sent as the text 1.50 and must come back as a JSON number rather than a string.
        assertTrue(echo.toString(), echo.getJSONObject("body").get("b") instanceof Number);
    }
}
