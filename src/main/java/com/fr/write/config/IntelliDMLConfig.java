/*
 * Merges edited rows into a table by choosing DELETE, UPDATE or INSERT for each changed or deleted
 * row. buildActionList keys rows by the SQL text of their WHERE clause into delete and update maps
 * and builds an insert list. The three actions then run in that order through DeleteConfig,
 * UpdateConfig and InsertConfig instances, which are created on first use and get this config's
 * table and columns from copyConfig. Rows whose update changed nothing are looked up by key
 * columns in groups, and those not found are appended to the insert list before the inserts run.
 */
package com.fr.write.config;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.general.ComparatorUtils;
import com.fr.script.Calculator;
import com.fr.stable.Primitive;
import com.fr.write.batch.Where;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 智能回写配置
 */
public class IntelliDMLConfig extends BatchDMLConfig {
    /**
     * 每次按主键查询是否存在时的分组大小
     */
    private static final int WHERE_IN_SELECT_SIZE = 100;

    /**
     * Sub-configs are built on first use by the action methods or isIgnoreUpdate and then reused;
     * closeStatement closes each one that exists.
     */
    protected InsertConfig insertConfig = null;
    protected Map pstmtMap = new HashMap();
    protected DeleteConfig deleteConfig = null;
    protected UpdateConfig updateConfig = null;

    protected int dmlSubmit(Connection connection, Calculator cal, Object[] columnValues, Map tableFiltersMap) throws SQLException {
        return 0;
    }

    protected int dmlSubmitBatch(int rowCount, Connection connection, Calculator cal, Object[] columnValues, Map tableFiltersMap) throws SQLException {
        return 0;
    }

    /**
     * Returns -1 when no table is set, otherwise the deleted, updated and inserted counts added
     * together. Java evaluates the sum left to right, so deletes run first, and doUpdateAction
     * appends rows to insertList before doInsertAction reads it; reordering the terms would lose
     * those rows.
     */
    protected int dmlSubmitBatchNew(Connection connection, Calculator cal, List<ColumnValuesEntry> columnValueList) throws SQLException {
        if (table == null) {
            return -1;
        }

        Map<String, ColumnValuesEntry> deleteList = new HashMap();
        Map<String, ColumnValuesEntry> updateList = new HashMap();
        List<ColumnValuesEntry> insertList = new ArrayList();

        buildActionList(connection, columnValueList, deleteList, updateList, insertList);
        return doDeleteAction(connection, cal, deleteList)
                + doUpdateAction(connection, cal, updateList, insertList)
                + doInsertAction(connection, cal, insertList);
    }

    /**
     * Entries that are neither modified nor marked for delete are skipped. Because the map keys
     * are WHERE SQL strings, a later entry with the same condition replaces an earlier one in
     * deleteList or updateList. A modified entry whose condition is already in deleteList goes to
     * insertList, so rows [delete id=1, modify id=1] become one DELETE and one INSERT; a delete
     * seen later leaves an earlier update in updateList.
     */
    private void buildActionList(Connection connection,
                                 List<ColumnValuesEntry> columnValueList,
                                 Map<String, ColumnValuesEntry> deleteList,
                                 Map<String, ColumnValuesEntry> updateList,
                                 List<ColumnValuesEntry> insertList) {
        int len = columnValueList.size();

        for (int index = 0; index < len; index++) {
            ColumnValuesEntry columnValueEntry = columnValueList.get(index);
            if (columnValueEntry.isModified() || columnValueEntry.isDoDelete()) {
                // 拼出WHERE子句
                Where where = generateWhereNew(connection, columnValueEntry.getColumnValues());
                if (where != null) {
                    String whereKey = where.toNormalSQLString(getDialect(connection));
                    // A null or invalid condition can't locate a row: such an entry is dropped if
                    // it is a delete and inserted otherwise.
                    boolean vaildWhere = Where.validateWithoutEmptyCondition(where);

                    if (vaildWhere) {
                        // 把操作分类：delete、insert还是update
                        if (columnValueEntry.isDoDelete()) {
                            deleteList.put(whereKey, columnValueEntry);
                        } else if (deleteList.containsKey(whereKey)) {
                            /**
                             * 同一条件已在deleteList中时不更新，放到insertList，新插入一行
                             */
                            insertToList(insertList, columnValueEntry);
                        } else {
                            updateList.put(whereKey, columnValueEntry);
                        }
                    } else if (!columnValueEntry.isDoDelete()) {
                        // 此数据不需要删除,但where不合法,放到insertList中按插入处理
                        insertToList(insertList, columnValueEntry);
                    }
                } else if (!columnValueEntry.isDoDelete()) {
                    // 此数据不需要删除,但没有where,放到insertList中按插入处理
                    insertToList(insertList, columnValueEntry);
                }
            }
        }
    }

