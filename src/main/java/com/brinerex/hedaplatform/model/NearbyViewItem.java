/*
 * Plain bean for one list-icon entry, carrying name, station id, coordinates, time, picture id,
 * zoom text, favourite flag, type, key flag, division names and a sensor list. Every accessor
 * reads or writes one field with no checks. Unlike the patrol point beans it is not Serializable,
 * so it cannot be passed where Serializable is required.
 */
package com.brinerex.hedaplatform.model;

import java.util.List;

/**
 * 巡检列表图标（巡检点、巡检人、没网水库、管线站点）信息
 */

public class NearbyViewItem {
    public String getAZWZ() {
        return AZWZ;
    }
    public void setAZWZ(String AZWZ) {
        this.AZWZ = AZWZ;
    }
    private String AZWZ;
    public boolean  isFav()
    {
        return Fav;
    }
    public void setFav(boolean fav)
    {
        Fav=fav;
    }
    public String getZoom() {
        return Zoom;
    }
    public void setZoom(String zoom) {
        Zoom = zoom;
    }
    private String Zoom;
    /**
     * Fav defaults to false until setFav is called.
     */
    private boolean Fav;
    private String StationId;
    private double CoorY;
    private String Time;
    private int Pic;
    public int getPic()
    {
        return Pic;
    }
    public  void setPic(int pic)
    {
        Pic=pic;
    }

    public String getStationId() {
        return StationId;
    }

    public void setStationId(String stationId) {
        StationId = stationId;
    }

    public double getCoorY() {
        return CoorY;
    }

    public void setCoorY(double coorY) {
        CoorY = coorY;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        Time = time;
    }

    public int getWarnStatus() {
        return WarnStatus;
    }

    public void setWarnStatus(int warnStatus) {
        WarnStatus = warnStatus;
    }
    /*水库名称*/
    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }
    private String name;
    /*类型标识0为信息点，1为水库，2为管县*/
    private  int Ty;

    /**
     * Ty is an int here, while the patrol point beans keep theirs as a String.
     */
    public int getTy() {
        return Ty;
    }

    public void setTy(int ty) {
        Ty = ty;
    }
    /*重点小流域，0为不重点，1为重点*/
    private  int IsKey;

    public int getIsKey() {
        return IsKey;
    }

    public void setIsKey(int isKey) {
        IsKey = isKey;
    }

    /**
     * Has no initializer, so getDivName returns null until setDivName is called; callers must
     * null-check before iterating.
     */
    private List<String> DivName;

    public List<String> getDivName() {
        return DivName;
    }

    public void setDivName(List<String> divName) {
        DivName = divName;
    }

    /**
     * Sensors works the same way: it is null until set, and the list passed in is stored rather
     * than copied.
     */
    private List<SensorsBean> Sensors;

   public void setSensors(List<SensorsBean> Sensors) {
        this.Sensors = Sensors;
    }
    public List<SensorsBean> getSensors() {

        return Sensors;
    }


    public double getCoorX() {
        return CoorX;
    }

    public void setCoorX(double coorX) {
        CoorX = coorX;
    }

    /*经纬度*/
    private double CoorX;
    /*巡检信息点状态*/
    private int WarnStatus;

}
