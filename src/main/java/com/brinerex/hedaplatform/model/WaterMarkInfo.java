/*
 * Describes one map point, with an id, name, position, type, isover value and icon, all as
 * strings, mapped by xUtils to the WaterMarkInfo table with an int id key. Objects are built empty
 * for the setters or through the six-argument constructor. The accessors pass values through
 * unchanged, so point_isover stays text and is not parsed into a boolean here.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "WaterMarkInfo")
public class WaterMarkInfo
{
    @Column(column = "id")
    @Id
    public int id;

    /**
     * Leaves every field null and id at 0.
     */
    public WaterMarkInfo()
    {
    }

    /**
     * The argument order puts point_pos third, which matches the id, nm, pos, ty, isover, Icon
     * list in the block comment below but not the field order.
     */
    public WaterMarkInfo(String point_id, String point_name, String point_pos, String point_type, String point_isover, String point_icon)
    {
        this.point_id = point_id;
        this.point_name = point_name;
        this.point_pos = point_pos;
        this.point_type = point_type;
        this.point_isover = point_isover;
        this.point_icon = point_icon;
    }

    /*
     id
     nm
     pos
     ty
     isover
     Icon
     */

    private String point_id;
    private String point_name;
    private String point_type;
    private String point_isover;
    private String point_icon;
    private String point_pos;

    public String getPoint_id()
    {
        return point_id;
    }

    public void setPoint_id(String point_id)
    {
        this.point_id = point_id;
    }

    public String getPoint_name()
    {
        return point_name;
    }

    public void setPoint_name(String point_name)
    {
        this.point_name = point_name;
    }

    public String getPoint_type()
    {
        return point_type;
    }

    public void setPoint_type(String point_type)
    {
        this.point_type = point_type;
    }

    public String getPoint_isover()
    {
        return point_isover;
    }

    public void setPoint_isover(String point_isover)
    {
        this.point_isover = point_isover;
    }

    public String getPoint_icon()
    {
        return point_icon;
    }

    public void setPoint_icon(String point_icon)
    {
        this.point_icon = point_icon;
    }

    public String getPoint_pos() {
        return point_pos;
    }

    public void setPoint_pos(String point_pos) {
        this.point_pos = point_pos;
    }
}
