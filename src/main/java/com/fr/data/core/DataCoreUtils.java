/*
 * Gives write and data-set code access to the host's data sets; WriteExample registers its
 * "scores" source this way.
 */
package com.fr.data.core;

import com.fr.base.TableData;
import com.fr.base.TableDataSource;
import com.fr.script.Calculator;

public class DataCoreUtils {

    /**
     * @return 主程序放在计算器中的TableDataSource里该名称的数据集, 没有时为null
     */
    public static TableData getTableData(Calculator c, String name) {
        TableDataSource source = (TableDataSource) c.getAttribute(TableDataSource.KEY);
        return source == null ? null : source.getTableData(name);
    }
}
