package com.brinerex.hedaplatform.model.LineForjson;

/**
 * One reference line of a chart series (sent to the chart page with Gson).
 */
public class WarnLineData {
    private String name;
    private String value;
    private String color;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
