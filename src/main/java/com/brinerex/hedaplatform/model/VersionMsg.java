/*
 * Holds one version-history entry: a version string with its creation time, message text and read
 * flag, mapped by xUtils to the VersionMsg table.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Description:
 * 版本信息历史
 */
@Table(name = "VersionMsg")
public class VersionMsg {

    private String Created; //创建时间

    public String getCreated() {
        return Created;
    }

    public void setCreated(String created) {
        Created = created;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private String message; // 内容

    public Boolean getIsRead() {
        return isRead;
    }

    /**
     * Named setRead while the getter is getIsRead; isRead is a Boolean wrapper, so it may be null.
     */
    public void setRead(Boolean read) {
        isRead = read;
    }

    private Boolean isRead;

    /**
     * sversion is the primary key, so each version string identifies one row.
     */
    @Id
    private String sversion; //版本号

    public String getSversion() {
        return sversion;
    }

    public void setSversion(String sversion) {
        this.sversion = sversion;
    }

    /**
     * 构造函数
     * @param sversion
     */
    public VersionMsg(String sversion,String created, Boolean isRead) {
        // This constructor does not set message, which stays null until setMessage is called.
        this.sversion = sversion;
        Created = created;
        this.isRead = isRead;
    }

    public VersionMsg() {

    }
}
