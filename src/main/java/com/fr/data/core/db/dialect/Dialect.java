/*
 * Wraps identifiers in a quote string, trimmed once at construction, so the single-space JDBC
 * value for no quoting leaves names bare.
 */
package com.fr.data.core.db.dialect;

/**
 * 数据库方言: 用数据库的引号引用标识符
 */
public class Dialect {

    private final String quote;

    /**
     * @param quote 标识符的引号, 数据库不支持引号时为空格
     */
    public Dialect(String quote) {
        this.quote = quote.trim();
    }

    public String column2SQL(String name) {
        return quote + name + quote;
    }

    public String column2SQL4WhereSQL(String name, int sqlType) {
        return column2SQL(name);
    }
}
