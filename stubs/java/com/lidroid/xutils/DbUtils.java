/* Stand-in for xUtils 2 (not served by Maven Central), written from the app's callers: entities stored in SQLite by reflection. */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one open database per path and runs CREATE TABLE IF NOT EXISTS before each write, with no
 * table cache, transaction option or upgrade listener as in xUtils; each statement runs on its
 * own, so saveAll is not atomic here.
 */
public class DbUtils {
    private static final Map<String, DbUtils> OPEN = new HashMap<String, DbUtils>();
    private static final int UPDATE = 0, INSERT = 1, COUNT = 2;
    private final SQLiteDatabase db;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static synchronized DbUtils create(Context context) {
        String path = context.getDatabasePath("xUtils.db").getPath();
        DbUtils d = OPEN.get(path);
        if (d == null || !d.db.isOpen()) {
            d = new DbUtils(context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null));
            OPEN.put(path, d);
        }
        return d;
    }

    public synchronized void save(Object entity) throws DbException {
        try {
            createTable(entity.getClass());
            insert(entity, false); // a new row: an auto-increment id is the database's
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void saveAll(List<?> entities) throws DbException {
        for (Object e : entities) save(e);
    }

    public synchronized void saveOrUpdate(Object entity) throws DbException {
        try {
            Class<?> c = entity.getClass();
            createTable(c);
            Field id = idField(c);
            Object key = id == null ? null : id.get(entity);
            boolean set = key != null && !(key instanceof Number && ((Number) key).longValue() == 0);
            if (set && exists(c, id, key)) update(entity);
            else insert(entity, true);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void update(Object entity, String... updateColumnNames) throws DbException {
        try {
            Class<?> c = entity.getClass();
            createTable(c);
            Field id = keyOf(c);
            List<String> only = Arrays.asList(updateColumnNames);
            StringBuilder sql = new StringBuilder("UPDATE \"").append(tableName(c)).append("\" SET ");
            List<Object> args = new ArrayList<Object>();
            for (Field f : columns(c)) {
                if (f.equals(id) || (!only.isEmpty() && !only.contains(columnName(f)))) continue;
                sql.append(args.isEmpty() ? "" : ", ").append('"').append(columnName(f)).append("\" = ?");
                args.add(f.get(entity));
            }
            if (args.isEmpty()) return;
            sql.append(" WHERE \"").append(columnName(id)).append("\" = ?");
            args.add(id.get(entity));
            run(sql.toString(), args, UPDATE);
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void deleteAll(List<?> entities) throws DbException {
        try {
            for (Object entity : entities) {
                Class<?> c = entity.getClass();
                createTable(c);
                Field id = keyOf(c);
                List<Object> args = new ArrayList<Object>();
                args.add(id.get(entity));
                run("DELETE FROM \"" + tableName(c) + "\" WHERE \"" + columnName(id) + "\" = ?", args, UPDATE);
            }
        } catch (DbException e) {
            throw e;
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void deleteAll(Class<?> entityType) throws DbException {
        try {
            createTable(entityType);
            db.execSQL("DELETE FROM \"" + tableName(entityType) + "\"");
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** The rows the selector picks, or null while the entity's table does not exist. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        Class<?> c = selector.getEntityType();
        String table = tableName(c);
        Cursor cur = null;
        try {
            cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
            boolean exists = cur.moveToFirst();
            cur.close();
            cur = null;
            if (!exists) return null;
            cur = db.rawQuery(selector.toSql(table), selector.getArgs());
            List<T> list = new ArrayList<T>();
            List<Field> fields = columns(c);
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            while (cur.moveToNext()) {
                Object o = k.newInstance();
                for (Field f : fields) {
                    int i = cur.getColumnIndex(columnName(f));
                    if (i >= 0) read(cur, i, f, o);
                }
                list.add((T) o);
            }
            return list;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cur != null) cur.close();
        }
    }

    private void insert(Object entity, boolean keepId) throws Exception {
        Class<?> c = entity.getClass();
        Field id = idField(c);
        boolean auto = id != null && isAuto(id);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (Field f : columns(c)) {
            Object v = f.get(entity);
            if (f.equals(id) && auto && (!keepId || v == null || ((Number) v).longValue() == 0)) continue;
            names.append(args.isEmpty() ? "\"" : ", \"").append(columnName(f)).append('"');
            marks.append(args.isEmpty() ? "?" : ", ?");
            args.add(v);
        }
        String sql = "INSERT INTO \"" + tableName(c) + "\" (" + names + ") VALUES (" + marks + ")";
        if (args.isEmpty()) sql = "INSERT INTO \"" + tableName(c) + "\" DEFAULT VALUES";
        long rowId = run(sql, args, INSERT);
        if (rowId == -1) throw new DbException("insert failed: " + c.getName());
        if (auto) {
            Class<?> t = id.getType();
            if (t == int.class || t == Integer.class) id.set(entity, (int) rowId);
            else id.set(entity, rowId);
        }
    }

    private boolean exists(Class<?> c, Field id, Object key) throws Exception {
        List<Object> args = new ArrayList<Object>();
        args.add(key);
        return run("SELECT COUNT(*) FROM \"" + tableName(c) + "\" WHERE \"" + columnName(id) + "\" = ?", args, COUNT) > 0;
    }

    private void createTable(Class<?> c) {
        Field id = idField(c);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(c)).append("\" (");
        boolean first = true;
        for (Field f : columns(c)) {
            sql.append(first ? "\"" : ", \"").append(columnName(f)).append("\" ").append(sqlType(f.getType()));
            if (f.equals(id)) sql.append(isAuto(f) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            first = false;
        }
        db.execSQL(sql.append(')').toString());
    }

    private long run(String sql, List<Object> args, int mode) {
        SQLiteStatement st = db.compileStatement(sql);
        try {
            for (int i = 0; i < args.size(); i++) {
                Object v = args.get(i);
                if (v instanceof Boolean) v = (Boolean) v ? 1L : 0L;
                else if (v instanceof Date) v = ((Date) v).getTime();
                if (v == null) st.bindNull(i + 1);
                else if (v instanceof Float || v instanceof Double) st.bindDouble(i + 1, ((Number) v).doubleValue());
                else if (v instanceof Number) st.bindLong(i + 1, ((Number) v).longValue());
                else st.bindString(i + 1, v.toString());
            }
            if (mode == INSERT) return st.executeInsert();
            if (mode == COUNT) return st.simpleQueryForLong();
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    private static void read(Cursor cur, int i, Field f, Object o) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (cur.isNull(i)) {
            if (!t.isPrimitive()) f.set(o, null);
        } else if (t == String.class) f.set(o, cur.getString(i));
        else if (t == int.class || t == Integer.class) f.set(o, cur.getInt(i));
        else if (t == long.class || t == Long.class) f.set(o, cur.getLong(i));
        else if (t == boolean.class || t == Boolean.class) f.set(o, cur.getInt(i) != 0);
        else if (t == double.class || t == Double.class) f.set(o, cur.getDouble(i));
        else if (t == float.class || t == Float.class) f.set(o, cur.getFloat(i));
        else if (t == Date.class) f.set(o, new Date(cur.getLong(i)));
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return "INTEGER";
    }

    /**
     * Fields of other types, such as byte[], short, char or java.sql.Date, are left out of the
     * table here, though xUtils stores them through its column converters.
     */
    private static boolean supported(Class<?> t) {
        return t == String.class || t == Date.class || t == int.class || t == Integer.class || t == long.class
                || t == Long.class || t == boolean.class || t == Boolean.class || t == double.class
                || t == Double.class || t == float.class || t == Float.class;
    }

    private static boolean isAuto(Field id) {
        Class<?> t = id.getType();
        return t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    private static String tableName(Class<?> c) {
        Table t = c.getAnnotation(Table.class);
        return t != null && t.name().length() > 0 ? t.name() : c.getName().replace('.', '_');
    }

    private static String columnName(Field f) {
        Column col = f.getAnnotation(Column.class);
        return col != null ? col.column() : f.getName();
    }

    /** Stored fields: non-static, non-transient fields of supported types, the class's and its superclasses'. */
    private static List<Field> columns(Class<?> c) {
        List<Field> list = new ArrayList<Field>();
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only the static and transient modifiers exclude a field here; xUtils' own
                // @Transient annotation is not checked, so such fields become columns.
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || !supported(f.getType())) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /** The @Id field, else a field named "id" or "_id". */
    private static Field idField(Class<?> c) {
        Field named = null;
        for (Field f : columns(c)) {
            if (f.isAnnotationPresent(Id.class)) return f;
            if (named == null && (f.getName().equals("id") || f.getName().equals("_id"))) named = f;
        }
        return named;
    }

    private static Field keyOf(Class<?> c) throws DbException {
        Field id = idField(c);
        if (id == null) throw new DbException("no id field in " + c.getName());
        return id;
    }
}
