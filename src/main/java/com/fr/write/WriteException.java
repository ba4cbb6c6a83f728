/*
 * Checked failure for database writes, with or without a cause.
 */
package com.fr.write;

/**
 * 写入数据库失败
 */
public class WriteException extends Exception {

    public WriteException(String message) {
        super(message);
    }

    public WriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
