/*
 * Pairs one station with its sensor readings; Station stays null until set.
 */
package com.brinerex.hedaplatform.model;

import java.util.ArrayList;
import java.util.List;

/**
 * scada站点数据实体
 */

public class PumpDataAll {
    private StationInfo Station;
    /**
     * Starts as an empty list, so getSensors returns non-null unless setSensors(null) is called.
     */
    private List<SensorsInfo> Sensors = new ArrayList<>();

    public StationInfo getStation() {
        return Station;
    }

    public void setStation(StationInfo station) {
        Station = station;
    }

    public List<SensorsInfo> getSensors() {
        return Sensors;
    }

    public void setSensors(List<SensorsInfo> sensors) {
        Sensors = sensors;
    }


}
