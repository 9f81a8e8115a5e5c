/*
 * Returns the screen height in pixels by delegating to BaseUtil.getScreenHeight.
 */
package com.brinerex.hedaplatform.unity;

import android.content.Context;

/**
 * 屏幕尺寸（像素）。
 */
public class ScreenUtils {

    public static int getScreenHeight(Context context) {
        return BaseUtil.getScreenHeight(context);
    }
}
