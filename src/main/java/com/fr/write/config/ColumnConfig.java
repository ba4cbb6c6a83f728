/*
 * Describes one target column: its name, the source of its value, and two flags, with no setters
 * after construction. Only a plain ColumnRow value links the column to a report cell for the
 * deletion check. Parameters, formulas, constants and ColumnRowGroup values always give false
 * there.
 */
package com.fr.write.config;

import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.write.DMLReport;

/**
 * 一列的配置: 列名、值(单元格、参数、公式或常量)、是否主键、未修改时是否不更新
 */
public class ColumnConfig {

    private String columnName;
    private Object columnValue;
    private boolean isKey;
    private boolean skipUnmodified;

    public ColumnConfig(String columnName, Object columnValue, boolean isKey, boolean skipUnmodified) {
        this.columnName = columnName;
        this.columnValue = columnValue;
        this.isKey = isKey;
        this.skipUnmodified = skipUnmodified;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getColumnValue() {
        return columnValue;
    }

    public boolean isKey() {
        return isKey;
    }

    public boolean isSkipUnmodified() {
        return skipUnmodified;
    }

    /**
     * @return 列绑定的单元格在报表当前行是否被删除, 没有报表或单元格时为false
     */
    public boolean isDeleted(Calculator c) {
        DMLReport report = (DMLReport) c.getAttribute(DMLReport.KEY);
        // The report answers for its current row (ListReport ignores the cell argument), so the
        // result changes as setCurrentColumnRow moves through rows.
        return report != null && columnValue instanceof ColumnRow && report.isCellDeleted((ColumnRow) columnValue);
    }
}
