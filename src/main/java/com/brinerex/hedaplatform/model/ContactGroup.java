package com.brinerex.hedaplatform.model;

/**
 * One department of the address book; user is the JSON text of its Contact array.
 */
public class ContactGroup {
    private String department;
    private String user;
    private boolean isexpand;

    public ContactGroup(String department, String user) {
        this.department = department;
        this.user = user;
    }

    public String getDepartment() {
        return department;
    }

    public String getUser() {
        return user;
    }

    public boolean isexpand() {
        return isexpand;
    }

    public void setIsexpand(boolean isexpand) {
        this.isexpand = isexpand;
    }
}
