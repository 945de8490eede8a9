/*
 * Carries a file name and file content as MIME Base64 text inside a VO. A receiver sets the text
 * and gets the bytes back through readContent. A sender writes raw bytes into the stream from
 * writeContent, and getContent or toXMLString encodes the buffered bytes into content when called.
 */
package com.oblelix.de2.vo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.Base64;

/**
 * <p>Title: VOAttachFile</p>
 * <p>Description: 附件文件消息VO对象，所有文件传输消息的文件主体必须以该类为基础构造，继承该类来添加必要的属性
 *                  文件的内容是经过BASE64编码的，所以解码耗时。
 *                  考虑到该类主要用于DE2传输文件，继承该类的弥补措施
 *                如果在客户端用于传输文件，则可以针对业务对象中属员为VOAttachFile的属性直接用文件流赋值而不需要
 *                  转成字符串之后再付值content(通过setter) 
 *                </p>
 */

public class VOAttachFile implements VO {
	private String fileName = null;
	private String content = null;
	/**
	 * When not null, the bytes written here replace content on each getContent or toXMLString
	 * call.
	 */
	private ByteArrayOutputStream baos;
	
	public InputStream readContent() throws Exception{
		byte[] tmp = Base64.getMimeDecoder().decode(content);
		return new ByteArrayInputStream(tmp);
	}
	
	public OutputStream writeContent() {
		// Later calls return the same buffer, so writes accumulate.
		if(baos == null){
			baos = new ByteArrayOutputStream();
		}
		return baos;
	}

	public String toXMLString() {
		if(baos != null){
			//已经调用writeContent，说明是端传向服务器，这时直接先将文件转换为字符串
			try{
			// Closing a ByteArrayOutputStream has no effect, so later writes still land in the
			// buffer and are encoded again on the next call.
			baos.close();
			content = Base64.getMimeEncoder().encodeToString(baos.toByteArray()); 
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		
		try {
			return VOUtil.vo2Xml(this);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//getter和setter //平台内部逻辑**************************************************
	public String getContent() {
		if(baos != null){
			//已经调用writeContent，说明是端传向服务器，这时直接先将文件转换为字符串
			try{
			baos.close();
			content = Base64.getMimeEncoder().encodeToString(baos.toByteArray()); 
			}catch(Throwable t){
				t.printStackTrace();
			}
		}
		return content;
	}

	public String getFileName() {
		return fileName;
	}

	public void setContent(String value) {
		content = value;
		// Dropping the buffer keeps getContent from overwriting the new text.
		baos = null;
	}

	public void setFileName(String name) {
		this.fileName = name;
	}
	
}