    /**
     * The DeleteConfig is configured once and reused; deletes go out as one batch over the map's
     * values.
     */
    private int doDeleteAction(Connection connection, Calculator cal, Map<String, ColumnValuesEntry> deleteList) throws SQLException {
        if (deleteConfig == null) {
            deleteConfig = new DeleteConfig();
            copyConfig(deleteConfig);
        }

        return deleteConfig.dmlSubmitBatchNew(connection, cal, new ArrayList(deleteList.values()));
    }

    /**
     * Update Action
     *
     * @param insertList 更新未成功且在表中不存在的数据会加入此列表
     * @return 更新成功的条数
     */
    private int doUpdateAction(Connection connection, Calculator cal, Map<String, ColumnValuesEntry> updateList, List<ColumnValuesEntry> insertList) throws SQLException {
        int updateResult = 0;

        if (updateConfig == null) {
            updateConfig = new UpdateConfig();
            copyConfig(updateConfig);
        }

        // updateRet[i] must describe columnValueList.get(i), so the values are copied into a list
        // once and that same list is passed to doNewBatchUpdate.
        List columnValueList = new ArrayList(updateList.values());
        int[] updateRet = doNewBatchUpdate(connection, cal, columnValueList);
        List updateToInsertList = new ArrayList();

        // 分析哪些更新不成功，按照insert处理
        if (updateRet != null) {
            for (int i = 0, len = updateRet.length; i < len; i++) {
                // A result of zero or less means no row was changed, or for key-only rows that no
                // update was tried. Such entries are checked against the table, and only those
                // whose keys are absent join insertList; the ones that are found are neither
                // updated nor inserted.
                if (updateRet[i] <= 0) {
                    updateToInsertList.add(columnValueList.get(i));
                } else {
                    updateResult++;
                }
            }
            //检验不存在的数据
            insertList.addAll(doNewBatchSelectWhetherExist(connection, cal, updateToInsertList));
        }
        return updateResult;
    }

    private int doInsertAction(Connection connection, Calculator cal, List<ColumnValuesEntry> insertList) throws SQLException {
        if (insertConfig == null) {
            insertConfig = new InsertConfig();
            copyConfig(insertConfig);
        }

        return insertConfig.dmlSubmitBatchNew(connection, cal, insertList);
    }

