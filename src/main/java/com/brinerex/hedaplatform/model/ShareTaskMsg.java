/*
 * An xUtils-persisted row for the ShareTaskMsg table that holds the latest work-order notice
 * (message, title, event and its type, creation time) together with an unread count. Callers fill
 * it through setters before saving it. phone, cid, type and eventType can be written but have no
 * getters here.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Stored by xUtils: the last work-order notice, per phone and cid. Created is in Unix seconds.
 */
@Table(name = "ShareTaskMsg")
public class ShareTaskMsg {
    @Column(column = "id")
    @Id
    public int id;
    private String phone;
    private String cid;
    private String msg;
    /**
     * created is Unix seconds stored as text; for example, "1700000000" becomes 1700000000000
     * after parsing it as a long and multiplying by 1000.
     */
    private String created;
    private String type;
    private String title;
    private String event;
    private String eventType;
    /**
     * This field is spelt unreadcount with a lower-case c, unlike the unreadCount fields of the
     * other tables, and its accessors follow that spelling.
     */
    private int unreadcount;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public int getUnreadcount() {
        return unreadcount;
    }

    public void setUnreadcount(int unreadcount) {
        this.unreadcount = unreadcount;
    }
}
