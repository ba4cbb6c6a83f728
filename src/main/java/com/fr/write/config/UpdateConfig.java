/*
 * Writes report rows back as SQL UPDATEs that set every non-key column and find the target rows
 * through a WHERE clause built from the row's own values. A single row goes through dmlSubmit,
 * which prepares a statement for that row's WHERE. A batch keeps only the modified entries and
 * groups them by WHERE text, so each group shares one prepared statement. The count for each entry
 * is then mapped back to that entry's position in the list. SET placeholders are filled first and
 * the WHERE values after them, so createPreparedStatement and applyValues must walk the columns in
 * the same order.
 */
package com.fr.write.config;

import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.ListMap;
import com.fr.stable.StableUtils;
import com.fr.write.DMLReport;
import com.fr.write.batch.Where;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 回写时更新的配置: UPDATE 表 SET 非主键列 = ? WHERE 主键列
 */
public class UpdateConfig extends BatchDMLConfig {

    /**
     * @return 这一行更新的记录数
     */
    @Override
    protected int dmlSubmit(Connection conn, Calculator c, Object[] columnValues, Map kvMap) throws SQLException {
        // generateWhereNew is called here for the SQL text and again inside applyValues for the
        // bound values, so both calls must give the same WHERE for one row.
        PreparedStatement pstmt = createPreparedStatement(conn, generateWhereNew(conn, columnValues).toStatementSQLString(getDialect(conn)));
        try {
            applyValues(conn, pstmt, columnValues);
            return pstmt.executeUpdate();
        } finally {
            pstmt.close();
        }
    }

    @Override
    protected int dmlSubmitBatch(int reserved, Connection conn, Calculator c, Object[] columnValues, Map kvMap) throws SQLException {
        // Writes nothing and reports 0 rows.
        return 0;
    }

    /**
     * @return 修改过的行更新的记录数
     */
    @Override
    protected int dmlSubmitBatchNew(Connection conn, Calculator c, List<ColumnValuesEntry> columnValuesEntryList) throws SQLException {
        // Entries not marked modified are dropped before grouping, so they are neither executed
        // nor counted.
        List<ColumnValuesEntry> modifiedList = new ArrayList<ColumnValuesEntry>();
        for (ColumnValuesEntry entry : columnValuesEntryList) {
            if (entry.isModified()) {
                modifiedList.add(entry);
            }
        }
        int count = 0;
        // Only positive counts are summed, so JDBC's negative batch markers (SUCCESS_NO_INFO -2,
        // EXECUTE_FAILED -3) and zeros add nothing; counts {1, -2, 0} give 1.
        for (int updated : updateBatchWithDetail(conn, c, modifiedList)) {
            if (updated > 0) {
                count += updated;
            }
        }
        return count;
    }

    /**
     * 按WHERE语句分组批量更新
     *
     * @return 每行更新的记录数, 与列表顺序一致
     */
    public int[] updateBatchWithDetail(Connection conn, Calculator c, List<ColumnValuesEntry> columnValuesEntryList) throws SQLException {
        // Slots start at 0 and are written through each group's Integer ListMap key, which serves
        // as the entry's index in the input list; a slot whose group returns fewer counts stays 0.
        int[] result = new int[columnValuesEntryList.size()];
        // Entries whose WHERE text is identical share one statement, so each distinct WHERE costs
        // one prepare and one executeBatch.
        for (Map.Entry<String, ListMap<Integer, ColumnValuesEntry>> entry : generateColumnValuesEntryMapByWhere(conn, columnValuesEntryList).entrySet()) {
            ListMap<Integer, ColumnValuesEntry> entryListMap = entry.getValue();
            PreparedStatement pstmt = createPreparedStatement(conn, entry.getKey());
            try {
                for (int i = 0; i < entryListMap.size(); i++) {
                    applyValues(conn, pstmt, entryListMap.getByIndex(i).getColumnValues());
                    pstmt.addBatch();
                }
                // executeBatch returns counts in addBatch order, which is the ListMap's index
                // order, so updated[i] belongs to the entry at index i of this group.
                int[] updated = pstmt.executeBatch();
                for (int i = 0; i < updated.length; i++) {
                    result[entryListMap.getKeyByIndex(i)] = updated[i];
                }
            } finally {
                pstmt.close();
            }
        }
        return result;
    }

    private PreparedStatement createPreparedStatement(Connection conn, String whereSQL) throws SQLException {
        Dialect dialect = getDialect(conn);
        // Key columns are left out of SET; their values only take part in the WHERE part.
        List<String> setList = new ArrayList<String>();
        for (int i = 0; i < getColumnConfigCount(); i++) {
            if (!getColumnConfig(i).isKey()) {
                setList.add(dialect.column2SQL(getColumnName(i)) + " = ?");
            }
        }
        // whereSQL is appended directly after the last SET item with no separator added.
        return conn.prepareStatement("UPDATE " + getTable().toStatementSQLString(dialect) + " SET " + StableUtils.join(setList, ", ") + whereSQL);
    }

    /**
     * 依次设置SET部分和WHERE部分的值
     */
    private void applyValues(Connection conn, PreparedStatement pstmt, Object[] columnValues) throws SQLException {
        Dialect dialect = getDialect(conn);
        // JDBC parameter indexes start at 1 and advance only for non-key columns, matching the ?
        // marks of createPreparedStatement; with id as key and name, score after it, name binds at
        // 1, score at 2 and the WHERE values start at 3.
        int index = 1;
        for (int i = 0; i < getColumnConfigCount(); i++) {
            if (!getColumnConfig(i).isKey()) {
                String columnName = getColumnName(i);
                DBUtils.applyColumnTypeValue(dialect, conn, getTable(), columnName, getColumnDefValue(i), pstmt, index++,
                        getColumnType(columnName, conn), columnValues[i]);
            }
        }
        // The WHERE values are bound from index onward, right after the last SET value.
        Where where = generateWhereNew(conn, columnValues);
        // 生成语句时记下为空的条件, 它们不占位
        where.toStatementSQLString(dialect);
        where.applyColumnTypeValue(dialect, conn, getTable(), pstmt, index);
    }

    /**
     * 有报表时, 计入的列(标记skipUnmodified的列; updateSelected时所有单元格列)存在,
     * 且它们在当前行都未修改, 则忽略更新.
     */
    @Override
    protected boolean isIgnoreUpdate(Calculator c) {
        // With no report in the calculator there is nothing to compare, so the row is never
        // skipped.
        DMLReport report = (DMLReport) c.getAttribute(DMLReport.KEY);
        if (report == null) {
            return false;
        }
        // counted records whether any column takes part in the check; if none does, the row is
        // updated, and if some do but none is modified, the update is skipped.
        boolean counted = false;
        for (ColumnConfig columnConfig : columnConfigList) {
            Object value = columnConfig.getColumnValue();
            // By operator precedence this reads skipUnmodified || (updateSelected && value is a
            // ColumnRow).
            if (columnConfig.isSkipUnmodified() || isUpdateSelected() && value instanceof ColumnRow) {
                counted = true;
                // A skipUnmodified column whose value is not a ColumnRow still sets counted but
                // can never mark the row as changed.
                if (value instanceof ColumnRow && report.isCellModified((ColumnRow) value)) {
                    return false;
                }
            }
        }
        return counted;
    }

    @Override
    protected void closeStatement(Connection conn) throws SQLException {
        // 语句在每次使用后关闭, 这里没有留下的语句
    }
}
