package com.fr.write;

import com.fr.script.Calculator;
import com.fr.stable.ColumnRow;

/**
 * 正在填报的报表, 由主程序放在Calculator的KEY属性中
 */
public interface DMLReport {

    /**
     * Absence of this attribute is read as no report: cells are null and never deleted.
     */
    String KEY = "$DML_REPORT";

    /**
     * 依次把单元格覆盖的每个数据行设为当前行, 并执行action.run(行, c, index)
     *
     * @return 执行的行数
     */
    int setCurrentColumnRow(ColumnRow[] columnRows, ColumnRow currentCR, Calculator c, DBWriteAction action, int index) throws Exception;

    /**
     * @return 单元格在当前行的值
     */
    Object getCellValue(ColumnRow columnRow);

    /**
     * @return 单元格在当前行是否被删除
     */
    boolean isCellDeleted(ColumnRow columnRow);

    /**
     * @return 单元格在当前行是否被修改
     */
    boolean isCellModified(ColumnRow columnRow);
}
