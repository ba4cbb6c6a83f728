/*
 * Resolves formula calls that read values from a named dataset. The data model comes from the
 * shared live model, or else is built from the calculator's table data. Filter nodes pick rows,
 * the first node is evaluated for those rows, and the results return as an FArray, deduplicated or
 * not. A list of names under evaluation catches recursive references, and finally blocks clear
 * each name again. Every step uses the calculator field, so it must be set first.
 */
package com.fr.data.util.function;

import com.fr.base.SynchronizedLiveDataModelUtils;
import com.fr.base.TableData;
import com.fr.cache.list.IntList;
import com.fr.data.SingleRowNameSpace;
import com.fr.data.core.DataCoreUtils;
import com.fr.data.index.DefaultIndexDataModel;
import com.fr.general.FArray;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.log.FRLoggerFactory;
import com.fr.script.Calculator;
import com.fr.stable.DeathCycleException;
import com.fr.stable.StringUtils;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 按数据集名称取数据集中的值的函数解析.
 */
public class TableDataSetFunction extends DataSetFunction {
    /**
     * The only shown constructor replaces this initial calculator with the one it is given.
     */
    private transient Calculator calculator = Calculator.createCalculator();

    /**
     * A unique marker object that can only be matched by identity.
     */
    public static final Object CUR_DSNAME = new Object();

    // 正在计算的数据集名称, 嵌套调用时用于发现死循环
    private final List<String> calling = new ArrayList<>();

    public TableDataSetFunction(Calculator calculator) {
        super();
        this.calculator = calculator;
    }

    public Calculator getCalculator() {
        return this.calculator;
    }

    public void setCalculator(Calculator calculator) {
        this.calculator = calculator;
    }

    /**
     * Returns null for no nodes, a blank key, a missing or empty dataset, or a load error. It also
     * returns null with fewer than three nodes. With three or more, nodes[1] and nodes[2] form the
     * related filter, nodes[0] is the value expression, and an optional nodes[3] is the distinct
     * flag.
     */
    public Object resolveFunction(String key, Node nodes[]) {
        if (nodes.length == 0 || StringUtils.isBlank(key)) {
            return null;
        }

        // A name already in the list means evaluation has come back to the same dataset, for
        // example A referencing B which references A. Throwing ends the recursion.
        if (calling.contains(key)) {
            throw new DeathCycleException("Death cycle exists at calculating " + key);
        }
        calling.add(key);

        try {
            // The shared live model is preferred. Only when it is absent is the table data looked
            // up and a new model created with this calculator.
            DataModel tableData = SynchronizedLiveDataModelUtils.getSELiveDataModel4Share(this.calculator, key);
            if (tableData == null) {
                // 取出Source中的TableData
                TableData td = DataCoreUtils.getTableData(this.calculator, key);
                tableData = td == null ? null : td.createDataModel(this.calculator);
            }

            try {
                if (tableData == null || tableData.getColumnCount() == 0 || tableData.getRowCount() == 0) {
                    return null;
                }

                // The related filter below takes a DefaultIndexDataModel, so any other model is
                // wrapped first.
                if (!(tableData instanceof DefaultIndexDataModel)) {
                    tableData = new DefaultIndexDataModel(tableData);
                }

            } catch (TableDataException e) {
                FRLoggerFactory.getLogger().error(e.getMessage(), e);

                return null;
            }

            if (nodes.length > 2) { // >=3 该函数有关联过滤条件.
                // Indexes of the rows that pass the related filter. An empty array means no match,
                // so the call returns null.
                int[] result = fn_source_filter(nodes[1], nodes[2], (DefaultIndexDataModel) tableData, calculator);

                if (result.length == 0) {
                    return null;
                }

                // nodes[0] is evaluated for the selected rows with a single-row name space over
                // the same model.
                Object[] values = fn_cc_ex_result(nodes[0], result, tableData, new SingleRowNameSpace(tableData, -1, null), this.calculator);

                return distinctValues(nodes, values);
            }

            return null; // 没有关联条件时返回空
        } finally {
            // Removing the name in finally keeps it from blocking later calls after an exception
            // or an early return.
            calling.remove(key);
        }
    }

