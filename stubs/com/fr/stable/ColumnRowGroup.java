// Stand-in for the platform's ColumnRowGroup: several cells bound to one column.
package com.fr.stable;

public class ColumnRowGroup {

    private final ColumnRow[] columnRows;

    public ColumnRowGroup(ColumnRow... columnRows) {
        this.columnRows = columnRows;
    }

    public int getSize() {
        return columnRows.length;
    }

    public ColumnRow getColumnRow(int i) {
        return columnRows[i];
    }
}
