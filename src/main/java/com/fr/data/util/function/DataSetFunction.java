/*
 * Shared steps for functions over a data set. They pick rows by an indexed column value, narrow
 * those rows with a per-row condition, and evaluate an expression on each remaining row. Row
 * context comes from one SingleRowNameSpace whose row index is moved before each evaluation, so
 * column names in expressions resolve to that row. Evaluation errors are logged and yield null
 * rather than aborting.
 */
package com.fr.data.util.function;

import com.fr.cache.list.IntList;
import com.fr.data.SingleRowNameSpace;
import com.fr.data.index.DefaultIndexDataModel;
import com.fr.general.GeneralUtils;
import com.fr.general.data.DataModel;
import com.fr.log.FRLoggerFactory;
import com.fr.script.Calculator;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.Node;

/**
 * 数据集函数的公共部分: 过滤行和计算行上的值
 */
public abstract class DataSetFunction {

    /**
     * @param column 列名或从1开始的列号
     * @return 该列的值等于value的行, 通过列的索引查找
     */
    protected int[] fn_source_filter(Node column, Node value, DefaultIndexDataModel model, Calculator c) {
        Object col = eval(column, c);
        // A number is a 1-based column, so 2 selects index 1, while 0 or below matches nothing;
        // any other value is turned into a name and matched ignoring case.
        int columnIndex = col instanceof Number ? ((Number) col).intValue() - 1
                : SingleRowNameSpace.getColumnIndex(model, GeneralUtils.objectToString(col));
        // 没有的列不匹配任何行
        if (columnIndex < 0) {
            return new int[0];
        }
        return model.getIndex(columnIndex).getRows(eval(value, c));
    }

    /**
     * 调用者已压入ns
     *
     * @return rows中condition为真的行
     */
    protected int[] fn_source_filter(Node condition, int[] rows, SingleRowNameSpace ns, Calculator c) {
        IntList result = new IntList();
        for (int row : rows) {
            ns.setRowIndex(row);
            // Only Boolean.TRUE keeps a row; null from a failed evaluation, or any non-boolean
            // result, drops it.
            if (Boolean.TRUE.equals(eval(condition, c))) {
                result.add(row);
            }
        }
        return result.toArray();
    }

    /**
     * @return expr在每一行上的值, 计算时压入ns
     */
    protected Object[] fn_cc_ex_result(Node expr, int[] rows, DataModel model, SingleRowNameSpace ns, Calculator c) {
        Object[] values = new Object[rows.length];
        // Removal sits in finally, so exceptions other than UtilEvalError, which eval does not
        // catch, still leave the calculator without ns.
        c.pushNameSpace(ns);
        try {
            for (int i = 0; i < rows.length; i++) {
                ns.setRowIndex(rows[i]);
                values[i] = eval(expr, c);
            }
        } finally {
            c.removeNameSpace(ns);
        }
        return values;
    }

    /**
     * 计算出错时记录日志, 值为null
     */
    private static Object eval(Node node, Calculator c) {
        try {
            return c.evalValue(node);
        } catch (UtilEvalError e) {
            FRLoggerFactory.getLogger().error(e.getMessage(), e);
            return null;
        }
    }
}
