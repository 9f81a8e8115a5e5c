/*
 * Summary-table row holding a name and five readings, all as strings, with plain getters and
 * setters.
 */
package com.brinerex.hedaplatform.model;

/**
 * 简表实体
 */

public class ScadaListData {
    /**
     * 站点名称
     */
    private String nm = "name";
    /**
     * 压力
     */
    private String yali = "1.0";
    /**
     * 流量
     */
    private String liuliang = "2.0";
    /**
     * 浊度
     */
    private String zhuodu = "3.0";
    /**
     * 雨量
     */
    private String yulv = "4.0";
    /**
     * ph
     */
    private String ph = "5.0";

    /**
     * Keeps the field initializers' fixed strings, so an object built this way reports name "name"
     * and readings "1.0" to "5.0" until they are set.
     */
    public ScadaListData() {
    }


    /**
     * Overwrites all six fields, so passing null leaves that getter returning null instead of its
     * default string.
     */
    public ScadaListData(String nm, String yali, String liuliang, String zhuodu, String yulv, String ph) {
        this.nm = nm;
        this.yali = yali;
        this.liuliang = liuliang;
        this.zhuodu = zhuodu;
        this.yulv = yulv;
        this.ph = ph;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    /**
     * Values are text; convert them with Double.parseDouble before arithmetic, which throws on
     * non-numeric input.
     */
    public String getYali() {
        return yali;
    }

    public void setYali(String yali) {
        this.yali = yali;
    }

    public String getLiuliang() {
        return liuliang;
    }

    public void setLiuliang(String liuliang) {
        this.liuliang = liuliang;
    }

    public String getZhuodu() {
        return zhuodu;
    }

    public void setZhuodu(String zhuodu) {
        this.zhuodu = zhuodu;
    }

    public String getYulv() {
        return yulv;
    }

    public void setYulv(String yulv) {
        this.yulv = yulv;
    }

    public String getPh() {
        return ph;
    }

    public void setPh(String ph) {
        this.ph = ph;
    }
}
