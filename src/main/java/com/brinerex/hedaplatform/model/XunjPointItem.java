/*
 * Carries one patrol point, with names, coordinates, radii, status values and a list of attached
 * objects. It implements Serializable, and so does its inner Objs class, so the whole object graph
 * can be serialized. Fields are plain values with getters and setters, except distance, which
 * starts at -1, and objs, which starts as an empty list.
 */
package com.brinerex.hedaplatform.model;

import java.io.Serializable;
import java.util.ArrayList;

public class XunjPointItem implements Serializable {

    private int created;
    private String noticeradius;
    private String validradius;
    private String cnm;
    private int changed;
    private String _id;
    private String cid;
    private String Ty;
    /**
     * CoorX and CoorY are doubles, so an unset coordinate reads as 0.0, while the radii stay
     * Strings and are never parsed here.
     */
    private double CoorY;
    private double CoorX;
    private int WarnStatus;
    private String nm;
    private boolean PointStatus;
    private String pos;
    /**
     * Starts as an empty list, so getObjs returns non-null unless setObjs is given null; setObjs
     * replaces the list rather than copying into it.
     */
    private ArrayList<Objs> objs = new ArrayList<>();
    /**
     * No code here computes a distance; it stays -1 until setDistance is called.
     */
    private float distance = -1;

    public double getCoorY() {
        return CoorY;
    }

    public void setCoorY(double coorY) {
        CoorY = coorY;
    }

    public int getChanged() {
        return changed;
    }

    public void setChanged(int changed) {
        this.changed = changed;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getValidradius() {
        return validradius;
    }

    public void setValidradius(String validradius) {
        this.validradius = validradius;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public int getCreated() {
        return created;
    }

    public void setCreated(int created) {
        this.created = created;
    }

    public double getCoorX() {
        return CoorX;
    }

    public void setCoorX(double coorX) {
        CoorX = coorX;
    }

    public String getCnm() {
        return cnm;
    }

    public void setCnm(String cnm) {
        this.cnm = cnm;
    }

    public String getTy() {
        return Ty;
    }

    public void setTy(String ty) {
        Ty = ty;
    }

    public int getWarnStatus() {
        return WarnStatus;
    }

    public void setWarnStatus(int warnStatus) {
        WarnStatus = warnStatus;
    }

    public boolean isPointStatus() {
        return PointStatus;
    }

    public void setPointStatus(boolean pointStatus) {
        PointStatus = pointStatus;
    }


    public String getNoticeradius() {
        return noticeradius;
    }

    public void setNoticeradius(String noticeradius) {
        this.noticeradius = noticeradius;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public ArrayList<Objs> getObjs() {
        return objs;
    }

    public void setObjs(ArrayList<Objs> objs) {
        this.objs = objs;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * A non-static inner class, so each Objs holds a reference to its enclosing XunjPointItem and
     * can only be created through one; serializing an Objs also serializes that enclosing item.
     */
    public class Objs implements Serializable {
        private String id;
        private String nm;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getNm() {
            return nm;
        }

        public void setNm(String nm) {
            this.nm = nm;
        }
    }

}
