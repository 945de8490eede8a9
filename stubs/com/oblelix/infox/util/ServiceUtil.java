/*
 * Stand-in for the InfoX messaging product's service helper (see InfoXMessage): reads the
 * InfoXMessage a sync call posts to a servlet, and writes the answer back, as serialized objects.
 */
package com.oblelix.infox.util;

import com.oblelix.infox.client.InfoXMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServiceUtil {
    public static InfoXMessage getRequest(ServletRequest request) throws Exception {
        return fromBytes(request.getInputStream().readAllBytes());
    }

    public static void returnResponse(InfoXMessage msg, ServletResponse response) throws Exception {
        response.setContentType("application/octet-stream");
        response.getOutputStream().write(toBytes(msg));
        response.flushBuffer();
    }

    public static byte[] toBytes(InfoXMessage msg) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(msg);
        }
        return baos.toByteArray();
    }

    public static InfoXMessage fromBytes(byte[] b) throws Exception {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b))) {
            return (InfoXMessage) ois.readObject();
        }
    }
}
