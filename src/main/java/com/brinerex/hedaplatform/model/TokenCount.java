/*
 * Holds one token record together with its account, app and URL settings, mapped by xUtils to the
 * TokenCount table with an int id key. Every field is a String except id, orderNo and the two
 * flags. Each value goes in and out through plain getters and setters with no checks, so null,
 * empty or any other text passes through unchanged. Several fields are declared below the
 * accessors that use them.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "TokenCount")
public class TokenCount {
    /**
     * Primary key column named id for the xUtils table mapping; it has no accessors, so callers
     * read and write it directly as a public field.
     */
    @Column(column = "id")
    @Id
    public int id;
    private String Name;
    private String Cid;
    private String Mid;
    private String Token;
    private String Sn;
    private String Exp;
    private String Domain;
    private String Phone;
    private String hideContact; // 隐藏联系人模块
    private String hideMenu; // 隐藏菜单模块
    private String menuColumn; // 菜单权限

    public String getHideContact() {
        return hideContact;
    }

    public void setHideContact(String hideContact) {
        this.hideContact = hideContact;
    }

    public String getHideMenu() {
        return hideMenu;
    }

    public void setHideMenu(String hideMenu) {
        this.hideMenu = hideMenu;
    }

    public String getMenuColumn() {
        return menuColumn;
    }

    public void setMenuColumn(String menuColumn) {
        this.menuColumn = menuColumn;
    }

    public String getImplUrl() {
        return implUrl;
    }

    public void setImplUrl(String implUrl) {
        this.implUrl = implUrl;
    }

    /**
     * Declared after its accessors; field order in Java does not change behaviour, so the
     * accessors above still work on this field.
     */
    private String implUrl;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getCid() {
        return Cid;
    }

    public void setCid(String cid) {
        Cid = cid;
    }

    public String getMid() {
        return Mid;
    }

    public void setMid(String mid) {
        Mid = mid;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getSn() {
        return Sn;
    }

    public void setSn(String sn) {
        Sn = sn;
    }

    public String getExp() {
        return Exp;
    }

    public void setExp(String exp) {
        Exp = exp;
    }

    public String getDomain() {
        return Domain;
    }

    public void setDomain(String domain) {
        Domain = domain;
    }

    public String getParentName() {
        return ParentName;
    }

    public void setParentName(String parentName) {
        ParentName = parentName;
    }

    public String getParentcId() {
        return ParentcId;
    }

    public void setParentcId(String parentcId) {
        ParentcId = parentcId;
    }

    private String ParentName;
    private String ParentcId;
    /**
     * Starts false and changes only through setIschecked; isnative has no initializer, so it also
     * starts false as a Java boolean default.
     */
    private boolean ischecked = false;
    private boolean isnative;


    public String getAppId() {
        return AppId;
    }

    public void setAppId(String appId) {
        AppId = appId;
    }

    private String AppId;

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        AppName = appName;
    }

    private String AppName;
    /**
     * A plain int, so an unset orderNo reads as 0 rather than null, unlike the String fields.
     */
    private int  orderNo;

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public String getExts() {
        return exts;
    }

    public void setExts(String exts) {
        this.exts = exts;
    }

    private String exts;

    /**
     * The getter uses the field name, isnative(), while the setter is setIsnative, so this pair
     * does not follow the isX/setX bean naming; ischecked() follows the same pattern.
     */
    public boolean isnative() {
        return isnative;
    }

    public void setIsnative(boolean isnative) {
        this.isnative = isnative;
    }

    public boolean ischecked() {
        return ischecked;
    }

    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }

    public String getAppurl() {
        return appurl;
    }

    public void setAppurl(String appurl) {
        this.appurl = appurl;
    }

    private String appurl;

    public String getAppurl_lan() {
        return appurl_lan;
    }

    public void setAppurl_lan(String appurl_lan) {
        this.appurl_lan = appurl_lan;
    }

    /**
     * appurl_lan and doman_lan are kept apart from appurl and Domain; nothing here links one value
     * to the other or derives one from the other.
     */
    private String appurl_lan;

    public String getDoman_lan() {
        return doman_lan;
    }

    public void setDoman_lan(String doman_lan) {
        this.doman_lan = doman_lan;
    }

    private String doman_lan;
}
