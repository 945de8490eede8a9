/*
 * Sends the contents of a local file as a gzip-compressed HTTP request body to a servlet and
 * prints each response as UTF-8 text. The static sessionid links the calls: the first response's
 * Set-Cookie value is kept and sent back as a Cookie header on later requests.
 */
package com.oblelix.framework.channels.xml;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 单元测试。
 */
public class TestXmlChannel {
	
	/**
	 * 读取指定文件并返回其内容
	 * @param file
	 * @return
	 * @throws Exception
	 */
	private static byte[] getContent(String file) throws Exception{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The file stream is closed when the read ends or fails.
		try (FileInputStream fis = new FileInputStream(file)) {
			byte[] buffer = new byte[1024];
			int len = 0;
			while(true){
				len = fis.read(buffer);
				if(len < 0) break ;
				baos.write(buffer,0,len);
			}//end of while
		}
		return baos.toByteArray();
	}
	
	/**
	 * 发起请求并返回响应内容
	 * @param address
	 * @param content
	 * @return
	 * @throws Exception
	 */
	private static byte[] request(String address,byte[] content) throws Exception{
		URL url = new URL(address);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		// Until a response has set sessionid, no Cookie header is sent.
		if(null != sessionid) conn.addRequestProperty("Cookie", sessionid);
		conn.addRequestProperty("Accept-Encoding", "gzip");
		conn.addRequestProperty("Content-Encoding", "gzip");
		conn.setConnectTimeout(10000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setReadTimeout(10000);
		OutputStream out = new GZIPOutputStream(conn.getOutputStream());
		out.write(content);
		// Closing the gzip stream writes the gzip trailer and finishes the request body; this must
		// happen before any response header is read.
		out.close();
		String ce = conn.getHeaderField("Content-Encoding");
		InputStream input = null;
		// The body is unzipped only when the server marks it gzip; otherwise the raw bytes are
		// read.
		if(null != ce && ce.indexOf("gzip")>=0){//读取的是压缩数据，需要解压缩
			input = new GZIPInputStream(conn.getInputStream());
		}else{//未压缩
			input = conn.getInputStream();
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while(true){
			len = input.read(buffer);
			if(len < 0) break ;
			baos.write(buffer,0,len);
		}//end of while
		conn.disconnect();
		if(sessionid == null){
			String cookie = conn.getHeaderField("Set-Cookie");
			if(null != cookie){
				// Keeps only the first name=value pair, so "id=abc; Path=/" becomes "id=abc".
				sessionid = cookie.split(";")[0];
				System.out.println("=====>" + sessionid);
			}			
		}
		return baos.toByteArray();
	}
	
	private static String sessionid = null;
	
	public static void main(String[] args) throws Exception{
		// Two rounds, so the second request carries the cookie captured from the first.
		for(int i=0;i<2;i++){
			String fileName = "d:/chlChecker.cmd.txt";
			String url = "http://localhost:8080/InfoSmsGateway/XmlChannel";
			byte[] cond = getContent(fileName);
			byte[] ret = request(url, cond);
			System.out.println(new String(ret,"UTF-8"));
		}
	}

}
