package example;

import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.write.DBWriteAction;
import com.fr.write.DMLReport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's part: a report being filled in, as rows of cell values. Every cell covers all rows;
 * its column picks the value from the current row.
 */
public class ListReport implements DMLReport {

    private final List<Object[]> rows;
    private final Set<Integer> modifiedRows = new HashSet<Integer>();
    private final Set<Integer> deletedRows = new HashSet<Integer>();
    /**
     * -1 while no submit walks the rows; getCellValue then returns null instead of reading a row.
     */
    private int currentRow = -1;

    public ListReport(List<Object[]> rows) {
        this.rows = rows;
    }

    /**
     * The user edits a cell, so its row counts as modified.
     */
    public void setValue(int row, int column, Object value) {
        rows.get(row)[column] = value;
        modifiedRows.add(row);
    }

    /**
     * The user deletes a row.
     */
    public void deleteRow(int row) {
        deletedRows.add(row);
    }

    public int setCurrentColumnRow(ColumnRow[] columnRows, ColumnRow currentCR, Calculator c, DBWriteAction action, int index) throws Exception {
        // With no bound cells no row is run and the count is 0.
        if (columnRows.length == 0) {
            return 0;
        }
        try {
            // Each row becomes current before action.run, so the action reads that row's cells.
            for (currentRow = 0; currentRow < rows.size(); currentRow++) {
                action.run(currentRow, c, index);
            }
        } finally {
            // Reset in finally so a failing action does not leave a row current after the submit.
            currentRow = -1;
        }
        return rows.size();
    }

    public Object getCellValue(ColumnRow columnRow) {
        return currentRow < 0 ? null : rows.get(currentRow)[columnRow.getColumn()];
    }

    public boolean isCellDeleted(ColumnRow columnRow) {
        // The cell is not looked at: deleting marks the whole row, and so does editing any cell of
        // it.
        return deletedRows.contains(currentRow);
    }

    public boolean isCellModified(ColumnRow columnRow) {
        return modifiedRows.contains(currentRow);
    }
}
