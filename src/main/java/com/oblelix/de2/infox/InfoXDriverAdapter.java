/*
 * Lists the receive ports of all enabled LOCAL InfoX nodes as Domain:NodeCode:QueueName:host:port
 * strings. It checks one such string by opening an HTTP connection to its host and port.
 */
package com.oblelix.de2.infox;

import com.oblelix.de2.DEDriverAdapter;
import com.oblelix.de2.infox.po.IxNodeInfoPO;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * 基于InfoX消息队列框架的驱动相关操作实现
 * 
 * 
 */
public class InfoXDriverAdapter extends DEDriverAdapter {

    private static Logger logger = LogManager.getLogger(InfoXDriverAdapter.class);

    @Override
    public List loadRecivePort(Connection conn) {

        IxNodeInfoPO[] pos = InfoXCache.getInstance().getAllLocalNodeInfo(conn);
        // No local nodes gives an empty list, never null.
        if (!(pos != null && pos.length > 0))
            return new LinkedList();

        /* 格式为： Domain:NodeCode:QueueName:host:port */
        List ret = new LinkedList();

        for (IxNodeInfoPO po : pos) {
            StringBuilder sbd = new StringBuilder();
            sbd.append(po.getDomain() + ":");
            sbd.append(po.getNodeCode() + ":");
            sbd.append(po.getQueueName() + ":");
            sbd.append(po.getHost() + ":");
            sbd.append(po.getPort());
            ret.add(sbd.toString());
        }
        return ret;
    }

    @Override
    public boolean checkRecivePort(String url) {
        try {
            String[] tmp = url.split(":");
            // Only the fourth and fifth fields are used, so D:N:Q:host:9000 probes host on port
            // 9000 over HTTP.
            URL surl = new URL("http", tmp[3], Integer.parseInt(tmp[4]), "");
            URLConnection conn = surl.openConnection();
            // Reaching the server is enough and no response is read; any failure, including a
            // malformed string, returns false.
            conn.connect();
            ((HttpURLConnection) conn).disconnect();
            logger.info("服务可用：" + url);
            return true;
        } catch (Throwable t) {
            logger.error("服务不可用: " + url, t);
            return false;
        }
    }
}
