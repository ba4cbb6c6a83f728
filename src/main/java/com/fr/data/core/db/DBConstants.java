/*
 * Integer codes for value categories, compared only by equality in getColumnFRType's callers.
 */
package com.fr.data.core.db;

/**
 * 字段值的分类, 见DBUtils.getColumnFRType
 */
public class DBConstants {

    public static final int FR_NUMBER = 1;
    public static final int FR_STRING = 2;
    public static final int FR_DATE = 3;
    public static final int FR_STREAM = 4;
    public static final int FR_OTHER = 5;
}
