package com.brinerex.hedaplatform.model;

/**
 * A message row; time is in milliseconds.
 */
public class Message {
    private String title;
    private String content;
    private long time;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
