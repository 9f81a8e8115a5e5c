package com.brinerex.hedaplatform.model.Warn;

/**
 * A pump-station alarm (pump/alarm.json "Data" entries, read with Gson). Time is in Unix seconds;
 * Ref is null when there is no reference value. Val and Ref keep the server's number text (WarnAdapter
 * looks up a switch state "*<Val>:" in Unit, so 0 must print as "0", not "0.0").
 */
public class Warn {
    public String Name;
    public String AlarmType;
    public Station Station;
    public long Time;
    public Number Val;
    public Number Ref;
    public String Unit;
    public String DTypeId;
    public int State;
    public String ObjId;

    public static class Station {
        public String Id;
        public String Name;
    }
}
