/*
 * Plain bean of three nullable properties (id, name, version) with getters and setters; its XML
 * form comes from POFactoryUtil.beanToXmlString, which is handed the whole bean.
 */
package com.oblelix.test.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

/** Test PO (table ITEM) with an Integer version, for POFactory.updateByVer. */
public class ItemPO implements DataBean {
    private Long id;
    private String name;
    /**
     * An Integer here, whereas LockItemPO keeps its version as a Long.
     */
    private Integer ver;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getVer() { return ver; }
    public void setVer(Integer ver) { this.ver = ver; }

    public String toXMLString() {
        return POFactoryUtil.beanToXmlString(this);
    }
}
