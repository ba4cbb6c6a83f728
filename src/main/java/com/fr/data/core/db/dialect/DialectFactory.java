/*
 * Supplies dialects: a shared double-quote default, or a new Dialect per call built from the
 * connection's identifier quote string, falling back to the default when the metadata read throws.
 */
package com.fr.data.core.db.dialect;

import java.sql.Connection;
import java.sql.SQLException;

public class DialectFactory {

    private static final Dialect DEFAULT = new Dialect("\"");

    /**
     * @return 用双引号的方言
     */
    public static Dialect getDefaultDialect() {
        return DEFAULT;
    }

    /**
     * @return 用连接元数据中引号的方言, 取不到时为默认方言
     */
    public static Dialect getDialect(Connection conn) {
        try {
            return new Dialect(conn.getMetaData().getIdentifierQuoteString());
        } catch (SQLException e) {
            return DEFAULT;
        }
    }
}
