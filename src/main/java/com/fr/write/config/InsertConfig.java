/*
 * Writes rows back into a table with INSERT statements. createInsertedPreparedStatement builds one
 * parameterized INSERT over the columns that neither hold an empty formula nor appear in the
 * insertIgnoreColumn properties for the table. dmlSubmitBatchNew binds each row through
 * fillInsertedPreparedStatement, runs the rows in batches and passes the per-row results to
 * calSuccessCount. The statement is cached per connection in pstmtMap, and closeStatement closes
 * and drops it at the end of every dmlSubmitBatchNew call, so each call prepares a fresh one.
 */
package com.fr.write.config;

import com.fr.cache.list.IntList;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.general.ComparatorUtils;
import com.fr.general.PropertiesUtils;
import com.fr.log.FRLoggerFactory;
import com.fr.script.Calculator;
import com.fr.stable.FormulaProvider;
import com.fr.stable.StableUtils;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

/**
 * 回写时插入的配置信息
 */
public class InsertConfig extends BatchDMLConfig {

    /**
     * Prepared INSERT keyed by connection; getInsertedPreparedStatement fills it on first use and
     * closeStatement removes the entry for that connection.
     */
    protected Map pstmtMap = new HashMap();

    protected int dmlSubmit(Connection connection, Calculator cal, Object[] columnValues, Map tableFiltersMap) throws SQLException {
        return 0;
    }

    protected int dmlSubmitBatch(int rowCount, Connection connection, Calculator cal, Object[] columnValues, Map tableFiltersMap) throws SQLException {
        return 0;
    }

    //是否忽略更新，insert不用判断忽略，这里返回false
    protected boolean isIgnoreUpdate(Calculator cal) {
        return false;
    }

    /**
     * Inserts every entry in one prepared statement and returns the count that calSuccessCount
     * derives from the per-row results; empty or null input inserts nothing and returns 0.
     */
    protected int dmlSubmitBatchNew(Connection connection, Calculator cal, List<ColumnValuesEntry> columnValueList) throws SQLException {
        if (columnValueList == null || columnValueList.size() == 0) {
            return 0;
        }

        // Returns the cached statement for this connection or prepares one; null means every
        // column was ignored, so there is nothing to insert.
        PreparedStatement insertedPreparedStatement = getInsertedPreparedStatement(connection);
        //所有列都被忽略时没有语句, 不插入
        if (insertedPreparedStatement == null) {
            return 0;
        }

        try {
            //收集每一批的执行结果
            int[] dmlResult = new int[columnValueList.size()];
            // dmlResult has one slot per row, in list order, and each executed batch is copied
            // into the slots of the rows it carried.
            for (int index = 0, size = columnValueList.size(); index < size; ++index) {
                //批量提交数据
                fillInsertedPreparedStatement(insertedPreparedStatement, connection, cal, columnValueList.get(index).getColumnValues());//获取最新的值
                insertedPreparedStatement.addBatch();
                // The batch is flushed after every BATCH_SIZE rows added (index + 1 a multiple of
                // BATCH_SIZE).
                if ((index + 1 & (BATCH_SIZE - 1)) == 0) {
                    //每累积BATCH_SIZE条提交一次
                    int[] executeBatch = insertedPreparedStatement.executeBatch();
                    // Each flushed batch holds BATCH_SIZE rows ending at index, so its results land
                    // at offset index + 1 - length; for the first batch that is offset 0.
                    System.arraycopy(executeBatch, 0, dmlResult, index + 1 - executeBatch.length, executeBatch.length);
                    // Clearing after each flush stops the next batch from sending the rows that
                    // just ran again.
                    insertedPreparedStatement.clearBatch();
                }
            }
            // Runs the rows left after the last full batch; with 7 rows and a batch size of 4, the
            // flush after row 4 fills offsets 0 to 3 and these three results land at offsets 4 to
            // 6.
            int[] lastBatchResult = insertedPreparedStatement.executeBatch();
            System.arraycopy(lastBatchResult, 0, dmlResult, columnValueList.size() - lastBatchResult.length, lastBatchResult.length);
            insertedPreparedStatement.clearBatch();
            return calSuccessCount(dmlResult);
        } finally {
            // Runs even when a batch throws: queued rows that never ran are discarded, and the
            // nested finally still closes and uncaches the statement if clearBatch itself fails.
            try {
                insertedPreparedStatement.clearBatch();
            } finally {
                this.closeStatement(connection);
            }
        }
    }

    /**
     * A null statement is stored as null, so the next call on that connection tries to prepare it
     * again.
     */
    protected PreparedStatement getInsertedPreparedStatement(Connection connection) throws SQLException {
        PreparedStatement pstmt = (PreparedStatement)this.pstmtMap.get(connection);
        if (pstmt == null) {
            pstmt = this.createInsertedPreparedStatement(connection);
            this.pstmtMap.put(connection, pstmt);
        }
        return pstmt;
    }

