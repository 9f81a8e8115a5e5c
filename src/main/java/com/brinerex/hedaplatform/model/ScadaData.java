package com.brinerex.hedaplatform.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.List;

/**
 * Models of the SCADA service (/api/app/*). Classes with public fields are read with Gson under
 * exactly those keys.
 */
public class ScadaData {

    /** A current alarm (alarmList). info is the JSON object Gson gives as a map. */
    public static class Alarm {
        public String stationId;
        public String stationName;
        public String oid;
        public String typeName;
        public String text;
        public int Level;
        public int Confirmed;
        public String color;
        public String csColor;
        public String icon;
        public int infoType;
        public Object info;
        /** Row expanded on screen; not sent by the server. */
        public boolean extend;
    }

    /** A station type or data type of the filter (types). */
    public static class BaseEntity {
        public String Value;
        public String Name;
        public int Use;
        /** Chosen in the filter; not sent by the server. */
        public boolean isChecked;
    }

    /** A node of the area tree (divisionTree). */
    public static class Divistion {
        public String Id;
        public String PId;
        public String Name;
        public List<Divistion> Child;
        public boolean Checked;
    }

    /** A sensor's series (sensorHis): reference value and points. */
    public static class DDRealTimeTable {
        private String Ref;
        private List<DDRealTimeTableDetial> Vals;

        public String getRef() {
            return Ref;
        }

        public List<DDRealTimeTableDetial> getVals() {
            return Vals;
        }
    }

    /** One point of a series: T in Unix seconds, V the value. */
    public static class DDRealTimeTableDetial {
        private long T;
        private String V;

        public long getT() {
            return T;
        }

        public String getV() {
            return V;
        }
    }

    /** One station with all its sensors (stationReal). */
    public static class DDRealtimeAll {
        private String Id;
        private boolean Fav;
        private List<DDRealtimeData> Sensors;

        public String getId() {
            return Id;
        }

        public boolean isFav() {
            return Fav;
        }

        public void setFav(boolean fav) {
            Fav = fav;
        }

        public List<DDRealtimeData> getSensors() {
            return Sensors;
        }
    }

    /** One sensor of a station with today's and yesterday's figures. */
    public static class DDRealtimeData {
        private String Name;
        private String ObjId;
        private String Value;
        private String Ref;
        private String Unit;
        private DDRealtimeDetial Today;
        private DDRealtimeDetial Yesterday;

        public String getName() {
            return Name;
        }

        public String getObjId() {
            return ObjId;
        }

        public String getValue() {
            return Value;
        }

        public String getRef() {
            return Ref;
        }

        public String getUnit() {
            return Unit;
        }

        public DDRealtimeDetial getToday() {
            return Today;
        }

        public DDRealtimeDetial getYesterday() {
            return Yesterday;
        }
    }

    /** Maximum, minimum, rate and average of one day. */
    public static class DDRealtimeDetial {
        private String Max;
        private String Min;
        private String Rate;
        private String Avg;

        public String getMax() {
            return Max;
        }

        public String getMin() {
            return Min;
        }

        public String getRate() {
            return Rate;
        }

        public String getAvg() {
            return Avg;
        }
    }

    /** A history report (stationHisReport); only its column tree is read with Gson. */
    public static class HisReport {
        public List<HisReportTitle> title;
    }

    /** A report column: a leaf when cName is null. Spans and parent are worked out by the app. */
    public static class HisReportTitle {
        public String name;
        public String key;
        public String Unit;
        public List<HisReportTitle> cName;
        public int rowSpan;
        public int columnSpan;
        public int firstColumn;
        public int lastColumn;
        public transient HisReportTitle parent;
    }

    /** A station photo; path is relative to the server address. */
    public static class Pic {
        public String path;
    }

    /** One cell of the station table: value, colour and sensor id of a column. */
    public static class ScadaDataNew {
        private String id;
        private String name;
        private String sn;
        private String time;
        private String value;
        private String style;
        private String sensorId;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public String getSensorId() {
            return sensorId;
        }

        public void setSensorId(String sensorId) {
            this.sensorId = sensorId;
        }
    }

    /**
     * A column of the station table (myStationsRealNew "title"), stored by xUtils so the user's
     * column choice is kept, and passed between screens as a Parcelable.
     */
    @Table(name = "ScadaTitle")
    public static class ScadaTitle implements Parcelable {
        @Column(column = "id")
        @Id
        public int id;
        private String Name;
        private String Key;
        private boolean isVisible;
        private String Token;
        private String Doman;

        public ScadaTitle() {
        }

        protected ScadaTitle(Parcel in) {
            id = in.readInt();
            Name = in.readString();
            Key = in.readString();
            isVisible = in.readInt() != 0;
            Token = in.readString();
            Doman = in.readString();
        }

        public static final Creator<ScadaTitle> CREATOR = new Creator<ScadaTitle>() {
            @Override
            public ScadaTitle createFromParcel(Parcel in) {
                return new ScadaTitle(in);
            }

            @Override
            public ScadaTitle[] newArray(int size) {
                return new ScadaTitle[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(Name);
            dest.writeString(Key);
            dest.writeInt(isVisible ? 1 : 0);
            dest.writeString(Token);
            dest.writeString(Doman);
        }

        public String getName() {
            return Name;
        }

        public String getKey() {
            return Key;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void setIsVisible(boolean isVisible) {
            this.isVisible = isVisible;
        }

        public void setToken(String token) {
            Token = token;
        }

        public void setDoman(String doman) {
            Doman = doman;
        }
    }

    /** A station found by search (stationSearch) with its sensors. */
    public static class SiteName {
        private String Id;
        private String Sn;
        private String Name;
        private List<SiteSensor> Sensors;
        private boolean ischecked;

        public String getId() {
            return Id;
        }

        public String getSn() {
            return Sn;
        }

        public String getName() {
            return Name;
        }

        public List<SiteSensor> getSensors() {
            return Sensors;
        }

        public boolean ischecked() {
            return ischecked;
        }

        public void setIschecked(boolean ischecked) {
            this.ischecked = ischecked;
        }

        public static class SiteSensor {
            private String Name;
            private String ObjId;
            private boolean ischecked;

            public String getName() {
                return Name;
            }

            public String getObjId() {
                return ObjId;
            }

            public boolean ischecked() {
                return ischecked;
            }

            public void setIschecked(boolean ischecked) {
                this.ischecked = ischecked;
            }
        }
    }

    /** Station id and name handed to the station detail screen. */
    public static class StationIdData implements Serializable {
        private String stId;
        private String stName;

        public String getStId() {
            return stId;
        }

        public void setStId(String stId) {
            this.stId = stId;
        }

        public String getStName() {
            return stName;
        }

        public void setStName(String stName) {
            this.stName = stName;
        }
    }

    /** Station details (stationInfo); pos is "lng,lat". */
    public static class StationInfo {
        public String mac;
        public String sn;
        public String ty;
        public String dnm;
        public String sim;
        public String pf;
        public String state;
        public String frnm;
        public String offmin;
        public String op;
        public String optime;
        public String addr;
        public String nm;
        public String name;
        public String pos;
        public List<Pic> pic;
    }
}
