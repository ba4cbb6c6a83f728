/*
 * Tests SubmitMain in two ways: its XML read and write round trip, and running nested submit jobs
 * through DBCommitWrapper.commit2db on the DbTestSupport database. The outer IntelliDMLConfig
 * writes report rows into orders, and each NameSubmitJob on it holds another SubmitMain that
 * writes into log or audit for the same rows. describe flattens a SubmitMain into one string, so
 * parsed and re-read jobs compare with a single assertEquals.
 */
package com.fr.write.batch;

import com.fr.base.Formula;
import com.fr.base.Parameter;
import com.fr.base.ParameterMapNameSpace;
import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;
import com.fr.write.DBCommitWrapper;
import com.fr.write.DbTestSupport;
import com.fr.write.NameSubmitJob;
import com.fr.write.WriteException;
import com.fr.write.config.ColumnConfig;
import com.fr.write.config.DMLConfig;
import com.fr.write.config.IntelliDMLConfig;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SubmitMainTest extends DbTestSupport {

    /**
     * Gives the orders rows followed by the log rows, which is the order every expected list below
     * relies on.
     */
    private static final String BOTH = "SELECT * FROM orders UNION ALL SELECT * FROM log";

    @Test
    public void readsXmlAndWritesItBack() throws Exception {
        // The columns cover each value kind: a ColumnRow cell, a Parameter with a typed default, a
        // plain String and a Formula, along with the isKey and skipUnmodified flags.
        SubmitMain sm = read("<SubmitMain><Attributes dsName=\"test\" name=\"job\" schemaName=\"s\" tableName=\"log\"/>"
                + "<Column name=\"id\" isKey=\"true\"><ColumnRow column=\"2\" row=\"3\"/></Column>"
                + "<Column name=\"n\" skipUnmodified=\"true\"><Parameter name=\"p\"><O t=\"Integer\">5</O></Parameter></Column>"
                + "<Column name=\"s\"><O t=\"String\">x</O></Column>"
                + "<Column name=\"f\"><O t=\"Formula\">=$p</O></Column></SubmitMain>");
        // Read as: data source test, job name job, schema s and table log; id is a key taken from
        // column 2 row 3; n skips unmodified rows and takes parameter p with default Integer 5.
        String expected = "test job IntelliDMLConfig s.log [id key C2,3] [n skip Pp=5:Integer] [s x:String] [f F=$p]";
        assertEquals(expected, describe(sm));

        // writeXML writes only the children, so the test opens and closes the SubmitMain tag
        // itself before reading the text back.
        XMLPrintWriter writer = new XMLPrintWriter();
        writer.startTAG("SubmitMain");
        sm.writeXML(writer);
        writer.end();
        assertEquals(expected, describe(read(writer.toString())));

        // The BatchDMLConfig form names its config class and a Table element but has no
        // Attributes, so the data source, the name and the schema all stay null.
        assertEquals("null null InsertConfig null.t [a 1:Long]", describe(read(
                "<SubmitMain><BatchDMLConfig class=\"com.fr.write.config.InsertConfig\"><Table name=\"t\"/>"
                        + "<Column name=\"a\"><O t=\"Long\">1</O></Column></BatchDMLConfig></SubmitMain>")));
    }

    @Test
    public void runsAfterTheOuterRowsInTheirTransaction() throws Exception {
        IntelliDMLConfig outer = tables();
        // The inner key comes from a Parameter named id with no default, so it must take the outer
        // row's id; the note formula turns the row (1, Ann) into "Ann@1".
        SubmitMain inner = submit(config(new IntelliDMLConfig(), "log",
                new ColumnConfig("id", new Parameter("id", null), true, false),
                new ColumnConfig("note", new Formula("=$name + '@' + $id"), false, false)));
        outer.setSubmitJobList(Collections.singletonList(new NameSubmitJob("log", inner)));
        DBCommitWrapper.commit2db(calculator(report(new Object[]{1, "Ann"})), submit(outer));
        assertEquals(Arrays.asList("1,Ann", "1,Ann@1"), rows(BOTH));

        // The second run keeps the working log job but adds a job on a table that does not exist,
        // so the submit must throw.
        outer.setSubmitJobList(Arrays.asList(new NameSubmitJob("log", submit(inner.getDmlConfig())),
                new NameSubmitJob("fail", submit(config(new IntelliDMLConfig(), "missing", idColumn())))));
        try {
            DBCommitWrapper.commit2db(calculator(report(new Object[]{2, "Bob"})), submit(outer));
            fail("the missing table fails the submit");
        } catch (WriteException expected) {
        }
        // Unchanged from the first run: the failing job also rolls back the orders row 2 and the
        // log row 2 written before it, because they share one transaction.
        assertEquals(Arrays.asList("1,Ann", "1,Ann@1"), rows(BOTH));
    }

    @Test
    public void usesTheCurrentConnectionOnEveryRun() throws Exception {
        IntelliDMLConfig outer = tables();
        exec("CREATE TABLE audit (id INT PRIMARY KEY)");
        outer.setSubmitJobList(Arrays.asList(
                new NameSubmitJob("log", submit(config(new IntelliDMLConfig(), "log", idColumn()))),
                new NameSubmitJob("audit", submit(config(new IntelliDMLConfig(), "audit", idColumn())))));
        DBCommitWrapper.commit2db(calculator(report(new Object[]{1, "Ann"})), submit(outer));
        DBCommitWrapper.commit2db(calculator(report(new Object[]{2, "Bob"})), submit(outer));
        assertEquals(Arrays.asList("1", "2", "1", "2"),
                rows("SELECT id FROM log UNION ALL SELECT id FROM audit"));
    }

    @Test
    public void jobEvaluatesAFormulaConnectionName() throws Exception {
        IntelliDMLConfig outer = tables();
        SubmitMain job = submit(config(new IntelliDMLConfig(), "log", idColumn()));
        job.setDBName("=$db");
        outer.setSubmitJobList(Collections.singletonList(new NameSubmitJob("log", job)));
        SubmitMain submit = submit(outer);
        submit.setDBName("=$db");
        Calculator c = calculator(report(new Object[]{1, "Ann"}));
        c.pushNameSpace(ParameterMapNameSpace.create(Collections.singletonMap("db", "test")));
        DBCommitWrapper.commit2db(c, submit);
        // The inner job sets only id, so note in log stays null.
        assertEquals(Arrays.asList("1,Ann", "1,null"), rows(BOTH));
    }

    /**
     * Creates orders and log, then returns a config that writes the report's first two columns
     * into orders, keyed on id.
     */
    private IntelliDMLConfig tables() throws Exception {
        exec("CREATE TABLE orders (id INT PRIMARY KEY, name VARCHAR(20))",
                "CREATE TABLE log (id INT PRIMARY KEY, note VARCHAR(20))");
        return config(new IntelliDMLConfig(), "orders", cell("id", 0, true), cell("name", 1, false));
    }

    private static ColumnConfig idColumn() {
        // Reads the outer row's id through the formula, so a nested job keys its row on the same
        // id as orders.
        return new ColumnConfig("id", new Formula("=$id"), true, false);
    }

    private static SubmitMain read(String xml) throws Exception {
        SubmitMain sm = new SubmitMain();
        XMLableReader.createXMLableReader(xml).readXMLObject(sm);
        return sm;
    }

    /**
     * Format: data source, name, config class, schema.table, then one "[name key skip value]"
     * group per column in config order.
     */
    private static String describe(SubmitMain sm) {
        DMLConfig config = sm.getDmlConfig();
        StringBuilder sb = new StringBuilder(sm.getDBName() + " " + sm.getName() + " " + config.getClass().getSimpleName()
                + " " + config.getTable().getSchema() + "." + config.getTable().getName());
        for (int i = 0; i < config.getColumnConfigCount(); i++) {
            ColumnConfig column = config.getColumnConfig(i);
            sb.append(" [").append(column.getColumnName()).append(column.isKey() ? " key" : "")
                    .append(column.isSkipUnmodified() ? " skip" : "").append(' ').append(value(column.getColumnValue())).append(']');
        }
        return sb.toString();
    }

    /**
     * ColumnRow becomes C<column>,<row>, Parameter becomes P<name>=<default>, Formula becomes
     * F<content>, and any other value becomes text:SimpleClassName; a null value reaches
     * v.getClass() and throws a NullPointerException.
     */
    private static String value(Object v) {
        if (v instanceof ColumnRow) {
            return "C" + ((ColumnRow) v).getColumn() + "," + ((ColumnRow) v).getRow();
        } else if (v instanceof Parameter) {
            return "P" + ((Parameter) v).getName() + "=" + value(((Parameter) v).getValue());
        } else if (v instanceof Formula) {
            return "F" + ((Formula) v).getContent();
        }
        return v + ":" + v.getClass().getSimpleName();
    }
}
