/*
 * An xUtils-persisted row for the PersonChat table that holds a one-to-one chat's last message,
 * its sender, the time and the unread count. It mirrors GroupItem without the group fields. phone
 * and cid have setters but no getters.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Stored by xUtils: the last message of a one-to-one chat, per phone and cid.
 */
@Table(name = "PersonChat")
public class PersonChat {
    @Column(column = "id")
    @Id
    public int id;
    private String phone;
    private String cid;
    private String chatMan;
    private String chatManId;
    private String message;
    /**
     * time is stored as plain text and is neither parsed nor validated here.
     */
    private String time;
    /**
     * Starts at 0, and nothing here increments it, so the caller that saves the row sets the whole
     * count.
     */
    private int unreadCount;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getChatMan() {
        return chatMan;
    }

    public void setChatMan(String chatMan) {
        this.chatMan = chatMan;
    }

    public String getChatManId() {
        return chatManId;
    }

    public void setChatManId(String chatManId) {
        this.chatManId = chatManId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
