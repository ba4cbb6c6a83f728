/*
 * Holds schema and table name and renders them through a dialect, quoting each part separately.
 * With double quotes, schema null and name score give "score"; schema app gives "app"."score".
 */
package com.fr.data.core.db.dml;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.stable.StringUtils;

/**
 * 数据库表
 */
public class Table {

    private String schema;
    private String name;

    public Table(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /**
     * @return 引用后的表名, 有模式时带模式
     */
    public String toStatementSQLString(Dialect dialect) {
        String table = dialect.column2SQL(name);
        return StringUtils.isBlank(schema) ? table : dialect.column2SQL(schema) + "." + table;
    }
}
