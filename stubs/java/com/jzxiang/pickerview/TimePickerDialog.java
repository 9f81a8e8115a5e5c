/* Stand-in for the jzxiang pickerview TimePickerDialog (not served by Maven Central), written from the app's callers: a dialog fragment with the platform DatePicker (and a TimePicker for Type.ALL); on sure it hands the chosen time in milliseconds to the listener. */
package com.jzxiang.pickerview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

/**
 * Shows the platform DatePicker and, only for Type.ALL, a 24-hour TimePicker inside an
 * AlertDialog; the library draws its own scrolling wheels in a custom layout instead.
 */
public class TimePickerDialog extends DialogFragment {

    private Type type = Type.ALL;
    private OnDateSetListener callBack;
    private String title = "";
    private int themeColor = 0xFF3F51B5;
    private long currentMillis = -1;
    private long minMillis;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        if (currentMillis >= 0) {
            c.setTimeInMillis(currentMillis);
        }
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(getActivity());
        if (minMillis > 0 && minMillis <= c.getTimeInMillis()) {
            datePicker.setMinDate(minMillis);
        }
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        content.addView(datePicker);
        final TimePicker timePicker = type == Type.ALL ? new TimePicker(getActivity()) : null;
        if (timePicker != null) {
            timePicker.setIs24HourView(true);
            timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(c.get(Calendar.MINUTE));
            content.addView(timePicker);
        }
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 24, 0, 24);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(themeColor);
        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(titleView)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar chosen = Calendar.getInstance();
                        chosen.clear();
                        if (type == Type.YEAR) {
                            chosen.set(datePicker.getYear(), Calendar.JANUARY, 1);
                        } else {
                            chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        }
                        if (timePicker != null) {
                            chosen.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                            chosen.set(Calendar.MINUTE, timePicker.getMinute());
                        }
                        if (callBack != null) {
                            callBack.onDateSet(TimePickerDialog.this, chosen.getTimeInMillis());
                        }
                    }
                })
                .create();
    }

    /**
     * Offers only the setters the app calls; the library's Builder also sets a maximum time,
     * cyclic wheels, button texts and unit labels, none of which exist here.
     */
    public static class Builder {
        private final TimePickerDialog dialog = new TimePickerDialog();

        public Builder setType(Type type) {
            dialog.type = type;
            return this;
        }

        public Builder setCallBack(OnDateSetListener callBack) {
            dialog.callBack = callBack;
            return this;
        }

        public Builder setTitleStringId(String title) {
            dialog.title = title;
            return this;
        }

        public Builder setThemeColor(int color) {
            dialog.themeColor = color;
            return this;
        }

        public Builder setCurrentMillseconds(long millis) {
            dialog.currentMillis = millis;
            return this;
        }

        public Builder setMinMillseconds(long millis) {
            dialog.minMillis = millis;
            return this;
        }

        public TimePickerDialog build() {
            return dialog;
        }
    }
}
