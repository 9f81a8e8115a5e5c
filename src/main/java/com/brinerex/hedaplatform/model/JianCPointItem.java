/*
 * Serializable bean describing one check item for a patrol sign-in, with identifiers, name,
 * template text, requirement, frequency, department, position text, coordinates, radius, warning
 * status and distance. Each accessor reads or writes a single field with no checks or conversion.
 * No serialVersionUID is declared, so any change to the field set alters the derived one and
 * breaks reading of earlier serialized copies.
 */
package com.brinerex.hedaplatform.model;

import java.io.Serializable;

/**
 * 巡检任务签到检查项
 */

public class JianCPointItem implements Serializable {
    private String cid;
    public  String getCid()
    {
        return cid;
    }
    public  void setCid(String cid)
    {
        this.cid=cid;
    }
    /**
     * Frequency is stored as text and never parsed in this class.
     */
    private String fo_frequency;

    public String getFo_sn() {
        return fo_sn;
    }

    public void setFo_sn(String fo_sn) {
        this.fo_sn = fo_sn;
    }

    private String fo_sn;
    /*最后一次更新时间*/
    private int changed;
    /**
     * Starts at -1, so getDistance yields -1 for an item whose distance was never set.
     */
    private float distance=-1;
    public String getFo_template() {
        return fo_template;
    }

    public void setFo_template(String fo_template) {
        this.fo_template = fo_template;
    }

    /*检查描述*/
    private String fo_template;
    public String getFo_name() {
        return fo_name;
    }

    public void setFo_name(String fo_name) {
        this.fo_name = fo_name;
    }

    /*检查项名称*/
    private String fo_name;
    /**
     * Held as an int and returned unchanged; no unit conversion is done here.
     */
    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    /*创建时间毫秒数*/
    private int created;
    public String getFo_pos() {
        return fo_pos;
    }

    public void setFo_pos(String fo_pos) {
        this.fo_pos = fo_pos;
    }

    private String fo_pos;
    /**
     * Returns an empty string, not null, when never set, because the field is initialized to "";
     * every other String field here starts as null.
     */
    public String getValidradius() {
        return validradius;
    }

    public void setValidradius(String validradius) {
        this.validradius = validradius;
    }
    /*经纬度*/
    private double CoorX;
    /**
     * The coordinates are doubles stored separately from fo_pos, and setting one never updates the
     * other.
     */
    private double CoorY;

    public double getCoorX() {
        return CoorX;
    }

    public void setCoorX(double coorX) {
        CoorX = coorX;
    }
    public double getCoorY() {
        return CoorY;
    }
    public void setCoorY(double coorY) {
        CoorY = coorY;
    }
    /*0巡检点，1巡检人*/private String Ty;
    public String getTy() {
        return Ty;
    }
    public void setTy(String ty) {
        Ty = ty;
    }
    private int WarnStatus;
    public int getWarnStatus() {
        return WarnStatus;
    }
    public void setWarnStatus(int warnStatus) {
        WarnStatus = warnStatus;
    }
    /*ID*/
    private String _id;
    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getFo_frequency() {
        return fo_frequency;
    }

    public void setFo_frequency(String fo_frequency) {
        this.fo_frequency = fo_frequency;
    }

    public String getFo_requirement() {
        return fo_requirement;
    }

    public void setFo_requirement(String fo_requirement) {
        this.fo_requirement = fo_requirement;
    }

    /*检查要求*/
    private String fo_requirement;
    /**
     * PointStatus is a plain flag; setting WarnStatus does not change it.
     */
    private boolean  PointStatus;
    public  boolean  isPointStatus(){
        return PointStatus;
    }
    public void setPointStatus(boolean pointStatus)
    {
        PointStatus=pointStatus;
    }
    /*有效偏差（米）*/private String validradius="";

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    private String fo_dep;
    public String getFo_dep() {
        return fo_dep;
    }

    public void setFo_dep(String fo_dep) {
        this.fo_dep = fo_dep;
    }
}
