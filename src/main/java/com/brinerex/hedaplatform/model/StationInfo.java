/*
 * Serializable station record with id, name and a position whose latitude and longitude are held
 * as strings in the inner class poslnglat. getLatLng converts that position into an AMap LatLng.
 */
package com.brinerex.hedaplatform.model;

import com.amap.api.maps.model.LatLng;

import java.io.Serializable;

/**
 * 站点信息
 */
public class StationInfo implements Serializable {
    private String Id;
    private String Name;
    private poslnglat Position;
    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }
    public String getName(){
        return Name;
    }
    public void setName(String name){
        Name=name;
    }

    public void setPosition(double lat,double lng){
        // The doubles are stored as their String.valueOf text, so setPosition(30.5, 120.1) makes
        // getLatLng return LatLng(30.5, 120.1).
        StationInfo.poslnglat np=new StationInfo.poslnglat();
        np.setLat(String.valueOf(lat));
        np.setLng(String.valueOf(lng));
        Position= np;
    }
    public poslnglat getPosition(){
        return Position;
    }
    public LatLng getLatLng(){
        // Throws NullPointerException if no position has been set.
        LatLng latLng = new LatLng(Position.getLat(), Position.getLng());
        return latLng;
    }
    public void setPosition(poslnglat position){
        Position=position;
    }
      /**
       * Non-static inner class, so each instance holds a reference to its enclosing StationInfo
       * and serializes it along with itself.
       */
      public   class poslnglat implements Serializable{
          private String Lat;
          private String Lng;

          public double getLng() {
              // Null gives 0; non-numeric text saved by the setter throws NumberFormatException
              // here.
              return Lng==null?0:Double.parseDouble(Lng);
          }

          public void setLng(String lng) {
              if (lng == null || "".equals(lng)) {
                  Lng = "0";
              } else {
                  Lng = lng;
              }
          }

          public double getLat() {
              return Lat==null?0:Double.parseDouble(Lat);
          }

          public void setLat(String lat) {
              if (lat == null || "".equals(lat)) {
                  Lat = "0";
              } else {
                  Lat = lat;
              }
          }
      }
}
