/*
 * Describes one uploaded file as a byte range (start and length) inside a RandomAccessFile and
 * copies that range out when asked. writeToStream seeks to start on each call, so objects sharing
 * one handle each read their own range.
 */
package com.oblelix.framework.datacontext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileObject {
	private String fileName;
	private int start;
	private int length;
	private RandomAccessFile raf;

	public FileObject(String fileName, RandomAccessFile file, int start, int len) {
		// Only the last path element is kept; any directory part is dropped.
		this.fileName = new File(fileName).getName();
		this.raf = file;
		this.start = start;
		this.length = len;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSuffix() {
		// Text after the last dot: a.tar.gz gives gz, a name ending in a dot gives an empty
		// string, and no dot gives null.
		int idx = fileName.lastIndexOf(".");
		if (idx >= 0) {
			return fileName.substring(idx + 1);
		}
		return null;
	}

	public int getLength() {
		return length;
	}

	public void writeToStream(OutputStream os) throws Exception {
		byte[] buf = new byte[4096];
		raf.seek(start);
		int total = 0;
		int len = 0;
		while (total < length) {
			len = raf.read(buf);
			// Stops early at end of file, so fewer than length bytes may be written.
			if (len <= 0)
				break;
			else if ((total + len) > length) {
				os.write(buf, 0, length - total);
				total = length;
			} else {
				os.write(buf, 0, len);
				total += len;
			}
		}
	}

	public void writeToFile(String file) throws Exception {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			writeToStream(fos);
		} finally {
			fos.close();
		}
	}
	
	public String toString(){
		StringBuffer sbuf=new StringBuffer();
		sbuf.append("FileObject: [");
		sbuf.append("Name="+fileName+";");
		sbuf.append("startPosition="+start+";");
		sbuf.append("length="+length+"]");
		
		return sbuf.toString();
	}
}
