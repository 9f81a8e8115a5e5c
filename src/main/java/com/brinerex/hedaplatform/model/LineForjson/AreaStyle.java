package com.brinerex.hedaplatform.model.LineForjson;

/**
 * Area fill of a chart series (sent to the chart page with Gson).
 */
public class AreaStyle {
    private boolean show = true;

    public void setShow(boolean show) {
        this.show = show;
    }
}
