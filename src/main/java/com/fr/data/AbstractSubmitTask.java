/*
 * Base for submit jobs tied to a database connection, either named for a calculator or set
 * directly; clone is Object's shallow field copy.
 */
package com.fr.data;

import com.fr.script.Calculator;

import java.sql.Connection;

/**
 * 在数据库连接上执行的提交事件
 */
public abstract class AbstractSubmitTask implements SubmitJob, Cloneable {

    /**
     * @return 数据库连接名称
     */
    public abstract String getDBName(Calculator c);

    /**
     * 直接指定数据库连接
     */
    public abstract void setConnection(Connection connection);

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
