/*
 * Plain bean with the same three nullable properties as ItemPO except that the version is a Long;
 * toXMLString hands the whole bean to POFactoryUtil.beanToXmlString.
 */
package com.oblelix.test.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

/** Test PO (table LOCK_ITEM) with a Long version, for POFactory.lockByVersion. */
public class LockItemPO implements DataBean {
    private Long id;
    private String name;
    private Long ver;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Long getVer() { return ver; }
    public void setVer(Long ver) { this.ver = ver; }

    public String toXMLString() {
        return POFactoryUtil.beanToXmlString(this);
    }
}
