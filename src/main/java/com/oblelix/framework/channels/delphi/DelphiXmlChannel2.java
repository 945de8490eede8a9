/*
 * Turns each request into a framework action and writes the reply as one UTF-8 XML document with a
 * RESPONSE root, a HEAD holding a RESULT element and a BODY. buildActionDataContext finds the
 * action id in a plain or multipart request and builds the request context from that action's
 * definition. presentResult later reads the filled context from the "dms_context" request
 * attribute and writes each output element as a DATA or DATASET node. handleException and
 * presentResult's error branch write SUCCESS="0" with the error_code and error_message request
 * attributes. Both writers gzip the body when the client's Accept-Encoding mentions gzip.
 */
package com.oblelix.framework.channels.delphi;

import com.oblelix.framework.Channel;
import com.oblelix.framework.Framework;
import com.oblelix.framework.conf.ActionInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.conf.PresentationContent;
import com.oblelix.framework.datacontext.DataContext;
import com.oblelix.framework.datacontext.DataElementType;
import com.oblelix.framework.datacontext.HttpRequestDataContext;
import com.oblelix.framework.datacontext.HttpSessionDataContext;
import com.oblelix.framework.datacontext.UnlimitedUpload;
import com.oblelix.framework.exceptions.ActionNotFoundException;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.services.MessageService;
import com.oblelix.po.BeanInfo;
import com.oblelix.po.DataBean;
import com.oblelix.po.DynaBean;
import com.oblelix.po.ObjFormater;
import com.oblelix.po.POFactoryUtil;

