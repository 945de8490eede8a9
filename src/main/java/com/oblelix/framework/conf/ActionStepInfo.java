/*
 * Describes one step of an action: an id, the Action class to instantiate, a map from id to an
 * action string filled by addOnDoItem, and a separate onOtherDo string.
 */
package com.oblelix.framework.conf;

import com.oblelix.framework.Action;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ActionStepInfo {
	private static Logger logger = LogManager.getLogger(ActionStepInfo.class);

	private String id;

	private Class actionClass;

	private Map onDo = new HashMap(3);

	private String onOtherDo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Class getActionClass() {
		return actionClass;
	}

	public void setActionClass(Class actionClass) {
		this.actionClass = actionClass;
	}

	public String getOnDoItem(String id) {
		// Returns null for an id that was never added.
		return (String) onDo.get(id);
	}

	public void addOnDoItem(String id, String act) {
		onDo.put(id, act);
	}

	public String getOnOtherDo() {
		return onOtherDo;
	}

	public void setOnOtherDo(String onOtherDo) {
		this.onOtherDo = onOtherDo;
	}

    /**
     * Creates a new instance on each call through the no-argument constructor. A failed creation
     * or cast is logged and returns null, so callers must handle null.
     */
    public Action getAction() {
        try {
            return (Action)actionClass.newInstance();
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            return null;
        }
    }
}
