/*
 * Mutable list-row model that callers fill field by field through setters and the list reads back
 * through getters. Every field except headportrait can be read this way, since headportrait has no
 * getter.
 */
package com.brinerex.hedaplatform.model;

/**
 * One row of the message list (a chat, a group, alarms, work orders or version notes).
 */
public class MessageTopic {
    /**
     * type is a free string that tells which kind of row this is, and it is not checked here.
     */
    private String type;
    private String from;
    private String fromId;
    private String content;
    /**
     * time is held as display text, not as a number.
     */
    private String time;
    private String event;
    private String headportrait;
    /**
     * unread starts at 0 and only changes when a caller sets it.
     */
    private int unread;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setHeadportrait(String headportrait) {
        this.headportrait = headportrait;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }
}
