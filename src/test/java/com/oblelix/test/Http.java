/*
 * Sends one request to the running test application and keeps the status, content type, content
 * encoding, connection and body in public fields for assertions. post builds the URL from the
 * string WebApp.start() returns plus a path, and adds headers given as name, value pairs. It can
 * gzip the body and ask for a gzipped reply. It then reads the success or error stream into body,
 * unzipping when the reply says gzip. form wraps post for URL-encoded bodies, and text decodes
 * body as UTF-8.
 */
package com.oblelix.test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** A small HTTP client for the tests: posts a body, optionally gzipped both ways. */
public class Http {
    public int status;
    public String contentType;
    public String contentEncoding;
    public HttpURLConnection conn;
    public byte[] body;

    public static Http post(String path, String contentType, byte[] content, boolean gzip, String... headers) throws Exception {
        Http h = new Http();
        h.conn = (HttpURLConnection) new URL(WebApp.start() + path).openConnection();
        // Redirects are not followed, so tests see the 302 and its Location header.
        h.conn.setInstanceFollowRedirects(false);
        // headers alternate name and value; an odd count fails on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            h.conn.addRequestProperty(headers[i], headers[i + 1]);
        }
        if (gzip) {
            h.conn.addRequestProperty("Accept-Encoding", "gzip");
            h.conn.addRequestProperty("Content-Encoding", "gzip");
        }
        if (content != null) {
            h.conn.setDoOutput(true);
            h.conn.addRequestProperty("Content-Type", contentType);
            OutputStream out = h.conn.getOutputStream();
            if (gzip) {
                out = new GZIPOutputStream(out);
            }
            out.write(content);
            out.close();
        }
        h.status = h.conn.getResponseCode();
        h.contentType = h.conn.getContentType();
        h.contentEncoding = h.conn.getContentEncoding();
        // HttpURLConnection throws from getInputStream when the status is 400 or above, so the
        // error stream is read instead. When that stream is null, body ends up empty.
        InputStream in = h.status < 400 ? h.conn.getInputStream() : h.conn.getErrorStream();
        if (in != null && "gzip".equals(h.contentEncoding)) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(baos);
        }
        h.body = baos.toByteArray();
        return h;
    }

    /** A form post of name=value pairs. */
    public static Http form(String path, String query, String... headers) throws Exception {
        return post(path, "application/x-www-form-urlencoded", query.getBytes(StandardCharsets.UTF_8), false, headers);
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
