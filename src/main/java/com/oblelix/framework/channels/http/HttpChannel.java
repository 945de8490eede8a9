/*
 * Builds the per-request data context for a browser call, checks the request fields against the
 * action's rules, and sends the browser on to the page the framework picked.
 * buildActionDataContext reads the action ID from a plain or multipart request, looks up its
 * definition, runs validate and wraps the request. A multipart body is parsed once into an
 * UnlimitedUpload, which both validate and the context use. Results and errors both end in
 * present, which forwards or redirects.
 */
package com.oblelix.framework.channels.http;

import com.oblelix.framework.Channel;
import com.oblelix.framework.Framework;
import com.oblelix.framework.channels.http.validation.ActionElement;
import com.oblelix.framework.channels.http.validation.DataElement;
import com.oblelix.framework.channels.http.validation.ValidConfigManager;
import com.oblelix.framework.channels.http.validation.ValidationCheckFailException;
import com.oblelix.framework.conf.ActionInfo;
import com.oblelix.framework.conf.PresentationContent;
import com.oblelix.framework.datacontext.DataContext;
import com.oblelix.framework.datacontext.HttpRequestDataContext;
import com.oblelix.framework.datacontext.HttpSessionDataContext;
import com.oblelix.framework.datacontext.UnlimitedUpload;
import com.oblelix.framework.exceptions.ActionNotFoundException;
import com.oblelix.framework.exceptions.FrameException;
import com.oblelix.framework.services.MessageService;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Channel for browsers: the request is checked against the validation rules of its action, and
 * the result is presented by forwarding or redirecting to a page (JSP).
 */
public class HttpChannel extends Channel implements HttpChannelConstant {
	private static Logger log = LogManager.getLogger(HttpChannel.class);

	/**
	 * getSession() with no argument creates a session when the request has none, so every call
	 * gets a session context.
	 */
	protected DataContext buildSessionDataContext(ServletRequest request, ServletResponse response) {
		return new HttpSessionDataContext(channelDef.getSessionContextDef(),
				((HttpServletRequest) request).getSession());
	}

	protected DataContext buildActionDataContext(ServletRequest request, ServletResponse response)
			throws FrameException {
		UnlimitedUpload uu = null;
		String actionId = null;
		// Plain requests read action from the parameters. Multipart ones are parsed by
		// UnlimitedUpload and use its first action value, and any parse failure becomes
		// EC-FRM-1011.
		if ((request.getContentType() == null)
				|| (request.getContentType().toLowerCase().indexOf("multipart/form-data") < 0)) {
			actionId = request.getParameter("action");
		} else {
			try {
				uu = new UnlimitedUpload((HttpServletRequest) request);
				Object[] objs = uu.getParam("action");
				if (objs.length > 0) actionId = (String) objs[0];
			} catch (Exception e) {
				throw new FrameException("EC-FRM-1011", MessageService.getInstance().getMessage("EC-FRM-1011"), e);
			}
		}
		if (actionId == null || actionId.trim().length() == 0) {
			throw new FrameException(EC_HTTP_ACTION_MISSING,
					MessageService.getInstance().getMessage(MSG_HTTP_ACTION_MISSING), null);
		}
		ActionInfo actionDef = Framework.getActionRepository().getActionDef(actionId);
		if (actionDef == null) {
			log.warn("NOT found action define in action depository!");
			throw new ActionNotFoundException(actionId);
		}
		// Validation runs before the context is built, so a failing request never reaches the
		// action. An action with no rules gets no checks.
		validate(request, uu, ValidConfigManager.getInstance().getActionElement(actionId));

		HttpRequestDataContext hrdc = new HttpRequestDataContext(actionDef.getActionContextDef(),
				(HttpServletRequest) request);
		// Hands the already parsed upload to the context; it stays null for plain requests.
		hrdc.setUnlimitedUpload(uu);
		return hrdc;
	}

	/**
	 * Applies each DataElement rule of the action: required, not_null, max_length, pattern, and
	 * is_array (every value is checked, not only the first).
	 */
	private void validate(ServletRequest request, UnlimitedUpload uu, ActionElement rules)
			throws ValidationCheckFailException {
		if (rules == null) return;
		for (Object obj : rules.getDataElementList()) {
			DataElement de = (DataElement) obj;
			Object[] vals = uu != null ? uu.getParam(de.getName()) : request.getParameterValues(de.getName());
			if (vals == null) vals = new Object[0];
			// Unless is_array is true, only the first value is checked: name=a&name=bb checks just
			// a.
			if (!"true".equalsIgnoreCase(de.getIs_array()) && vals.length > 1) {
				vals = new Object[] { vals[0] };
			}
			// Required fails only on zero values. Each rule after that is tested per value, and
			// the loop stops at the first failure.
			boolean ok = vals.length > 0 || !"true".equalsIgnoreCase(de.getRequired());
			for (int i = 0; ok && i < vals.length; i++) {
				String val = vals[i] == null ? "" : vals[i].toString();
				// Blank rules are skipped. not_null rejects whitespace-only text. max_length
				// compares the untrimmed length, so with 3 the value abcd (4) fails. pattern must
				// match the whole value and is not applied to an empty one.
				ok = !("true".equalsIgnoreCase(de.getNot_null()) && val.trim().length() == 0)
						&& (isBlank(de.getMax_length()) || val.length() <= Integer.parseInt(de.getMax_length().trim()))
						&& (isBlank(de.getPattern()) || val.length() == 0 || val.matches(de.getPattern()));
			}
			if (!ok) {
				String name = isBlank(de.getDisplay_name()) ? de.getName() : de.getDisplay_name();
				throw new ValidationCheckFailException(EC_HTTP_VALIDATION_CHECK_FAIL,
						MessageService.getInstance().getMessage(MSG_HTTP_VALIDATION_CHECK_FAIL, name));
			}
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	protected void presentResult(ServletRequest request, ServletResponse response, String actionId,
			int forwardCode, PresentationContent content) throws FrameException {
		present(request, response, content);
	}

	/**
	 * The error_code and error_message request attributes are set by Channel before this runs.
	 */
	protected void handleException(ServletRequest request, ServletResponse response, String actionId,
			Throwable t, PresentationContent content) throws FrameException {
		present(request, response, content);
	}

	private void present(ServletRequest request, ServletResponse response, PresentationContent content)
			throws DMSPresentJSPException {
		if (content == null) {
			throw new DMSPresentJSPException(null, null, true);
		}
		try {
			// Only the method redirect, in any case, redirects, and the target is prefixed by the
			// context path: /shop plus /done.jsp gives /shop/done.jsp. Any other method, null
			// included, forwards to content as is.
			if ("redirect".equalsIgnoreCase(content.getMethod())) {
				((HttpServletResponse) response).sendRedirect(
						((HttpServletRequest) request).getContextPath() + content.getContent());
			} else {
				request.getRequestDispatcher(content.getContent()).forward(request, response);
			}
		} catch (Exception e) {
			throw new DMSPresentJSPException(content.getMethod(), content.getContent(), e);
		}
	}
}
