/*
 * Gson fills this address-book entry by matching the capitalised field names to the JSON keys, so
 * renaming a field stops that key from being read. Most fields also have setters, so an entry can
 * be built or edited by hand.
 */
package com.brinerex.hedaplatform.model;

/**
 * One person of the address book (maillist.json "User" entries, read with Gson).
 */
public class Contact {
    /**
     * Id has no setter, so it only ever holds what the parser put there.
     */
    private String Id;
    private String Name;
    private String Mobi;
    private String Short;
    private String Tel;
    private String Duty;
    /**
     * DutyId has no setter and stays 0 when the JSON does not carry it.
     */
    private int DutyId;
    private String Email;
    private String Icon;
    /**
     * Active is read as a nested UserStatus object from the Active key, and null when that key is
     * absent.
     */
    private UserStatus Active;

    /**
     * This no-argument constructor lets Gson create the object, and every field stays null or 0
     * until it is filled.
     */
    public Contact() {
    }

    /**
     * Builds an entry with only a name, so every other field stays null and DutyId stays 0.
     */
    public Contact(String name) {
        Name = name;
    }

    public String getId() {
        return Id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getMobi() {
        return Mobi;
    }

    public void setMobi(String mobi) {
        Mobi = mobi;
    }

    public String getShort() {
        return Short;
    }

    public void setShort(String aShort) {
        Short = aShort;
    }

    public String getTel() {
        return Tel;
    }

    public void setTel(String tel) {
        Tel = tel;
    }

    public String getDuty() {
        return Duty;
    }

    public void setDuty(String duty) {
        Duty = duty;
    }

    public int getDutyId() {
        return DutyId;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getIcon() {
        return Icon;
    }

    public void setIcon(String icon) {
        Icon = icon;
    }

    public UserStatus getActive() {
        return Active;
    }
}