import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DelphiXmlChannel2 extends Channel
{
	private static Logger log = LogManager.getLogger(DelphiXmlChannel2.class);

	/**
	 * Any failure while parsing a multipart body becomes FrameException EC-FRM-1011. A missing
	 * action id, or one with no definition in the action repository, raises
	 * ActionNotFoundException.
	 */
	protected DataContext buildActionDataContext(ServletRequest request, ServletResponse response)
			throws FrameException
	{
		UnlimitedUpload uu = null;
		String actionId = null;
		//如果是文件上传方式，把请求包装成UnlimitedUpload。
		if ((request.getContentType() == null)
				|| (request.getContentType().toLowerCase().indexOf("multipart/form-data") < 0))
		{
			actionId = ((HttpServletRequest) request).getParameter("action");
		}
		else
		{
			try
			{
				uu = new UnlimitedUpload((HttpServletRequest) request);
				Object[] objs = uu.getParam("action");
				// Only the first value of a repeated "action" field is used. An empty array leaves
				// actionId null, which ends in the not-found exception below.
				if (objs.length > 0) actionId = (String) objs[0];
			}
			catch (Exception e)
			{
				throw new FrameException("EC-FRM-1011", MessageService.getInstance().getMessage(
						"EC-FRM-1011"), e);
			}
		}
		if (actionId == null)
		{
			log.warn("NOT found action variable!");
			throw new ActionNotFoundException(actionId);
		}
		ActionInfo actionDef = Framework.getActionRepository().getActionDef(actionId);
		if (actionDef == null)
		{
			log.warn("NOT found action define in action depository!");
			throw new ActionNotFoundException(actionId);
		}
		HttpRequestDataContext hrdc = new HttpRequestDataContext(actionDef.getActionContextDef(),
				(HttpServletRequest) request);
		// The parsed upload is handed to the context so that the same multipart parse travels with
		// it. It is null for plain requests.
		hrdc.setUnlimitedUpload(uu);
		return hrdc;
	}

	protected DataContext buildSessionDataContext(ServletRequest request, ServletResponse response)
	{
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// getSession() with no argument creates a session when the request has none, so every call
		// gets a context.
		return new HttpSessionDataContext(this.channelDef.getSessionContextDef(), httpRequest
				.getSession());
	}

	protected void handleException(ServletRequest request, ServletResponse response, String actionId,
			Throwable exception, PresentationContent presentationContent)
			throws FrameException
	{
		// Every failure while writing is logged and swallowed, so this method does not in practice
		// throw the FrameException it declares.
		OutputStreamWriter osw = null;
		try
		{
			String ae = ((HttpServletRequest) request).getHeader("Accept-Encoding");
			// The Content-Encoding header has to be added before anything is written to the output
			// stream, because the response may commit once bytes flow.
			if ((ae != null) && (ae.indexOf("gzip") >= 0))
			{
				response.setContentType("application/xml");
				((HttpServletResponse) response).addHeader("Content-Encoding", "gzip");
				GZIPOutputStream zipOut = new GZIPOutputStream(response.getOutputStream());
				osw = new OutputStreamWriter(zipOut, "UTF-8");
			}
			else
			{
				response.setContentType("application/xml");
				osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
			}

			osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			osw.write("<RESPONSE>\n");
			osw.write("<HEAD>\n");
			osw.write("	<RESULT SUCCESS=\"0\" ");
			// The code goes into the attribute without escaping, while the message below is
			// escaped. A missing attribute prints as the text "null".
			osw.write("MSGCODE=\""
					+ ((String) request.getAttribute("error_code")) + "\" ");
			osw.write("MSG=\""
					+ escape((String) request.getAttribute("error_message"))
					+ "\"/>\n");
			osw.write("</HEAD>\n");
			osw.write("<BODY/>\n");
			osw.write("</RESPONSE>\n");
			// Closing the writer flushes it and, on the gzip path, writes the gzip trailer. The
			// second close in finally has no further effect once the writer is closed.
			osw.close();
		}
		catch (Exception e)
		{
			log.error("Channel HandleException Error!", e);
		}
		finally
		{
			try
			{
				if (osw != null) osw.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	protected void presentResult(ServletRequest request, ServletResponse response, String actionId,
			int returnCode, PresentationContent presentationContent)
			throws FrameException
	{
		OutputStreamWriter osw = null;
		try
		{
			// If the attribute is missing, dc is null and dc.keys() throws. That exception is
			// wrapped below as FrameException EC_FRM-1101.
			DataContext dc = (DataContext) request.getAttribute("dms_context");
			DataElementInfo[] elements = dc.keys();

			Object[] objs = null;
			String ae = ((HttpServletRequest) request).getHeader("Accept-Encoding");
			if ((ae != null) && (ae.indexOf("gzip") >= 0))
			{
				response.setContentType("application/xml");
				((HttpServletResponse) response).addHeader("Content-Encoding", "gzip");
				GZIPOutputStream zipOut = new GZIPOutputStream(response.getOutputStream());
				osw = new OutputStreamWriter(zipOut, "UTF-8");
			}
			else
			{
				response.setContentType("application/xml");
				osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
			}

			osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			osw.write("<RESPONSE>\n");
			String errorCode = (String) request.getAttribute("error_code");
			// A null code, or one that is empty or only whitespace, counts as success. Any other
			// value produces the failure HEAD and an empty BODY.
			if ((errorCode == null) || (errorCode.trim().length() <= 0))
			{
				osw.write("<HEAD>\n");
				osw.write("	<RESULT SUCCESS=\"1\" MSGCODE=\"\" MSG=\"\"/>\n");
				osw.write("</HEAD>\n");
				osw.write("<BODY>\n");
				//输出数据字段
				for (int i = 0; i < elements.length; i++)
				{
					// Only elements marked as output are written. Types not covered by these three
					// branches are skipped without any node.
					if (elements[i].isOutput())
					{
						// Scalar types are read through the context's typed getter inside
						// writeDataElement. Objects and arrays are fetched here and passed on.
						if ((DataElementType.TYPE_STRING == elements[i].getType())
								|| (DataElementType.TYPE_INTEGER == elements[i].getType())
								|| (DataElementType.TYPE_LONG == elements[i].getType())
								|| (DataElementType.TYPE_FLOAT == elements[i].getType())
								|| (DataElementType.TYPE_DOUBLE == elements[i].getType()))
						{
							writeDataElement(osw, dc, elements[i]);
						}
						else if (DataElementType.TYPE_OBJECT == elements[i].getType())
						{
							writeObjectElement(osw, elements[i], dc.getObjValue(elements[i].getName()));
						}
						else if (DataElementType.TYPE_ARRAY == elements[i].getType())
						{
							objs = dc.getArrayValue(elements[i].getName());
							writeArrayElement(osw, elements[i], objs);
						}
					}
				}
				osw.write("</BODY>\n");
			}
			else
			{
				osw.write("<HEAD>\n");
				osw.write("	<RESULT SUCCESS=\"0\" ");
				osw.write("MSGCODE=\"" + errorCode + "\" ");
				osw.write("MSG=\""
						+ escape((String) request.getAttribute("error_message"))
						+ "\"/>\n");
				osw.write("</HEAD>\n");
				osw.write("<BODY/>\n");
			}
			osw.write("</RESPONSE>\n");
		}
		catch (Exception err)
		{
			// Wraps anything thrown while writing, including a missing context, together with the
			// action id for the message.
			throw new FrameException("EC_FRM-1101", MessageService.getInstance().getMessage(
					"EC_FRM-1101", actionId), err);
		}
		finally
		{
			try
			{
				// Runs even after a partial write, so the gzip stream is finished and the output
				// stream is released.
				if (osw != null) osw.close();
			}
			catch (Exception e)
			{
				log.error("close output stream error!", e);
			}
		}
	}

	/**
	 * A null value writes nothing. A DataBean is sent as a one-row DATASET. Any other value
	 * becomes one DATA node whose TYPE comes from the definition, and only String values are
	 * escaped.
	 */
	private void writeObjectElement(OutputStreamWriter osw, DataElementInfo def, Object val)
			throws Exception
	{
		if (val == null) return;
		if (!(val instanceof DataBean))
		{
			osw.write("<DATA NAME=\""
					+ def.getName() + "\" ");
			osw.write("TYPE=\""
					+ def.getType().toString().toUpperCase() + "\" ");
			if ((val instanceof String))
			{
				osw.write("VAL=\"" + escape(val.toString()) + "\"/>\n");
			}
			else
			{
				osw.write("VAL=\"" + val.toString() + "\"/>\n");
			}
		}
		else
		{
			writeArrayElement(osw, def, new Object[] { val });
		}
	}

	/**
	 * The META line and the row writer are both chosen from vals[0] alone, so every element has to
	 * be of the same kind as the first. If the first element is neither a DynaBean nor a DataBean,
	 * beanType stays 0 and an empty DATASET with no META and no rows is written.
	 */
	private void writeArrayElement(OutputStreamWriter osw, DataElementInfo datadef,
			Object[] vals)
			throws Exception
	{
		if ((vals == null) || (vals.length == 0)) return;
		int beanType = 0;
		StringBuffer meta = new StringBuffer();
		if ((vals[0] instanceof DynaBean))
		{
			Iterator ite = ((DynaBean) vals[0]).getNames();
			meta.append("	<META");
			while (ite.hasNext())
			{
				Object key = ite.next();
				Object val = ((DynaBean) vals[0]).get(key);
				// Attribute names are the DynaBean keys as given, and each type is derived from
				// the first row's value by DataElementType.getObjType.
				meta.append(" " + key.toString() + "=\""
						+ DataElementType.getObjType(val).toString().toUpperCase() + "\"");
			}
			meta.append("/>\n");
			beanType = 1;
		}
		else if ((vals[0] instanceof DataBean))
		{
			BeanInfo info = POFactoryUtil.getDataBeanInfo((DataBean) vals[0]);
			meta.append("	<META");
			String type = null;
			for (int i = 0; i < info.getColSize(); i++)
			{
				// A column type of String.class prints as "class java.lang.String", which is
				// uppercased to "CLASS JAVA.LANG.STRING". The substring after the last dot then
				// leaves "STRING" as the META value.
				type = info.getColType(i).toString().toUpperCase();
				meta.append(" " + info.getColName(i).toUpperCase() + "=\""
						+ type.substring(type.lastIndexOf(".") + 1) + "\"");
			}
			meta.append("/>\n");
			beanType = 2;
		}
		osw.write("<DATASET NAME=\"" + datadef.getName() + "\">\n");
		osw.write(meta.toString());
		for (int i = 0; i < vals.length; i++)
		{
			if (beanType == 2)
			{
				osw.write("	" + databean2Xml((DataBean) vals[i]) + "\n");
			}
			else if (beanType == 1)
			{
				osw.write("	" + dynabean2Xml((DynaBean) vals[i]) + "\n");
			}
		}
		osw.write("</DATASET>\n");
	}

	private void writeDataElement(OutputStreamWriter osw, DataContext dc, DataElementInfo datadef)
			throws Exception
	{
		// A null value omits the DATA node entirely rather than writing an empty VAL.
		Object obj = dc.getValue(datadef.getName(), datadef.getType());
		if (obj == null) return;
		osw.write("<DATA NAME=\"" + datadef.getName() + "\" ");
		osw.write("TYPE=\""
				+ datadef.getType().toString().toUpperCase() + "\" ");
		if ((obj instanceof String))
		{
			osw.write("VAL=\"" + escape(obj.toString()) + "\"/>\n");
		}
		else
		{
			osw.write("VAL=\"" + obj.toString() + "\"/>\n");
		}
	}

	/**
	 * 将javaBean转换成XML
	 */
	private static String databean2Xml(DataBean bean) throws Exception
	{
		// Writes one BEAN element whose attributes are the uppercased column names in BeanInfo
		// order. A null column gives an empty attribute, Strings are escaped, Date, Float and
		// Double go through ObjFormater, and any other type is concatenated without escaping.
		StringBuffer sbuf = new StringBuffer();
		BeanInfo info = POFactoryUtil.getDataBeanInfo(bean);
		sbuf.append("<BEAN");
		int size = info.getColSize();
		Object val = null;
		for (int i = 0; i < size; i++)
		{
			try
			{
				val = info.getColVal(bean, i);
				sbuf.append(" " + info.getColName(i).toUpperCase() + "=\"");
				if (val == null)
				{
					sbuf.append("\"");
				}
				else if (info.getColType(i).equals(String.class))
				{
					// The value is fetched again here instead of reusing val, so each non-null
					// column is read twice.
					sbuf.append(escape((String) info.getColVal(bean, i)) + "\"");
				}
				else if (info.getColType(i).equals(Date.class))
				{
					sbuf.append(ObjFormater.dateFormat((Date) info.getColVal(bean, i)) + "\"");
				}
				else if (info.getColType(i).equals(Float.class))
				{
					sbuf.append(ObjFormater.decimalFormat(((Float) info.getColVal(bean, i))
							.floatValue())
							+ "\"");
				}
				else if (info.getColType(i).equals(Double.class))
				{
					sbuf.append(ObjFormater.decimalFormat(((Double) info.getColVal(bean, i))
							.doubleValue())
							+ "\"");
				}
				else
				{
					sbuf.append(info.getColVal(bean, i) + "\"");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// One failing column fails the reply, rather than a row being left out.
				throw e;
			}
		}
		sbuf.append("/>");
		return sbuf.toString();
	}

	private static String dynabean2Xml(DynaBean bean)
	{
		// Unlike databean2Xml, keys keep their original case. Every value other than Date, Float
		// and Double is escaped through toString, numbers included.
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("<BEAN");
		Iterator ite = bean.getNames();
		Object key = null;
		Object val = null;
		while (ite.hasNext())
		{
			key = ite.next();
			val = bean.get(key);
			if (val == null)
			{
				sbuf.append(" " + key + "=\"\"");
			}
			else if ((val instanceof Date))
			{
				sbuf.append(" " + key + "=\"" + ObjFormater.dateFormat((Date) val) + "\"");
			}
			else if ((val instanceof Float))
			{
				sbuf.append(" " + key + "=\""
						+ ObjFormater.decimalFormat(((Float) val).floatValue()) + "\"");
			}
			else if ((val instanceof Double))
			{
				sbuf.append(" " + key + "=\""
						+ ObjFormater.decimalFormat(((Double) val).doubleValue()) + "\"");
			}
			else
			{
				sbuf.append(" " + key + "=\"" + escape(val.toString()) + "\"");
			}
		}
		sbuf.append("/>");
		return sbuf.toString();
	}

	/**
	 * Escapes the five XML special characters for use inside double-quoted attributes; for example
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escape(String tmp)
	{
		// Null and empty strings are returned unchanged. A caller that concatenates the result
		// therefore writes the text "null" for a null input.
		if ((tmp == null) || (tmp.length() == 0)) return tmp;
		StringBuilder sbd = new StringBuilder();
		// Each character is tested once, so an existing "&amp;" in the input becomes "&amp;amp;".
		for (int i = 0; i < tmp.length(); i++)
		{
			if (tmp.charAt(i) == '&')
			{
				sbd.append("&amp;");
			}
			else if (tmp.charAt(i) == '\'')
			{
				sbd.append("&apos;");
			}
			else if (tmp.charAt(i) == '"')
			{
				sbd.append("&quot;");
			}
			else if (tmp.charAt(i) == '>')
			{
				sbd.append("&gt;");
			}
			else if (tmp.charAt(i) == '<')
			{
				sbd.append("&lt;");
			}
			else
			{
				sbd.append(tmp.charAt(i));
			}
		}
		return sbd.toString();
	}
}
