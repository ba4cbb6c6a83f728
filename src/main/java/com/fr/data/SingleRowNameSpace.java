/*
 * Resolves names against one row of a data model, matching column names without regard to case.
 * The row index can change, so one instance can be pushed on a Calculator once and moved from row
 * to row, as DataSetFunction does. An unknown name or a negative row gives null rather than an
 * error. Data-model failures surface as IllegalStateException.
 */
package com.fr.data;

import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.stable.script.NameSpace;

/**
 * 用数据集当前行的值回答列名
 */
public class SingleRowNameSpace implements NameSpace {

    private DataModel model;
    private int rowIndex;

    /**
     * @param model    数据集
     * @param rowIndex 当前行, -1时不回答
     * @param reserved 保留, 不使用
     */
    public SingleRowNameSpace(DataModel model, int rowIndex, Object reserved) {
        this.model = model;
        this.rowIndex = rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Object getVariable(String name) {
        // With a negative row the column search is skipped entirely.
        int column = rowIndex < 0 ? -1 : getColumnIndex(model, name);
        if (column < 0) {
            return null;
        }
        try {
            return model.getValueAt(rowIndex, column);
        } catch (TableDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * @return 名称(不分大小写)对应的列, 没有时为-1
     */
    public static int getColumnIndex(DataModel model, String name) {
        try {
            for (int i = 0; i < model.getColumnCount(); i++) {
                // The first match wins: with columns "Name" and "NAME", looking up "name" returns
                // 0.
                if (name.equalsIgnoreCase(model.getColumnName(i))) {
                    return i;
                }
            }
        } catch (TableDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return -1;
    }
}
