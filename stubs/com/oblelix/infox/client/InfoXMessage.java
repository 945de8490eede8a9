/*
 * Stand-in for the InfoX messaging product's client, whose client and server can't be had here:
 * the message bean, with the members the DE driver and the InfoX channel use.
 */
package com.oblelix.infox.client;

import java.io.Serializable;

public class InfoXMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String domain;
    private String source;
    private String destination;
    private String application;
    private String appType;
    private String businessCode1;
    private String businessCode2;
    private String businessCode3;
    private String businessCode4;
    private String businessCode5;
    private int priority;
    private int rollbackcount;
    private byte[] content;

    public String getId() { return id; }
    void setId(String id) { this.id = id; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getDestination() { return destination; }
    public void setDestination(String destination) { this.destination = destination; }
    public String getApplication() { return application; }
    public void setApplication(String application) { this.application = application; }
    public String getAppType() { return appType; }
    public void setAppType(String appType) { this.appType = appType; }
    public String getBusinessCode1() { return businessCode1; }
    public void setBusinessCode1(String code) { this.businessCode1 = code; }
    public String getBusinessCode2() { return businessCode2; }
    public void setBusinessCode2(String code) { this.businessCode2 = code; }
    public String getBusinessCode3() { return businessCode3; }
    public void setBusinessCode3(String code) { this.businessCode3 = code; }
    public String getBusinessCode4() { return businessCode4; }
    public void setBusinessCode4(String code) { this.businessCode4 = code; }
    public String getBusinessCode5() { return businessCode5; }
    public void setBusinessCode5(String code) { this.businessCode5 = code; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    /** How often the message was rolled back after a receive. */
    public int getRollbackcount() { return rollbackcount; }
    void setRollbackcount(int count) { this.rollbackcount = count; }
    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }
}