    /**
     * Builds "INSERT INTO table (cols) VALUES (?,...)" with one placeholder per column that
     * isIgnoreColumn keeps, and quotes the names through the connection's dialect. Example: with
     * columns a, b, c where b holds an empty formula, the SQL is INSERT INTO t (a,c) VALUES (?,?).
     * Returns null when every column is ignored.
     */
    public PreparedStatement createInsertedPreparedStatement(Connection connection) throws SQLException {
        IntList noIgnoreColumnIndexList = new IntList();
        List<String> columnNameList = new ArrayList<String>();
        List<String> questionMarkList = new ArrayList<String>();
        Dialect dialectOnConnection = getDialect(connection);
        int len = getColumnConfigCount();

        for (int i = 0; i < len; i++) {
            if (!isIgnoreColumn(i)) {
                columnNameList.add(dialectOnConnection.column2SQL(getColumnConfig(i).getColumnName()));
                questionMarkList.add("?");
                noIgnoreColumnIndexList.add(i);
            }
        }

        if (questionMarkList.isEmpty()) {
            return null;
        } else {

            StringBuilder sql = new StringBuilder();
            sql.append("INSERT INTO ");
            sql.append(getTable().toStatementSQLString(dialectOnConnection));
            sql.append(" (").append(StableUtils.join(columnNameList, ",")).append(")");
            sql.append(" VALUES (").append(StableUtils.join(questionMarkList, ",")).append(")");
            if(FRLoggerFactory.getLogger().isLoggable(Level.CONFIG)) {
                FRLoggerFactory.getLogger().info(sql.toString());
            }

            return connection.prepareStatement(sql.toString());
        }
    }

    /**
     * createInsertedPreparedStatement and fillInsertedPreparedStatement both filter columns
     * through this in the same order; if they ever disagree, parameters shift onto the wrong
     * columns.
     */
    private boolean isIgnoreColumn(int index){
        //表达式为空，忽略
        if (isIgnoreByEmptyFormula(index)) {
            return true;
        }

        //配置中指定忽略的列，忽略
        String columnName = getColumnName(index);
        if (isIgnoreInConfig(columnName)) {
            return true;
        }
        return false;
    }

    //表达式为空
    private boolean isIgnoreByEmptyFormula(int idx){
        if (isEmptyFormula(getColumnConfig(idx).getColumnValue())) {
            return true;
        }
        return false;
    }

    //配置中指定忽略的列
    private boolean isIgnoreInConfig(String columnName) {
        if (columnName == null) {
            return false;
        }
        // Looks up the key "<table name>.ignoreColumns"; its value is a comma-separated list
        // matched case-insensitively after trimming, so "ID, Memo" ignores a column named memo.
        Properties properties = PropertiesUtils.getProperties("insertIgnoreColumn");
        String ignoreColumnList = null;

        try {
            // The table name's platform-charset bytes are read as ISO8859-1 to form the key, and a
            // found value's ISO8859-1 bytes are decoded back with the platform charset, so
            // non-ASCII names are compared in the same form on both sides.
            ignoreColumnList = properties.getProperty(new String(this.table.getName().getBytes(), "ISO8859-1") + ".ignoreColumns");
            if (ignoreColumnList != null) {
                ignoreColumnList = new String(ignoreColumnList.getBytes("ISO8859-1"));
            }
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        if (ignoreColumnList == null) {
            return false;
        }
        String[] ignoreColumnArr = ignoreColumnList.split(",");
        for (int i = 0; i < ignoreColumnArr.length; i++) {
            if (ComparatorUtils.equals(columnName.compareToIgnoreCase(ignoreColumnArr[i].trim()),0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a FormulaProvider whose pure content equals the empty string counts as empty; any other
     * value, null included, keeps the column.
     */
    private boolean isEmptyFormula(Object value) {
        if (!(value instanceof FormulaProvider)) {
            return false;
        } else {
            String content = ((FormulaProvider)value).getPureContent();
            return ComparatorUtils.equals("", content);
        }
    }

    /**
     * columnValues is indexed by column config position, ignored columns included, while count
     * advances only for kept columns, so parameter count + 1 matches the placeholder position in
     * the INSERT.
     */
    protected void fillInsertedPreparedStatement(PreparedStatement pstmt, Connection connection, Calculator cal, Object[] columnValues) throws SQLException {
        int count = 0;
        int len = getColumnConfigCount();

        for (int i = 0; i < len; ++i) {
            if (!isIgnoreColumn(i)) {
                DBUtils.applyColumnTypeValue(this.getDialect(connection), connection, this.getTable(cal), this.getColumnName(i), this.getColumnDefValue(i), pstmt, count + 1, this.getColumnType(this.getColumnName(i), connection), columnValues[i]);
                ++count;
            }
        }

    }

    /**
     * Does nothing when no statement is cached; after a close, the next
     * getInsertedPreparedStatement prepares a new one.
     */
    protected void closeStatement(Connection connection) throws SQLException {
        PreparedStatement pstmt = (PreparedStatement)this.pstmtMap.get(connection);
        if (pstmt != null) {
            pstmt.close();
            this.pstmtMap.remove(connection);
        }

    }
}
