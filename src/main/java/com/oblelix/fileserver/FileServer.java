/*
 * Declares the file storage operations, each taking a JDBC Connection first. Three writeFile
 * overloads take content from a stream, a FileObject or a File, with an application id, owner and
 * date, and return a Long. deleteFile, readFile and getFile take a Long file id with the app id
 * and owner.
 */
package com.oblelix.fileserver;

import com.oblelix.framework.datacontext.FileObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Date;

/**
 * 文件操作类的接口
 */
public interface FileServer
{
	public Long writeFile(Connection conn, String appId, String fileOwner, String fileName, InputStream in, Date date) throws Exception;
    public Long writeFile(Connection conn, String appId, String fileOwner, FileObject input, Date date) throws Exception;
    public Long writeFile(Connection conn, String appId, String fileOwner, File file, Date date) throws Exception;
    public boolean deleteFile(Connection conn, Long fileId, String appId, String fileOwner) throws Exception;
    public void readFile(Connection conn, Long fileId, String appId, String fileOwner, OutputStream out) throws Exception;
    public File getFile(Connection conn, Long fileId, String appId, String fileOwner) throws Exception;
}
