package com.brinerex.bi.model;

/**
 * One row of the BI warning list (placeholder rows; the adapter shows nothing from it).
 */
public class WarnItem {
    private int id;
    private String name;
    private String station;
    private String type;
    private String value;
    private String time;

    public WarnItem(int id, String name, String station, String type, String value, String time) {
        this.id = id;
        this.name = name;
        this.station = station;
        this.type = type;
        this.value = value;
        this.time = time;
    }
}
