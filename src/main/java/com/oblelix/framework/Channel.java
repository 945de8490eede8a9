/*
 * Base for request entry points: a subclass supplies how session and action data are built from
 * the servlet request and how results and errors are rendered, while process fixes the order of
 * steps. Each request gets a DMSDataContext layering system, channel, session and action data,
 * runs through preProcess and ActionExecutor, and is forwarded to the destination chosen by its
 * return_code. The channel-level data is built once in initialize from configured defaults and
 * handed to every request's context, so initialize must run before process.
 */
package com.oblelix.framework;

import com.oblelix.framework.conf.ChannelInfo;
import com.oblelix.framework.conf.DataContextInfo;
import com.oblelix.framework.conf.DataElementInfo;
import com.oblelix.framework.conf.PresentationContent;
import com.oblelix.framework.datacontext.ActionContext;
import com.oblelix.framework.datacontext.DMSDataContext;
import com.oblelix.framework.datacontext.DataContext;
import com.oblelix.framework.datacontext.DataContextImpl;
import com.oblelix.framework.datacontext.DataElementType;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.exceptions.FrameRuntimeException;
import com.oblelix.framework.services.MessageService;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class Channel {
    private static Logger logger =
            LogManager.getLogger(Channel.class);

    protected ChannelInfo channelDef;
    private DataContext channelContext = null;


    public void initialize(ChannelInfo channelDef) {
        this.channelDef = channelDef;
        channelContext = new DataContextImpl(channelDef.getChannelContextDef());
        DataContextInfo def = channelDef.getChannelContextDef();
        DataElementInfo[] des = def.getElements();
        for (int i = 0; i < des.length; i++) {
            // Each element's default string is cast to its declared type before storing, so
            // defaults enter the context typed rather than as raw text.
            channelContext.setValue(des[i].getName(), des[i].getType(), DataElementType.castStringByType(des[i].getDefaultValue(), des[i].getType()));
        }
    }

    public final void process(ServletRequest request, ServletResponse response) {
        String actionId = null;

        long excTime = System.currentTimeMillis();
        ActionContext actionContext = new ActionContext();

        try {
            DMSDataContext dmsDataContext = buildDataContext(request, response);
            actionContext.setDmsDataContext(dmsDataContext);
            preProcess(actionContext);
            // ActionExecutor catches whatever the action throws, so an action failure does not
            // reach the catch below; it comes back as an error in the context and is still
            // presented through the normal forward path.
            ActionExecutor.executeAction(this, actionContext);
            request.setAttribute("dms_context", dmsDataContext);
            int forwardCode = dmsDataContext.getIntValue("return_code");
            actionId = actionContext.getActionID();

            PresentationContent content = Framework.getActionRepository().
                    getActionDef(actionId).getDestByForwardCode(forwardCode);
            // A forward code with no entry in the action's definition falls back to the channel's
            // content keyed by the code as text, e.g. code 2 looks up "2".
            if (content == null) {
                content = channelDef.getPresentationContent(String.valueOf(forwardCode));
            }
            presentResult(request, response, actionId, forwardCode, content);
            logger.info(MessageService.getInstance().getMessage("MSG_FRM_ACTION_EXCUTETIME", actionId, Long.toString(System.currentTimeMillis() - excTime)));
        } catch (Exception t) {
            logger.error(t.getMessage(), t);
            request.setAttribute("exception", t);
            request.setAttribute("error_message", t.getMessage());
            if (t instanceof FrameException) {
                request.setAttribute("error_code", ((FrameException) t).getErrCode());
            } else if (t instanceof FrameRuntimeException) {
                request.setAttribute("error_code", ((FrameRuntimeException) t).getErrCode());
            } else {
                request.setAttribute("error_code", "EC-FRM-1000");
                request.setAttribute("error_message", MessageService.getInstance().getMessage("EC-FRM-1000"));
            }
            PresentationContent content = channelDef.getExceptionDest();
            try {
                handleException(request, response, actionId, t, content);
            } catch (Throwable e1) {
                logger.error("Present exception error!", e1);
            }


        } finally {
            // Runs for every request, whether or not an exception occurred.
            postProcess(actionContext);
        }

    }

    protected void postProcess(ActionContext actionContext) {

        //ActionContext后续事件

    }


    protected int preProcess(ActionContext atx) throws FrameException {

        //ActionContext前续事件

        return 1;

    }

    protected DMSDataContext buildDataContext(ServletRequest request, ServletResponse response) throws FrameException {
        DMSDataContext dmsDataContext = new DMSDataContext();
        dmsDataContext.setSystemDataContext(Framework.getSystemDataContext());
        dmsDataContext.setChannelDataContext(channelContext);
        dmsDataContext.setSessionDataContext(buildSessionDataContext(request, response));
        dmsDataContext.setActionDataContext(buildActionDataContext(request, response));
        return dmsDataContext;

    }

    protected abstract DataContext buildSessionDataContext(ServletRequest request, ServletResponse response);

    protected abstract DataContext buildActionDataContext(ServletRequest request, ServletResponse response) throws FrameException;

    protected abstract void presentResult(ServletRequest request, ServletResponse response, String actionId, int forwardCode, PresentationContent content) throws FrameException;

    protected abstract void handleException(ServletRequest request, ServletResponse response, String actionId, Throwable t, PresentationContent content) throws FrameException;

    public ChannelInfo getChannelDef() {
        return channelDef;
    }

}
