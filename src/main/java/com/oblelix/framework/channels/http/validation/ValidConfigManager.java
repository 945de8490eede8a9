/*
 * Singleton that loads the validation XML config and indexes its action elements by action_id, so
 * callers can find the DataElement rules for an action. init must run first; until then lookups
 * return null. The config and the map are static and shared by all callers.
 */
package com.oblelix.framework.channels.http.validation;

import com.oblelix.framework.exceptions.ConfigException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ValidConfigManager {
	private static ValidConfigManager manager = null;
	private static ValidationConfig validationConfig = null;
	/**
	 * init never clears this map, so loading again overwrites entries with the same action_id and
	 * keeps the others.
	 */
	private  static HashMap actionMap = new HashMap();

    private ValidConfigManager() {

    }

    public static synchronized ValidConfigManager getInstance() {
        if (manager == null) {
            manager = new ValidConfigManager();
        }
        return manager;
    }

    public void init(File configFile) throws ConfigException {
        try {
            validationConfig = ValidationConfigUnmarshaller.unmarshal(configFile);
            initActions();
        } catch (IOException ex) {
            throw new ConfigException("frm.msg.ConfigException", ex);
        }
    }
   
    private static void initActions() {
        Collection coll = validationConfig.getActionElementList();
        Iterator iter = coll.iterator();
        while (iter.hasNext()) {
        	ActionElement actionDataContextDef = (ActionElement) iter.next();
            // A duplicate action_id replaces the earlier element, so the last one in the file
            // wins.
            actionMap.put(actionDataContextDef.getAction_id(),actionDataContextDef);
        }
    }
    
    public ActionElement getActionElement(String actionId) {
    	return (ActionElement) actionMap.get(actionId);
    }
    
    public HashMap getActionMap()
    {
        // Returns the shared map itself, so changes by a caller affect every later lookup.
        return actionMap;
    }
	
}
