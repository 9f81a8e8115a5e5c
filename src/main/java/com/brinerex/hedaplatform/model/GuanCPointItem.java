/*
 * Serializable bean holding one entry of the patrol list, with names, department, position text,
 * coordinates, radii, warning status, distance and timestamps. It has no logic beyond getters and
 * setters, and each of them reads or writes one field directly. It declares no serialVersionUID,
 * so Java derives one from the class shape. Adding, removing or renaming fields therefore makes
 * earlier serialized instances unreadable.
 */
package com.brinerex.hedaplatform.model;

import java.io.Serializable;

/**
 * 巡检列表图标（巡检点、巡检人）信息
 */

public class GuanCPointItem implements Serializable {
    public String getStatus()
    {
        return status;
    }
    public void setStatus(String status)
    {
        this.status=status;
    }
    public double getCoorY() {
        return CoorY;
    }

    public void setCoorY(double coorY) {
        CoorY = coorY;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark=remark;
    }
/*移动最后一次更新时间*/
    private int changed;
    /**
     * Defaults to -1 rather than 0, so getDistance returns -1 until setDistance is called.
     */
    private float distance=-1;
    public String getNm()
    {
        return nm;
    }

    public void setNm(String nm)
    {
        this.nm=nm;
    }
    private String nm;
 /*巡检人名*/
    private String observer;
    public String getObserver()
    {
        return observer;
    }

    public void setObserver(String observer)
    {
        this.observer=observer;
    }

    private String cid;
    public  String getCid()
    {
        return cid;
    }
    public  void setCid(String cid)
    {
        this.cid=cid;
    }
 /*巡检点名*/
    private String cnm;
    public String getDep() {
        return dep;
    }
    public void setDep(String dep) {
        this.dep = dep;
    }

    private String dep;
    /**
     * The radius is kept as text, so it must be parsed before it can be compared with the float
     * distance.
     */
    public String getValidradius() {
        return validradius;
    }
    public void setValidradius(String validradius) {
        this.validradius = validradius;
    }

    /*有效半径（米）*/
    private String validradius;
    public String getPos() {

        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }
    private String pos;

    /**
     * created and changed are int values passed through unchanged; nothing here converts them.
     */
    public int getCreated() {

        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }
    private int created;

    public double getCoorX() {

        return CoorX;
    }

    public void setCoorX(double coorX) {

        CoorX = coorX;
    }

    /*备注*/
    private String remark;
    private String status;
    /**
     * CoorX and CoorY are doubles held apart from the pos string, and neither setter syncs one
     * with the other.
     */
    private double CoorX;
    private double CoorY;
    /*点状态:正常Nml=0 ，越界>0*/
    private int WarnStatus;
    /**
     * PointStatus is a plain flag independent of WarnStatus; neither setter changes the other.
     */
    private boolean  PointStatus;
    public  boolean  isPointStatus(){
        return PointStatus;
    }
    public void setPointStatus(boolean pointStatus)
    {
        PointStatus=pointStatus;
    }
    public String getCnm() {
        return cnm;
    }
    public void setCnm(String cnm) {
        this.cnm = cnm;
    }
    public int getWarnStatus()
    {
        return WarnStatus;
    }

    public void setWarnStatus(int warnStatus) {
        WarnStatus = warnStatus;
    }
    /*通知半径（米）*/
    private String noticeradius;
    public String getNoticeradius() {
        return noticeradius;
    }
    public void setNoticeradius(String noticeradius) {
        this.noticeradius = noticeradius;
    }
    /*ID*/
    private String _id;
    public String get_id() {
        return _id;
    }
    public void set_id(String _id) {
        this._id = _id;
    }
    /**
     * Ty is held as a String, unlike the int Ty of NearbyViewItem, so it is compared as text.
     */
    private String Ty;/*类型0巡检点，1巡检人*/
    public String getTy() {
        return Ty;
    }

    public void setTy(String ty) {
        Ty = ty;
    }

    public int getChanged() {
        return changed;
    }

    public void setChanged(int changed) {
        this.changed = changed;
    }
    private String fn;
    public String getFn() {
        return fn;
    }
    public void setFn(String fn) {
        this.fn = fn;
    }
     private int w;
    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
