/* Stand-in for the jzxiang pickerview TimePickerDialog (not served by Maven Central), written from the app's callers: which fields the picker offers. */
package com.jzxiang.pickerview.data;

public enum Type {
    ALL, YEAR_MONTH_DAY, YEAR
}
