/*
 * Gson builds this chat group from JSON whose keys match the capitalised field names. Only Name
 * and Users have setters, so Id, Owner and Created come from the parsed reply alone.
 */
package com.brinerex.hedaplatform.model;

/**
 * A chat group (group/query.json, read with Gson). Created is in Unix seconds.
 */
public class GroupListItem {
    private String Id;
    private String Name;
    private String Owner;
    /**
     * getUsers returns this same array, so changing its elements changes this object too.
     */
    private String[] Users;
    /**
     * Created is kept as text, so it has to be parsed before it can be used as a time.
     */
    private String Created;

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getOwner() {
        return Owner;
    }

    public String[] getUsers() {
        return Users;
    }

    public void setUsers(String[] users) {
        Users = users;
    }

    public String getCreated() {
        return Created;
    }
}
