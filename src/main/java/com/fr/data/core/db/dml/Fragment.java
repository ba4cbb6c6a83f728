package com.fr.data.core.db.dml;

import com.fr.data.core.db.dialect.Dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * SQL语句片段
 */
public interface Fragment {

    /**
     * @return PreparedStatement使用的SQL, 值为占位符
     */
    String toStatementSQLString(Dialect dialect);

    /**
     * 从index开始设置占位符的值
     *
     * @return 下一个占位符的位置
     */
    int applyColumnTypeValue(Dialect dialect, Connection conn, Table table, PreparedStatement stmt, int index) throws SQLException;

    /**
     * @return 值直接写在其中的SQL
     */
    String toNormalSQLString(Dialect dialect);
}
