/*
 * Holds one stored file's record as a bean of nullable wrapper fields, read and written through
 * plain getters and setters and turned into XML by the shared bean utility. FsFileInfoPOFactory
 * builds these beans both as lookup keys, filling only fileId, appId and fileOwner, and as update
 * values, filling only needDelete, so any field left unset stays null rather than taking a
 * default.
 */
package com.oblelix.fileserver.po;

import com.oblelix.po.DataBean;
import com.oblelix.po.POFactoryUtil;

import java.util.Date;

/**
 * 文件信息
 */
public class FsFileInfoPO implements DataBean {
    private Long fileId;
    private String fileName;
    /**
     * Summed per space as file_length by FsFileSpacePOFactory to recompute a space's usage, so it
     * shares the unit of maxSpace and of the fileSize arguments there.
     */
    private Long fileLength;
    private String fileRelationPath;
    private Date fileInvalidDate;
    private Date fileCreateDate;
    private String fileOwner;
    /**
     * Holds the spaceId of the space this file counts against; the usage sum filters on it as
     * file_space_id.
     */
    private String fileSpaceId;
    private String appId;
    /**
     * Set to 1 by FsFileInfoPOFactory.deleteByPriKey when deletion is deferred, instead of
     * removing the row.
     */
    private Integer needDelete;
    private String fileDiskName;

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileLength(Long fileLength) {
        this.fileLength = fileLength;
    }

    public void setFileRelationPath(String fileRelationPath) {
        this.fileRelationPath = fileRelationPath;
    }

    public void setFileInvalidDate(Date fileInvalidDate) {
        this.fileInvalidDate = fileInvalidDate;
    }

    public void setFileCreateDate(Date fileCreateDate) {
        this.fileCreateDate = fileCreateDate;
    }

    public void setFileOwner(String fileOwner) {
        this.fileOwner = fileOwner;
    }

    public void setFileSpaceId(String fileSpaceId) {
        this.fileSpaceId = fileSpaceId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setNeedDelete(Integer needDelete) {
        this.needDelete = needDelete;
    }

    public void setFileDiskName(String fileDiskName) {
        this.fileDiskName = fileDiskName;
    }

    public Long getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public Long getFileLength() {
        return fileLength;
    }

    public String getFileRelationPath() {
        return fileRelationPath;
    }

    public Date getFileInvalidDate() {
        return fileInvalidDate;
    }

    public Date getFileCreateDate() {
        return fileCreateDate;
    }

    public String getFileOwner() {
        return fileOwner;
    }

    public String getFileSpaceId() {
        return fileSpaceId;
    }

    public String getAppId() {
        return appId;
    }

    public Integer getNeedDelete() {
        return needDelete;
    }

    public String getFileDiskName() {
        return fileDiskName;
    }

    public String toXMLString() {
        return POFactoryUtil.beanToXmlString(this);
    }
}
