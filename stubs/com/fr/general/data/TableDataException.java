// Stand-in for the platform's TableDataException: a data set that can not be read.
package com.fr.general.data;

public class TableDataException extends Exception {

    public TableDataException(String message) {
        super(message);
    }
}
