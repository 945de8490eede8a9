package com.oblelix.framework.channels.filter;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * The headers of one request, copied when HttpHeadReader sees it, readable by name in any case.
 */
public class HeadData {
	private HashMap<String, String> heads = new HashMap<String, String>();

	public HeadData(HttpServletRequest request) {
		Enumeration names = request.getHeaderNames();
		// getHeaderNames may return null, and then no headers are stored.
		while (names != null && names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// Keys are lower-cased so that lookup ignores case. Names differing only in case keep
			// the last one seen, and only the first value of each name is kept.
			heads.put(name.toLowerCase(), request.getHeader(name));
		}
	}

	/**
	 * Returns null for a header the request did not have.
	 */
	public String getHeader(String name) {
		// name must not be null.
		return heads.get(name.toLowerCase());
	}
}
