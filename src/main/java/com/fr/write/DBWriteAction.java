package com.fr.write;

import com.fr.script.Calculator;

/**
 * 报表每一行数据执行的写入动作
 */
public interface DBWriteAction {

    /**
     * @param reserved 当前数据行
     * @param c        环境
     * @param index    ColumnRowGroup中的序号, 没有时为-1
     */
    void run(int reserved, Calculator c, int index) throws Exception;

    boolean isDynamic();
}
