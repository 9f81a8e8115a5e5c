/*
 * An xUtils-persisted row for the ReceiveMsg table that carries the event, its type and name, the
 * message text, the station it concerns (stName, stSensor, stId, stSn) and an unread count.
 * Callers fill it through setters before saving it. phone, cid and MsgFrom can be written but have
 * no getters here.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Stored by xUtils: a system message (alarm or command-centre text), one row per event, phone
 * and cid. Created is in Unix seconds.
 */
@Table(name = "ReceiveMsg")
public class ReceiveMsg {
    @Column(column = "id")
    @Id
    public int id;
    private String phone;
    private String cid;
    /**
     * Because nId starts with a lower-case n, its accessors are getnId and setnId.
     */
    private String nId;
    /**
     * Name, Type, MsgFrom, Created and Event are capitalised while the later fields are not, and
     * the field names are kept exactly as they are.
     */
    private String Name;
    private String Type;
    private String MsgFrom;
    /**
     * Created is text holding Unix seconds, so turning it into Java milliseconds means parsing it
     * and multiplying by 1000; for example, "1700000000" becomes 1700000000000.
     */
    private String Created;
    private String Event;
    /**
     * eventType is stored separately from Event, and both are free strings with no check on their
     * values.
     */
    private String eventType;
    private String message;
    private String stName;
    private String stSensor;
    private String stId;
    private String stSn;
    /**
     * Starts at 0 and only changes through setUnreadCount.
     */
    private int unreadCount;
    /** Only named in TaskMainActivity's query (orderBy "startTime"); nothing sets it. */
    private String startTime;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getnId() {
        return nId;
    }

    public void setnId(String nId) {
        this.nId = nId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public void setMsgFrom(String msgFrom) {
        MsgFrom = msgFrom;
    }

    public String getCreated() {
        return Created;
    }

    public void setCreated(String created) {
        Created = created;
    }

    public String getEvent() {
        return Event;
    }

    public void setEvent(String event) {
        Event = event;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStName() {
        return stName;
    }

    public void setStName(String stName) {
        this.stName = stName;
    }

    public String getStSensor() {
        return stSensor;
    }

    public void setStSensor(String stSensor) {
        this.stSensor = stSensor;
    }

    public String getStId() {
        return stId;
    }

    public void setStId(String stId) {
        this.stId = stId;
    }

    public String getStSn() {
        return stSn;
    }

    public void setStSn(String stSn) {
        this.stSn = stSn;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
