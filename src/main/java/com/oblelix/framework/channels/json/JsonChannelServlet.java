/*
 * Servlet entry point for a JSON channel: init takes the request encoding, ISO8859-1 when the
 * DefaultEncoding parameter is blank, and the channel id. service sets that encoding on each
 * request and passes it, whatever its HTTP method, to the channel the repository holds under that
 * id.
 */
package com.oblelix.framework.channels.json;

import com.oblelix.framework.Channel;
import com.oblelix.framework.Framework;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class JsonChannelServlet extends HttpServlet {
	private static Logger log = LogManager.getLogger(JsonChannelServlet.class);

	private String defEncoding = "ISO8859-1";
	private String chnId = null;

	public JsonChannelServlet() {
		super();
	}

	/**
	 * @see javax.servlet.GenericServlet#init(ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		String tmp = config.getInitParameter("DefaultEncoding");
		if (tmp != null && tmp.trim().length() > 0)
			defEncoding = tmp.trim();

		log.info("Set default request encoding : " + defEncoding);

		tmp = config.getInitParameter("ChannelId");
		
		if (tmp == null || tmp.trim().length() == 0) {
			System.err.println("Need read ChannelId parameter!");
		} else
			chnId = tmp.trim();

		log.info("Set Channel ID : " + chnId);
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		setEncoding(request);
		Channel ch = (Channel) (Framework.getChannelRepository().getChannel(chnId));

		ch.process(request, response);
	}

	private void setEncoding(HttpServletRequest request) {
		try {
			// setCharacterEncoding only takes effect if the body or parameters have not been read
			// yet, which is why service calls it before the channel runs.
			request.setCharacterEncoding(defEncoding);
		} catch (Exception e) {
			log.error("set Encoding error!", e);
		}
	}
}
