/*
 * Serves a list of row arrays as a DataModel: the row count comes from the list, the column count
 * and names come from the name array, and each cell is read by indexing straight into its row
 * array.
 */
package com.fr.write.config;

import com.fr.general.data.DataModel;

import java.util.List;

/**
 * 行数组上的数据集
 */
public class SimpleDataModel implements DataModel {

    private List<Object[]> rows;
    private String[] columnNames;

    public SimpleDataModel(List<Object[]> rows, String[] columnNames) {
        this.rows = rows;
        this.columnNames = columnNames;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * No check is made against the name array, so a row shorter than columnNames throws
     * ArrayIndexOutOfBoundsException for its missing columns.
     */
    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
