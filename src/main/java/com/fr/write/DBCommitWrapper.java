/*
 * Runs the DMLConfig of a DBManipulation against one database inside a transaction. Each static
 * entry point builds a fresh wrapper and calls one of two private commit methods. The name-based
 * one resolves the connection name through the calculator, opens and registers that connection,
 * and delegates to the connection-based one. It then commits, closes and unregisters the
 * connection. The connection-based one turns off auto-commit, pushes a charset-conversion
 * namespace when needed, and executes the config with or without feedback, rolling back on
 * failure.
 */
package com.fr.write;

import com.fr.data.DBFeedback;
import com.fr.data.core.db.DBUtils;
import com.fr.data.impl.NameDatabaseConnection;
import com.fr.locale.InterProviderFactory;
import com.fr.log.FRLoggerFactory;
import com.fr.script.Calculator;
import com.fr.script.CharSetNameSpace;
import com.fr.stable.StringUtils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 联系事务提交的DB包装类
 */
public class DBCommitWrapper {

    /**
     * Set only on the feedback path. Because every static entry point uses its own instance, a
     * result never carries over between calls. It stays null when nothing ran.
     */
    private DBFeedback feedback;

    /**
     * 仅仅提交到数据库
     * 
     * @param calculator
     *            环境
     * @param manipulation
     *            提交sql
     * @throws WriteException
     *             写入异常
     */
    public static void commit2db(Calculator calculator, DBManipulation manipulation) throws WriteException {
        new DBCommitWrapper().commit(calculator, false, manipulation);
    }

    /**
     * 仅仅提交到数据库
     * 
     * @param calculator
     *            环境
     * @param manipulation
     *            提交sql
     * @param connection
     *            数据库连接
     * @throws WriteException
     *             写入异常
     */
    public static void commit2db(Calculator calculator, DBManipulation manipulation, Connection connection)
            throws WriteException {
        new DBCommitWrapper().commit(calculator, false, manipulation, connection);
    }

    /**
     * 提交到数据库同时返回回馈
     * 
     * @param calculator
     *            环境
     * @param manipulation
     *            提交sql
     * @return DBFeedback 反馈
     * @throws WriteException
     *             写入异常
     */
    public static DBFeedback commit2dbAndFeedback(Calculator calculator, DBManipulation manipulation)
            throws WriteException {
        DBCommitWrapper wrapper = new DBCommitWrapper();
        wrapper.commit(calculator, true, manipulation);
        return wrapper.feedback;
    }

    /**
     * 提交到数据库同时返回回馈
     * 
     * @param calculator
     *            环境
     * @param manipulation
     *            提交sql
     * @param connection
     *            数据库连接
     * @return DBFeedback 反馈
     * @throws WriteException
     *             写入异常
     */
    public static DBFeedback commit2dbAndFeedback(Calculator calculator, DBManipulation manipulation,
            Connection connection) throws WriteException {
        DBCommitWrapper wrapper = new DBCommitWrapper();
        wrapper.commit(calculator, true, manipulation, connection);
        return wrapper.feedback;
    }

    private void commit(Calculator calculator, boolean feedback, DBManipulation manipulation) throws WriteException {
        // With nothing to run, this returns without opening a connection or raising an error, so
        // the feedback entry point then returns null.
        if (manipulation == null || manipulation.getDmlConfig() == null) {
            return;
        }
        String dbname = manipulation.getDBName(calculator);
        com.fr.data.impl.Connection connection = new NameDatabaseConnection(dbname);

        Connection runConnection = null;

        try {
            runConnection = connection.createConnection();
            // The connection is registered under its name for the whole execution, so calculator
            // lookups by that name find it; the finally block removes it.
            calculator.putConnection(dbname, runConnection);
            commit(calculator, feedback, manipulation, runConnection);

            // 提交
            if (!runConnection.getAutoCommit()) {
                runConnection.commit();
            }
        } catch (Exception exp) {
            // Any failure, including a WriteException from execution, is rewrapped with the
            // cannot-create-connection text, the database name and the original message.
            throw new WriteException(InterProviderFactory.getProvider().getLocText("Utils-Can_not_create_connection")
                    + ":" + dbname + "\n" + exp.getMessage(), exp);
        } finally {
            // Runs on success and failure alike, so the connection is closed and unregistered even
            // after a rollback.
            DBUtils.closeConnection(runConnection);
            calculator.removeConnection(dbname);
        }
    }

    private void commit(Calculator calculator, boolean feedback, DBManipulation manipulation, Connection connection)
            throws WriteException {
        try {
            // Auto-commit is turned off so that every statement of the config forms one
            // transaction the rollback below can undo. If the driver refuses, execution goes on in
            // its current mode.
            connection.setAutoCommit(false);
        } catch (SQLException e1) {
            // 不处理
        }

        // The namespace, if any, is pushed before execution and removed in the finally block, so
        // the conversion applies to this execution only.
        CharSetNameSpace space = transformChartset(manipulation, calculator);
        try {
            if (feedback) {
                this.feedback = manipulation.getDmlConfig().executeAndFeedback(connection, calculator);
            } else {
                manipulation.getDmlConfig().execute(connection, calculator);
            }
        } catch (Exception exp) {
            FRLoggerFactory.getLogger().error(exp.getMessage(), exp);
            // 回滚
            DBUtils.rollback(connection);
            throw new WriteException(exp.getMessage(), exp);
        } finally {
            if (space != null) {
                calculator.removeNameSpace(space);
            }
        }
    }

    /**
     * 中文替换用编码转换
     * 
     * @param manipulation
     *            数据库操作
     * @param calculator
     *            环境
     * 
     * @return 命名空间
     */
    private CharSetNameSpace transformChartset(DBManipulation manipulation, Calculator calculator) {
        String dbname = manipulation.getDBName(calculator);
        com.fr.data.impl.Connection connection = new NameDatabaseConnection(dbname);
        // Conversion is needed only when both charset names are set and differ. For example, new
        // GBK with original ISO-8859-1 pushes a namespace, while equal names or a blank one return
        // null.
        boolean needEncode = StringUtils.isNotBlank(connection.getNewCharsetName())
                && StringUtils.isNotBlank(connection.getOriginalCharsetName())
                && !StringUtils.equals(connection.getNewCharsetName(), connection.getOriginalCharsetName());
        CharSetNameSpace space = null;
        if (needEncode) {
            // 中文替换用编码转换
            space = new CharSetNameSpace(connection.getNewCharsetName(), connection.getOriginalCharsetName());
            calculator.pushNameSpace(space);
        }
        return space;
    }

}
