/*
 * A read-only Gson model: every field has only a getter, so all values come from the JSON keys
 * that match the capitalised field names.
 */
package com.brinerex.hedaplatform.model;

import java.util.List;

/**
 * A patrol task (patrol/tasks, read with Gson). State: 0 pending, 1 in progress, 2 done.
 */
public class XunjListItem {
    private String Id;
    private String Name;
    private String Sn;
    /**
     * Begin is kept as the server's text and is not parsed.
     */
    private String Begin;
    /**
     * State is 0 when the key is missing, which reads the same as pending.
     */
    private int State;
    /**
     * Points is null when the JSON has no Points key.
     */
    private List<XunjPointItem> Points;

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public String getSn() {
        return Sn;
    }

    public String getBegin() {
        return Begin;
    }

    public int getState() {
        return State;
    }

    public List<XunjPointItem> getPoints() {
        return Points;
    }
}
