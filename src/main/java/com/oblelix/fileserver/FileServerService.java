/*
 * Stores application files on disk in a file space chosen by app and size, and records each one in
 * FS_FILE_INFO. Each writeFile overload turns its input into a stream with a known size and hands
 * it to save, which does the space lookup, key allocation, disk write and row insert. Reads and
 * deletes find the row by file ID, app and owner through getFile, which rebuilds the disk path
 * from the row and its space. All database work uses the caller's connection.
 */
package com.oblelix.fileserver;

import com.oblelix.fileserver.po.FsFileInfoPO;
import com.oblelix.fileserver.po.FsFileInfoPOFactory;
import com.oblelix.fileserver.po.FsFileSpacePO;
import com.oblelix.fileserver.po.FsFileSpacePOFactory;
import com.oblelix.framework.Service;
import com.oblelix.framework.datacontext.FileObject;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.po.POFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;

/**
 * 文件服务：文件保存在应用的文件空间(FS_FILE_SPACE)中，文件信息记录在FS_FILE_INFO中
 */
public class FileServerService implements Service, FileServer
{
    /**
     * Created when the class loads; the private constructor keeps it the only instance that
     * getInstance hands out.
     */
    private static FileServerService ins = new FileServerService();

    private FileServerService()
    {
    }

    public static FileServerService getInstance()
    {
        return ins;
    }

    public String getName()
    {
        return "FileServerService";
    }

    public void initialize(Map params) throws FrameException
    {
    }

    public void destroyService() throws FrameException
    {
    }

    public Long writeFile(Connection conn, String appId, String fileOwner, String fileName, InputStream in, Date date) throws Exception
    {
        // The whole stream is buffered in memory because save needs the size before it can pick a
        // space. The caller's stream is not closed here.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int len = 0;
        while ((len = in.read(tmp)) > 0)
        {
            baos.write(tmp, 0, len);
        }
        return save(conn, appId, fileOwner, fileName, baos.size(), new ByteArrayInputStream(baos.toByteArray()), date);
    }

    public Long writeFile(Connection conn, String appId, String fileOwner, FileObject input, Date date) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The size passed on is input.getLength(), not the count of bytes written to the buffer.
        input.writeToStream(baos);
        return save(conn, appId, fileOwner, input.getFileName(), input.getLength(), new ByteArrayInputStream(baos.toByteArray()), date);
    }

    public Long writeFile(Connection conn, String appId, String fileOwner, File file, Date date) throws Exception
    {
        // A file's length is known up front, so it is streamed straight from disk without
        // buffering. The finally block closes it even when save throws.
        FileInputStream fis = new FileInputStream(file);
        try
        {
            return save(conn, appId, fileOwner, file.getName(), file.length(), fis, date);
        }
        finally
        {
            fis.close();
        }
    }

    /**
     * 保存到应用的一个有足够空间的文件空间，磁盘文件名为文件ID加原文件的扩展名
     */
    private Long save(Connection conn, String appId, String fileOwner, String fileName, long size, InputStream in, Date date) throws Exception
    {
        FsFileSpacePO space = FsFileSpacePOFactory.getValidSpaceByAppidAndFSize(conn, appId, size);
        if (space == null)
        {
            throw new FileServerException("EC-FS-1001", "没有可用的文件空间! appId=" + appId + " size=" + size, null);
        }
        FsFileInfoPO po = new FsFileInfoPO();
        // The key is taken before the disk name because the name is built from it. ID 1507 with
        // report.tar.gz gives 1507.gz, and a name without a dot, such as README, gives 1507.
        po.setFileId(POFactory.getLongPriKey(conn, po));
        int idx = fileName.lastIndexOf('.');
        po.setFileDiskName(po.getFileId() + (idx >= 0 ? fileName.substring(idx) : ""));
        po.setFileName(fileName);
        po.setFileLength(new Long(size));
        po.setFileRelationPath(File.separator + appId);
        po.setFileInvalidDate(date);
        po.setFileCreateDate(new Date());
        po.setFileOwner(fileOwner);
        po.setFileSpaceId(space.getSpaceId());
        po.setAppId(appId);
        po.setNeedDelete(new Integer(0));

        // The bytes go to disk first, then the row is inserted and the space's usage is updated by
        // size. mkdirs creates the app directory for the first file.
        File fi = new File(FileServerUtil.getRealFile(space, po));
        fi.getParentFile().mkdirs();
        FileServerUtil.write2FileSpace(in, fi.getPath());
        POFactory.insert(conn, po);
        FsFileSpacePOFactory.updateFileSpaceUseSpace(conn, space, size);
        return po.getFileId();
    }

    public boolean deleteFile(Connection conn, Long fileId, String appId, String fileOwner) throws Exception
    {
        FsFileInfoPO po = FsFileInfoPOFactory.getByPriKey(conn, fileId, appId, fileOwner);
        if (po == null)
        {
            return false;
        }
        // The path is resolved before the row is deleted, because getFile needs the row to build
        // it.
        File fi = getFile(conn, fileId, appId, fileOwner);
        FsFileInfoPOFactory.deleteByPriKey(conn, fileId, appId, fileOwner, false);
        FileServerUtil.deleteFile(fi.getPath());
        return true;
    }

    public void readFile(Connection conn, Long fileId, String appId, String fileOwner, OutputStream out) throws Exception
    {
        FileServerUtil.readFileToOutputStream(getFile(conn, fileId, appId, fileOwner).getPath(), out);
    }

    public File getFile(Connection conn, Long fileId, String appId, String fileOwner) throws Exception
    {
        FsFileInfoPO po = FsFileInfoPOFactory.getByPriKey(conn, fileId, appId, fileOwner);
        if (po == null)
        {
            throw new FileServerException("EC-FS-1002", "文件不存在! fileId=" + fileId + " appId=" + appId + " owner=" + fileOwner, null);
        }
        FsFileSpacePO space = FsFileSpacePOFactory.getByPriKey(conn, po.getFileSpaceId(), appId);
        return new File(FileServerUtil.getRealFile(space, po));
    }
}
