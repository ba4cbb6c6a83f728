package com.fr.write;

import com.fr.script.Calculator;
import com.fr.write.config.DMLConfig;

/**
 * 在一个命名数据库连接上执行的数据库写入
 */
public interface DBManipulation {

    /**
     * @param c 环境
     * @return 数据库连接名称
     */
    String getDBName(Calculator c);

    /**
     * @return 写入配置
     */
    DMLConfig getDmlConfig();
}
