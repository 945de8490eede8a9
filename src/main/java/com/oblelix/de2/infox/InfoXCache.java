/*
 * Caches InfoX node and user records from the database in the application-wide DmsCache and picks
 * one node at random from a cached list. Each record is loaded on first request and reused
 * afterwards. Keys combine a prefix with a value: enabled LOCAL nodes under the node prefix plus
 * LOCAL, users under the user prefix plus their id, and a user's nodes under the node prefix plus
 * that user's queue name. Nothing here refreshes or removes entries.
 */
package com.oblelix.de2.infox;

import com.oblelix.de2.infox.po.IxNodeInfoPO;
import com.oblelix.de2.infox.po.IxUserInfoPO;
import com.oblelix.framework.util.DmsCache;
import com.oblelix.po.POFactory;

import java.sql.Connection;
import java.util.Random;

/**
 * 
 * 定义InfoX配置信息的本地缓存
 * 
 * 
 */
public class InfoXCache {
    private static InfoXCache cache = new InfoXCache();

    /**
     * One generator, seeded from the clock, serves every random node choice.
     */
    private static Random rand = new Random(System.currentTimeMillis());

    private static String nodePrefix = "INFOX_NODE_";

    private static String usrPrefix = "INFOX_USR_";

    private InfoXCache() {
    }

    public static InfoXCache getInstance() {
        return cache;
    }

    public IxNodeInfoPO[] getAllLocalNodeInfo(Connection conn) {
        IxNodeInfoPO[] pos = (IxNodeInfoPO[]) DmsCache.getInstance().appGet(nodePrefix + "LOCAL");
        if (pos == null) {
            IxNodeInfoPO po = new IxNodeInfoPO();
            po.setEnable(1);
            po.setNodeType("LOCAL");
            // Only enabled nodes of type LOCAL are loaded.
            pos = POFactory.select(conn, po).toArray(new IxNodeInfoPO[0]);
            DmsCache.getInstance().appPut(nodePrefix + "LOCAL", pos);
        }
        return pos;
    }

    public IxNodeInfoPO getRandomLocalNodeInfo(Connection conn) {
        IxNodeInfoPO[] li = getAllLocalNodeInfo(conn);
        if (li == null || li.length == 0)
            return null;
        return li[rand.nextInt(li.length)];
    }

    public IxUserInfoPO getIfxUserByUsrId(Connection conn, String usrId) throws Exception {
        IxUserInfoPO po = (IxUserInfoPO) DmsCache.getInstance().appGet(usrPrefix + usrId);
        if (po == null) {
            po = new IxUserInfoPO();
            po.setUserId(usrId);
            po = POFactory.getByPriKey(conn, po);
            DmsCache.getInstance().appPut(usrPrefix + usrId, po);
        }
        return po;
    }

    public IxNodeInfoPO[] getIfxNodeByUsrId(Connection conn, String usrId) throws Exception {
        IxUserInfoPO po = getIfxUserByUsrId(conn, usrId);
        // An unknown user yields null rather than an empty array.
        if (po == null)
            return null;
        IxNodeInfoPO[] nodes = (IxNodeInfoPO[]) DmsCache.getInstance().appGet(nodePrefix + po.getQueueName());
        if (nodes == null) {
            IxNodeInfoPO npo = new IxNodeInfoPO();
            npo.setQueueName(po.getQueueName());
            // Loads every node whose queue name equals the user's queue; for example, a user
            // mapped to queue Q reads all nodes of Q and caches them under INFOX_NODE_Q.
            nodes = POFactory.select(conn, npo).toArray(new IxNodeInfoPO[0]);
            DmsCache.getInstance().appPut(nodePrefix + po.getQueueName(), nodes);
        }
        return nodes;
    }

    public IxNodeInfoPO getRandomIfxNodeByUsrId(Connection conn, String usrId) throws Exception {
        IxNodeInfoPO[] pos = getIfxNodeByUsrId(conn, usrId);
        // Returns null both for an unknown user and for an empty node list.
        if (pos != null && pos.length > 0)
            return pos[rand.nextInt(pos.length)];
        return null;
    }
}
