/*
 * Holds a set of data element definitions keyed by element name, for lookup and scope checks.
 */
package com.oblelix.framework.conf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A complex DataElement container.
 * Contains a group of DataElement definitions, keyed by name.
 *
 */
public class DataContextInfo {

    private Map elementHash = new HashMap(1);

    public DataElementInfo[] getElements() {
        // Order follows the hash map, not the order given to setElements.
        return (DataElementInfo[]) elementHash.values().toArray(new DataElementInfo[0]);
    }

    /**
     * Replaces all elements. Null gives an empty set, and of two elements with the same name the
     * later one wins.
     */
    public void setElements(DataElementInfo[] elements) {
        elementHash = new HashMap(elements != null ? elements.length : 1);
        for (int i = 0; elements != null && i < elements.length; i++) {
            elementHash.put(elements[i].getName(), elements[i]);
        }
    }

    public DataElementInfo getElement(String name) {
        return (DataElementInfo) elementHash.get(name);
    }

    /**
     * True only when an element is stored under this name.
     */
    public boolean isInScope(String name) {
	    if(elementHash.get(name) != null) {
	        return true;
	    }
	    return false;
	}

    public String toString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("Elements:\n");
	    Iterator ite = elementHash.keySet().iterator();
	    while(ite.hasNext()) {
	        sb.append(ite.next().toString());
	        sb.append("\n");
	    }

	    return sb.toString();

	}
}
