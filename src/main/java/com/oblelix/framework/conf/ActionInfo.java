/*
 * Holds one action's configuration: id, description, implementing class, concurrency flag, an
 * ordered list of steps, and presentations keyed by return code with "*" as fallback. Its data
 * context definition is rebuilt when set so that it always contains the framework default
 * variables, such as action id, connection, error code and message, exception, forward code and
 * transaction.
 */
package com.oblelix.framework.conf;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ActionInfo {
	private String id;

	private String decription;

	private DataContextInfo actionContextDef = null;

	private Class actionClass;

	private boolean allowConcurrent;

	private Map presentations = new HashMap();

	private LinkedList actSteps = new LinkedList();

	/**
	 * Shared by all instances, filled once in the static block and keyed by element name; each
	 * setActionContextDef copies it.
	 */
	private static Map defDatas = new HashMap();

	static {
		defDatas.put(DataElementInfo.FRM_DEFVAR_ACTION_ID.getName(),
				DataElementInfo.FRM_DEFVAR_ACTION_ID);

		defDatas.put(DataElementInfo.FRM_DEFVAR_CONNECTION.getName(),
				DataElementInfo.FRM_DEFVAR_CONNECTION);

		defDatas.put(DataElementInfo.FRM_DEFVAR_ERROR_CODE.getName(),
				DataElementInfo.FRM_DEFVAR_ERROR_CODE);

		defDatas.put(DataElementInfo.FRM_DEFVAR_ERROR_MESSAGE.getName(),
				DataElementInfo.FRM_DEFVAR_ERROR_MESSAGE);

		defDatas.put(DataElementInfo.FRM_DEFVAR_EXCEPTION.getName(),
				DataElementInfo.FRM_DEFVAR_EXCEPTION);

		defDatas.put(DataElementInfo.FRM_DEFVAR_FORWARD_CODE.getName(),
				DataElementInfo.FRM_DEFVAR_FORWARD_CODE);

		defDatas.put(DataElementInfo.FRM_DEFVAR_TRANSACTION.getName(),
				DataElementInfo.FRM_DEFVAR_TRANSACTION);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDecription(String decription) {
		this.decription = decription;
	}

	public String getDecription() {
		return decription;
	}

	public Class getActionClass() {
		return actionClass;
	}

	public void setActionClass(Class actionClass) {
		this.actionClass = actionClass;
	}

	public boolean isAllowConcurrent() {
		return allowConcurrent;
	}

	public void setAllowConcurrent(boolean allowConcurrent) {
		this.allowConcurrent = allowConcurrent;
	}

	public DataContextInfo getActionContextDef() {
		return actionContextDef;
	}

	/**
	 * Builds a new definition instead of keeping the argument, which must not be null. It starts
	 * from the defaults and adds configured elements only when their name is unused. So a
	 * configured element named like a default is dropped, and among duplicates the first one wins.
	 * The resulting element order follows HashMap iteration, not configuration order.
	 */
	public void setActionContextDef(DataContextInfo dataContextDef) {
		DataContextInfo newDef = new DataContextInfo();

		Map datas = new HashMap();
		datas.putAll(defDatas);

		DataElementInfo[] eles = dataContextDef.getElements();

		if (eles == null || eles.length == 0) {

		} else {
			for (int i = 0; i < eles.length; i++) {
				if (!datas.containsKey(eles[i].getName())) {
					datas.put(eles[i].getName(), eles[i]);
				}
			}
		}

		newDef.setElements((DataElementInfo[]) datas.values().toArray(
				new DataElementInfo[0]));

		actionContextDef = newDef;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("ActionInfo:\n");
		sb.append("id=").append(id).append("\n");
		sb.append("desc=").append(decription).append("\n");
		// Requires actionClass to be set before toString is called.
		sb.append("classname=").append(actionClass.getName()).append("\n");
		sb.append("allowConcurrent=").append(allowConcurrent).append("\n");
		sb.append("actionDataContextDef:\n").append(actionContextDef);

		return sb.toString();
	}

	/**
	 * Looks up the code as a decimal string, e.g. 3 becomes "3"; with no such entry it falls back
	 * to "*", and returns null if that is absent too.
	 */
	public PresentationContent getDestByForwardCode(int retCode) {
		if (presentations.get(String.valueOf(retCode)) != null)
			return (PresentationContent) presentations.get(String
					.valueOf(retCode));
		else
			return (PresentationContent) presentations.get("*");
	}

	public void addActionPresentation(String retCode, PresentationContent pc) {
		// Adding the same retCode again replaces the earlier presentation.
		presentations.put(retCode, pc);
	}

	public void addActionStepDef(ActionStepInfo as) {
		actSteps.addLast(as);
	}

	/**
	 * Indexes are 1-based: 1 returns the first step added, while 0, negatives or values above the
	 * size return null.
	 */
	public ActionStepInfo getActionStepByIdx(int i) {
		if (i <= 0 || i > actSteps.size())
			return null;
		else {
			return (ActionStepInfo) actSteps.get(i - 1);
		}
	}

	public int getActionStepSize() {
		return actSteps.size();
	}
}
