/*
 * Serves one stored file as an HTTP download from the constructor. FILE_ID and FILE_OWNER come
 * from request parameters, falling back to request attributes, and probe POFactory.getByPriKey for
 * the file record. FileServerService resolves the record's physical file. The content type is
 * picked from the disk name's extension and the bytes are streamed into the response. Missing
 * inputs, records or files, and any exception, all end in a 404. The transaction and connection
 * opened here are closed in the finally block.
 */
package com.oblelix.fileserver;

import com.oblelix.fileserver.po.FsFileInfoPO;
import com.oblelix.framework.services.DBService;
import com.oblelix.po.POFactory;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Download
{
    private static Logger log = LogManager.getLogger(Download.class);

    /**
     * Keys are lower-case extensions; the null key holds the octet-stream fallback for extensions
     * not listed.
     */
    private static HashMap<String,String> mime = new HashMap<String, String>();

    static
    {
        mime.put("doc","application/msword");
        mime.put("pdf","application/pdf");
        mime.put("zip","application/zip");
        mime.put("rar","application/x-rar");
        mime.put("xml","application/xml");
        mime.put("dat","text/plain");
        mime.put("gif","image/gif");
        mime.put("jpg","image/jpeg");
        mime.put("jpeg","image/jpeg");
        mime.put("png","image/png");
        mime.put("xls","application/vnd.ms-excel");
        mime.put("ppt","application/vnd.ms-powerpoint");
        mime.put("txt","text/plain");
        mime.put("csv","text/csv");
        mime.put("exe","application/octet-stream");
        mime.put(null,"application/octet-stream");
    }

    public Download(HttpServletRequest request, HttpServletResponse response)
    {
        Connection conn = null;
        Object txn = null;
        String fileId = request.getParameter("FILE_ID");
        // A blank parameter falls back to the request attribute of the same name, so this path
        // needs that attribute to be set.
        if (fileId == null || fileId.trim().length() == 0) {
            fileId = request.getAttribute("FILE_ID").toString();
        }
        String fileOwner = request.getParameter("FILE_OWNER");
        if (fileOwner == null || fileOwner.trim().length() == 0) {
            fileOwner = request.getAttribute("FILE_OWNER").toString();
        }
        log.debug("download file: FILE_ID="+fileId+"  FILE_OWNER="+fileOwner);
        try{

            if(fileId == null || fileId.length()==0 || fileOwner == null || fileOwner.length()==0)
            {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            txn = DBService.getInstance().getTransaction();
            conn = DBService.getInstance().getConnection();
            FsFileInfoPO po = new FsFileInfoPO();
            // A non-numeric id makes this throw NumberFormatException, which the catch below turns
            // into a 404.
            po.setFileId(new Long(fileId));
            po.setFileOwner(fileOwner);
            po.setNeedDelete(new Integer(0));
            po = POFactory.getByPriKey(conn, po);

            if (po != null)
            {
                File fi = FileServerService.getInstance().getFile(conn, po.getFileId(), po.getAppId(), po.getFileOwner());
                if (fi == null || !fi.exists())
                {
                    log.debug("物理文件不存在！file="+(fi == null ? null : fi.getAbsolutePath()));
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

                // The extension is the text after the last dot, so "report.PDF" gives "PDF",
                // lower-cased to "pdf" and mapped to application/pdf. With no dot, lastIndexOf
                // gives -1, the index becomes 0, the whole name is the key, and the fallback type
                // usually applies.
                String fileType = po.getFileDiskName().substring(po.getFileDiskName().lastIndexOf('.')+1);
                String mime = Download.mime.get(fileType.toLowerCase());
                if(mime != null)
                {
                    response.setContentType(mime);
                }
                else
                {
                    response.setContentType(Download.mime.get(null));
                }
                // The name's bytes in the platform default charset are re-read as ISO-8859-1, so
                // the header carries those raw bytes one character per byte.
                response.addHeader("Content-Disposition","attachment; filename="+new String(po.getFileName().getBytes(),"ISO-8859-1"));
                // Headers must already be set here, because writing the body can commit the
                // response; flushBuffer then sends what is buffered.
                FileServerService.getInstance().readFile(conn, po.getFileId(), po.getAppId(), po.getFileOwner(), response.getOutputStream());
                response.flushBuffer();
            }
            else
            {
                log.debug("下载文件不存在！fileId="+fileId+" owner="+fileOwner);
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        }
        catch(Exception e)
        {
            log.error("下载文件失败！fileId="+fileId+" owner="+fileOwner,e);
            try
            {
                // sendError can itself throw if the response was already committed, for example
                // after streaming began, which is why it has its own catch.
                response.sendError(HttpServletResponse.SC_NOT_FOUND);    //请求返回错误
            }
            catch(Exception ee)
            {
                ee.printStackTrace();
            }
        }
        finally
        {
            // The transaction is closed before the connection, and each only if it was obtained
            // before a return or failure.
            if (txn != null)
                DBService.getInstance().closeTransaction(txn, true);
            if (conn != null)
                DBService.getInstance().closeConnection(conn);
        }
    }
}
