// Stand-in for the app's back-end (the real server can't be had), written from the app's calls: the endpoints (ids as in inventory/endpoints.md).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The routes. All state is in {@code st} (JDK collections shared by every sandbox): "data" (data.json as
 * changed by posts), "codes", "verified", "tokens", "inbox", "msgs", "kept", "requests", "files", "seq".
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class Api {
    static final long DAY = 86400;
    static final Random RND = new Random();
    static final String[] COLORS = {"#FFC107", "#FF9800", "#F44336"};

    final Map<String, Object> st;

    Api(Map<String, Object> st) {
        this.st = st;
    }

    Object route(String method, String path, String host, Map<String, Object> q) {
        if (!"POST".equals(method)) {
            return get(path);
        }
        record(path, q, host);
        switch (path) {
            case "/service/1.1/app/verify/code": return sendCode(q);                         // A1
            case "/service/1.1/app/auth2": return checkCode(q);                              // A2
            case "/service/1.1/app/auth2/token": return issueToken(q);                       // A3
            case "/impl": return impl(q, host);                                              // A9, F2
            case "/SBXJ/ToDoCounts": return todo(q);                                         // A11
            case "/app/auth/jpushid": return jpushId(q);                                     // A12
            case "/api/1.1/app/version":                                                     // V1
                return "hddz".equals(s(q.get("Code"))) ? ok(m("Android", data().get("version"))) : err("未知的产品代码");
            case "/api/1.1/app/upload": {                                                    // B1
                String p = store(q);
                return p == null ? err("没有上传文件") : m("url", "https://www.feedback-service.example" + p);
            }
            case "/api/1.1/app/feedback": return keep(q, "feedback", "Describe", "请填写问题描述"); // B2
            case "/fqjl/1.0/reader/list": return readerList(q);                              // R3
            case "/fqjl/1.0/reader/info": return meterInfo(q);                               // R4
            case "/fqjl/1.0/reader/save": return meterSave(q);                               // R5
            default:
        }
        Map<String, Object> u = session(q);
        if (u == null) {
            return err("登录已失效，请重新登录");
        }
        switch (path) {
            case "/service/1.1/app/getauth":                                                 // A4
            case "/platform/1.1/app/getauth": return units(u, q);                            // A5
            case "/hd/token/info.json": {                                                    // A6
                Map me = user(s(u.get("uid")));
                return ok(m("uid", me.get("Id"), "nm", me.get("Name"), "duty_name", me.get("Duty")));
            }
            case "/hd/menu/tree.json": return menu(u, host);                                 // A7
            case "/hd/user/info.json": return userInfo(u, q);                                // A8
            case "/shaoxing/app/jiaobiao.json": {                                            // A10
                Object b = unit(s(u.get("cid"))).get("Badges");
                return ok(b == null ? new ArrayList() : b);
            }
            case "/app/auth/jpushget": return workorders(q);                                 // M6
            case "/api/app/types": return ok(data().get("types"));                           // S1
            case "/api/app/divisionTree": return ok(data().get("areas"));                    // S2
            case "/api/app/myStationsRealNew": return realNew(u, q);                         // S3
            case "/api/app/stationReal": return stationReal(u, q);                           // S4
            case "/api/app/sensorHis": return sensorHis(q);                                  // S5
            case "/api/app/stationHisReport": return report(q);                              // S6
            case "/api/app/stationInfo": return stationInfo(q);                              // S7
            case "/api/app/stationSearch": return search(q);                                 // S8
            case "/api/app/setStationFav": return setFav(u, q);                              // S9
            case "/api/app/setStationFavAll": return setFavAll(u, q);                        // S10
            case "/api/app/uploadfile": {                                                    // S11
                String p = store(q);
                return p == null ? err("没有上传文件") : ok(m("name", p));
            }
            case "/api/app/addStationPic": return addPic(q);                                 // S12
            case "/api/app/setStationPos": return setPos(u, q);
            case "/pump/realtime.json": return pumps();                                      // S13
            case "/api/app/alarmList": return alarmList(q);                                  // W1
            case "/api/app/stationHisAlarms": return hisAlarms(q);                           // W2
            case "/pump/alarm.json": return page(pumpAlarms(), i(q.get("From"), 0), i(q.get("Size"), 100)); // W3
            case "/hd/msg/receive.json": {                                                   // M1
                List box = inbox(s(u.get("uid")), s(u.get("cid")));
                List out = new ArrayList(box);
                box.clear();
                out.sort((a, b) -> Long.compare(lng(((Map) a).get("Created")), lng(((Map) b).get("Created"))));
                return ok(out);
            }
            case "/hd/msg/list.json": return msgList(u, q);                                  // M2
            case "/hd/msg/send.json": return msgSend(u, q);                                  // M3
            case "/hd/msg/delete.json": {                                                    // M4
                String uid = s(u.get("uid")), peer = s(q.get("From"));
                msgs().removeIf(o -> isChat((Map) o, s(u.get("cid")), uid, peer));
                return ok(null);
            }
            case "/hd/event/mount.json": return ok(m("Mount", s(maps("workorders").size()))); // M5
            case "/hd/app/1.0/maillist.json": return contacts(u);                            // C1
            case "/hd/user/group/query.json": return groups(u, q);                           // C2
            case "/hd/user/group/save.json": return groupSave(u, q);                         // C3
            case "/hd/user/group/del.json": return groupDel(u, q);                           // C4
            case "/szyj/patrol/tasks": return tasks(q);                                      // T1
            case "/szyj/map/index.json": {                                                   // T2
                List<String> codes = strs(q.get("codes"));
                return codes.contains("OBSERVE") ? ok(data().get("observe"))
                        : codes.contains("DETECTION") ? ok(data().get("detect")) : err("未知的点位类型");
            }
            case "/hd/manualsample/type.json": return ok(data().get("samplings"));           // Q1
            case "/hd/manualsample/save.json":                                               // Q2
                for (String k : new String[]{"JcTime", "Zd", "Yul", "Ph", "Cyr", "Jlr"}) {
                    if (s(q.get(k)).trim().isEmpty()) {
                        return err("请填写完整的采样数据");
                    }
                }
                return keep(q, "samples", "Jcd", "请填写检测点");
            case "/szyj/observe/report": return observeReport(u, q);                                // Q4
            case "/hd/app/1.0/nmeter.json":                                                  // R1
            case "/hd/app/1.0/meter.json": return meters(path.endsWith("/meter.json"), i(q.get("Page"), 1)); // R2
            case "/hd/obj/ping.json": return gps(u, q);                                      // G1
            case "/hd/obj/sign.json": {                                                      // G2
                if (s(q.get("State")).isEmpty()) {
                    return err("缺少状态");
                }
                kept("signs").add(m("uid", u.get("uid"), "car", u.get("car"), "State", i(q.get("State"), 0), "Time", now()));
                return ok(null);
            }
            case "/hd/user/auth.json": return car(u, q);                                     // G3
            case "/hd/gis/list.json": return nearby(u);                                      // N1
            case "/upload": {                                                                // F1
                String p = store(q);
                return p == null ? err("没有上传文件") : m("name", p);
            }
            case "/hd/trouble/list.json": return ok(data().get("troubles"));
            default:
                return null;
        }
    }

    // ---- sign-in, units, menu (A1–A13)

    Object sendCode(Map q) {
        String phone = s(q.get("Mobile")).trim();
        if (!phone.matches("1\\d{10}")) {
            return err("手机号码格式不正确");
        }
        String code = String.format("%06d", RND.nextInt(1000000));
        codes().put(phone, new ArrayList(Arrays.asList(code, System.currentTimeMillis() + 5 * 60000L)));
        // No SMS is sent. The six-digit code, valid for five minutes, is only printed to this
        // server's console, and whoever signs in must read it from there.
        System.out.println("[stub-sms] " + phone + " 验证码 " + code + "（5分钟内有效）");
        return ok(null);
    }

    Object checkCode(Map q) {
        String phone = s(q.get("Mobile")).trim();
        List c = (List) codes().get(phone);
        if (c == null || !c.get(0).equals(s(q.get("Verify")).trim())) {
            return err("验证码错误");
        }
        if (((Number) c.get(1)).longValue() < System.currentTimeMillis()) {
            return err("验证码已过期，请重新获取");
        }
        codes().remove(phone);
        ((Map) st.get("verified")).put(phone, Boolean.TRUE);
        List out = new ArrayList();
        Map user = userByPhone(phone);
        for (Object cid : user == null ? new ArrayList() : l(user.get("Units"))) {
            Map un = unit(s(cid));
            out.add(m("Name", un.get("Name"), "Cid", cid, "AppName", un.get("AppName")));
        }
        return ok(out);
    }

    Object issueToken(Map q) {
        String phone = s(q.get("Mobile")).trim(), cid = s(q.get("Cid"));
        Map user = userByPhone(phone);
        if (user == null || !((Map) st.get("verified")).containsKey(phone)) {
            return err("请先用验证码登录");
        }
        if (!l(user.get("Units")).contains(cid)) {
            return err("没有该单位的权限");
        }
        String uid = s(user.get("Id"));
        String old = tokenOf(uid, cid);
        if (old != null) {
            tokens().remove(old);
        }
        String token = String.format("tk%016x%08x", RND.nextLong(), RND.nextInt());
        tokens().put(token, m("uid", uid, "cid", cid, "phone", phone));
        Map un = unit(cid);
        // Both the Internet and the LAN URLs given to the app point back at this server: its own
        // address, and localhost with its port. Later calls made through these Exts therefore land
        // here.
        String a = address(), lan = "localhost:" + st.get("port");
        Map exts = m("isnative", true, "appurl", a, "doman_lan", lan, "appurl_lan", lan, "implUrl", "http://" + a + "/impl", "menuColumn", "4");
        if (un.get("Exts") instanceof Map) {
            exts.putAll((Map) un.get("Exts"));
        }
        return ok(m("Name", un.get("Name"), "Cid", cid, "Token", token, "Sn", un.get("Sn"), "Domain", a, "AppId", "hddz",
                "AppName", un.get("AppName"), "Exts", exts));
    }

    Object units(Map u, Map q) {
        if (!s(q.get("Mobile")).equals(u.get("phone"))) {
            return err("手机号与登录用户不符");
        }
        List out = new ArrayList();
        for (Object cid : l(user(s(u.get("uid"))).get("Units"))) {
            Map un = unit(s(cid));
            String t = tokenOf(s(u.get("uid")), s(cid));
            out.add(m("AppName", un.get("AppName"), "Name", un.get("Name"), "Cid", cid, "Token", t == null ? "" : t));
        }
        return ok(out);
    }

    Object menu(Map u, String host) {
        Object tree = ((Map) data().get("menus")).get(s(unit(s(u.get("cid"))).get("Menu")));
        if (tree == null) {
            return err("未配置菜单");
        }
        Map copy = StubServer.GSON.fromJson(StubServer.GSON.toJson(tree), Map.class);
        for (Object c : l(copy.get("Children"))) {
            if (s(((Map) c).get("Val")).startsWith("/")) {
                ((Map) c).put("Val", "http://" + host + ((Map) c).get("Val"));
            }
        }
        withChildren(copy);
        return ok(copy);
    }

    /** Every menu node carries a Children list (empty for a leaf), as the menu screens read it with getJSONArray. */
    static void withChildren(Map node) {
        node.putIfAbsent("Children", new ArrayList());
        for (Object c : l(node.get("Children"))) {
            withChildren((Map) c);
        }
    }

    Object userInfo(Map u, Map q) {
        String uid = s(q.get("Uid")).isEmpty() ? s(u.get("uid")) : s(q.get("Uid"));
        Map x = user(uid);
        return x == null ? err("用户不存在") : ok(pick(x, "Name", "Duty", "Icon", "Mobi", "Tel", "Short", "Email"));
    }

    Object impl(Map q, String host) {
        Map p;
        try {
            p = StubServer.GSON.fromJson(s(q.get("Parameters")), Map.class);
        } catch (Exception e) {
            p = null;
        }
        if (p != null && "extlogin".equals(q.get("Action"))) {
            Map user = userByPhone(s(p.get("Account")));
            // No password store exists here. A user found by the Account phone number gets in
            // exactly when Pwd equals that same Account text, so the password to type is the phone
            // number itself.
            if (user == null || !s(p.get("Account")).equals(s(p.get("Pwd")))) {
                return m("Result", 0, "Data", "账号或密码错误");
            }
            Object idx = m("UnAccept", "0", "UnDelayAudit", "0", "UnRefundAudit", "0");
            for (Object cid : l(user.get("Units"))) {
                if (unit(s(cid)).get("Indexs") != null) {
                    idx = unit(s(cid)).get("Indexs");
                }
            }
            return m("Result", 1, "Data", m("Indexs", idx));
        }
        if (p != null && "uploadmedia".equals(q.get("Action")) && !s(p.get("media")).isEmpty()) {
            String path = put(s(p.get("name")).isEmpty() ? "media.mp3" : s(p.get("name")), Base64.getMimeDecoder().decode(s(p.get("media"))));
            return m("Result", 1, "Data", "http://" + host + path);
        }
        return m("Result", 0, "Data", "参数错误");
    }

    Object todo(Map q) {
        Map user = userByPhone(s(q.get("Phone")));
        if (user == null) {
            return err("用户不存在");
        }
        int n = 0;
        for (Object cid : l(user.get("Units"))) {
            n += i(unit(s(cid)).get("Todo"), 0);
        }
        return ok(n);
    }

    Object jpushId(Map q) {
        if (!s(q.get("Token")).isEmpty() && session(q) == null) {
            return err("登录已失效，请重新登录");
        }
        kept("jpush").add(pick(q, "Token", "Mobile", "RegistrationId"));
        return ok(null);
    }

    // ---- SCADA (S1–S13, W1–W3): values from each sensor's daily series

    Object realNew(Map u, Map q) {
        List<Map> all = new ArrayList<Map>();
        List<String> ids = b(q.get("OnlyFav")) ? strs(favs(u)) : strs(q.get("Stations"));
        if (ids.isEmpty() && !b(q.get("OnlyFav"))) {
            all = stations(q);
        }
        for (String id : ids) {
            if (station(id) != null) {
                all.add(station(id));
            }
        }
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        for (Map x : all) {
            for (Map se : sensors(x)) {
                keys.add(s(se.get("Key")));
            }
        }
        List title = new ArrayList();
        for (Map c : maps("columns")) {
            if (keys.contains(s(c.get("Key")))) {
                title.add(m("Name", c.get("Name"), "Key", c.get("Key"), "isVisible", true));
            }
        }
        List rows = new ArrayList();
        int from = i(q.get("From"), 0), size = i(q.get("Size"), 16);
        for (int k = Math.max(0, from); k < Math.min(all.size(), from + size); k++) {
            Map x = all.get(k), r = m("Id", x.get("Id"), "Name", x.get("Name"), "Sn", x.get("Sn"), "Time", "");
            for (Map se : sensors(x)) {
                long t = latest(se);
                double v = val(se, t);
                String key = s(se.get("Key"));
                r.put("Time", time(t, "yyyy-MM-dd HH:mm"));
                r.put("v" + key, num(v));
                r.put("c" + key, state(se, v) == 0 ? "" : "#FFCDD2");
                r.put("o" + key, se.get("ObjId"));
            }
            rows.add(r);
        }
        return ok(m("title", title, "data", rows));
    }

    Object stationReal(Map u, Map q) {
        Map x = station(s(q.get("StationId")));
        if (x == null) {
            return err("站点不存在");
        }
        if (sensors(x).isEmpty()) {
            return err("未配置传感器，请先配置传感器");
        }
        long n = now(), mid = midnight(n);
        List list = new ArrayList();
        for (Map se : sensors(x)) {
            list.add(m("Name", se.get("Name"), "ObjId", se.get("ObjId"), "Value", num(val(se, latest(se))), "Ref", ref(se, 1),
                    "Unit", se.get("Unit"), "Today", stats(se, mid, n), "Yesterday", stats(se, mid - DAY, mid - 1)));
        }
        return ok(m("Id", x.get("Id"), "Fav", favs(u).contains(x.get("Id")), "Sensors", list));
    }

    Object sensorHis(Map q) {
        List<String> ids = strs(q.get("ObjIds"));
        Map[] ss = ids.isEmpty() ? null : sensor(ids.get(0));
        if (ss == null) {
            return err("传感器不存在");
        }
        long n = now(), begin = lng(q.get("Begin")), end = q.get("End") == null ? n : Math.min(lng(q.get("End")), n);
        begin = begin > 0 ? begin : midnight(n);
        long iv = Math.max(60, q.get("Interval") == null ? 3600 : lng(q.get("Interval")));
        List vals = new ArrayList();
        for (long t = begin; t <= end && vals.size() < 20000; t += iv) {
            String v = num(val(ss[1], t));
            vals.add(m("T", t, "V", v, "t", t, "v", v));
        }
        int size = i(q.get("Size"), 20000);
        return ok(list(m("Ref", ref(ss[1], 1), "Vals", vals.subList(Math.max(0, vals.size() - size), vals.size()))));
    }

    Object report(Map q) {
        Map x = station(s(q.get("StationId")));
        if (x == null) {
            return err("站点不存在");
        }
        long begin = lng(q.get("Begin")), end = Math.min(q.get("End") == null ? now() : lng(q.get("End")), now());
        long iv = Math.max(60, q.get("Interval") == null ? 3600 : lng(q.get("Interval")));
        String p1 = iv < DAY ? "yyyy-MM-dd HH:mm" : iv < 28 * DAY ? "yyyy-MM-dd" : "yyyy-MM";
        String p2 = iv < DAY ? "HH:mm" : iv < 28 * DAY ? "MM-dd" : "yyyy-MM";
        List title = new ArrayList(), rows = new ArrayList(), lines = new ArrayList();
        for (Map se : sensors(x)) {
            title.add(m("name", se.get("Name"), "key", se.get("ObjId"), "Unit", se.get("Unit")));
        }
        for (long t = begin; begin > 0 && t <= end && rows.size() < 500; t += iv) {
            Map r = m("time", time(t, p1)), line = m("time", time(t, p2));
            for (Map se : sensors(x)) {
                double sum = 0;
                int n = 0;
                for (long y = t; y < t + iv && y <= end; y += Math.min(step(se), iv)) {
                    sum += val(se, y);
                    n++;
                }
                r.put("v" + se.get("ObjId"), n == 0 ? "" : num(sum / n));
                line.put("v" + se.get("ObjId"), n == 0 ? "" : num(sum / n));
            }
            rows.add(r);
            lines.add(line);
        }
        return ok(m("title", title, "data", rows, "linedata", lines));
    }

    Object stationInfo(Map q) {
        Map x = station(s(q.get("Id")));
        if (x == null) {
            return err("站点不存在");
        }
        Map r = new LinkedHashMap((Map) x.get("Info"));
        r.putAll(m("sn", x.get("Sn"), "ty", x.get("Ty"), "addr", x.get("addr"), "nm", x.get("Name"), "name", x.get("Alias"),
                "pos", x.get("pos"), "pic", x.get("pic")));
        return ok(r);
    }

    Object search(Map q) {
        String query = s(q.get("Query")).trim();
        int size = i(q.get("size"), i(q.get("Size"), 50));
        List out = new ArrayList();
        for (Map x : maps("stations")) {
            if (out.size() < size && (s(x.get("Name")).contains(query) || s(x.get("Sn")).contains(query))) {
                List sensors = new ArrayList();
                for (Map se : sensors(x)) {
                    sensors.add(pick(se, "Name", "ObjId"));
                }
                out.add(m("Id", x.get("Id"), "Sn", x.get("Sn"), "Name", x.get("Name"), "Sensors", sensors));
            }
        }
        return ok(out);
    }

    Object setFav(Map u, Map q) {
        String sid = s(q.get("sid"));
        if (station(sid) == null) {
            return err("站点不存在");
        }
        favs(u).remove(sid);
        if (b(q.get("fav"))) {
            favs(u).add(sid);
        }
        return ok(null);
    }

    Object setFavAll(Map u, Map q) {
        List favs = favs(u);
        favs.clear();
        for (String id : new LinkedHashSet<String>(strs(q.get("stids")))) {
            if (station(id) != null) {
                favs.add(id);
            }
        }
        return ok(null);
    }

    Object addPic(Map q) {
        Map x = station(s(q.get("Id")));
        if (x == null || s(q.get("Picstr")).isEmpty()) {
            return err("站点或图片不存在");
        }
        ((List) x.get("pic")).add(m("path", q.get("Picstr"), "name", s(q.get("PicDispName"))));
        return ok(null);
    }

    Object setPos(Map u, Map q) {
        Map x = station(s(q.get("Id")));
        String[] p = s(q.get("pos")).split(",");
        try {
            if (x == null || p.length != 2) {
                return err("站点或位置不正确");
            }
            x.put("pos", Double.parseDouble(p[0].trim()) + "," + Double.parseDouble(p[1].trim()));
        } catch (NumberFormatException e) {
            return err("位置不正确");
        }
        kept("moves").add(m("uid", u.get("uid"), "Id", x.get("Id"), "pos", x.get("pos")));
        return ok(null);
    }

    Object pumps() {
        List out = new ArrayList();
        for (Map x : maps("stations")) {
            if (!"3".equals(s(x.get("Ty")))) {
                continue;
            }
            String[] p = s(x.get("pos")).split(",");
            List sensors = new ArrayList();
            for (Map se : sensors(x)) {
                long t = latest(se);
                double v = val(se, t);
                int k = state(se, v);
                sensors.add(m("AlarmType", k == 0 ? "" : k > 0 ? "超上限报警" : "超下限报警", "DType", typeName("DTYPE", se.get("DType")),
                        "ObjId", se.get("ObjId"), "Time", s(t), "SType", typeName("STTYPE", x.get("Ty")), "Type", se.get("Name"),
                        "Unit", se.get("Unit"), "STypeId", x.get("Ty"), "DTypeId", se.get("DType"), "Val", num(v),
                        "Level", k == 0 ? "" : "1", "Ref", ref(se, k < 0 ? -1 : 1), "Count", k == 0 ? 0 : 1));
            }
            out.add(m("Station", m("Id", x.get("Id"), "Name", x.get("Name"), "Position", m("Lat", p[1], "Lng", p[0])), "Sensors", sensors));
        }
        return ok(m("Data", out));
    }

    Object alarmList(Map q) {
        List out = new ArrayList();
        for (Map x : stations(q)) {
            for (Map se : sensors(x)) {
                long t = latest(se);
                double v = val(se, t);
                int k = state(se, v);
                if (k == 0) {
                    continue;
                }
                List<double[]> runs = runs(se, t - 7 * DAY, t);
                long start = runs.isEmpty() ? t : (long) runs.get(runs.size() - 1)[0];
                double ref = Double.parseDouble(ref(se, k));
                double dev = ref == 0 ? 1 : Math.abs(v - ref) / Math.abs(ref);
                int level = dev > 0.2 ? 3 : dev > 0.05 ? 2 : 1;
                out.add(m("stationId", x.get("Id"), "stationName", x.get("Name"), "oid", se.get("ObjId"), "typeName", se.get("Name"),
                        "text", se.get("Name") + (k > 0 ? "超上限" : "超下限"), "Level", level,
                        "Confirmed", confirm(se) == null ? 0 : 1, "color", COLORS[level - 1], "csColor", "#FFFFFF",
                        "icon", "/static/img/warn/" + se.get("DType") + ".png", "infoType", 1,
                        "info", m("changed", time(start, "yyyy-MM-dd HH:mm:ss"), "Value", num(v), "Ref", num(ref), "Unit", se.get("Unit"))));
            }
        }
        return ok(out);
    }

    /** W3: the out-of-limit runs of the last 7 days of the pump stations' (Ty 3) sensors and pump switches, newest first. */
    List<Map> pumpAlarms() {
        long n = now();
        List<Map> out = new ArrayList<Map>();
        for (Map x : maps("stations")) {
            if (!"3".equals(s(x.get("Ty")))) {
                continue;
            }
            List<Map> ss = new ArrayList<Map>(sensors(x));
            for (Map w : maps("pumpSwitches")) {
                if (x.get("Id").equals(w.get("Station"))) {
                    ss.add(w);
                }
            }
            for (Map se : ss) {
                boolean sw = maps("pumpSwitches").contains(se);
                for (double[] r : runs(se, n - 7 * DAY, n)) {
                    boolean open = r[1] == 0;
                    out.add(m("Name", se.get("Name"), "AlarmType", sw ? "开关报警" : r[2] > 0 ? "超上限报警" : "超下限报警",
                            "Station", m("Id", x.get("Id"), "Name", x.get("Name")), "Time", (long) r[0],
                            "Val", open ? val(se, latest(se)) : r[3], "Ref", sw ? null : d(ref(se, (int) r[2])), "Unit", se.get("Unit"),
                            "DTypeId", se.get("DType"), "State", !open ? 2 : confirm(se) == null ? 0 : 1, "ObjId", se.get("ObjId")));
                }
            }
        }
        out.sort((a, b) -> Long.compare((Long) b.get("Time"), (Long) a.get("Time")));
        return out;
    }

    Object hisAlarms(Map q) {
        Map x = station(s(q.get("stid")));
        if (x == null) {
            return err("站点不存在");
        }
        boolean confirm = b(q.get("confirm"));
        List<String> sids = strs(q.get("sids"));
        long n = now(), from = confirm ? n - 7 * DAY : q.get("start") == null ? midnight(n) : lng(q.get("start"));
        long to = confirm || q.get("end") == null ? n : lng(q.get("end"));
        List<Object[]> found = new ArrayList<Object[]>();
        for (Map se : sensors(x)) {
            if ((sids.isEmpty() || sids.contains(s(se.get("ObjId")))) && (!confirm || confirm(se) != null)) {
                for (double[] r : runs(se, from, to)) {
                    found.add(new Object[]{se, r});
                }
            }
        }
        found.sort((a, b) -> Double.compare(((double[]) b[1])[0], ((double[]) a[1])[0]));
        List out = new ArrayList();
        for (Object[] f : found.subList(0, Math.min(found.size(), i(q.get("Size"), i(q.get("size"), 999))))) {
            Map se = (Map) f[0];
            double[] r = (double[]) f[1];
            String c = confirm(se);
            boolean open = r[1] == 0;
            out.add(m("stnm", open ? "报警中" : "已恢复", "state", c == null ? "未处理" : "已确认", "sensor", se.get("Name"),
                    "tnm", r[2] > 0 ? "超上限" : "超下限", "acnm", "默认报警方案", "st", time((long) r[0], "yyyy-MM-dd HH:mm"),
                    "updated", time(open ? latest(se) : (long) r[1], "yyyy-MM-dd HH:mm"), "v", num(r[3]), "ref", ref(se, (int) r[2]),
                    "rt", open ? "" : time((long) r[1], "yyyy-MM-dd HH:mm"), "rv", open ? "" : num(r[4]),
                    "ut", c == null ? "" : time((long) r[0] + 600, "yyyy-MM-dd HH:mm"), "reason", c == null ? "" : c));
        }
        return ok(out);
    }

    /** Stations matching the S3/W1 filters: Ty (station types), DTypes (device types), Divisions (area paths). */
    List<Map> stations(Map q) {
        List<String> ty = strs(q.get("Ty")), dt = strs(q.get("DTypes"));
        List div = l(q.get("Divisions"));
        Map<String, String> par = new HashMap<String, String>();
        areas(l(data().get("areas")), null, par, new HashMap<String, String>());
        List<Map> out = new ArrayList<Map>();
        for (Map x : maps("stations")) {
            boolean hit = ty.isEmpty() || ty.contains(s(x.get("Ty")));
            if (hit && !dt.isEmpty()) {
                hit = false;
                for (Map se : sensors(x)) {
                    hit |= dt.contains(s(se.get("DType")));
                }
            }
            if (hit && !div.isEmpty()) {
                hit = false;
                for (Object path : div) {
                    List<String> p = strs(path);
                    for (String a = s(x.get("Area")); !p.isEmpty() && a != null; a = par.get(a)) {
                        hit |= a.equals(p.get(p.size() - 1));
                    }
                }
            }
            if (hit) {
                out.add(x);
            }
        }
        return out;
    }

    static void areas(List tree, String pid, Map<String, String> par, Map<String, String> names) {
        for (Object o : tree) {
            String id = s(((Map) o).get("Id"));
            par.put(id, pid);
            names.put(id, s(((Map) o).get("Name")));
            areas(l(((Map) o).get("Child")), id, par, names);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static long off(long t) {
        // Local time is the default time zone of the machine running this server. Midnight, day
        // boundaries and the position in each sensor's daily profile all follow that machine's
        // zone.
        return TimeZone.getDefault().getOffset(t * 1000) / 1000;
    }

    static long midnight(long t) {
        return t - Math.floorMod(t + off(t), DAY);
    }

    static long step(Map se) {
        return se.get("Step") == null ? 3600 : lng(se.get("Step"));
    }

    /** The series is a daily profile: the value at t is the point of t's (local) step. */
    static double val(Map se, long t) {
        List v = (List) se.get("Series");
        // Values are not measured but read from a fixed daily list, so every day repeats. t plus
        // the local offset, divided by Step, counts local steps since the epoch, taken modulo the
        // list size. With Step 3600 and 24 points, 14:30 local time gives index 14 on any date,
        // hence Series[14].
        return d(v.get((int) Math.floorMod(Math.floorDiv(t + off(t), step(se)), (long) v.size())));
    }

    static long latest(Map se) {
        long n = now();
        return n - Math.floorMod(n + off(n), step(se));
    }

    static int state(Map se, double v) {
        return se.get("Hi") != null && v > d(se.get("Hi")) ? 1 : se.get("Lo") != null && v < d(se.get("Lo")) ? -1 : 0;
    }

    static String ref(Map se, int k) {
        Object r = se.get(k < 0 ? "Lo" : "Hi");
        return r == null ? "" : num(d(r));
    }

    /** Out-of-limit runs between from and to: {start, end (0 while open), +1/-1, peak value, recovery value}. */
    static List<double[]> runs(Map se, long from, long to) {
        List<double[]> out = new ArrayList<double[]>();
        double[] run = null;
        long stp = step(se);
        for (long t = from - Math.floorMod(from + off(from), stp); t <= Math.min(to, now()); t += stp) {
            double v = val(se, t);
            int k = state(se, v);
            if (run != null && k != run[2]) {
                run[1] = t;
                run[4] = v;
                out.add(run);
                run = null;
            }
            if (k != 0 && run == null) {
                run = new double[]{t, 0, k, v, 0};
            } else if (k != 0) {
                run[3] = k > 0 ? Math.max(run[3], v) : Math.min(run[3], v);
            }
        }
        if (run != null) {
            out.add(run);
        }
        return out;
    }

    static Map stats(Map se, long from, long to) {
        double max = -Double.MAX_VALUE, min = Double.MAX_VALUE, sum = 0;
        int n = 0, in = 0;
        for (long t = from; t <= to; t += step(se)) {
            double v = val(se, t);
            max = Math.max(max, v);
            min = Math.min(min, v);
            sum += v;
            n++;
            in += state(se, v) == 0 ? 1 : 0;
        }
        return n == 0 ? m("Max", "", "Min", "", "Rate", "", "Avg", "")
                : m("Max", num(max), "Min", num(min), "Rate", num(100.0 * in / n), "Avg", num(sum / n));
    }

    String confirm(Map se) {
        Object c = ((Map) data().get("confirms")).get(s(se.get("ObjId")));
        return c == null ? null : s(c);
    }

    String typeName(String list, Object value) {
        for (Object t : l(((Map) data().get("types")).get(list))) {
            if (s(((Map) t).get("Value")).equals(s(value))) {
                return s(((Map) t).get("Name"));
            }
        }
        return "";
    }

    // ---- messages, contacts, groups (M1–M6, C1–C4)

    Object msgList(Map u, Map q) {
        String uid = s(u.get("uid")), cid = s(u.get("cid")), peer = s(q.get("From")), group = clean(q.get("Group"));
        if (!group.isEmpty() && find("groups", "Id", group) == null) {
            return err("群组不存在");
        }
        int last = s(q.get("LastId")).isEmpty() ? Integer.MAX_VALUE : i(q.get("LastId"), Integer.MAX_VALUE);
        int limit = i(q.get("Limit"), 10);
        List out = new ArrayList();
        for (int k = msgs().size() - 1; k >= 0 && out.size() < limit; k--) {
            Map x = (Map) msgs().get(k);
            if (i(x.get("Id"), 0) < last && (group.isEmpty() ? isChat(x, cid, uid, peer)
                    : group.equals(x.get("Group")) && cid.equals(x.get("Cid")))) {
                out.add(pick(x, "Id", "From", "Message", "Created", "Name", "Group"));
            }
        }
        return ok(m("List", out, "LastId", out.isEmpty() ? "" : ((Map) out.get(out.size() - 1)).get("Id")));
    }

    static boolean isChat(Map x, String cid, String a, String b) {
        return cid.equals(x.get("Cid")) && s(x.get("Group")).isEmpty()
                && (a.equals(x.get("From")) && l(x.get("To")).contains(b) || b.equals(x.get("From")) && l(x.get("To")).contains(a));
    }

    Object msgSend(Map u, Map q) {
        List<String> to = strs(q.get("To"));
        String text = s(q.get("Message")), group = clean(q.get("Group"));
        group = "null".equals(group) ? "" : group;
        if (to.isEmpty() || text.isEmpty()) {
            return err("缺少收件人或内容");
        }
        if (!group.isEmpty() && find("groups", "Id", group) == null) {
            return err("群组不存在");
        }
        return ok(pick(send(s(u.get("uid")), s(u.get("cid")), to, text, group), "Id", "From", "Message", "Created", "Name", "Group"));
    }

    Map send(String uid, String cid, List<String> to, String text, String group) {
        Map g = group.isEmpty() ? null : find("groups", "Id", group);
        Map x = m("Id", s(seq()), "From", uid, "To", new ArrayList(to), "Type", "Text", "Name", user(uid).get("Name"), "Message", text,
                "Created", now(), "Group", group, "GroupName", g == null ? "" : g.get("Name"), "Cid", cid);
        msgs().add(x);
        kept("messages").add(x);
        for (String r : to) {
            if (!r.equals(uid)) {
                Map c = new LinkedHashMap(x);
                c.remove("To");
                c.remove("Cid");
                queue(r, cid, c);
            }
        }
        return x;
    }

    void chat(String from, String to, String text) {
        String cid = "c1";
        for (Object c : l(user(from).get("Units"))) {
            if (l(user(to).get("Units")).contains(c)) {
                cid = s(c);
                break;
            }
        }
        send(from, cid, new ArrayList<String>(Arrays.asList(to)), text, "");
    }

    void queue(String uid, String cid, Map msg) {
        if (msg.get("Created") == null) {
            msg.put("Created", now());
        }
        inbox(uid, cid).add(msg);
    }

    List inbox(String uid, String cid) {
        return (List) ((Map) st.get("inbox")).computeIfAbsent(uid + "@" + cid, k -> new ArrayList());
    }

    Object workorders(Map q) {
        List<Map> all = new ArrayList<Map>(maps("workorders"));
        all.removeIf(w -> q.get("MaxTime") != null && lng(w.get("created")) <= lng(q.get("MaxTime"))
                || q.get("MinTime") != null && lng(w.get("created")) >= lng(q.get("MinTime")));
        all.sort((a, b) -> Long.compare(lng(b.get("created")), lng(a.get("created"))));
        List out = new ArrayList();
        for (Map w : all.subList(0, Math.min(all.size(), i(q.get("Limit"), 10)))) {
            out.add(pick(w, "msg", "type", "title", "created", "exts"));
        }
        return ok(out);
    }

    Object contacts(Map u) {
        List out = new ArrayList();
        for (Object dept : l(data().get("departments"))) {
            List users = new ArrayList();
            for (Map x : maps("users")) {
                if (dept.equals(x.get("Dept")) && l(x.get("Units")).contains(u.get("cid"))) {
                    Map c = pick(x, "Id", "Name", "Mobi", "Short", "Tel", "Duty", "DutyId", "Email", "Icon");
                    c.put("Active", m("app", b(x.get("App"))));
                    users.add(c);
                }
            }
            if (!users.isEmpty()) {
                out.add(m("Department", dept, "User", users));
            }
        }
        return ok(out);
    }

    Object groups(Map u, Map q) {
        String uid = s(u.get("uid"));
        List out = new ArrayList();
        for (Map g : maps("groups")) {
            if (s(u.get("cid")).equals(g.get("Cid")) && (b(q.get("Owner")) ? uid.equals(g.get("Owner")) : l(g.get("Users")).contains(uid))) {
                out.add(pick(g, "Id", "Name", "Owner", "Users", "Created"));
            }
        }
        return ok(out);
    }

    Object groupSave(Map u, Map q) {
        String uid = s(u.get("uid")), id = clean(q.get("Id")), name = s(q.get("Name")).trim();
        List<String> users = strs(q.get("Users"));
        if (name.isEmpty() || users.isEmpty()) {
            return err("请填写群名称并选择成员");
        }
        Map g;
        if (id.isEmpty() || "null".equals(id)) {
            if (!users.contains(uid)) {
                users.add(uid);
            }
            g = m("Id", "ng" + seq(), "Name", name, "Owner", uid, "Users", users, "Created", now(), "Cid", u.get("cid"));
            maps("groups").add(g);
        } else {
            g = find("groups", "Id", id);
            if (g == null) {
                return err("群组不存在");
            }
            if (!uid.equals(g.get("Owner")) && !l(g.get("Users")).contains(uid)) {
                return err("不是群成员");
            }
            if (!uid.equals(g.get("Owner")) && !(users.containsAll(l(g.get("Users"))) && l(g.get("Users")).containsAll(users))) {
                return err("只有群主可以修改群成员");
            }
            g.put("Name", name);
            g.put("Users", users);
        }
        return ok(pick(g, "Id", "Name", "Owner", "Users", "Created"));
    }

    Object groupDel(Map u, Map q) {
        Map g = find("groups", "Id", clean(q.get("Id")));
        if (g == null) {
            return err("群组不存在");
        }
        if (!s(u.get("uid")).equals(g.get("Owner"))) {
            return err("只有群主可以解散群组");
        }
        maps("groups").remove(g);
        return ok(null);
    }

    // ---- field work, samples, meters, GPS (T, Q, R, G, N)

    Object tasks(Map q) {
        String id = s(q.get("taskId"));
        if (id.isEmpty()) {
            return ok(data().get("tasks"));
        }
        Map t = find("tasks", "Id", id);
        return t == null ? err("任务不存在") : ok(list(t));
    }

    /** A patrol, observation or detection point by its _id. */
    Map point(String id) {
        for (Map t : maps("tasks")) {
            for (Object p : l(t.get("Points"))) {
                if (id.equals(((Map) p).get("_id"))) {
                    return (Map) p;
                }
            }
        }
        Map p = find("observe", "_id", id);
        return p != null ? p : find("detect", "_id", id);
    }

    Object observeReport(Map u, Map q) {
        Map p = point(s(q.get("op_id")));
        if (p == null) {
            return err("点位不存在");
        }
        p.put("PointStatus", true);
        Map r = new LinkedHashMap(q);
        r.put("uid", u.get("uid"));
        kept("reports").add(r);
        return ok(null);
    }

    Object meters(boolean read, int page) {
        List<Map> all = new ArrayList<Map>();
        for (Map x : maps("meters")) {
            if (b(x.get("read")) == read) {
                all.add(x);
            }
        }
        List out = new ArrayList();
        for (int k = (page - 1) * 20; k >= 0 && k < Math.min(all.size(), page * 20); k++) {
            out.add(pick(all.get(k), "meterId", "sn", "name", "lastReader", "lastDate"));
        }
        return ok(out);
    }

    Object readerList(Map q) {
        String search = s(q.get("search")).trim();
        int index = Math.max(1, i(q.get("index"), 1)), size = Math.max(1, i(q.get("size"), 20));
        List<Map> all = new ArrayList<Map>();
        for (Map x : maps("meters")) {
            if (s(x.get("name")).contains(search) || s(x.get("sn")).contains(search)) {
                all.add(x);
            }
        }
        List rows = new ArrayList();
        for (int k = (index - 1) * size; k < Math.min(all.size(), index * size); k++) {
            rows.add(pick(all.get(k), "meterId", "sn", "name", "lastReader", "lastDate"));
        }
        return ok(m("pages", (all.size() + size - 1) / size, "rows", rows));
    }

    Object meterInfo(Map q) {
        Map x = find("meters", "meterId", s(q.get("meterId")));
        if (x == null) {
            return err("水表不存在");
        }
        Map r = pick(x, "sn", "name", "addr", "lastDate");
        r.put("lastReader", lng(x.get("lastReader")));
        return ok(r);
    }

    Object meterSave(Map q) {
        Map x = find("meters", "meterId", s(q.get("meterId")));
        String reader = s(q.get("reader")).trim(), date = s(q.get("date")).trim();
        if (x == null || date.isEmpty() || !reader.matches("\\d+(\\.\\d+)?")) {
            return err(x == null ? "水表不存在" : "请填写抄表日期和读数");
        }
        x.put("lastReader", reader);
        x.put("lastDate", date);
        x.put("read", true);
        kept("meterReads").add(new LinkedHashMap(q));
        return ok(null);
    }

    Object gps(Map u, Map q) {
        List trace = l(q.get("Trace"));
        if (trace.isEmpty()) {
            return err("缺少轨迹");
        }
        for (Object p : trace) {
            Map r = p instanceof Map ? new LinkedHashMap((Map) p) : m("raw", s(p));
            r.put("uid", u.get("uid"));
            r.put("car", u.get("car"));
            kept("gps").add(r);
        }
        return ok(null);
    }

    Object car(Map u, Map q) {
        String plate = s(q.get("Car")).trim();
        if (plate.isEmpty()) {
            return err("请填写车牌号");
        }
        String token = String.format("car%016x", RND.nextLong());
        tokens().put(token, m("uid", u.get("uid"), "cid", u.get("cid"), "phone", u.get("phone"), "car", plate));
        kept("cars").add(m("uid", u.get("uid"), "Car", plate, "Token", token));
        return ok(m("Token", token));
    }

    Object nearby(Map u) {
        Map<String, String> par = new HashMap<String, String>(), names = new HashMap<String, String>();
        areas(l(data().get("areas")), null, par, names);
        List out = new ArrayList();
        for (Map x : maps("stations")) {
            String[] p = s(x.get("pos")).split(",");
            List div = new ArrayList();
            for (String a = s(x.get("Area")); a != null; a = par.get(a)) {
                div.add(0, names.get(a));
            }
            int warn = 0;
            String t = "";
            for (Map se : sensors(x)) {
                warn |= state(se, val(se, latest(se))) != 0 ? 1 : 0;
                t = time(latest(se), "yyyy-MM-dd HH:mm");
            }
            out.add(m("name", x.get("Name"), "CoorX", d(p[0]), "CoorY", d(p[1]), "StationId", x.get("Id"), "Ty", i(x.get("GisTy"), 0),
                    "IsKey", i(x.get("IsKey"), 0), "Fav", favs(u).contains(x.get("Id")), "Time", t, "Pic", l(x.get("pic")).size(),
                    "Zoom", "15", "AZWZ", x.get("addr"), "DivName", div, "Sensors", new ArrayList(), "WarnStatus", warn));
        }
        return ok(out);
    }

    // ---- files

    /** A stored file (an upload, or one data.json's "files" names), a placeholder for an image with none, else null (404). */
    Object get(String path) {
        byte[] f = (byte[]) files().get(path);
        String p = path.toLowerCase();
        boolean img = p.matches(".*\\.(png|jpe?g|gif|bmp|webp)$");
        if (f == null) {
            // A missing image never gives a 404 here. Any unstored path ending in png, jpg, jpeg,
            // gif, bmp or webp gets a generated 48x48 disc PNG instead. Other missing paths still
            // give null.
            return img ? new Object[]{"image/png", placeholder(path)} : null;
        }
        String type = img ? "image/" + p.substring(p.lastIndexOf('.') + 1) : p.endsWith(".apk") ? "application/vnd.android.package-archive"
                : p.endsWith(".html") ? "text/html; charset=utf-8" : p.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        return new Object[]{type, f};
    }

    /** A 48x48 opaque PNG: a disc on white, its colour taken from the path. */
    static byte[] placeholder(String path) {
        int n = 48, h = path.hashCode();
        byte[] raw = new byte[n * (1 + 3 * n)];
        for (int y = 0, i = 0; y < n; y++) {
            raw[i++] = 0; // no filter
            for (int x = 0; x < n; x++) {
                boolean in = (x - 23.5) * (x - 23.5) + (y - 23.5) * (y - 23.5) < 400;
                for (int c = 16; c >= 0; c -= 8) {
                    raw[i++] = (byte) (in ? 40 + ((h >>> c) & 0xff) % 160 : 255);
                }
            }
        }
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        byte[] idat = new byte[raw.length];
        idat = Arrays.copyOf(idat, z.deflate(idat));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(n).putInt(n).put((byte) 8).put((byte) 2).array()); // 8-bit RGB
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        ByteBuffer b = ByteBuffer.allocate(12 + data.length).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data);
        out.write(b.putInt((int) crc.getValue()).array(), 0, b.capacity());
    }

    /** Keeps the request's first uploaded file; returns its path (served back by GET) or null. */
    String store(Map q) {
        Map files = (Map) q.get("_files");
        if (files == null || files.isEmpty()) {
            return null;
        }
        Map.Entry e = (Map.Entry) files.entrySet().iterator().next();
        return put((String) e.getKey(), (byte[]) e.getValue());
    }

    String put(String name, byte[] bytes) {
        String path = "/upload/" + seq() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files().put(path, bytes);
        kept("uploads").add(path);
        return path;
    }

    // ---- state

    void reset() {
        File json = new File(System.getProperty("stubserver.data", "stubs/server/data.json"));
        // Each reset rebuilds all state from data.json. Codes, verified phones, tokens, inboxes,
        // kept records, recorded requests, uploads and messages start empty, so nothing posted
        // survives a reset of this server.
        for (String k : new String[]{"codes", "verified", "tokens", "inbox", "kept", "requests", "files"}) {
            st.put(k, new HashMap());
        }
        try (Reader r = new InputStreamReader(new FileInputStream(json), StandardCharsets.UTF_8)) {
            st.put("data", StubServer.GSON.fromJson(r, Map.class));
            for (Map.Entry<String, String> e : ((Map<String, String>) data().remove("files")).entrySet()) {
                files().put(e.getKey(), Files.readAllBytes(new File(json.getParentFile(), e.getValue()).toPath()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server: cannot read data.json or its files", e);
        }
        st.put("msgs", new ArrayList());
        st.put("seq", 0);
        long n = now();
        for (Map w : maps("workorders")) {
            w.put("created", s(n - lng(w.get("ago"))));
        }
        List<Map> box = maps("inbox");
        for (int k = 0; k < box.size(); k++) {
            Map x = new LinkedHashMap(box.get(k));
            x.put("Created", n - (box.size() - k) * 60L);
            queue(s(x.remove("To")), s(x.remove("Cid")), x);
        }
    }

    void record(String path, Map q, String host) {
        Map r = new LinkedHashMap(q);
        r.put("_host", host);
        if (r.get("_files") instanceof Map) {
            r.put("_files", new ArrayList(((Map) r.get("_files")).keySet()));
        }
        ((List) ((Map) st.get("requests")).computeIfAbsent(path, k -> new ArrayList())).add(r);
    }

    Object keep(Map q, String name, String required, String message) {
        if (s(q.get(required)).trim().isEmpty()) {
            return err(message);
        }
        Map r = new LinkedHashMap(q);
        Map u = session(q);
        if (u != null) {
            r.put("uid", u.get("uid"));
        }
        kept(name).add(r);
        return ok(null);
    }

    List kept(String name) {
        return (List) ((Map) st.get("kept")).computeIfAbsent(name, k -> new ArrayList());
    }

    int seq() {
        int n = (Integer) st.get("seq") + 1;
        st.put("seq", n);
        return n;
    }

    Map data() {
        return (Map) st.get("data");
    }

    String address() {
        return (String) st.get("address");
    }

    Map codes() {
        return (Map) st.get("codes");
    }

    Map tokens() {
        return (Map) st.get("tokens");
    }

    List msgs() {
        return (List) st.get("msgs");
    }

    Map files() {
        return (Map) st.get("files");
    }

    Map session(Map q) {
        return (Map) tokens().get(s(q.containsKey("Token") ? q.get("Token") : q.get("token")));
    }

    String tokenOf(String uid, String cid) {
        for (Object e : tokens().entrySet()) {
            Map v = (Map) ((Map.Entry) e).getValue();
            if (uid.equals(v.get("uid")) && cid.equals(v.get("cid")) && v.get("car") == null) {
                return (String) ((Map.Entry) e).getKey();
            }
        }
        return null;
    }

    List<Map> maps(String name) {
        return (List<Map>) data().get(name);
    }

    Map find(String list, String key, String value) {
        for (Map x : maps(list)) {
            if (value.equals(s(x.get(key)))) {
                return x;
            }
        }
        return null;
    }

    Map user(String uid) {
        return find("users", "Id", uid);
    }

    Map userByPhone(String phone) {
        return find("users", "Mobi", phone);
    }

    Map unit(String cid) {
        Map u = find("units", "Cid", cid);
        return u != null ? u : new HashMap();
    }

    Map station(String id) {
        return find("stations", "Id", id);
    }

    static List<Map> sensors(Map station) {
        return (List<Map>) station.get("Sensors");
    }

    Map[] sensor(String objId) {
        for (Map x : maps("stations")) {
            for (Map se : sensors(x)) {
                if (objId.equals(se.get("ObjId"))) {
                    return new Map[]{x, se};
                }
            }
        }
        return null;
    }

    List favs(Map u) {
        return (List) user(s(u.get("uid"))).get("Favs");
    }

    Object page(List<Map> all, int from, int size) {
        return ok(m("Data", new ArrayList(all.subList(Math.min(Math.max(0, from), all.size()), Math.min(all.size(), Math.max(0, from) + size)))));
    }

    // ---- values

    static Map ok(Object response) {
        return m("Code", 0, "Message", "", "Response", response);
    }

    static Map err(String message) {
        return m("Code", 99999, "Message", message);
    }

    static Map m(Object... kv) {
        Map r = new LinkedHashMap();
        for (int k = 0; k < kv.length; k += 2) {
            r.put(kv[k], kv[k + 1]);
        }
        return r;
    }

    static Map pick(Map x, String... keys) {
        Map r = new LinkedHashMap();
        for (String k : keys) {
            r.put(k, x.get(k));
        }
        return r;
    }

    static List list(Object... items) {
        return new ArrayList(Arrays.asList(items));
    }

    static String s(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o) && !((Double) o).isInfinite()) {
            return String.valueOf(((Double) o).longValue());
        }
        return o == null ? "" : String.valueOf(o);
    }

    static String clean(Object o) {
        return s(o).replace("\"", "").trim();
    }

    static double d(Object o) {
        try {
            return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(s(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long lng(Object o) {
        return (long) d(o);
    }

    static int i(Object o, int def) {
        return s(o).trim().isEmpty() ? def : (int) d(o);
    }

    static boolean b(Object o) {
        return Boolean.TRUE.equals(o) || "true".equals(s(o));
    }

    static String num(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static String time(long t, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(t * 1000));
    }

    /** A list however the app sent it: a JSON array, its text (the "list unwrap hack"), or comma-separated text. */
    static List l(Object o) {
        if (o instanceof List) {
            return (List) o;
        }
        String t = s(o).trim();
        if (t.startsWith("[")) {
            try {
                List r = StubServer.GSON.fromJson(t, List.class);
                if (r != null) {
                    return r;
                }
            } catch (Exception e) {
                t = t.substring(1, t.endsWith("]") ? t.length() - 1 : t.length());
            }
        }
        List r = new ArrayList();
        for (String x : t.split(",")) {
            if (!clean(x).isEmpty()) {
                r.add(clean(x));
            }
        }
        return r;
    }

    static List<String> strs(Object o) {
        List<String> r = new ArrayList<String>();
        for (Object x : l(o)) {
            if (x instanceof List) {
                r.addAll(strs(x));
            } else if (!clean(x).isEmpty()) {
                r.add(clean(x));
            }
        }
        return r;
    }
}
