/*
 * Holds one patrol item definition, with its id, name, input type, required value and an array of
 * choice options, mapped by xUtils to the WaterPatrolItem table with an int id key. Values come in
 * through the single five-argument constructor or the setters and go out unchanged. toString
 * renders them as a brace-wrapped list.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "WaterPatrolItem")
public class WaterPatrolItem
{
    @Column(column = "id")
    @Id
    public int id;

    /**
     * The only constructor; it sets every field except id, leaves id at 0, and keeps the caller's
     * item_select array without copying it.
     */
    public WaterPatrolItem(String item_id, String item_name, String item_inputttype, String[] item_select, String item_required)
    {
        this.item_id = item_id;
        this.item_name = item_name;
        this.item_inputttype = item_inputttype;
        this.item_select = item_select;
        this.item_required = item_required;
    }

    /*
    '巡查项id'， item_name：'巡查项名称'；
    item_inputttype:'输入类型'；
    item_select：'选择项', 以 “，” 分隔；
    item_required：'是否必填
     */
    private String item_id;
    private String item_name;
    private String item_inputttype;
    private String item_required;
    private String[] item_select;

    /**
     * Joins the fields as name='value' pairs inside braces; a null String field prints as null,
     * and item_required stays text rather than a boolean.
     */
    @Override
    public String toString() {
        return "{" +
                "item_id='" + item_id + '\'' +
                ", item_name='" + item_name + '\'' +
                ", item_inputttype='" + item_inputttype + '\'' +
                ", item_select='" + item_select + '\'' +
                ", item_required='" + item_required + '\'' +
                '}';
    }

    public String getItem_id() {
        return item_id;
    }

    public void setItem_id(String item_id) {
        this.item_id = item_id;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public String getItem_inputttype() {
        return item_inputttype;
    }

    public void setItem_inputttype(String item_inputttype) {
        this.item_inputttype = item_inputttype;
    }

    public String[] getItem_select() {
        return item_select;
    }

    public void setItem_select(String[] item_select) {
        this.item_select = item_select;
    }

    public String getItem_required() {
        return item_required;
    }

    public void setItem_required(String item_required) {
        this.item_required = item_required;
    }
}
