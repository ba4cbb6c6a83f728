/*
 * JDBC helpers for writing: quiet close and rollback, a null test, and a mapping from
 * java.sql.Types to DBConstants categories. applyColumnTypeValue combines them. It classifies the
 * column type, unwraps files to bytes, and then picks exactly one setter. This lets loosely typed
 * report values, such as strings holding numbers or dates, bind to typed placeholders.
 */
package com.fr.data.core.db;

import com.fr.cache.Attachment;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dml.Table;
import com.fr.stable.Primitive;
import com.fr.stable.StableUtils;
import com.fr.stable.xml.FRFile;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class DBUtils {

    /**
     * 关闭连接, 忽略错误
     */
    public static void closeConnection(Connection conn) {
        // Swallowing the SQLException keeps a failed close from replacing an exception the caller
        // is already propagating; rollback below does the same.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                // 不处理
            }
        }
    }

    /**
     * 回滚, 忽略错误
     */
    public static void rollback(Connection conn) {
        if (conn != null) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                // 不处理
            }
        }
    }

    /**
     * @return 是否为空值: null或Primitive.NULL
     */
    public static boolean isNULL(Object value, Dialect dialect) {
        return value == null || value == Primitive.NULL;
    }

    /**
     * @param sqlType java.sql.Types中的类型
     * @return DBConstants中的分类
     */
    public static int getColumnFRType(int sqlType) {
        // Types not listed here, such as BIT or BOOLEAN, become FR_OTHER and are bound with
        // setObject or setNull.
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DBConstants.FR_NUMBER;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DBConstants.FR_STRING;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DBConstants.FR_DATE;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return DBConstants.FR_STREAM;
            default:
                return DBConstants.FR_OTHER;
        }
    }

    /**
     * 把值按字段类型转换后设到PreparedStatement的index位置: 空值、非文本字段的空串设为NULL,
     * 文件设为字节, 数字串设到数字字段, 日期和日期串设到日期字段, 其余原样设置.
     */
    public static void applyColumnTypeValue(Dialect dialect, Connection conn, Table table, String columnName, Object defValue,
                                            PreparedStatement ps, int index, int sqlType, Object value) throws SQLException {
        int frType = getColumnFRType(sqlType);
        if (value instanceof FRFile) {
            value = ((FRFile) value).getBytes();
        } else if (value instanceof Attachment) {
            value = ((Attachment) value).getBytes();
        }
        // && binds tighter than ||, so null or Primitive.NULL always become SQL NULL, and an empty
        // string does only for non-text columns. For example, "" for INTEGER gives setNull, while
        // "" for VARCHAR falls through to setObject.
        if (isNULL(value, dialect) || "".equals(value) && frType != DBConstants.FR_STRING) {
            ps.setNull(index, sqlType);
        } else if (value instanceof byte[]) {
            ps.setBytes(index, (byte[]) value);
        } else if (frType == DBConstants.FR_NUMBER && value instanceof String && StableUtils.isNumber((String) value)) {
            ps.setBigDecimal(index, new BigDecimal(((String) value).trim()));
        } else if (frType == DBConstants.FR_DATE && value instanceof java.util.Date) {
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else if (frType == DBConstants.FR_DATE && value instanceof String) {
            ps.setObject(index, toDate(((String) value).trim(), sqlType));
        } else {
            ps.setObject(index, value);
        }
    }

    private static Object toDate(String s, int sqlType) {
        // Only plain TIME expects hh:mm:ss; TIME_WITH_TIMEZONE falls through to the length rule
        // below.
        if (sqlType == Types.TIME) {
            return Time.valueOf(s);
        }
        // Ten characters fit yyyy-mm-dd and parse as a Date; longer text such as yyyy-mm-dd
        // hh:mm:ss parses as a Timestamp.
        return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s);
    }
}
