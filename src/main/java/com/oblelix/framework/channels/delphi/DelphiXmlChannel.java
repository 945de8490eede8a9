/*
 * Framework channel that serves Delphi clients with XML. Session data comes from the HTTP session,
 * and action data is built from the request after the action id is read from either a multipart
 * upload or a plain parameter. presentResult writes a UTF-8 XML response: either a success result
 * followed by every output element, or a failed result with code and message. handleException
 * writes only the failure block. DelphiStreamChannel reuses the context building here and replaces
 * presentResult with a binary format.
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
import com.oblelix.po.DataBean;

import java.io.OutputStreamWriter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * XML格式的DELPHI Channel
 * 
 */
public class DelphiXmlChannel extends Channel {
    private static Logger log = LogManager.getLogger(DelphiXmlChannel.class);

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.oblelix.framework.Channel#buildSessionDataContext(javax.servlet
     * .ServletRequest, javax.servlet.ServletResponse)
     */
    protected DataContext buildSessionDataContext(ServletRequest request,
            ServletResponse response) {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Uses the session context definition of the channel config inherited from Channel.
        return new HttpSessionDataContext(channelDef.getSessionContextDef(),
                httpRequest.getSession());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.oblelix.framework.Channel#buildActionDataContext(javax.servlet
     * .ServletRequest, javax.servlet.ServletResponse)
     */
    protected DataContext buildActionDataContext(ServletRequest request,
            ServletResponse response) throws FrameException {
        UnlimitedUpload uu = null;
        String actionId = null;

        // The content type is matched case-insensitively as a substring, so values with a boundary
        // suffix still count as multipart.
        if ((request.getContentType() != null)
                && (request.getContentType().toLowerCase().indexOf(
                        "multipart/form-data") >= 0)) {

            try {
                // For a multipart body the action id comes from the parsed upload's "action"
                // parameter; any parse failure becomes EC-FRM-1011.
                uu = new UnlimitedUpload((HttpServletRequest) request);
                Object[] objs = uu.getParam("action");
                if (objs.length > 0) {
                    actionId = (String) objs[0];
                }
            } catch (Exception e) {
                throw new FrameException("EC-FRM-1011", MessageService
                        .getInstance().getMessage("EC-FRM-1011"), e);
            }

        } else {

            actionId = ((HttpServletRequest) request).getParameter("action");
        }

        // Both a missing action id and an id without a definition end in ActionNotFoundException.
        if (actionId == null) {
            log.warn("NOT found action variable!");
            throw new ActionNotFoundException(actionId); // action is empty
        }

        ActionInfo actionDef = Framework.getActionRepository()
                .getActionDef(actionId);

        if (actionDef == null) {
            log.warn("NOT found action define in action depository!");
            throw new ActionNotFoundException(actionId); // action not found
        }

        HttpRequestDataContext hrdc = new HttpRequestDataContext(actionDef
                .getActionContextDef(), (HttpServletRequest) request);
        // The upload is null for non-multipart requests and is passed on for later access to
        // uploaded parts.
        hrdc.setUnlimitedUpload(uu);

        return hrdc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.oblelix.framework.Channel#presentResult(javax.servlet.ServletRequest
     * , javax.servlet.ServletResponse, java.lang.String, int,
     * com.oblelix.framework.conf.PresentationContent)
     */
    protected void presentResult(ServletRequest request,
            ServletResponse response, String actionId, int returnCode,
            PresentationContent presentationContent) throws FrameException {
        OutputStreamWriter osw = null;

        try {
            // Output values come from the DataContext stored under "dms_context".
            DataContext dc = (DataContext) request.getAttribute("dms_context");
            DataElementInfo[] elements = dc.keys();

            response.setContentType("application/xml");

            osw = new OutputStreamWriter(response.getOutputStream(), "UTF-8");

            osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            osw.write("<response>\n");

            // 判断是否有错误代码
            String errorCode = (String) request.getAttribute("error_code");

            // A null or blank error code counts as success.
            if ((errorCode == null) || (errorCode.trim().length() <= 0)) {
                osw.write("<result>success</result>\n");

                for (int i = 0; i < elements.length; i++) {

                    if (!elements[i].isOutput())
                        continue;

                    // Scalar types go through writeDataElement, objects through
                    // writeObjectElement, and arrays element by element; other types are skipped.
                    if ((DataElementType.TYPE_STRING == elements[i].getType())
                            || (DataElementType.TYPE_INTEGER == elements[i]
                                    .getType())
                            || (DataElementType.TYPE_LONG == elements[i]
                                    .getType())
                            || (DataElementType.TYPE_FLOAT == elements[i]
                                    .getType())
                            || (DataElementType.TYPE_DOUBLE == elements[i]
                                    .getType())) {

                        writeDataElement(osw, dc, elements[i]);

                    } else if (DataElementType.TYPE_OBJECT == elements[i]
                            .getType()) {

                        writeObjectElement(osw, elements[i].getName(), dc
                                .getObjValue(elements[i].getName()));

                    } else if (DataElementType.TYPE_ARRAY == elements[i]
                            .getType()) {

                        // Each array item is written as its own element under the array's name,
                        // and a null array writes nothing.
                        Object[] objs = dc.getArrayValue(elements[i].getName());
                        if (objs != null) {

                            for (int idx = 0; idx < objs.length; idx++) {
                                writeObjectElement(osw, elements[i].getName(),
                                        objs[idx]);
                            }
                        }
                    }
                }

            } else {
                osw.write("<result>failed</result>\n");
                osw.write("<errorcode>" + errorCode.trim() + "</errorcode>\n");
                // The message is written as plain text, not CDATA, and a null attribute appears as
                // the text "null" through string concatenation.
                osw.write("<errmsg>" + request.getAttribute("error_message")
                        + "</errmsg>\n");
            }

            osw.write("</response>\n");
        } catch (Exception err) {
            throw new FrameException("EC_FRM-1101", MessageService
                    .getInstance().getMessage("EC_FRM-1101", actionId), err);

        } finally {

            try {
                if (osw != null) {
                    // Closing the writer flushes its buffered characters to the response.
                    osw.close();
                }
            } catch (Exception e) {
                log.error("close output stream error!", e);
            }
        }
    }

    private void writeObjectElement(OutputStreamWriter osw, String name,
            Object val) throws Exception {
        // A DataBean renders its own XML; any other value goes in a CDATA element named after the
        // data element, and null gives an empty one.
        if ((val != null) && (val instanceof DataBean)) {
            osw.write(((DataBean) val).toXMLString());
        } else {
            osw.write("<" + name + "><![CDATA[");
            if (val != null)
                osw.write(val.toString());
            osw.write("]]></" + name + ">\n");
        }
    }

    private void writeDataElement(OutputStreamWriter osw, DataContext dc,
            DataElementInfo datadef) throws Exception {
        // The value is nested inside two tags of the same name; for example, count = 5 gives
        // <count>, then <count><![CDATA[5]]></count>, then </count>.
        osw.write("<" + datadef.getName() + ">\n");

        osw.write("<" + datadef.getName() + "><![CDATA[");
        Object obj = dc.getValue(datadef.getName(), datadef.getType());
        if (obj != null)
            osw.write(obj.toString());
        osw.write("]]></" + datadef.getName() + ">\n");

        osw.write("</" + datadef.getName() + ">\n");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.oblelix.framework.Channel#handleException(javax.servlet.ServletRequest
     * , javax.servlet.ServletResponse, java.lang.String, java.lang.Throwable,
     * com.oblelix.framework.conf.PresentationContent)
     */
    protected void handleException(ServletRequest request,
            ServletResponse response, String actionId, Throwable exception,
            PresentationContent presentationContent) throws FrameException {
        try {

            // The content type is set before the writer is opened and anything is written.
            response.setContentType("application/xml");

            OutputStreamWriter osw = new OutputStreamWriter(response
                    .getOutputStream(), "UTF-8");

            osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            osw.write("<response>\n");

            // 判断是否有错误代码
            String errorCode = (String) request.getAttribute("error_code");

            osw.write("<result>failed</result>\n");
            // Any failure here, including a missing error_code attribute, is only logged and not
            // rethrown.
            osw.write("<errorcode>" + errorCode.trim() + "</errorcode>\n");
            osw.write("<errmsg>" + request.getAttribute("error_message")
                    + "</errmsg>\n");

            osw.write("</response>\n");
            osw.close();

        } catch (Exception e) {
            log.error("Channel HandleException Error!", e);
        }
    }
}
