package com.brinerex.hedaplatform.model.LineForjson;

/**
 * One line of a chart, handed to the chart page as Gson JSON. data holds one value per x label.
 */
public class Series {
    private String sensorName;
    private String[] data;
    private String[] color;
    private Linedata markLine = new Linedata();
    private AreaStyle areaStyle = new AreaStyle();

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public String[] getData() {
        return data;
    }

    public void setData(String[] data) {
        this.data = data;
    }

    public void setColor(String[] color) {
        this.color = color;
    }

    public Linedata getMarkLine() {
        return markLine;
    }

    public void setMarkLine(Linedata markLine) {
        this.markLine = markLine;
    }

    public AreaStyle getAreaStyle() {
        return areaStyle;
    }

    public void setAreaStyle(AreaStyle areaStyle) {
        this.areaStyle = areaStyle;
    }
}
