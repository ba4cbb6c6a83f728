// Stand-in for the platform's ColumnRow: the address of a report cell.
package com.fr.stable;

public class ColumnRow {

    /** Calculator attribute holding the cell being calculated. */
    public static final String CURRENT_CR_KEY = "$CURRENT_CR";

    private final int column;
    private final int row;

    private ColumnRow(int column, int row) {
        this.column = column;
        this.row = row;
    }

    public static ColumnRow valueOf(int column, int row) {
        return new ColumnRow(column, row);
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ColumnRow && ((ColumnRow) o).column == column && ((ColumnRow) o).row == row;
    }

    @Override
    public int hashCode() {
        return column * 31 + row;
    }
}
