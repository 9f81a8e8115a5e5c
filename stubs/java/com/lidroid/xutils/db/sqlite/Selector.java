/* Stand-in for xUtils 2 (not served by Maven Central), written from the app's callers: a SELECT over one entity's table. */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<String>();
    private final StringBuilder order = new StringBuilder();
    private int limit;
    private int offset;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /**
     * In this stub, where adds to any conditions already set, the same as and. In xUtils, where
     * starts a new WhereBuilder and so replaces earlier conditions.
     */
    public Selector where(String column, String op, Object value) {
        return and(column, op, value);
    }

    public Selector and(String column, String op, Object value) {
        if (where.length() > 0) where.append(" AND ");
        WhereBuilder.append(where, args, column, op, value);
        return this;
    }

    public Selector and(WhereBuilder w) {
        if (where.length() > 0) where.append(" AND ");
        where.append('(').append(w.sql).append(')');
        args.addAll(w.args);
        return this;
    }

    public Selector orderBy(String column) {
        return orderBy(column, false);
    }

    public Selector orderBy(String column, boolean desc) {
        order.append(order.length() > 0 ? ", " : "").append(column).append(desc ? " DESC" : "");
        return this;
    }

    /** A limit of 0 or less reads all rows; the offset applies only with a limit. */
    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public String toSql(String table) {
        StringBuilder s = new StringBuilder("SELECT * FROM \"").append(table).append('"');
        if (where.length() > 0) s.append(" WHERE ").append(where);
        if (order.length() > 0) s.append(" ORDER BY ").append(order);
        if (limit > 0) s.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        return s.toString();
    }

    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
