// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores entities in SQLite, one table per entity class (named after the class), one column per
 * field of a simple type (static and transient fields left out). An int or long field "id" is the
 * auto-increment key.
 */
public class DbUtils {

    private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<Class<?>, List<Field>>();

    private final SQLiteDatabase database;
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** The one instance for the database dbName. */
    public static synchronized DbUtils create(Context context, String dbName) {
        DbUtils dbUtils = INSTANCES.get(dbName);
        if (dbUtils == null) {
            dbUtils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
            INSTANCES.put(dbName, dbUtils);
        }
        return dbUtils;
    }

    /** Inserts the entity, creating its table first if needed, and sets its id to the new row's. */
    public synchronized void save(Object entity) throws DbException {
        Class<?> type = entity.getClass();
        try {
            List<Field> columns = columns(type);
            if (!tableExists(type)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + tableName(type) + "\" (");
                for (Field field : columns) {
                    sql.append(field == columns.get(0) ? "\"" : ", \"").append(field.getName()).append("\" ")
                            .append(isId(field) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(field.getType()));
                }
                database.execSQL(sql.append(')').toString());
                tables.add(type);
            }
            ContentValues values = new ContentValues();
            Field id = null;
            for (Field field : columns) {
                Object value = field.get(entity);
                String name = field.getName();
                if (isId(field)) {
                    id = field;
                } else if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Double || value instanceof Float) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else if (value instanceof byte[]) {
                    values.put(name, (byte[]) value);
                } else {
                    values.put(name, (String) value);
                }
            }
            long rowId = database.insertOrThrow(tableName(type), null, values);
            if (id != null) {
                // Writing the new row id back into the entity goes beyond xUtils' save, which
                // leaves the id alone; xUtils sets it only through saveBindingId.
                id.set(entity, id.getType() == int.class || id.getType() == Integer.class ? (Object) (int) rowId : rowId);
            }
        } catch (RuntimeException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }

    /** The number of rows the selector's WHERE clause matches; 0 while the table doesn't exist. */
    public synchronized long count(Selector selector) throws DbException {
        Class<?> type = selector.getEntityType();
        try {
            if (!tableExists(type)) {
                return 0;
            }
            return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM \"" + tableName(type) + "\""
                    + selector.getWhereClause(), selector.getWhereArgs());
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    /** The entities the selector selects, or null while the table doesn't exist. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> findAll(Selector selector) throws DbException {
        Class<?> type = selector.getEntityType();
        try {
            if (!tableExists(type)) {
                return null;
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<T> result = new ArrayList<T>();
            Cursor cursor = database.rawQuery("SELECT * FROM \"" + tableName(type) + "\"" + selector.getWhereClause()
                    + selector.getOrderAndLimitClause(), selector.getWhereArgs());
            try {
                while (cursor.moveToNext()) {
                    Object entity = constructor.newInstance();
                    for (Field field : columns(type)) {
                        int index = cursor.getColumnIndex(field.getName());
                        if (index >= 0 && !cursor.isNull(index)) {
                            field.set(entity, read(cursor, index, field.getType()));
                        }
                    }
                    result.add((T) entity);
                }
            } finally {
                cursor.close();
            }
            return result;
        } catch (RuntimeException | ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }

    private boolean tableExists(Class<?> type) {
        if (!tables.contains(type) && DatabaseUtils.longForQuery(database,
                "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName(type)}) > 0) {
            tables.add(type);
        }
        return tables.contains(type);
    }

    private static String tableName(Class<?> type) {
        return type.getName().replace('.', '_');
    }

    private static boolean isId(Field field) {
        Class<?> t = field.getType();
        return "id".equals(field.getName()) && (t == int.class || t == Integer.class || t == long.class || t == Long.class);
    }

    /** The stored fields of the class and its superclasses, the id first. */
    private static synchronized List<Field> columns(Class<?> type) {
        List<Field> columns = COLUMNS.get(type);
        if (columns == null) {
            columns = new ArrayList<Field>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Fields are left out by the Java transient modifier; xUtils leaves out fields
                    // carrying its own @Transient annotation, which this code does not read.
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                            && (isId(field) || sqlType(field.getType()) != null)) {
                        field.setAccessible(true);
                        columns.add(isId(field) ? 0 : columns.size(), field);
                    }
                }
            }
            COLUMNS.put(type, columns);
        }
        return columns;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        } else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        } else if (t == byte[].class) {
            return "BLOB";
        } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class
                || t == Date.class || t == java.sql.Date.class) {
            return "INTEGER";
        }
        return null;
    }

    private static Object read(Cursor cursor, int index, Class<?> t) {
        if (t == String.class) {
            return cursor.getString(index);
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == byte.class || t == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == byte[].class) {
            return cursor.getBlob(index);
        } else if (t == java.sql.Date.class) {
            return new java.sql.Date(cursor.getLong(index));
        }
        return new Date(cursor.getLong(index));
    }
}
