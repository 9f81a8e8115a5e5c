package com.brinerex.hedaplatform.receiver;

/**
 * 推送消息处理用的小工具。
 */
public class ExampleUtil {

    /** null、空串或只有空白 */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
