/*
 * Parses a multipart/form-data request body into named values, keeping plain fields as strings and
 * file parts as FileObject ranges into the buffered body. The query string is parsed first, so its
 * values come before body values in each name's list. Parsing walks the body in order with
 * BufferRequestData.searchToken, using the first line as the boundary marker.
 */
package com.oblelix.framework.datacontext;

import java.io.BufferedInputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;


public class UnlimitedUpload {
	protected static Logger log = LogManager.getLogger(UnlimitedUpload.class);
	private static String T_FILENAME = "filename=\"";
	private static String T_PARAMNAME = "name=\"";
	private static String T_PROPEND = "\"";
	/**
	 * CRLF, the terminator of multipart header and boundary lines.
	 */
	private static byte[] lineEnd = { 13, 10 };
	private byte[] splitLine = new byte[0];

	/**
	 * Maps each name to a LinkedList of its values in arrival order.
	 */
	private HashMap params = new HashMap();
	private String encode = "";
	private BufferRequestData parser;

	private void parseQueryString(String query) throws Exception {
		if (query == null || query.trim().length() == 0)
			return;

		String[] token = query.split("&");
		String[] pair = null;

		for (String item : token) {
			if (item == null || item.trim().length() == 0)
				continue;

			// Split at the first '=' only, and decoded as a form value is.
			pair = item.split("=", 2);
			// An item without '=' stores null as its value.
			String value = pair.length > 1 ? URLDecoder.decode(pair[1], encode) : null;
			this.setParam(URLDecoder.decode(pair[0], encode), value);
			
			log.debug("UnlimitedUpload : read param " + pair[0] + "=" + value);
		}
	}

	public UnlimitedUpload(HttpServletRequest req) throws Exception {
		encode = req.getCharacterEncoding();
		int fileLen = req.getContentLength();
		BufferedInputStream bis = new BufferedInputStream(req
				.getInputStream());
		parseQueryString(req.getQueryString());

		parser = new BufferRequestData(4096, fileLen, bis);
		int stPos = parser.searchToken(lineEnd) + 2;
		// The first line, without its CRLF, is the boundary; each later part ends where it is
		// found again.
		splitLine = parser.getByIdx(0, (stPos - 2));

		while (stPos < fileLen) {
			int edPos = parser.searchToken(lineEnd);
			byte[] line = parser.getByIdx(stPos, (edPos - stPos));
			String text = new String(line, encode);

			String paramName = getFieldName(text, T_PARAMNAME, T_PROPEND);
			String fileName = getFieldName(text, T_FILENAME, T_PROPEND);

			if (fileName == null) {
				stPos = parser.searchToken(lineEnd) + 2;
				edPos = parser.searchToken(splitLine);
				// Drops the CRLF before the boundary: for the value abc the boundary is found 5
				// bytes after the value start, giving length 3.
				line = parser.getByIdx(stPos, (edPos - stPos - 2));
				text = new String(line, encode);
				
				log.debug("read param : " + paramName + "=" + text);

				setParam(paramName, text);
			} else {
				// skip the part's content-type line
				parser.searchToken(lineEnd);
				stPos = parser.searchToken(lineEnd) + 2;
				edPos = parser.searchToken(splitLine);

				// The file content is not copied; the object records where it lies in the parser's
				// file.
				FileObject fobj = new FileObject(fileName, this.parser
						.getRAF(), stPos, edPos - stPos - 2);
				
				
				log.debug("read file : " + paramName + "=" + fobj.toString());
				

				setParam(paramName, fobj);
			}
			// Moves past the boundary line; after the closing boundary this reaches the content
			// length and ends the loop.
			stPos = parser.searchToken(lineEnd) + 2;
		}
	}

	private void setParam(String name, Object val) {
		LinkedList list = null;
		if (!params.containsKey(name)) {
			list = new LinkedList();
			params.put(name, list);
		} else {
			list = (LinkedList) params.get(name);
		}
		list.addLast(val);
	}

	/**
	 * Returns the text between begin and the next end marker, or null when begin is absent.
	 */
	private String getFieldName(String text, String begin, String end) {
		int idx = text.indexOf(begin);
		if (idx < 0)
			return null;

		int endIdx = text.indexOf(end, idx + begin.length());
		return text.substring(idx + begin.length(), endIdx);
	}

	/**
	 * An unknown name gives an empty array, never null.
	 */
	public Object[] getParam(Object name) {
		if (this.params.containsKey(name)) {
			Object o = this.params.get(name);
			return ((List) o).toArray();
		} else
			return new Object[0];
	}

	public Object[] getKeys() {
		return this.params.keySet().toArray();
	}

}
