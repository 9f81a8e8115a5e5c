/*
 * Location entity that xUtils maps to the PositionForYG table, with id as the primary key
 * alongside model, time, latitude, longitude, speed and direction. Its layout matches Position,
 * but annotations fix the table name and the id column.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import org.json.JSONObject;

/**
 * 单兵定位信息存储的实体
 */

@Table(name = "PositionForYG")
public class PositionForYG
{
    @Column(column = "id")
    @Id
    public int id;
    public int Model;
    public long Time;
    public double Lat;
    public double Lng;
    public float Speed;
    public float Direction;

    public PositionForYG()
    {
    }

    public PositionForYG(int model, long time, double lat, double lng, float speed, float direction)
    {
        this.Model = model;
        this.Time = time;
        this.Lat = lat;
        this.Lng = lng;
        this.Speed = speed;
        this.Direction = direction;
    }

    @Override
    public String toString()
    {
        JSONObject json = new JSONObject();
        try
        {
            // A NaN or infinite value makes put throw, and the catch drops the exception, so the
            // keys after it are missing from the output.
            json.put("Time", Time);
            json.put("Lat", Lat);
            json.put("Lng", Lng);
            json.put("Speed", Speed);
            json.put("Direction", Direction);
        } catch (Exception e)
        {
        }
        return json.toString();
    }
}
