/*
 * Gives each database test a fresh start: before every test it opens the named test connection and
 * drops all objects, and after it closes that connection. exec and rows run raw SQL on that
 * connection. report, calculator, config, cell and submit assemble the pieces a commit needs.
 */
package com.fr.write;

import com.fr.data.core.db.dml.Table;
import com.fr.data.impl.NameDatabaseConnection;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.write.batch.SubmitMain;
import com.fr.write.config.ColumnConfig;
import com.fr.write.config.DMLConfig;
import example.ListReport;
import org.junit.After;
import org.junit.Before;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the database tests share: the emptied H2 database of the "test" connection, and the host's
 * part (a calculator holding the example's report, a config, a SubmitMain on "test").
 */
public abstract class DbTestSupport {

    protected Connection conn;

    @Before
    public void openDatabase() throws Exception {
        conn = new NameDatabaseConnection("test").createConnection();
        // DROP ALL OBJECTS is H2 syntax; it empties the database, so tables created by earlier
        // tests don't clash with a new CREATE TABLE.
        exec("DROP ALL OBJECTS");
    }

    @After
    public void closeDatabase() throws SQLException {
        conn.close();
    }

    protected void exec(String... sqls) throws SQLException {
        // The statements run in the given order on one Statement, and the first one that throws
        // stops the rest.
        try (Statement st = conn.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /**
     * The rows of the query, each as its values joined by commas.
     */
    protected List<String> rows(String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            return rows(st.executeQuery(sql));
        }
    }

    /**
     * Values are joined as getObject prints them, so SQL NULL shows as the text null; a row 1,
     * 'Ann', 70 becomes "1,Ann,70".
     */
    protected static List<String> rows(ResultSet rs) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                row.append(i > 1 ? "," : "").append(rs.getObject(i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    protected static ListReport report(Object[]... rows) {
        // The copy is resizable, unlike the fixed-size list that Arrays.asList returns.
        return new ListReport(new ArrayList<Object[]>(Arrays.asList(rows)));
    }

    protected static Calculator calculator(ListReport report) {
        Calculator c = Calculator.createCalculator();
        // The report is stored under DMLReport.KEY, the key UpdateConfig.isIgnoreUpdate reads it
        // from.
        c.setAttribute(DMLReport.KEY, report);
        return c;
    }

    protected static <T extends DMLConfig> T config(T config, String table, ColumnConfig... columns) {
        // The schema is left null and only the table name is given.
        config.setTable(new Table(null, table));
        for (ColumnConfig column : columns) {
            config.addColumnConfig(column);
        }
        return config;
    }

    /**
     * A column bound to the report's cells of the given column.
     */
    protected static ColumnConfig cell(String name, int column, boolean isKey) {
        return new ColumnConfig(name, ColumnRow.valueOf(column, 0), isKey, false);
    }

    protected static SubmitMain submit(DMLConfig config) {
        SubmitMain submit = new SubmitMain();
        // Each submit writes through the named connection test, the same one conn opens, unless a
        // test sets another name.
        submit.setDBName("test");
        submit.setDmlConfig(config);
        return submit;
    }
}
