package com.brinerex.hedaplatform.unity;

import com.brinerex.hedaplatform.model.MainNav;

import java.util.List;

/**
 * 全局状态：最近一次定位、签到类型、聊天页返回去向、传给 InAppActivity 的菜单。
 */
public class Config {
    /** 签到类型：人员 / 车辆（SetActivity.sign 的 type） */
    public static final String SIGN_TYPE_PERSON = "person";
    public static final String SIGN_TYPE_CAR = "car";

    /** 聊天页返回到哪里："HOME" 主界面，"SCADA" 监控界面 */
    public static String TO_CONTACT = "HOME";

    /** 最近一次定位，由 ExitApplication.onLocationChanged 写入 */
    public static double lat;
    public static double lng;
    public static float bearing;
    public static float speed;

    /** MainActivity 打开 InAppActivity 时交给它的子菜单 */
    public static List<MainNav> menuList;
}
