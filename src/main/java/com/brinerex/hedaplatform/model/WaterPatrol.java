/*
 * Holds one patrol record: an enterprise and a unit, each by id and name, a remark, and an array
 * of patrol item ids, mapped by xUtils to the WaterPatrol table with an int id key. The only
 * constructor takes every field except id, which it leaves at 0. No no-argument constructor is
 * declared.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "WaterPatrol")
public class WaterPatrol
{
    @Column(column = "id")
    @Id
    public int id;

    public WaterPatrol(String xc_id, String xc_name, String xc_xo_id, String xc_xo_name, String xc_remark, String[] items)
    {
        this.xc_id = xc_id;
        this.xc_name = xc_name;
        this.xc_xo_id = xc_xo_id;
        this.xc_xo_name = xc_xo_name;
        this.xc_remark = xc_remark;
        // The caller's array is stored by reference, not copied, so later changes to it show in
        // this record.
        this.items = items;
    }

    /*
    xc_id: '企业ID'；
    xc_name: '企业名称'；
    xc_xo_id : '单位Id'；
    xc_xo_name: '单位名称'；
    xc_remark: '备注'；
    xc_items : [物联Token]: '巡查项Id'；
     */

    private String xc_id;
    private String xc_name;
    private String xc_xo_id;
    private String xc_xo_name;
    private String xc_remark;
    private String[] items;

    public String getXc_id()
    {
        return xc_id;
    }

    public void setXc_id(String xc_id)
    {
        this.xc_id = xc_id;
    }

    public String getXc_name()
    {
        return xc_name;
    }

    public void setXc_name(String xc_name)
    {
        this.xc_name = xc_name;
    }

    public String getXc_xo_id()
    {
        return xc_xo_id;
    }

    public void setXc_xo_id(String xc_xo_id)
    {
        this.xc_xo_id = xc_xo_id;
    }

    public String getXc_xo_name()
    {
        return xc_xo_name;
    }

    public void setXc_xo_name(String xc_xo_name)
    {
        this.xc_xo_name = xc_xo_name;
    }

    public String getXc_remark()
    {
        return xc_remark;
    }

    public void setXc_remark(String xc_remark)
    {
        this.xc_remark = xc_remark;
    }

    /**
     * Returns the stored array itself; a null array passed to the constructor comes back as null.
     */
    public String[] getItems() {
        return items;
    }

    public void setItems(String[] items) {
        this.items = items;
    }
}
