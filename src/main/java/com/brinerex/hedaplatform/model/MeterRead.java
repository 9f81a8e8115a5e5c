package com.brinerex.hedaplatform.model;

/**
 * A water meter to read (meter list replies, read with Gson).
 */
public class MeterRead {
    private String meterId;
    private String sn;
    private String name;
    private String lastReader;
    private String lastDate;

    public String getMeterId() {
        return meterId;
    }

    public String getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public String getLastReader() {
        return lastReader;
    }

    public String getLastDate() {
        return lastDate;
    }
}
