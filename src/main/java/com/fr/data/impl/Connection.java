package com.fr.data.impl;

/**
 * 数据库连接的配置
 */
public abstract class Connection {

    /**
     * This class shares the name of java.sql.Connection, hence the full name here.
     */
    public abstract java.sql.Connection createConnection() throws Exception;

    /**
     * @return 写入时字符串转换的新编码, 不转换时为空
     */
    public abstract String getNewCharsetName();

    /**
     * @return 写入时字符串转换的原编码, 不转换时为空
     */
    public abstract String getOriginalCharsetName();
}
