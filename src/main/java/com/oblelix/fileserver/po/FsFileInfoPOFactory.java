/*
 * Fetches and deletes file records for a given file id, app and owner, on a connection the caller
 * supplies.
 */
package com.oblelix.fileserver.po;

import com.oblelix.po.POFactory;

import java.sql.Connection;

public class FsFileInfoPOFactory extends POFactory {


    public static void deleteByPriKey(Connection conn, Long fileId, String AppId, String ownId, boolean afterDelete) throws Exception {

        FsFileInfoPO finfo = new FsFileInfoPO();
        finfo.setFileId(fileId);
        finfo.setAppId(AppId);
        finfo.setFileOwner(ownId);
        if (afterDelete) {
            // Deferred mode keeps the row and writes only needDelete=1 through a separate value
            // bean, while the other mode deletes; both calls receive the bean holding id, app and
            // owner.
            FsFileInfoPO val = new FsFileInfoPO();
            val.setNeedDelete(new Integer(1));
            POFactory.update(conn, finfo, val);
        } else {
            POFactory.delete(conn, finfo);
        }
    }

    public static FsFileInfoPO getByPriKey(Connection conn, Long fileId,
                                           String appId, String ownId) throws Exception {
        FsFileInfoPO finfo = new FsFileInfoPO();
        finfo.setFileId(fileId);
        finfo = POFactory.getByPriKey(conn, finfo);
        // Only fileId drives the fetch; a record of another app or owner is returned as null, just
        // like a missing one.
        if (finfo != null && finfo.getAppId().equals(appId) && finfo.getFileOwner().equals(ownId)) {
            return finfo;
        } else {
            return null;
        }

    }


}
