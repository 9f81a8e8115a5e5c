/*
 * Describes one map layer, with an id, name, type, colour, icon and an array of position strings,
 * mapped by xUtils to the WaterLayerInfo table with an int id key. Objects are built either empty,
 * to be filled field by field, or through the six-argument constructor, and the accessors store
 * and return values unchanged.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "WaterLayerInfo")
public class WaterLayerInfo
{
    @Column(column = "id")
    @Id
    public int id;

    /**
     * Leaves every field null and id at 0, ready for the setters.
     */
    public WaterLayerInfo()
    {
    }

    /**
     * The argument order puts layer_pos third, before type, colour and icon, which differs from
     * the field order below.
     */
    public WaterLayerInfo(String layer_id, String layer_name, String[] layer_pos, String layer_type, String layer_color, String layer_icon)
    {
        this.layer_id = layer_id;
        this.layer_name = layer_name;
        // The caller's array is kept by reference, not copied, so later changes to it show in this
        // object.
        this.layer_pos = layer_pos;
        this.layer_type = layer_type;
        this.layer_color = layer_color;
        this.layer_icon = layer_icon;
    }

    private String layer_id;
    private String layer_name;
    private String layer_type;
    private String layer_color;
    private String layer_icon;
    private String[] layer_pos;

    public String getLayer_id()
    {
        return layer_id;
    }

    public void setLayer_id(String layer_id)
    {
        this.layer_id = layer_id;
    }

    public String getLayer_name()
    {
        return layer_name;
    }

    public void setLayer_name(String layer_name)
    {
        this.layer_name = layer_name;
    }

    public String getLayer_type()
    {
        return layer_type;
    }

    public void setLayer_type(String layer_type)
    {
        this.layer_type = layer_type;
    }

    public String getLayer_color()
    {
        return layer_color;
    }

    public void setLayer_color(String layer_color)
    {
        this.layer_color = layer_color;
    }

    public String getLayer_icon()
    {
        return layer_icon;
    }

    public void setLayer_icon(String layer_icon)
    {
        this.layer_icon = layer_icon;
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes this object.
     */
    public String[] getLayer_pos() {
        return layer_pos;
    }

    public void setLayer_pos(String[] layer_pos) {
        this.layer_pos = layer_pos;
    }
}
