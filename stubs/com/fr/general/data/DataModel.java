// Stand-in for the platform's DataModel: the rows of a data set.
package com.fr.general.data;

public interface DataModel {

    int getColumnCount() throws TableDataException;

    String getColumnName(int column) throws TableDataException;

    int getRowCount() throws TableDataException;

    Object getValueAt(int row, int column) throws TableDataException;
}
