/*
 * Holds a service's id, its implementing class name as text, and the name-to-value parameter map
 * built by ConfigParser.parseService, stored as given.
 */
package com.oblelix.framework.conf;

import java.util.Map;

public class ServiceInfo {

    private String id;

    private String impClass;

	private Map Params;



    public String getId() {
        return id;
    }

    public String getImpClass() {
        return impClass;
    }

    public void setId(String string) {
        id = string;
    }

    public void setImpClass(String string) {
        impClass = string;
    }

    public Map getParams() {
        return Params;
    }

    public void setParams(Map map) {
        Params = map;
    }

}
