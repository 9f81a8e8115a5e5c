/* Stand-in for xUtils 2 (not served by Maven Central), written from the app's callers: one condition with its value as a bound parameter. */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {
    final StringBuilder sql = new StringBuilder();
    final List<String> args = new ArrayList<String>();

    public static WhereBuilder b(String column, String op, Object value) {
        WhereBuilder w = new WhereBuilder();
        append(w.sql, w.args, column, op, value);
        return w;
    }

    static void append(StringBuilder sql, List<String> args, String column, String op, Object value) {
        sql.append(column);
        if (value == null) {
            sql.append("!=".equals(op) || "<>".equals(op) ? " IS NOT NULL" : " IS NULL");
            return;
        }
        sql.append(' ').append(op).append(" ?");
        if (value instanceof Boolean) args.add((Boolean) value ? "1" : "0");
        else if (value instanceof Date) args.add(String.valueOf(((Date) value).getTime()));
        else args.add(value.toString());
    }
}
