/*
 * Runs InsertConfig, UpdateConfig and DeleteConfig through DBCommitWrapper on the DbTestSupport
 * database, with report values as cells. The tests cover which columns an insert leaves out, how
 * cell groups and arrays turn into several rows, key matching where a null key means IS NULL, the
 * row count an update returns, skipping rows that were not changed, and closing every statement
 * that was opened.
 */
package com.fr.write.config;

import com.fr.base.Formula;
import com.fr.cache.Attachment;
import com.fr.general.FArray;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.ColumnRowGroup;
import com.fr.write.DBCommitWrapper;
import com.fr.write.DbTestSupport;
import example.ListReport;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfigSubmitTest extends DbTestSupport {

    @Test
    public void insertLeavesOutEmptyFormulaAndListedColumns() throws Exception {
        // "ignored" lists note and Extra; "plain" lists nothing
        for (String table : new String[]{"ignored", "plain"}) {
            // NOTE is a quoted upper-case name, and each column has a default, so a column that
            // was left out shows up as its default.
            exec("CREATE TABLE " + table + " (id INT, \"NOTE\" VARCHAR(9) DEFAULT 'n',"
                    + " extra VARCHAR(9) DEFAULT 'e', stamp VARCHAR(9) DEFAULT 's')");
            InsertConfig config = config(new InsertConfig(), table, cell("id", 0, false), cell("NOTE", 1, false),
                    cell("extra", 2, false), new ColumnConfig("stamp", new Formula("="), false, false));
            ListReport report = report(new Object[]{1, "a", "b"}, new Object[]{2, "c", "d"}, new Object[]{3, "f", "g"});
            DBCommitWrapper.commit2db(calculator(report), submit(config));
        }
        // every column left out: nothing is inserted
        DBCommitWrapper.commit2db(calculator(report(new Object[]{"h", "i"})),
                submit(config(new InsertConfig(), "ignored", cell("NOTE", 0, false), cell("extra", 1, false))));
        // ignored keeps the defaults n and e even though the report gave values, and its three
        // rows show the second commit inserted nothing.
        assertEquals(Arrays.asList("1,n,e,s", "2,n,e,s", "3,n,e,s"), rows("SELECT * FROM ignored ORDER BY id"));
        assertEquals(Arrays.asList("1,a,b,s", "2,c,d,s", "3,f,g,s"), rows("SELECT * FROM plain ORDER BY id"));
    }

    @Test
    public void insertWritesEachCellOfAGroupOnce() throws Exception {
        exec("CREATE TABLE seat (row_no INT, who VARCHAR(9))");
        // The group holds cells (1,0) and (2,0), so each report row gives one inserted row per
        // cell, all sharing that row's row_no: two rows give four.
        InsertConfig config = config(new InsertConfig(), "seat", cell("row_no", 0, false),
                new ColumnConfig("who", new ColumnRowGroup(ColumnRow.valueOf(1, 0), ColumnRow.valueOf(2, 0)), false, false));
        DBCommitWrapper.commit2db(calculator(report(new Object[]{1, "Ann", "Bob"}, new Object[]{2, "Cid", "Dan"})), submit(config));
        assertEquals(Arrays.asList("1,Ann", "1,Bob", "2,Cid", "2,Dan"), rows("SELECT * FROM seat ORDER BY row_no, who"));
    }

    @Test
    public void insertPairsAttachmentsWithAnEmptyArray() throws Exception {
        exec("CREATE TABLE doc (file BLOB, note VARCHAR(9))");
        // Two attachments give two rows, each with a one-byte blob; the empty array alongside them
        // does not stop the inserts.
        FArray<Object> files = new FArray<Object>(new Object[]{new Attachment(new byte[]{1}), new Attachment(new byte[]{2})});
        InsertConfig config = config(new InsertConfig(), "doc", new ColumnConfig("file", files, false, false),
                new ColumnConfig("note", new FArray<Object>(), false, false));
        // A bare calculator is enough, since every value is a constant rather than a cell.
        DBCommitWrapper.commit2db(Calculator.createCalculator(), submit(config));
        assertEquals(Arrays.asList("1,", "1,"), rows("SELECT LENGTH(file), note FROM doc"));
    }

    @Test
    public void updateSetsValuesByKeysWithNullKeyAsIsNull() throws Exception {
        exec("CREATE TABLE t (k1 INT, k2 VARCHAR(5), v VARCHAR(5))",
                "INSERT INTO t VALUES (1,'a','old'),(1,'b','old'),(2,NULL,'old'),(2,'c','old'),(3,NULL,'old')");
        // (1,a) updates one row; (2,null) matches only the row where k2 is null, not (2,c); (9,z)
        // matches nothing, and nothing is inserted for it.
        ListReport report = report(new Object[]{1, "a", "x"}, new Object[]{2, null, "y"}, new Object[]{9, "z", "w"});
        UpdateConfig config = config(new UpdateConfig(), "t", cell("k1", 0, true), cell("k2", 1, true), cell("v", 2, false));
        DBCommitWrapper.commit2db(calculator(report), submit(config));
        assertEquals(Arrays.asList("1,a,x", "1,b,old", "2,null,y", "2,c,old", "3,null,old"),
                rows("SELECT * FROM t ORDER BY k1, k2"));
    }

    @Test
    public void updateCountsRowsNotStatements() throws Exception {
        // Three rows have a NULL k, so a single null-key update statement changes three rows.
        exec("CREATE TABLE t (k INT, v VARCHAR(5))", "INSERT INTO t VALUES (1,'a'),(NULL,'b'),(NULL,'c'),(NULL,'d')");
        UpdateConfig config = config(new UpdateConfig(), "t", cell("k", 0, true), cell("v", 1, false));
        // 1 + 3 + 0 rows; the unmodified entry is not run
        int count = config.dmlSubmitBatchNew(conn, Calculator.createCalculator(), Arrays.asList(
                entry(true, 1, "x"), entry(true, null, "y"), entry(true, 9, "z"), entry(false, 1, "w")));
        // 4 = 1 + 3 + 0; the entry that is not modified would have set k=1 to w, but the row keeps
        // x.
        assertEquals(4, count);
        assertEquals(Arrays.asList("null,y", "null,y", "null,y", "1,x"), rows("SELECT * FROM t ORDER BY k"));
    }

    @Test
    public void updateSkipsUnmodifiedRowsWhenAsked() throws Exception {
        // first pass: column marked skipUnmodified; second: updateSelected on
        for (boolean selected : new boolean[]{false, true}) {
            exec("DROP TABLE IF EXISTS t", "CREATE TABLE t (k INT, v VARCHAR(5))", "INSERT INTO t VALUES (1,'old'),(2,'old')");
            ListReport report = report(new Object[]{1, "x"}, new Object[]{2, "y"});
            // Only the second row's value is changed, so only key 2 counts as modified; key 1 must
            // keep 'old' in both passes.
            report.setValue(1, 1, "z");
            UpdateConfig config = config(new UpdateConfig(), "t", cell("k", 0, true),
                    new ColumnConfig("v", ColumnRow.valueOf(1, 0), false, !selected));
            config.setUpdateSelected(selected);
            DBCommitWrapper.commit2db(calculator(report), submit(config));
            assertEquals(Arrays.asList("1,old", "2,z"), rows("SELECT * FROM t ORDER BY k"));
        }
    }

    @Test
    public void deleteByKeysWithNullKeyAsIsNull() throws Exception {
        exec("CREATE TABLE t (k1 INT, k2 VARCHAR(5))", "INSERT INTO t VALUES (1,'a'),(1,'b'),(2,NULL),(2,'c'),(3,NULL)");
        ListReport report = report(new Object[]{1, "a"}, new Object[]{2, null}, new Object[]{9, "z"});
        DeleteConfig config = config(new DeleteConfig(), "t", cell("k1", 0, true), cell("k2", 1, true));
        // run on a connection that keeps every statement it hands out
        List<Statement> opened = new ArrayList<Statement>();
        // The proxy passes every call on to conn and records each Statement a call returns, so the
        // test can later check that each one was closed.
        Connection tracking = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = method.invoke(conn, args);
                    if (result instanceof Statement) {
                        opened.add((Statement) result);
                    }
                    return result;
                });
        DBCommitWrapper.commit2db(calculator(report), submit(config), tracking);
        // The null key deletes (2,NULL) and (3,NULL) is kept, because k1 must match too.
        assertEquals(Arrays.asList("1,b", "2,c", "3,null"), rows("SELECT * FROM t ORDER BY k1, k2"));
        for (Statement statement : opened) {
            assertTrue(statement.isClosed());
        }
    }

    private static ColumnValuesEntry entry(boolean modified, Object... values) {
        // modified false marks an entry that update runs skip.
        return new ColumnValuesEntry(values, false, modified);
    }
}
