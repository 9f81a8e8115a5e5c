/*
 * Location record stored through the xUtils database layer, with id as the @Id key alongside the
 * fix's model, time, coordinates, speed and direction; toString leaves out id and Model.
 */
package com.brinerex.hedaplatform.model;

import com.lidroid.xutils.db.annotation.Id;

import org.json.JSONObject;

/**
 * 数据库存储定位信息
 */

public class Position
{
    @Id
    public int id;
    public int Model;
    public long Time;
    public double Lat;
    public double Lng;
    public float Speed;
    public float Direction;
    public Position()
    {
    }
    public Position(int model,long time, double lat, double lng, float speed, float direction)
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
            // JSONObject.put rejects NaN or infinite doubles and the catch swallows the exception,
            // so a NaN Lat yields JSON holding only Time.
            json.put("Time", Time);
            json.put("Lat", Lat);
            json.put("Lng", Lng);
            json.put("Speed", Speed);
            json.put("Direction", Direction);
        }
        catch (Exception e)
        {
        }
        return json.toString();
    }
}
