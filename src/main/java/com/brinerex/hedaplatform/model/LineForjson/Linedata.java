package com.brinerex.hedaplatform.model.LineForjson;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference lines of a chart series (sent to the chart page with Gson).
 */
public class Linedata {
    private boolean show = true;
    private boolean isAnimation;
    private List<WarnLineData> data = new ArrayList<>();

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setIsAnimation(boolean isAnimation) {
        this.isAnimation = isAnimation;
    }

    public List<WarnLineData> getData() {
        return data;
    }

    public void setData(List<WarnLineData> data) {
        this.data = data;
    }
}
