/*
 * Holds one queued row for batch submission: the column values in ColumnConfig order, whether the
 * row is to be deleted, and whether it counts as modified. BatchDMLConfig's submitter creates
 * these entries and subclasses read them when submitting.
 */
package com.fr.write.config;

public class ColumnValuesEntry {

    // 一个批量单元,BatchDMLConfig的转化类
    public Object[] columnValues;
    public boolean doDelete;
    //modified与ignoreUpdate互斥
    public boolean modified;

    public ColumnValuesEntry() {
    }

    /**
     * The array is stored as given, without copying.
     */
    public ColumnValuesEntry(Object[] columnValues, boolean doDelete, boolean modified) {
        this.columnValues = columnValues;
        this.doDelete = doDelete;
        this.modified = modified;
    }

    /**
     * 得到列值
     *
     * @return 列的值
     */
    public Object[] getColumnValues() {
        return columnValues;
    }

    /**
     * 设置列值
     *
     * @param columnValues 列值
     */
    public void setColumnValues(Object[] columnValues) {
        this.columnValues = columnValues;
    }

    /**
     * 判断行是否是删除的。
     *
     * @return 是否删除行
     */
    public boolean isDoDelete() {
        return doDelete;
    }

    /**
     * 设置是否删除行
     *
     * @param doDelete 是否删除
     */
    public void setDoDelete(boolean doDelete) {
        this.doDelete = doDelete;
    }

    /**
     * runBatch runs the submit jobs only when at least one queued entry returns true here.
     */
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