    /**
     * 根据 nodes[3] 决定是否对结果去重复, 默认去重复.
     */
    private Object distinctValues(Node[] nodes, Object[] values) {

        // Once nodes[3] exists, only a result equal to Boolean.TRUE keeps deduplication on. False,
        // or the string "true", turns it off. An evaluation error is logged and the default stays.
        boolean isDistinct = true; // 默认结果去重复
        if (nodes.length > 3) {
            try {
                isDistinct = Boolean.TRUE.equals(calculator.evalValue(nodes[3]));
            } catch (UtilEvalError e) {
                FRLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }

        if (isDistinct) { // 不重复拿
            // HashSet drops duplicates by equals but does not keep order, so [a, b, a] may come
            // back as [b, a].
            Set set = new HashSet();
            for (int i = 0; i < values.length; i++) {
                set.add(values[i]);
            }

            return new FArray<Object>(set.toArray(new Object[0]));
        }

        return new FArray<Object>(values);
    }

    /**
     * Unlike the first overload, this one needs only nodes[0]. It needs no index wrapper, and it
     * starts from the full row range, which nodes[1], if present, narrows.
     */
    public Object resolveFunction(String key, Node nodes[], char constraint) {
        if (nodes.length == 0 || StringUtils.isBlank(key)) {
            return null;
        }

        if (calling.contains(key)) {
            throw new DeathCycleException("Death cycle exists at calculating " + key);
        }
        calling.add(key);

        try {
            DataModel tableData = SynchronizedLiveDataModelUtils.getSELiveDataModel4Share(this.calculator, key);
            if (tableData == null) {
                // 取出Source中的TableData
                TableData td = DataCoreUtils.getTableData(this.calculator, key);
                tableData = td == null ? null : td.createDataModel(this.calculator);
            }

            int imageRows[];
            try {
                if (tableData == null || tableData.getColumnCount() == 0 || tableData.getRowCount() == 0) {
                    return null;
                }
                imageRows = IntList.range(tableData.getRowCount());

            } catch (TableDataException e) {
                FRLoggerFactory.getLogger().error(e.getMessage(), e);

                return null;
            }

            return filterValues(nodes, constraint, tableData, imageRows);
        } finally {
            calling.remove(key);
        }
    }

    /**
     * 计算列的过滤的值.
     *
     * @param nodes      节点.
     * @param constraint 'G'是分组所取的值
     * @param tableData  表数据.
     * @param imageRows  参与计算的行.
     * @return 过滤的值.
     */
    private Object filterValues(Node nodes[], char constraint, DataModel tableData, int[] imageRows) {
        SingleRowNameSpace ns = new SingleRowNameSpace(tableData, -1, null);
        // Pushing the name space lets the filter expression resolve columns against the row being
        // tested.
        calculator.pushNameSpace(ns);

        if (nodes.length > 1) { // 有过滤条件
            imageRows = fn_source_filter(nodes[1], imageRows, ns, this.calculator);
            if (imageRows.length == 0) {
                // The name space is popped on this early return as well, so the calculator's stack
                // stays balanced.
                calculator.removeNameSpace(ns);
                return null;
            }
        }

        // nodes[0] is not evaluated through the calculator stack; ns is handed to fn_cc_ex_result
        // directly instead.
        calculator.removeNameSpace(ns);
        // 过滤的值按照列的值的计算条件计算
        return distinctValues(constraint, fn_cc_ex_result(nodes[0], imageRows, tableData, ns, this.calculator));
    }

    /**
     * With 'G' (group values), duplicates are removed through a HashSet in no set order. Any other
     * constraint returns all values as given.
     */
    private Object distinctValues(char constraint, Object[] values) {

        if ('G' == constraint) { // 取分组值
            Set set = new HashSet();
            for (int i = 0; i < values.length; i++) {
                set.add(values[i]);
            }

            return new FArray<Object>(set.toArray(new Object[0]));
        }

        return new FArray<Object>(values);
    }

    public Object resolveXFunction(String key, Node nodes[], char constraint) {
        // The X form behaves exactly like resolveFunction with a constraint.
        return this.resolveFunction(key, nodes, constraint);
    }

    /**
     * Column, column-name, value and column-count lookups are not supported here, and each returns
     * null.
     */
    public Object resolveColumn(String s, Node[] nodes) {
        return null;
    }

    public Object resolveColumnName(String s, Node[] nodes) {
        return null;
    }

    public Object resolveValue(String s, Node[] nodes) {
        return null;
    }

    public Object resolveColumnCount(String s, Node[] nodes) {
        return null;
    }
}
