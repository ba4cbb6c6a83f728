// Stand-in for the platform's TableDataSource: a report's data sets by name, put in the calculator by the host.
package com.fr.base;

import java.util.HashMap;
import java.util.Map;

public class TableDataSource {

    /** Calculator attribute holding the report's TableDataSource. */
    public static final String KEY = "$TABLE_DATA_SOURCE";

    private final Map<String, TableData> tableDatas = new HashMap<String, TableData>();

    public void putTableData(String name, TableData tableData) {
        tableDatas.put(name, tableData);
    }

    public TableData getTableData(String name) {
        return tableDatas.get(name);
    }
}