    /**
     * True only when there is at least one column and every column is a key.
     */
    private boolean isRowOnlyPrimaryKey() {
        boolean[] keyIndexArray = this.getKeyColumnIndex();
        if (keyIndexArray == null || keyIndexArray.length == 0) {
            return false;
        }

        for (boolean isKey : keyIndexArray) {
            if (!isKey) {
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps key values unique in the list: the first entry with equal key values is removed, so
     * the newest row for a key wins and moves to the end. Example: [id=5 a, id=7] plus id=5 b
     * gives [id=7, id=5 b]. When the new entry's key values are all empty text, or no column is a
     * key, nothing is removed and the entry is simply appended.
     */
    private void insertToList(List<ColumnValuesEntry> list, ColumnValuesEntry columnValueEntry) {
        boolean[] keyIndexArray = this.getKeyColumnIndex();
        if (keyIndexArray != null && keyIndexArray.length != 0) {
            int sameIndex = -1;
            int len = list.size();

            for (int i = 0; i < len; ++i) {
                ColumnValuesEntry compareEntry = list.get(i);
                boolean same = true;
                int l = keyIndexArray.length;

                for(int j = 0; j < l; ++j) {
                    if (keyIndexArray[j] && !ComparatorUtils.equals(compareEntry.getColumnValues()[j], columnValueEntry.getColumnValues()[j])) {
                        same = false;
                        break;
                    }
                }

                if (same && !this.isAllEmptyString(columnValueEntry.getColumnValues(), keyIndexArray)) {
                    sameIndex = i;
                    break;
                }
            }

            if (sameIndex != -1) {
                list.remove(sameIndex);
            }

            list.add(columnValueEntry);
        } else {
            list.add(columnValueEntry);
        }

    }

    /**
     * String concatenation turns null into "null", so a null key value counts as non-empty; only
     * values whose text is empty pass.
     */
    private boolean isAllEmptyString(Object[] columnValues, boolean[] keyIndexArray) {
        int len = columnValues.length;

        for(int i = 0; i < len; ++i) {
            if (keyIndexArray[i] && !"".equals(columnValues[i] + "")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns one result per entry, in list order. Key-only rows get -1 each without touching the
     * database, so they all go to the existence check. Without driver batch support, each row is
     * updated alone through dmlSubmit with an empty filter map. Relies on updateConfig existing,
     * which doUpdateAction ensures.
     */
    private int[] doNewBatchUpdate(Connection connection, Calculator cal, List<ColumnValuesEntry> columnValueList) throws SQLException {
        if (columnValueList.size() > 0) {
            if (this.isRowOnlyPrimaryKey()) {
                int[] ret = new int[columnValueList.size()];
                Arrays.fill(ret, -1);
                return ret;
            } else if (!connection.getMetaData().supportsBatchUpdates()) {
                int l = columnValueList.size();
                int[] ret = new int[l];

                for(int i = 0; i < l; ++i) {
                    ret[i] = updateConfig.dmlSubmit(connection, cal, columnValueList.get(i).getColumnValues(), new HashMap());
                }

                return ret;
            } else {
                return updateConfig.updateBatchWithDetail(connection, cal, columnValueList);
            }
        } else {
            return new int[0];
        }
    }

    /**
     * 按主键分批查询表中已存在的数据，返回表中不存在的部分
     */
    private List<ColumnValuesEntry> doNewBatchSelectWhetherExist(Connection connection,
                                                                 Calculator cal,
                                                                 List<ColumnValuesEntry> columnValueList) throws SQLException {
        // With no key column nothing can be looked up, so every entry is returned as absent and
        // will be inserted.
        boolean[] keyColumnIndexArray = this.getKeyColumnIndex();
        if (keyColumnIndexArray == null || keyColumnIndexArray.length == 0) {
            return columnValueList;
        }

        String tableName = this.table.toStatementSQLString(getDialect(connection));
        // Each entry becomes a list of its key columns; the lists are queried in groups and the
        // rows found are subtracted from the entries.
        List<List<MajorKeyInfo>> keyList = this.getKeyInfoList(connection, keyColumnIndexArray, columnValueList);
        List<List<MajorKeyInfo>> existKeyList = this.getKeyInfoExistList(connection, cal, tableName, keyList);
        return this.getNoneSelectList(columnValueList, existKeyList);
    }

    //columnValueList减去existKeyList就是数据库表中不存在的数据
    private List<ColumnValuesEntry> getNoneSelectList(List<ColumnValuesEntry> columnValueList, List<List<MajorKeyInfo>> existKeyList) {
        List<ColumnValuesEntry> resultList = new ArrayList();
        resultList.addAll(columnValueList);

        // Each row found in the table removes only the first matching entry, so two entries with
        // id=3 and one found row leave one id=3 entry to insert.
        for (List<MajorKeyInfo> existKeyInfoList : existKeyList) {
            int removeIndex = -1;

            for(int i = 0, l = resultList.size(); i < l; ++i) {
                if (this.mutiEquals(resultList.get(i).getColumnValues(), existKeyInfoList)) {
                    removeIndex = i;
                    break;
                }
            }

            if (removeIndex != -1) {
                resultList.remove(removeIndex);
            }
        }

        return resultList;
    }

    //分批获取表中已存在的keyInfo List
    private List<List<MajorKeyInfo>> getKeyInfoExistList(Connection connection,
                                                         Calculator cal,
                                                         String tableName,
                                                         List<List<MajorKeyInfo>> keyList) throws SQLException {
        List existKeyList = new ArrayList();
        int index = 0;

        // subList returns views over keyList; each group goes to doWhereInSelect before the next
        // group is taken.
        while(index < keyList.size()) {
            List subKeyList;
            // Keys are queried in groups of WHERE_IN_SELECT_SIZE; for 250 keys that is groups of
            // 100, 100 and 50.
            if (keyList.size() - index < WHERE_IN_SELECT_SIZE) {
                subKeyList = keyList.subList(index, keyList.size());
                index = keyList.size();
            } else {
                subKeyList = keyList.subList(index, index + WHERE_IN_SELECT_SIZE);
                index += WHERE_IN_SELECT_SIZE;
            }

            existKeyList.addAll(this.doWhereInSelect(connection, cal, subKeyList, tableName));
        }
        return existKeyList;
    }

    //批量拿到key信息
    private List<List<MajorKeyInfo>> getKeyInfoList(Connection connection, boolean[] keyColumnIndexArray, List<ColumnValuesEntry> columnValueList) {
        // For every key column, in column order, stores its index, config name, dialect-quoted
        // name, type and the entry's value; every list therefore has the same columns, which
        // doWhereInSelect relies on.
        List<List<MajorKeyInfo>> keyList = new ArrayList();
        int len = columnValueList.size();

        for(int i = 0; i < len; ++i) {
            Object[] columnValues = columnValueList.get(i).getColumnValues();
            List<MajorKeyInfo> keyInfoList = new ArrayList();

            for(int j = 0; j < keyColumnIndexArray.length; ++j) {
                if (keyColumnIndexArray[j]) {
                    keyInfoList.add(new MajorKeyInfo(j, this.getColumnName(j), this.getDialect(connection).column2SQL(this.getColumnName(j)), this.getColumnType(this.getColumnName(j), connection), columnValues[j]));
                }
            }

            keyList.add(keyInfoList);
        }
        return keyList;
    }

    /**
     * True when each key value read from the table equals the entry's value at the same column
     * index; an empty key list matches any entry.
     */
    private boolean mutiEquals(Object[] newValues, List<MajorKeyInfo> keyInfoList) {
        for (MajorKeyInfo keyInfo : keyInfoList) {
            if (!this.objEquals(keyInfo.getKeyValue(), newValues[keyInfo.getKeyIndex()])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Java null and Primitive.NULL count as equal in either order; otherwise
     * ComparatorUtils.equals decides.
     */
    private boolean objEquals(Object o1, Object o2) {
        if (o1 == null && o2 == Primitive.NULL || o1 == Primitive.NULL && o2 == null) {
            return true;
        }

        return ComparatorUtils.equals(o1, o2);
    }

    private List<List<MajorKeyInfo>> doWhereInSelect(Connection connection,
                                                     Calculator cal,
                                                     List<List<MajorKeyInfo>> keyInfoLists,
                                                     String tableName) throws SQLException {
        if (keyInfoLists.size() == 0) {
            return new ArrayList();
        }

        // The select list and column names come from the first entry only, which works because
        // every entry carries the same key columns.
        List<String> keyNameList = new ArrayList<String>();
        StringBuilder columnSb = new StringBuilder();
        int len = keyInfoLists.get(0).size();

        for(int i = 0; i < len; ++i) {
            if (i > 0) {
                columnSb.append(",");
            }

            columnSb.append(keyInfoLists.get(0).get(i).getKeyDbColumnName());
            keyNameList.add(keyInfoLists.get(0).get(i).getKeyName());
        }

        String columnLst = columnSb.toString();
        Where where = new Where();
        len = keyInfoLists.size();

        // One SELECT covers the whole group: every key column of every entry goes into a single
        // Where, and addColumn's last argument differs for the first column of each entry.
        for(int index = 0; index < len; ++index) {
            List<MajorKeyInfo> keyInfoList = keyInfoLists.get(index);
            int len1 = keyInfoList.size();

            for(int index2 = 0; index2 < len1; ++index2) {
                MajorKeyInfo info = keyInfoList.get(index2);
                where.addColumn(info.getKeyName(), info.getKeyType(), 0, info.getKeyValue(), index2 == 0 ? 1 : 0);
            }
        }

        Dialect dialect = this.getDialect(connection);
        String sql = "SELECT " + columnLst + " FROM " + tableName + where.toStatementSQLString(dialect);
        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st = connection.prepareStatement(sql);
            where.applyColumnTypeValue(dialect, connection, this.table, st, 1);
            rs = st.executeQuery();
            List resultList = new ArrayList();

            // Each result row becomes a list of MajorKeyInfo holding the column index, config name
            // and the value read by that name, with no database name or type.
            while(rs.next()) {
                List line = new ArrayList();

                for (String columnName : keyNameList) {
                    line.add(new MajorKeyInfo(this.getColumnIndex(columnName), columnName, rs.getObject(columnName)));
                }

                resultList.add(line);
            }

            return resultList;
        } finally {
            // The result set is closed before its statement, and each only if it was opened.
            if (rs != null) {
                rs.close();
            }

            if (st != null) {
                st.close();
            }

        }

    }

    //根据列名找到的列的位置
    private int getColumnIndex(String columnName) {
        // Returns the first column config whose name equals columnName, or -1 when none does.
        for(int i = 0; i < this.getColumnConfigCount(); ++i) {
            if (ComparatorUtils.equals(this.getColumnConfig(i).getColumnName(), columnName)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * One flag per column config, true for key columns; never null, and empty when there are no
     * column configs.
     */
    private boolean[] getKeyColumnIndex() {
        boolean[] keyIndexArray = new boolean[this.getColumnConfigCount()];

        for(int i = 0; i < this.getColumnConfigCount(); ++i) {
            keyIndexArray[i] = this.getColumnConfig(i).isKey();
        }

        return keyIndexArray;
    }

    //是否忽略更新，交给UpdateConfig判断
    protected boolean isIgnoreUpdate(Calculator cal) {
        // Creating the UpdateConfig here means doUpdateAction later reuses this same instance.
        if (updateConfig == null) {
            updateConfig = new UpdateConfig();
            copyConfig(updateConfig);
        }

        return updateConfig.isIgnoreUpdate(cal);
    }

    protected void closeStatement(Connection connection) throws SQLException {
        // Closes this config's cached statement for the connection, if any, then lets each
        // sub-config that has been created close its own.
        PreparedStatement pstmt = (PreparedStatement)pstmtMap.get(connection);
        if (pstmt != null) {
            pstmt.close();
        }

        if (insertConfig != null) {
            insertConfig.closeStatement(connection);
        }

        if (deleteConfig != null) {
            deleteConfig.closeStatement(connection);
        }

        if (updateConfig != null) {
            updateConfig.closeStatement(connection);
        }
    }

    /**
     * Called once for each sub-config when it is created, so the sub-config works against the same
     * table and columns as this one.
     */
    protected void copyConfig(BatchDMLConfig batchDMLConfig) {
        batchDMLConfig.setTable(table);
        batchDMLConfig.setColumnConfigList(columnConfigList);
        batchDMLConfig.setSubmitJobList(submitJobList);
        batchDMLConfig.setUpdateSelected(isUpdateSelected());
    }

    /**
     * Key column and value of one row. The five-argument constructor builds lookup keys that carry
     * the quoted database name and type; the three-argument one builds keys read back from the
     * table, where the database name stays null and the type stays 0.
     */
    class MajorKeyInfo {
        int keyIndex;
        String keyName;
        String keyDbColumnName;
        int keyType;
        Object keyValue;

        public MajorKeyInfo(int keyIndex, String keyName, Object keyValue) {
            this.keyIndex = keyIndex;
            this.keyName = keyName;
            this.keyValue = keyValue;
        }

        public MajorKeyInfo(int keyIndex, String keyName, String keyDbColumnName, int keyType, Object keyValue) {
            this.keyIndex = keyIndex;
            this.keyName = keyName;
            this.keyDbColumnName = keyDbColumnName;
            this.keyType = keyType;
            this.keyValue = keyValue;
        }

        public int getKeyIndex() {
            return keyIndex;
        }

        public void setKeyIndex(int keyIndex) {
            this.keyIndex = keyIndex;
        }

        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(String keyName) {
            this.keyName = keyName;
        }

        public String getKeyDbColumnName() {
            return keyDbColumnName;
        }

        public void setKeyDbColumnName(String keyDbColumnName) {
            this.keyDbColumnName = keyDbColumnName;
        }

        public int getKeyType() {
            return keyType;
        }

        public void setKeyType(int keyType) {
            this.keyType = keyType;
        }

        public Object getKeyValue() {
            return keyValue;
        }

        public void setKeyValue(Object keyValue) {
            this.keyValue = keyValue;
        }
    }
}
