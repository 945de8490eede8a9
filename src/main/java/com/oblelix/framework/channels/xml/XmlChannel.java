/*
 * Turns an XML request body, which may be gzip-compressed, into request attributes and an action
 * data context, then writes results or errors back as XML. It gzips the reply when the client
 * accepts it. buildActionDataContext reads the body through readRequest and parses it with
 * RequestParser. It takes the action id from the body or from the "action" parameter and looks up
 * its definition in the framework's action repository. presentResult and handleException open the
 * writer the same way and write through ResponseConvert in the order begin, meta, body, end. The
 * static autoDecompress flag is filled lazily on the first read and shared by every instance.
 */
package com.oblelix.framework.channels.xml;

import com.oblelix.framework.Channel;
import com.oblelix.framework.Framework;
import com.oblelix.framework.conf.ActionInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.conf.PresentationContent;
import com.oblelix.framework.datacontext.DataContext;
import com.oblelix.framework.datacontext.HttpRequestDataContext;
import com.oblelix.framework.datacontext.HttpSessionDataContext;
import com.oblelix.framework.exceptions.ActionNotFoundException;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.services.MessageService;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class XmlChannel extends Channel {
	private static Logger log = LogManager.getLogger(XmlChannel.class);

	// true when the container (WebSphere) already inflates gzip request bodies
	private static Boolean autoDecompress;

	/**
	 * 从servlet request中 构建action data context(包含请求和响应数据定义)
	 * 
	 * @throws FrameException
	 *             通道都必须做异常转换
	 */
	protected DataContext buildActionDataContext(ServletRequest request,
			ServletResponse response) throws FrameException {

		RequestParser pars = null;
		String actionId = null;
		byte[] content = null;
		try {
			String ce = ((HttpServletRequest) request)
					.getHeader("Content-Encoding");
			// Any header value containing "gzip", for example "gzip, deflate", is treated as a
			// compressed body.
			if (ce != null && ce.indexOf("gzip") >= 0) {
				content = readRequest(request.getInputStream(), true);
			} else {
				content = readRequest(request.getInputStream(), false);
			}

			// An absent or empty body skips parsing and leaves actionId null, so the "action"
			// request parameter below decides.
			if (content == null || content.length <= 0)
				;
			else {
				pars = new RequestParser(content);
				// An "action" entry in the body wins over a request parameter of the same name.
				actionId = (String) pars.getObject("action");

				Set<String> keys = pars.keys();
				// Every parsed entry, including "action", becomes a request attribute under its
				// own key and replaces any attribute already stored there.
				for (String key : keys) {
					request.setAttribute(key, pars.getObject(key));
				}
			}
		} catch (Exception e) {
            try {
            	// On a parse failure the raw body is logged at debug level as UTF-8 text; logging
            	// errors are swallowed so that the FrameException below is always thrown.
            	if (content != null)
            		log.debug(new String(content, "UTF-8"));
            } catch (Exception ee) {
            }
            
			throw new FrameException("frame.request.format.error", "请求解析错误",
					e);
		}

		if (actionId == null)
			actionId = request.getParameter("action");

		// Reached when neither the body nor the parameters named an action, so the exception
		// carries a null id.
		if (actionId == null) {
			log.warn("NOT found action variable!");
			throw new ActionNotFoundException(actionId);
		}

		ActionInfo actionDef = Framework.getActionRepository().getActionDef(
				actionId);

		if (actionDef == null) {
			log.warn("NOT found action define in action depository!");
			throw new ActionNotFoundException(actionId);
		}

		// Uses the action's context definition, which ActionInfo.setActionContextDef has already
		// merged with the framework's default variables.
		HttpRequestDataContext hrdc = new HttpRequestDataContext(actionDef
				.getActionContextDef(), (HttpServletRequest) request);
		return hrdc;
	}

	/**
	 * 从servlet request中 构建session data context(包含session变量数据 定义)
	 */
	protected DataContext buildSessionDataContext(ServletRequest request,
			ServletResponse response) {

		HttpServletRequest httpRequest = (HttpServletRequest) request;

		return new HttpSessionDataContext(channelDef.getSessionContextDef(),
				httpRequest.getSession());
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks, first wrapping it in a
	 * GZIPInputStream when compressed and the container has not inflated it already. Returns null
	 * only for a null stream, and an empty array for an empty body.
	 */
	private byte[] readRequest(InputStream in, boolean isZip)
			throws Exception {

		if (autoDecompress == null)
			checkWebContainer();

		if (in == null)
			return null;

		if (isZip) {
			if (!autoDecompress)
				in = new GZIPInputStream(in);
		} else
			;

		// execute the inputStream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] tmp = new byte[1024];
		int len = 0;

		while (true) {
			len = in.read(tmp);

			// read returns -1 at end of stream; a read of zero bytes just loops again.
			if (len < 0)
				break;

			baos.write(tmp, 0, len);
		}

		return baos.toByteArray();
	}

	/**
	 * Writes an XML reply with SUCCESS 0, the error_code and error_message request attributes
	 * escaped, and an empty body. Write errors are only logged, so no exception reaches the caller
	 * from the writing.
	 */
	protected void handleException(ServletRequest request,
			ServletResponse response, String actionId, Throwable exception,
			PresentationContent presentationContent) throws FrameException {
		
		OutputStreamWriter osw = null;

		try {

			String ae = ((HttpServletRequest) request)
					.getHeader("Accept-Encoding");

			// Content type and Content-Encoding must be set before the output stream is obtained
			// and written, or the headers would not be sent.
			if (ae != null && ae.indexOf("gzip") >= 0) {
				response.setContentType("application/xml");
				((HttpServletResponse) response).addHeader("Content-Encoding",
						"gzip");

				GZIPOutputStream zipOut = new GZIPOutputStream(response
						.getOutputStream());
				osw = new OutputStreamWriter(zipOut, "UTF-8");
			} else {
				response.setContentType("application/xml");
				osw = new OutputStreamWriter(response.getOutputStream(),
						"UTF-8");
			}

			ResponseConvert.begin(osw);
			ResponseConvert.beginMeta(osw);
			ResponseConvert.writeMeta(osw, "SUCCESS", 0);
			
			ResponseConvert.writeMeta(osw, "MSGCODE", ResponseConvert
					.escape((String) request.getAttribute("error_code")));
			
			ResponseConvert.writeMeta(osw, "MSG", ResponseConvert
					.escape((String) request.getAttribute("error_message")));
			
			ResponseConvert.endMeta(osw);

			ResponseConvert.beginBody(osw);
			ResponseConvert.endBody(osw);

			ResponseConvert.end(osw);
		} catch (Exception e) {
			log.error("Channel HandleException Error!", e);
		} finally {
			// Closed on the error path too, which also ends the gzip stream.
			try {
				if (osw != null)
					osw.close();
			} catch (Exception ee) {
				log.error("close output stream error!", ee);
			}
		}
	}

	/**
	 * Reads the DataContext stored in the "dms_context" request attribute. With no error code it
	 * writes SUCCESS 1 and every output element; otherwise it writes the same error reply as
	 * handleException. Any failure is rethrown as FrameException EC_FRM-1101, whose message is
	 * formatted with actionId.
	 */
	protected void presentResult(ServletRequest request,
			ServletResponse response, String actionId, int returnCode,
			PresentationContent presentationContent) throws FrameException {

		OutputStreamWriter osw = null;

		try {
			DataContext dc = (DataContext) request
					.getAttribute("dms_context");
			// If no context is stored, dc.keys() throws here before any header is set, and the
			// catch turns it into EC_FRM-1101.
			DataElementInfo[] elements = dc.keys();

			String ae = ((HttpServletRequest) request)
					.getHeader("Accept-Encoding");

			if (ae != null && ae.indexOf("gzip") >= 0) {
				response.setContentType("application/xml");
				((HttpServletResponse) response).addHeader("Content-Encoding",
						"gzip");

				GZIPOutputStream zipOut = new GZIPOutputStream(response
						.getOutputStream());
				osw = new OutputStreamWriter(zipOut, "UTF-8");
			} else {
				response.setContentType("application/xml");
				osw = new OutputStreamWriter(response.getOutputStream(),
						"UTF-8");
			}

			ResponseConvert.begin(osw);

			String errorCode = (String) request.getAttribute("error_code");

			// A whitespace-only code such as " " counts as success.
			if (errorCode == null || errorCode.trim().length() <= 0) {
				ResponseConvert.beginMeta(osw);
				ResponseConvert.writeMeta(osw, "SUCCESS", 1);
				ResponseConvert.endMeta(osw);

				ResponseConvert.beginBody(osw);

				for (int i = 0; i < elements.length; i++) {
					// Only elements flagged as output are written, each value fetched from the
					// context by the element's name and type.
					if (elements[i].isOutput())
						ResponseConvert.writeVar(osw, elements[i], dc.getValue(
								elements[i].getName(), elements[i].getType()));
				}

				ResponseConvert.endBody(osw);
			} else {
				ResponseConvert.beginMeta(osw);
				ResponseConvert.writeMeta(osw, "SUCCESS", 0);

				ResponseConvert.writeMeta(osw, "MSGCODE", ResponseConvert.escape(errorCode));
				ResponseConvert.writeMeta(osw, "MSG", ResponseConvert
						.escape((String) request.getAttribute("error_message")));

				ResponseConvert.endMeta(osw);

				ResponseConvert.beginBody(osw);

				ResponseConvert.endBody(osw);
			}

			ResponseConvert.end(osw);
		} catch (Exception err) {
			throw new FrameException("EC_FRM-1101", MessageService
					.getInstance().getMessage("EC_FRM-1101", actionId), err);
		} finally {
			// Closing the writer flushes it and, in gzip mode, finishes the gzip stream; this runs
			// on the failure path too.
			try {
				if (osw != null)
					osw.close();
			} catch (Exception ee) {
				log.error("close output stream error!", ee);
			}
		}
	}

	/**
	 * Any non-null "was.install.root" system property is taken to mean WebSphere, which sets
	 * autoDecompress to true; otherwise it is false.
	 */
	private void checkWebContainer() {
		String web = System.getProperty("was.install.root");
		if (web != null) {
			log.info("run in Websphere web container!");
			autoDecompress = true;
		} else
			autoDecompress = false;
	}

	@SuppressWarnings("unused")
	private void dumpMsg(byte[] info) {
		// Writes the bytes to a new file named after the current time in milliseconds; any
		// Throwable is logged rather than propagated.
		try {
			String fileName = "c:/" + System.currentTimeMillis() + ".xml";
			FileOutputStream fos = new FileOutputStream(fileName);
			fos.write(info);
			fos.close();
		} catch (Throwable t) {
			log.error("dump msg error", t);
		}
	}
}
