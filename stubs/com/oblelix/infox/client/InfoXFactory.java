/*
 * Stand-in for the InfoX messaging product's client (see InfoXMessage): hands out a client bound
 * to the InfoX server at host:port.
 */
package com.oblelix.infox.client;

public class InfoXFactory {
    public static InfoX getInfoX(String host, int port) {
        return new InfoX(host, port);
    }
}
