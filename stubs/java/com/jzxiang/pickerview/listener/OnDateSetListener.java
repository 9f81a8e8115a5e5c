/* Stand-in for the jzxiang pickerview TimePickerDialog (not served by Maven Central), written from the app's callers: the callback given the chosen time. */
package com.jzxiang.pickerview.listener;

import com.jzxiang.pickerview.TimePickerDialog;

public interface OnDateSetListener {
    void onDateSet(TimePickerDialog timePickerView, long millseconds);
}
