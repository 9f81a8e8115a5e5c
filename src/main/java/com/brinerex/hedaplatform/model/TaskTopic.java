/*
 * A plain work-order row that callers build through setters. read has a getter but no setter, so
 * it keeps its false default unless a parser fills it by reflection.
 */
package com.brinerex.hedaplatform.model;

/**
 * One work-order row of the task list.
 */
public class TaskTopic {
    private String id;
    private String eventType;
    /**
     * created is held as text, and nothing here parses it.
     */
    private String created;
    private String message;
    private boolean read;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * This getter is named getRead rather than isRead, so tools that look for isRead will not find
     * it.
     */
    public boolean getRead() {
        return read;
    }
}
