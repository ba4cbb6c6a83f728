/*
 * Runs DBCommitWrapper end to end against the test database and checks what ends up in the tables
 * after an IntelliDMLConfig commit. Rows come from an example ListReport placed in the calculator.
 * Each test builds its table, a config that maps table columns to report columns or to other value
 * sources, and a SubmitMain on a named connection. The cases cover keyed insert, update and
 * delete, quoted keys, all-key tables, row conditions, unmodified rows, parameter and formula
 * values with feedback, a caller's own connection, rollback on failure and charset conversion.
 */
package com.fr.write;

import com.fr.base.Formula;
import com.fr.base.Parameter;
import com.fr.base.ParameterMapNameSpace;
import com.fr.cache.list.IntList;
import com.fr.data.DBFeedback;
import com.fr.data.impl.NameDatabaseConnection;
import com.fr.general.FArray;
import com.fr.general.data.TableDataException;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.write.batch.SubmitMain;
import com.fr.write.config.ColumnConfig;
import com.fr.write.config.IntelliDMLConfig;
import example.ListReport;
import org.junit.Test;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DBCommitWrapperTest extends DbTestSupport {

    private IntelliDMLConfig scoreConfig() throws Exception {
        // Table t is keyed by id; report columns 0, 1 and 2 feed id, name and score, and only id
        // is a key.
        exec("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(5), score INT)");
        return config(new IntelliDMLConfig(), "t", cell("id", 0, true), cell("name", 1, false), cell("score", 2, false));
    }

    @Test
    public void testIntelliSubmitInsertsUpdatesAndDeletes() throws Exception {
        IntelliDMLConfig config = scoreConfig();
        // Row 1 already exists and gets updated; row 3 exists too, but its report row is deleted
        // below, so it is removed from the table.
        exec("INSERT INTO t VALUES (1, 'old', 1)", "INSERT INTO t VALUES (3, 'gone', 0)");
        // The all-null row leaves no row behind, and the last row repeats key 2, so the final
        // state for id 2 is Bob2, 85.
        ListReport report = report(new Object[]{1, "Ann", 70}, new Object[]{2, "Bob", 80},
                new Object[]{3, "Cid", 90}, new Object[]{null, null, null}, new Object[]{2, "Bob2", 85});
        // Index 2 is the Cid row with key 3.
        report.deleteRow(2);

        DBCommitWrapper.commit2db(calculator(report), submit(config));

        assertEquals(Arrays.asList("1,Ann,70", "2,Bob2,85"), rows("SELECT * FROM t ORDER BY id"));
    }

    @Test
    public void testKeysWithQuotesAreUpdatedApart() throws Exception {
        // Keys that contain single quotes must still match their own rows, so each name keeps its
        // own score.
        exec("CREATE TABLE q (name VARCHAR(9) PRIMARY KEY, score INT)", "INSERT INTO q VALUES ('O''Brien', 1), ('D''Arcy', 2)");
        IntelliDMLConfig config = config(new IntelliDMLConfig(), "q", cell("name", 0, true), cell("score", 1, false));

        DBCommitWrapper.commit2db(calculator(report(new Object[]{"O'Brien", 10}, new Object[]{"D'Arcy", 20})), submit(config));

        assertEquals(Arrays.asList("D'Arcy,20", "O'Brien,10"), rows("SELECT * FROM q ORDER BY name"));
    }

    @Test
    public void testAllKeyColumnsLeaveExistingRowsAndInsertNewOnes() throws Exception {
        exec("CREATE TABLE k (a INT, b INT, PRIMARY KEY (a, b))", "INSERT INTO k VALUES (1, 1)");
        // With every column a key there is nothing to set, so the existing 1,1 row stays and 2,2
        // is inserted.
        IntelliDMLConfig config = config(new IntelliDMLConfig(), "k", cell("a", 0, true), cell("b", 1, true));

        DBCommitWrapper.commit2db(calculator(report(new Object[]{1, 1}, new Object[]{2, 2})), submit(config));

        assertEquals(Arrays.asList("1,1", "2,2"), rows("SELECT * FROM k ORDER BY a"));
    }

    @Test
    public void testConditionKeepsOnlyPassingRows() throws Exception {
        IntelliDMLConfig config = scoreConfig();
        // The condition receives the candidate rows and returns those to keep, here the rows whose
        // score (column 2) is above 60, so Bob at 50 is never written.
        config.setCondition((model, rows, column, c) -> {
            IntList passed = new IntList();
            for (int row : rows) {
                try {
                    if (((Integer) model.getValueAt(row, 2)) > 60) {
                        passed.add(row);
                    }
                } catch (TableDataException e) {
                    throw new IllegalStateException(e);
                }
            }
            return passed.toArray();
        });

        DBCommitWrapper.commit2db(calculator(report(new Object[]{1, "Ann", 70}, new Object[]{2, "Bob", 50})), submit(config));

        assertEquals(Collections.singletonList("1,Ann,70"), rows("SELECT * FROM t"));
    }

    @Test
    public void testUnmodifiedRowsAreNotUpdated() throws Exception {
        exec("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(5), score INT)");
        // Two ways to skip untouched rows are tried: name built with its last argument true, where
        // cell() passes false, and a config with updateSelected over cell-bound columns.
        IntelliDMLConfig skipping = config(new IntelliDMLConfig(), "t", cell("id", 0, true),
                new ColumnConfig("name", ColumnRow.valueOf(1, 0), false, true));
        IntelliDMLConfig selected = config(new IntelliDMLConfig(), "t", cell("id", 0, true), cell("name", 1, false));
        selected.setUpdateSelected(true);
        for (IntelliDMLConfig config : Arrays.asList(skipping, selected)) {
            exec("DELETE FROM t", "INSERT INTO t VALUES (1, 'a', 0)", "INSERT INTO t VALUES (2, 'b', 0)");
            ListReport report = report(new Object[]{1, "A"}, new Object[]{2, "B"});
            // Only row 0's name cell is set through setValue, so only id 1 counts as modified; id
            // 2 keeps 'b' even though the report holds B.
            report.setValue(0, 1, "A");

            DBCommitWrapper.commit2db(calculator(report), submit(config));

            assertEquals(Arrays.asList("1,A,0", "2,b,0"), rows("SELECT * FROM t ORDER BY id"));
        }
    }

    @Test
    public void testValuesFromParametersFormulasConstantsAndArraysWithFeedback() throws Exception {
        exec("CREATE TABLE v (id INT PRIMARY KEY, p VARCHAR(9), d VARCHAR(9), f INT, k VARCHAR(9))");
        // Each value source appears once: the FArray of ids gives two rows, the unset Parameter
        // writes its default dflt, the Formula uses the pushed n (4 + 1 = 5), and the plain string
        // is written as is.
        IntelliDMLConfig config = config(new IntelliDMLConfig(), "v",
                new ColumnConfig("id", new FArray<Object>(new Object[]{1, 2}), true, false),
                new ColumnConfig("p", new Parameter("p", "none"), false, false),
                new ColumnConfig("d", new Parameter("missing", "dflt"), false, false),
                new ColumnConfig("f", new Formula("=$n + 1"), false, false),
                new ColumnConfig("k", "const", false, false));
        SubmitMain submit = submit(config);
        // The connection name is itself a formula, resolved through the db parameter to test.
        submit.setDBName("=$db");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("p", "given");
        parameters.put("n", 4);
        parameters.put("db", "test");
        Calculator c = Calculator.createCalculator();
        // This calculator holds no report, so every value comes from parameters, formulas and
        // constants.
        c.pushNameSpace(ParameterMapNameSpace.create(parameters));

        DBFeedback feedback = DBCommitWrapper.commit2dbAndFeedback(c, submit);

        assertEquals(Arrays.asList("1,given,dflt,5,const", "2,given,dflt,5,const"), rows("SELECT * FROM v ORDER BY id"));
        assertEquals("given", feedback.getFeedbackMaps().get(0).get("p"));
        // The first feedback map holds id 2, the second element of the id array.
        assertEquals(2, feedback.getFeedbackMaps().get(0).get("id"));
    }

    @Test
    public void testCallersConnectionIsNeitherCommittedNorClosed() throws Exception {
        IntelliDMLConfig config = scoreConfig();
        Connection own = new NameDatabaseConnection("test").createConnection();
        try {
            // On a caller's connection the write happens but is not committed: the test's own
            // connection sees no rows, and the caller's connection stays open.
            DBCommitWrapper.commit2db(calculator(report(new Object[]{1, "Ann", 70})), submit(config), own);
            assertFalse(own.isClosed());
            assertTrue(rows("SELECT * FROM t").isEmpty());
            // Rolling back lets the next call start from an empty table.
            own.rollback();

            // 'TooLong' exceeds VARCHAR(5), so the second row fails and commit2db throws
            // WriteException.
            DBCommitWrapper.commit2db(calculator(report(new Object[]{1, "Ann", 70}, new Object[]{2, "TooLong", 1})), submit(config), own);
            fail();
        } catch (WriteException e) {
            // Committing after the failure still shows no rows, so Ann's row, written before the
            // failure, is not kept.
            own.commit();
            assertTrue(rows("SELECT * FROM t").isEmpty());
        } finally {
            own.close();
        }
    }

    @Test
    public void testNamedConnectionFailureRollsBackAndNamesTheConnection() throws Exception {
        IntelliDMLConfig config = scoreConfig();
        exec("INSERT INTO t VALUES (1, 'old', 1)");
        try {
            // The second row's name is too long, so the whole commit fails and row 1 keeps its old
            // values.
            DBCommitWrapper.commit2db(calculator(report(new Object[]{1, "new", 2}, new Object[]{2, "TooLong", 3})), submit(config));
            fail();
        } catch (WriteException e) {
            assertTrue(e.getMessage().startsWith("Can not create the database connection:test"));
        }
        assertEquals(Collections.singletonList("1,old,1"), rows("SELECT * FROM t"));

        SubmitMain unknown = submit(config);
        // A name with no configured connection fails with a WriteException that names it.
        unknown.setDBName("nowhere");
        try {
            DBCommitWrapper.commit2db(calculator(report(new Object[]{1, "x", 1})), unknown);
            fail();
        } catch (WriteException e) {
            assertTrue(e.getMessage().contains("No database connection named nowhere"));
        }
    }

    @Test
    public void testDifferingCharsetsConvertWrittenText() throws Exception {
        IntelliDMLConfig config = scoreConfig();
        SubmitMain submit = submit(config);
        submit.setDBName("latin");

        // Read back through test, é shows up as Ã©, which is its two UTF-8 bytes read as Latin-1.
        DBCommitWrapper.commit2db(calculator(report(new Object[]{1, "é", 1})), submit);

        assertEquals(Collections.singletonList("1,Ã©,1"), rows("SELECT * FROM t"));
    }
}
