package com.brinerex.hedaplatform.unity;

import android.content.Context;

/**
 * 基础工具：版本名、屏幕尺寸、dp 转 px、数组查找。
 */
public class BaseUtil {

    /** 当前应用的版本名（manifest 的 versionName），取不到时为 "" */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** 按点分的各段数值比较两个版本名（"1.10" 新于 "1.9"）：a 较新为正，较旧为负，相同为 0；缺的段与非数字记为 0 */
    public static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D", "") : "";
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * getScreenDensity(context) + 0.5f);
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 数组中是否有 targetValue */
    public static boolean useLoop(String[] arr, String targetValue) {
        if (arr == null) {
            return false;
        }
        for (String s : arr) {
            if (s != null && s.equals(targetValue)) {
                return true;
            }
        }
        return false;
    }
}
