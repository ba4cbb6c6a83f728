/*
 * Tests the two call forms of TableDataSetFunction against a calculator whose TableDataSource
 * holds a four-row people set and an empty set, both over the columns name, city and score. The
 * linked form takes a result column, a match column given by quoted name or 1-based position, a
 * match value and an optional flag. The constraint form, chosen by passing a char, takes a result
 * column and an optional row condition. A call that finds nothing returns null, and a set that
 * resolves itself while being built must raise DeathCycleException.
 */
package com.fr.data.util.function;

import com.fr.base.TableData;
import com.fr.base.TableDataSource;
import com.fr.general.FArray;
import com.fr.script.Calculator;
import com.fr.stable.DeathCycleException;
import com.fr.stable.script.Node;
import com.fr.write.config.SimpleDataModel;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TableDataSetFunctionTest {

    private final TableDataSetFunction function = new TableDataSetFunction(calculator());

    @Test
    public void linkedFormFiltersByColumnValue() {
        assertEquals(Arrays.asList("Ann", "Cid"), sorted(linked("name", "\"city\"", "'Beijing'")));
        // Column 2 is city counted from 1; with "true", as with no flag, the repeated Ann comes
        // back once.
        assertEquals(Arrays.asList("Ann", "Cid"), sorted(linked("name", "2", "'Beijing'", "true")));
        // With "false" all three Beijing matches come back in row order with Ann twice, and the
        // name "CITY" still finds the city column.
        assertEquals(Arrays.asList("Ann", "Cid", "Ann"), list(linked("name", "\"CITY\"", "'Beijing'", "false")));
        // The result can be an expression over the row: column 3 is score, the text '58' matches
        // Bob's number 58, and 58 * 2 gives 116.
        assertEquals(Arrays.asList(116), list(linked("score * 2", "3", "'58'")));
        // A value no row holds, or an unknown column name, gives null rather than an empty array.
        assertNull(linked("name", "\"city\"", "'Paris'"));
        assertNull(linked("name", "\"town\"", "'Beijing'"));
        // An unknown data set name and a data set with no rows also give null.
        assertNull(function.resolveFunction("nothing", nodes("name", "2", "'Beijing'")));
        assertNull(function.resolveFunction("empty", nodes("name", "2", "'Beijing'")));
    }

    @Test
    public void constraintFormFiltersByRowCondition() {
        // With ' ' every row's name comes back in row order, duplicates kept.
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Ann"), list(function.resolveFunction("people", nodes("name"), ' ')));
        assertEquals(Arrays.asList("Ann", "Cid", "Ann"), list(function.resolveFunction("people", nodes("name", "score > 60"), ' ')));
        // 'G' keeps one of each name, so the repeated Ann is dropped.
        assertEquals(Arrays.asList("Ann", "Cid"), sorted(function.resolveFunction("people", nodes("name", "score > 60"), 'G')));
        // A condition that no row passes gives null.
        assertNull(function.resolveFunction("people", nodes("name", "score > 100"), ' '));
        assertNull(function.resolveFunction("empty", nodes("name"), ' '));
    }

    @Test(expected = DeathCycleException.class)
    public void dataSetBuiltFromItselfIsACycle() {
        // the linked form's data set calls the constraint form on its own name
        ((TableDataSource) function.getCalculator().getAttribute(TableDataSource.KEY)).putTableData("loop", c -> {
            function.resolveFunction("loop", nodes("name"), ' ');
            return null;
        });
        // Resolving loop runs its table data, which resolves loop again while the first call is
        // still open, so the expected outcome is DeathCycleException rather than endless
        // recursion.
        function.resolveFunction("loop", nodes("name", "1", "'Ann'"));
    }

    private Object linked(String... texts) {
        return function.resolveFunction("people", nodes(texts));
    }

    private static Node[] nodes(String... texts) {
        Node[] nodes = new Node[texts.length];
        for (int i = 0; i < texts.length; i++) {
            nodes[i] = new Node(texts[i]);
        }
        return nodes;
    }

    /**
     * Copies the FArray into a list in the same order, so results compare with Arrays.asList.
     */
    private static List<Object> list(Object array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < ((FArray) array).length(); i++) {
            list.add(((FArray) array).elementAt(i));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> sorted(Object array) {
        List list = list(array);
        Collections.sort(list);
        return list;
    }

    private static Calculator calculator() {
        TableDataSource source = new TableDataSource();
        // Three of the four rows are in Beijing, two of them named Ann; the scores are 72, 58, 91
        // and 65.
        source.putTableData("people", data(new Object[]{"Ann", "Beijing", 72}, new Object[]{"Bob", "Shanghai", 58},
                new Object[]{"Cid", "Beijing", 91}, new Object[]{"Ann", "Beijing", 65}));
        source.putTableData("empty", data());
        Calculator c = Calculator.createCalculator();
        c.setAttribute(TableDataSource.KEY, source);
        return c;
    }

    private static TableData data(Object[]... rows) {
        final SimpleDataModel model = new SimpleDataModel(Arrays.asList(rows), new String[]{"name", "city", "score"});
        // The TableData ignores the calculator it gets and returns the same model on every call.
        return c -> model;
    }
}
