/* Stand-in for kyleduo SwitchButton (not served by Maven Central), written from the app's callers: the platform Switch, whose checked state and listener the app uses. */
package com.kyleduo.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchButton extends Switch {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
