// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A query on the table of an entity class; values go in as SQL parameters.
 */
public class Selector {

    private final Class<?> entityType;
    private final StringBuilder where = new StringBuilder();
    private final List<String> whereArgs = new ArrayList<String>();
    private String orderBy;
    private int limit;
    private int offset;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** Starts the WHERE clause anew with columnName op value. */
    public Selector where(String columnName, String op, Object value) {
        where.setLength(0);
        whereArgs.clear();
        return and(columnName, op, value);
    }

    public Selector and(String columnName, String op, Object value) {
        where.append(where.length() > 0 ? " AND \"" : "\"").append(columnName).append("\" ");
        if (value == null) {
            where.append("=".equals(op) ? "IS NULL" : "IS NOT NULL");
        } else {
            where.append(op).append(" ?");
            whereArgs.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0")
                    : value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value));
        }
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy = "\"" + columnName + "\"" + (desc ? " DESC" : " ASC");
        return this;
    }

    /** At most limit rows; 0 means all. */
    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** Skips offset rows (only together with a limit). */
    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** " WHERE ..." with ? for each value, or "". */
    public String getWhereClause() {
        return where.length() > 0 ? " WHERE " + where : "";
    }

    public String[] getWhereArgs() {
        return whereArgs.toArray(new String[whereArgs.size()]);
    }

    /** " ORDER BY ... LIMIT ... OFFSET ..." as far as set. */
    public String getOrderAndLimitClause() {
        return (orderBy != null ? " ORDER BY " + orderBy : "")
                + (limit > 0 ? " LIMIT " + limit + " OFFSET " + offset : "");
    }
}
