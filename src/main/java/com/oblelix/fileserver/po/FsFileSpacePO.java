/*
 * Holds one storage space's record, with its app, capacity, current usage, path and enabled flag,
 * as a bean of nullable wrapper fields with getters, setters and XML output through the shared
 * bean utility. FsFileSpacePOFactory reads maxSpace minus currentSapce as free room and changes
 * currentSapce both in memory and in storage.
 */
package com.oblelix.fileserver.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

import java.util.Date;

public class FsFileSpacePO implements DataBean {
    private String spaceId;
    private String appId;
    /**
     * Capacity; room left is this minus currentSapce, and both must be non-null when the factory
     * compares them.
     */
    private Long maxSpace;
    private Long currentSapce;
    private Date createDate;
    private String createBy;
    /**
     * Only spaces with enable=1 are candidates when the factory picks one for an app.
     */
    private Integer enable;
    private String spacePath;

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMaxSpace(Long maxSpace) {
        this.maxSpace = maxSpace;
    }

    public void setCurrentSapce(Long currentSapce) {
        this.currentSapce = currentSapce;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    public void setSpacePath(String spacePath) {
        this.spacePath = spacePath;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getMaxSpace() {
        return maxSpace;
    }

    public Long getCurrentSapce() {
        return currentSapce;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getCreateBy() {
        return createBy;
    }

    public Integer getEnable() {
        return enable;
    }

    public String getSpacePath() {
        return spacePath;
    }
    public String toXMLString() {
        return POFactoryUtil.beanToXmlString(this) ;
    }
}
