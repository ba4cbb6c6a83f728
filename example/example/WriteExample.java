/*
 * Builds a three-row in-memory report, binds its columns and a term parameter to the score table,
 * and commits it twice through DBCommitWrapper, printing the table after each commit. The
 * Calculator is the shared context. It carries the report, then the parameter namespace, and later
 * the data-set source, so each must be set before the call that reads it. The second commit runs
 * after one cell edit and one row deletion. Finally, a data set over the same table is registered
 * and a data-set function is evaluated over it.
 */
package example;

import com.fr.base.Parameter;
import com.fr.base.ParameterMapNameSpace;
import com.fr.base.TableData;
import com.fr.base.TableDataSource;
import com.fr.data.core.db.dml.Table;
import com.fr.data.impl.NameDatabaseConnection;
import com.fr.data.util.function.TableDataSetFunction;
import com.fr.general.FArray;
import com.fr.general.data.DataModel;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.script.Node;
import com.fr.write.DBCommitWrapper;
import com.fr.write.DMLReport;
import com.fr.write.batch.SubmitMain;
import com.fr.write.config.ColumnConfig;
import com.fr.write.config.IntelliDMLConfig;
import com.fr.write.config.SimpleDataModel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Does the host's part: a report with a parameter is submitted to the table "score" on the demo
 * connection, twice, and the table is printed after each submit; then a data set over the table
 * is read with the data-set function.
 */
public class WriteExample {

    public static void main(String[] args) throws Exception {
        final Connection conn = new NameDatabaseConnection("demo").createConnection();
        try (Statement st = conn.createStatement()) {
            // Nothing checks for an existing table first, so the run expects a database without
            // score; id is the primary key that the id column config also marks as key.
            st.execute("CREATE TABLE score (id INT PRIMARY KEY, name VARCHAR(50), score INT, term VARCHAR(20))");
        }

        // Each row holds id, name and score at indexes 0, 1 and 2, which are the columns the cell
        // bindings below read; term has no cell and is filled from the parameter instead.
        ListReport report = new ListReport(new ArrayList<Object[]>(Arrays.asList(
                new Object[]{1, "Ann", 72}, new Object[]{2, "Bob", 58}, new Object[]{3, "Cid", 91})));
        Calculator c = Calculator.createCalculator();
        // ColumnConfig.isDeleted and DMLConfig.calculateColumnValue2DML look the report up under
        // this key; without it every cell-bound value resolves to null.
        c.setAttribute(DMLReport.KEY, report);
        // Makes term resolvable as a variable, so calculateColumnValue2DML takes this value rather
        // than the Parameter default "unknown".
        c.pushNameSpace(ParameterMapNameSpace.create(Collections.singletonMap("term", "2026 spring")));

        IntelliDMLConfig config = new IntelliDMLConfig();
        config.setTable(new Table(null, "score"));
        // The arguments are column name, value source, isKey and skipUnmodified; ListReport reads
        // only the column of the ColumnRow, so this binding yields the id of whichever row is
        // current.
        config.addColumnConfig(new ColumnConfig("id", ColumnRow.valueOf(0, 0), true, false));
        config.addColumnConfig(new ColumnConfig("name", ColumnRow.valueOf(1, 0), false, false));
        config.addColumnConfig(new ColumnConfig("score", ColumnRow.valueOf(2, 0), false, false));
        // A Parameter is not a ColumnRow, so getRelatedColumnRows leaves term out and only the
        // three cells are bound to report rows.
        config.addColumnConfig(new ColumnConfig("term", new Parameter("term", "unknown"), false, false));
        SubmitMain submit = new SubmitMain();
        submit.setDBName("demo");
        submit.setDmlConfig(config);

        DBCommitWrapper.commit2db(c, submit);
        print(conn, "after the first submit:");

        // Bob is row 1 and score is column 2, so 58 becomes 64 and row 1 is marked modified; Cid's
        // row stays in the list but is marked deleted, which isCellDeleted reports while row 2 is
        // current.
        report.setValue(1, 2, 64);
        report.deleteRow(2);
        DBCommitWrapper.commit2db(c, submit);
        print(conn, "after Bob's score is edited and Cid's row deleted:");

        TableDataSource source = new TableDataSource();
        source.putTableData("scores", new TableData() {
            public DataModel createDataModel(Calculator calculator) {
                return query(conn, "SELECT * FROM score ORDER BY id");
            }
        });
        // DataCoreUtils.getTableData finds the source under this key; createDataModel runs a fresh
        // query on each call, so it sees the table as left by both commits.
        c.setAttribute(TableDataSource.KEY, source);
        FArray names = (FArray) new TableDataSetFunction(c).resolveFunction("scores",
                new Node[]{new Node("name"), new Node("score >= 60")}, ' ');
        System.out.print("names in the data set \"scores\" with score >= 60:");
        for (int i = 0; i < names.length(); i++) {
            System.out.print(" " + names.elementAt(i));
        }
        System.out.println();
        conn.close();
    }

    private static void print(Connection conn, String title) {
        System.out.println(title);
        SimpleDataModel model = query(conn, "SELECT * FROM score ORDER BY id");
        for (int i = 0; i < model.getRowCount(); i++) {
            Object[] row = new Object[model.getColumnCount()];
            for (int j = 0; j < row.length; j++) {
                row[j] = model.getValueAt(i, j);
            }
            System.out.println("  " + Arrays.toString(row));
        }
    }

    /**
     * Loads the whole result into memory, reading column names from the metadata and each row into
     * an Object[]; JDBC indexes are 1-based, hence i + 1. Any failure is rethrown unchecked, which
     * lets createDataModel and print call this without declaring exceptions.
     */
    private static SimpleDataModel query(Connection conn, String sql) {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            String[] names = new String[rs.getMetaData().getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = rs.getMetaData().getColumnName(i + 1);
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new SimpleDataModel(rows, names);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
