/*
 * Immutable holder for a query's table name, key, SQL comment text and traceback, all set once in
 * the constructor and only read afterwards.
 */
package com.dranotix.persistence1;

class QueryTracebackData {
    
    /**
     * Shared placeholder whose table name, key and traceback are null while its comment is
     * non-null.
     */
    public static final QueryTracebackData EMPTY_TRACEBACK = new QueryTracebackData(null, null, "", null);
    private final String tableName;
    private final String key;
    private final String comment;
    private final String traceback;
    public QueryTracebackData(String tableName, String key, String comment, String traceback) {
        super();
        this.tableName = tableName;
        this.key = key;
        this.comment = comment;
        this.traceback = traceback;
    }
    public String getTableName() {
        return this.tableName;
    }
    public String getKey() {
        return this.key;
    }
    public String getSQLComment() {
        return this.comment;
    }
    public String getTraceback() {
        return this.traceback;
    }
    
}
