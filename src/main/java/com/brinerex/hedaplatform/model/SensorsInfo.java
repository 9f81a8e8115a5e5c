/*
 * Serializable bean for one sensor point, with type names and ids, object id, value, level,
 * reference, unit, alarm type, count and time, all kept as strings except Count. Time is the only
 * field with conversion: setTime turns null or empty input into "0", and getTime parses the text
 * into a double.
 */
package com.brinerex.hedaplatform.model;

import java.io.Serializable;

/**
 * 点位信息
 */
public class SensorsInfo implements Serializable {
    private String AlarmType;
    private String DType;
    private String ObjId;
    private String Time;
    private String SType;
    private String Type;
    private String Unit;
    private String STypeId;
    private String DTypeId;
    private String Val;
    private String Level;
    private String Ref;
    private int Count;

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        Count = count;
    }

    public String getSTypeId() {
        return STypeId;
    }

    public void setSTypeId(String STypeId) {
        this.STypeId = STypeId;
    }

    public String getDTypeId() {
        return DTypeId;
    }

    public void setDTypeId(String DTypeId) {
        this.DTypeId = DTypeId;
    }

    /**
     * Val stays text; no numeric check is made when it is set or read.
     */
    public String getVal() {
        return Val;
    }

    public void setVal(String val) {
        Val = val;
    }

    public String getLevel() {
        return Level;
    }

    public void setLevel(String level) {
        Level = level;
    }

    public String getRef() {
        return Ref;
    }

    public void setRef(String ref) {
        Ref = ref;
    }

    public String getAlarmType() {
        return AlarmType;
    }

    public void setAlarmType(String alarmType) {
        AlarmType = alarmType;
    }

    public String getDType() {
        return DType;
    }

    public void setDType(String DType) {
        this.DType = DType;
    }

    public String getObjId() {
        return ObjId;
    }

    public void setObjId(String objId) {
        ObjId = objId;
    }

    /**
     * Returns 0 for null or empty text and otherwise uses Double.parseDouble, so "1.5E3" gives
     * 1500.0 and non-numeric text throws NumberFormatException.
     */
    public double getTime() {
        // Time may be unset when filled without the setter
        if (Time == null || "".equals(Time)) {
            return 0d;
        } else {
            return Double.parseDouble(Time);
        }


    }

    public void setTime(String time) {
        // Stores "0" for null or empty input, so setTime("") followed by getTime() yields 0.0 by
        // parsing; other text is kept as is and checked only when read.
        Time = time == null || "".equals(time) ? "0" : time;
    }

    public String getSType() {
        return SType;
    }

    public void setSType(String SType) {
        this.SType = SType;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getUnit() {
        return Unit;
    }

    public void setUnit(String unit) {
        Unit = unit;
    }
}
