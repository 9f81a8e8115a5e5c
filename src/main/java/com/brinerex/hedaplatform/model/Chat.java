/*
 * Holds one chat message whose six values are all set once in the constructor and never changed
 * afterwards, since the class has no setters.
 */
package com.brinerex.hedaplatform.model;

/**
 * One chat bubble. from is 1 for the other party, 2 for the user's own message.
 */
public class Chat {
    private String content;
    private int from;
    private String time;
    private String name;
    /**
     * There is no getter for group.
     */
    private String group;
    private String messageuid;

    /**
     * Stores the arguments exactly as given, with no null or range checks, so from is not limited
     * to 1 or 2.
     */
    public Chat(String content, int from, String time, String name, String group, String messageuid) {
        this.content = content;
        this.from = from;
        this.time = time;
        this.name = name;
        this.group = group;
        this.messageuid = messageuid;
    }

    public String getContent() {
        return content;
    }

    public int getFrom() {
        return from;
    }

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getMessageuid() {
        return messageuid;
    }
}
