/*
 * Provides static helpers for files on disk. write2FileSpace copies a stream to a path and returns
 * the byte count, removing the partial file on failure. readFileToOutputStream copies a file into
 * a given stream. deleteFile deletes a path or queues it for deletion at JVM exit. getRealFile
 * builds a stored file's path from its space and record.
 */
package com.oblelix.fileserver;

import com.oblelix.fileserver.po.FsFileInfoPO;
import com.oblelix.fileserver.po.FsFileSpacePO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileServerUtil
{
	/**
	 * 将文件写入数据空间
	 * @param in
	 * @param filePath
	 * @return 文件大小
	 * @throws Exception
	 */
	public static int write2FileSpace(InputStream in, String filePath) throws Exception
	{
		BufferedOutputStream bos = null;
		File fi = null;
		boolean success = true;
		
		try{
			BufferedInputStream bis = new BufferedInputStream(in);
			fi = new File(filePath);
			FileOutputStream fos = new FileOutputStream(fi);
			bos = new BufferedOutputStream(fos);
	        byte[] tmp = new byte[4096];
	        int len = 0;
	        int total = 0;
	        // read returns -1 at end of stream, ending the loop; data is copied in chunks of at
	        // most 4096 bytes.
	        while((len = bis.read(tmp)) > 0)
	        {
	        	total += len;
	        	bos.write(tmp, 0, len);
	        }
	        // Closing flushes the buffered bytes to disk before the total is returned; the
	        // caller's input stream is left open.
	        bos.close();
	        return total;
		}
        catch(Exception e)
        {
        	success = false;
        	if(bos!=null) bos.close();
        	throw e;
        }
        finally
        {
        	// On failure the partial file is removed, or queued for deletion at JVM exit if it
        	// cannot be removed now.
        	if(!success)
        	{
        		if(!fi.delete())
    			{
    				fi.deleteOnExit();
    			}
        	}
        }
	}
	
	/**
	 * 读取物理文件到输出流
	 * @param filePath
	 * @param out
	 * @throws Exception
	 */
	public static void readFileToOutputStream(String filePath, OutputStream out) throws Exception
	{
		BufferedInputStream bis = null;
		try{
			File fi = new File(filePath);
			bis = new BufferedInputStream(new FileInputStream(fi));
	        byte[] tmp = new byte[4096];
	        int len = 0;
	        while((len = bis.read(tmp)) > 0)
	        {
	        	// The output stream is neither flushed nor closed here; the caller owns it.
	        	out.write(tmp, 0, len);
	        }
	        bis.close();
		}
        catch(Exception e)
        {
        	throw e;
        }
        finally
        {
        	if(bis!=null) bis.close();
        }
	}
	
	public static boolean deleteFile(String file)
	{	
		File fi = new File(file);
		// False means the file still exists for now but is queued for deletion when the JVM exits.
		if(fi.delete())
		{
			return true;
		}
		else
		{
			fi.deleteOnExit();
			return false;
		}
	}
	
	/**
	 * 获取文件的物理路径
	 * @param space
	 * @param fspo
	 * @return 文件的物理路径
	 * @throws Exception
	 */
	public static String getRealFile(FsFileSpacePO space, FsFileInfoPO fspo) throws Exception
	{	
		StringBuffer sbuf = new StringBuffer();
		// No separator is added between the space path and the relative path. For example,
		// "/data/fs/" + "app1" + "/" + "123.dat" gives "/data/fs/app1/123.dat", so the space path
		// must end with a separator.
		sbuf.append(space.getSpacePath());
		sbuf.append(fspo.getFileRelationPath());
		sbuf.append(File.separator);
		sbuf.append(fspo.getFileDiskName());
		return sbuf.toString();
	}
	
	
	
}
