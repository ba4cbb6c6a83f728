/*
 * Deletes rows in batches: dmlSubmitBatchNew groups the queued entries by the WHERE SQL of their
 * key columns, and deleteBatchEachWhere prepares one DELETE per group, binds each entry's key
 * values and executes in chunks of BATCH_SIZE. Per-row update counts go into one result array
 * indexed by each entry's original position, and calSuccessCount turns it into the returned total.
 * The single-row submit methods return 0 without touching the database. pstmtMap caches one
 * statement per connection for getPreparedStatement and is emptied by closeStatement.
 */
package com.fr.write.config;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.script.Calculator;
import com.fr.stable.ListMap;
import com.fr.write.batch.Where;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 删除
 *
 */
public class DeleteConfig extends BatchDMLConfig {
	
	/**
	 * Keyed by Connection and filled only by getPreparedStatement; the batch path in this class
	 * creates its statements through createPreparedStatement instead.
	 */
	protected Map pstmtMap = new HashMap();
	
    public DeleteConfig() {
        super();
    }

	@Override
	protected int dmlSubmit(Connection conn, Calculator c, Object[] columnValues, Map kvMap) throws SQLException {
		return 0;
	}

	@Override
	protected int dmlSubmitBatch(int reserved, Connection conn, Calculator c, Object[] columnValues, Map kvMap) throws SQLException {
		return 0;
	}
	
	/**
	 * Never ignoring updates makes every queued entry count as modified, so runBatch runs the
	 * submit jobs whenever rows were queued.
	 */
	@Override
	protected boolean isIgnoreUpdate(Calculator c) {
		return false;
	}

    /**
     * @param conn 连接对象
     * @param c 集算器变量
     * @param columnValuesEntryList 抽象后的columnValuesEntry列表
     * @return 提交成功的sql语句数量
     * @throws SQLException
     */
	@Override
	protected int dmlSubmitBatchNew(Connection conn, Calculator c, List<ColumnValuesEntry> columnValuesEntryList) throws SQLException {
        //由于判断了当前的单元格不是全空，所以这里不需要判断第一个值是不是空
        if (columnValuesEntryList.size() == 0){
            return 0;
        }
        /*
        key = where条件语句
        value = ListMap,key = Integer, 表示在整个columnValuesEntry列表中的序号index,用于批量执行语句的相应tag,
         */
        Map<String, ListMap<Integer, ColumnValuesEntry>> columnValuesEntryMap = generateColumnValuesEntryMapByWhere(conn, columnValuesEntryList);
        // Every slot starts at EXECUTE_FAILED; slots for rows that are never executed keep it and
        // are counted as failures by calSuccessCount.
        int[] dmlResult = new int[columnValuesEntryList.size()];
        //全部定为EXECUTE_FAILED，用于报错追踪
        Arrays.fill(dmlResult, Statement.EXECUTE_FAILED);
        try {
            // Groups run one after another; an SQLException in any group stops the rest and
            // propagates, and the finally block still closes the cached statement.
            for (Map.Entry<String, ListMap<Integer, ColumnValuesEntry>> entry : columnValuesEntryMap.entrySet()){
                deleteBatchEachWhere(conn, entry.getKey(), entry.getValue(), dmlResult);
            }
            return calSuccessCount(dmlResult);
        } finally {
            closeStatement(conn);
        }

    }

    private void deleteBatchEachWhere(Connection conn, String whereSQL, ListMap<Integer, ColumnValuesEntry> entryListMap, int[] dmlResult) throws SQLException {
        Dialect dialect = getDialect(conn);
        // Each WHERE group gets its own statement, created here and closed at the end of this method.
        PreparedStatement pstmt = createPreparedStatement(conn, dialect, whereSQL);
        try {
            // Results are first held in batch order and moved to the entries' original positions
            // afterwards.
            int[] dmlResultHolder = new int[entryListMap.size()];
            int counter = 0;
            int size = entryListMap.size();
            for (int i = 0; i < size; i++){
                Where where = generateWhereNew(conn, entryListMap.getByIndex(i).getColumnValues());
                if (where == null || table == null){
                    continue;
                }

                where.toStatementSQLString(dialect);

                where.applyColumnTypeValue(dialect, conn, getTable(), pstmt, 1);

                pstmt.addBatch();
                counter++;
                // 每满BATCH_SIZE条执行一次
                if ((counter & (BATCH_SIZE - 1)) == 0) {

                    int[] r = pstmt.executeBatch();
                    // r holds the counts of the batch that just ended at counter, so it is placed
                    // at counter - r.length: after 65536 rows it fills slots 0 to 65535.
                    System.arraycopy(r, 0, dmlResultHolder, counter - r.length, r.length);

                    pstmt.clearBatch();
                }
            }
            int[] r = pstmt.executeBatch();
            // The final call runs the remainder; after 65539 rows it returns 3 counts, placed at
            // 65536 to 65538.
            System.arraycopy(r, 0, dmlResultHolder, counter - r.length, r.length);

            pstmt.clearBatch();
            for(int i = 0; i < size; i++){
                // A group holding rows 0, 3 and 5 writes holder slots 0, 1 and 2 into
                // dmlResult[0], [3] and [5].
                dmlResult[entryListMap.getKeyByIndex(i)] = dmlResultHolder[i];
            }
        } finally {
            // The statement is closed even when clearBatch throws.
            try {
                pstmt.clearBatch();
            } finally {
                pstmt.close();
            }
        }
    }

	@Override
	protected void closeStatement(Connection conn) throws SQLException {
		// Closes only the cached statement for this connection and drops the entry, so the next
		// getPreparedStatement prepares a new one.
		PreparedStatement pstmt = (PreparedStatement)pstmtMap.get(conn);
		
		if(pstmt != null) {
			pstmt.close();
			
			pstmtMap.remove(conn);
		}
		
	}
	
	protected PreparedStatement getPreparedStatement(Connection conn, Dialect dialect, String whereKey) throws SQLException {
		PreparedStatement pstmt = (PreparedStatement)pstmtMap.get(conn);
		
		if (pstmt == null) {
			pstmt = createPreparedStatement(conn, dialect, whereKey);
			pstmtMap.put(conn, pstmt);
		}
		
		return pstmt;
	}
	
	/**
	 * The table name is rendered in the connection's dialect and the grouped WHERE text is
	 * appended unchanged.
	 */
	protected PreparedStatement createPreparedStatement(Connection conn, Dialect dialect, String whereKey) throws SQLException {
        return conn.prepareStatement("DELETE FROM " + getTable().toStatementSQLString(dialect) + whereKey);
    }
    
}
