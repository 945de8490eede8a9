/*
 * Finds storage spaces for an app and keeps their usage figures current, checking the app cache of
 * DmsCache before querying the database. getValidSpaceByAppidAndFSize reuses its cached space per
 * app while it still has room, and updateFileSpaceUseSpace adds each file's size to a space object
 * in memory and from time to time resyncs the stored usage from the sum of file lengths. Resync
 * times live in a static map shared by every caller in the JVM.
 */
package com.oblelix.fileserver.po;

import com.oblelix.framework.util.DmsCache;
import com.oblelix.po.POFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FsFileSpacePOFactory extends POFactory {
    public static FsFileSpacePO getByPriKey(Connection conn, String spaceId,
                                            String appId) throws Exception {
        FsFileSpacePO ret = null;
        // Key example: space s1 of app a1 gives FsFileSpacePO:s1:a1; on a miss the database result
        // is stored under that same key.
        ret = (FsFileSpacePO) DmsCache.getInstance().appGet("FsFileSpacePO:" + spaceId + ":" + appId);
        if (ret != null) return ret;
        FsFileSpacePO po = new FsFileSpacePO();
        po.setSpaceId(spaceId);
        po.setAppId(appId);
        ret = POFactory.getByPriKey(conn, po);
        DmsCache.getInstance().appPut("FsFileSpacePO:" + spaceId + ":" + appId, ret);
        return ret;
    }

    public static FsFileSpacePO getValidSpaceByAppidAndFSize(Connection conn,
                                                             String appId, long fileSize) throws Exception {
        FsFileSpacePO ret = null;
        // Cached per appId; the cached space is taken only while it still has room for fileSize.
        ret = (FsFileSpacePO) DmsCache.getInstance().appGet("FsFileSpacePO:" + appId);
        if (ret != null && ret.getMaxSpace().longValue() - ret.getCurrentSapce().longValue() >= fileSize) return ret;
        ret = null;
        FsFileSpacePO po = new FsFileSpacePO();
        po.setAppId(appId);
        po.setEnable(new Integer(1));
        List li = POFactory.select(conn, po);
        for (int i = 0; i < li.size(); i++) {
            po = (FsFileSpacePO) li.get(i);
            // A later fit overwrites an earlier one, so the last fitting space in list order wins;
            // e.g. free room of 150 and 200 with fileSize 100 picks the second.
            if (po.getMaxSpace().longValue() - po.getCurrentSapce().longValue() >= fileSize) {
                ret = po;
            }
        }

        // When nothing fits, null is returned and nothing is cached.
        if (ret != null)
            DmsCache.getInstance().appPut("FsFileSpacePO:" + appId, ret);
        return ret;
    }

    /**
     * The last usage refresh of each space, by space id.
     */
    private static Map<String, Long> lastUpdate = new ConcurrentHashMap<String, Long>();
    private static long interval = 1000 * 60 * 10l;//10分钟;

    /**
     * Adds fileSize to the space object, the one cached for its app, at once; the stored usage is
     * recomputed from the file table at most once per interval for each space.
     */
    public static void updateFileSpaceUseSpace(Connection conn, FsFileSpacePO space, long fileSize) throws Exception {
        space.setCurrentSapce(new Long(space.getCurrentSapce().longValue() + fileSize));
        Long last = lastUpdate.get(space.getSpaceId());
        // A space with no recorded resync refreshes at once; otherwise only after more than
        // 600,000 ms since its last one.
        if (last == null || (System.currentTimeMillis() - last.longValue()) > interval) {
            long size = sumFileInfoSize(conn, space.getSpaceId());
            // The row to update is chosen by spaceId alone, without appId.
            FsFileSpacePO po = new FsFileSpacePO();
            po.setSpaceId(space.getSpaceId());
            FsFileSpacePO val = new FsFileSpacePO();
            val.setCurrentSapce(new Long(size));
            POFactory.update(conn, po, val);
            // The summed size replaces the in-memory figure, including the increment just added
            // above.
            space.setCurrentSapce(new Long(size));
            lastUpdate.put(space.getSpaceId(), new Long(System.currentTimeMillis()));
        }

    }

    private static long sumFileInfoSize(Connection conn, String spaceId) throws Exception {
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            String sql = "select sum(file_length) as FSIZE from fs_file_info " +
                    "where file_space_id=?";

            st = conn.prepareStatement(sql);
            st.setString(1, spaceId);
            rs = st.executeQuery();
            // An aggregate without GROUP BY always yields one row, and getLong gives 0 for the SQL
            // NULL sum of a space with no files.
            rs.next();
            return rs.getLong("FSIZE");
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) rs.close();
            if (st != null) st.close();
        }

    }

}
