/*
 * Shows a short toast with a String message, as T.showShort does for any CharSequence.
 */
package com.brinerex.hedaplatform.unity;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 提示（短时）。
 */
public class ToastUtil {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
