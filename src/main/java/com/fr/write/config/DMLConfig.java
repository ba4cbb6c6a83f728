/*
 * Holds what a database write needs: the target table, ordered column configs, named submit jobs,
 * an optional row condition and an update-selected flag. The SQL submission itself is left to
 * subclasses through the abstract execute and submit methods. Subclasses get two services.
 * calculateColumnValue2DML turns a configured value into the value to write for the report's
 * current row. getColumnType gives a column's java.sql.Types code from table metadata, cached
 * after first use. readXML and writeXML cover table, flag and columns; the condition and submit
 * jobs are not serialized.
 */
package com.fr.write.config;

import com.fr.base.Parameter;
import com.fr.data.DBFeedback;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dml.Table;
import com.fr.general.data.Condition;
import com.fr.general.xml.GeneralXMLTools;
import com.fr.script.Calculator;
import com.fr.script.CharSetNameSpace;
import com.fr.stable.ColumnRow;
import com.fr.stable.ColumnRowGroup;
import com.fr.stable.FormulaProvider;
import com.fr.stable.UtilEvalError;
import com.fr.stable.xml.StableXMLUtils;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;
import com.fr.write.DMLReport;
import com.fr.write.NameSubmitJob;
import com.fr.write.batch.SubmitMain;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 数据库写入配置: 表、列和提交事件
 */
public abstract class DMLConfig implements XMLable {
    // 执行中的配置在计算器中的属性名
    public static final String KEY = "$DML_CONFIG";
    // 提交事件执行时隐藏的计算器属性名
    public static final String P_TAG = "$P_TAG";

    /**
     * Null until setTable or readXML sets it; readColumnTypes needs it when the first type is
     * requested.
     */
    protected Table table;
    /**
     * The order is kept: getRelatedColumnRows returns cells in the order their configs were added.
     */
    protected List<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();
    protected List<NameSubmitJob> submitJobList = new ArrayList<NameSubmitJob>();

    private Condition condition;
    private boolean updateSelected = false;
    // 列名到java.sql.Types类型, 第一次用到时从表的元数据读取
    private Map<String, Integer> columnTypes;

    public abstract void execute(Connection conn, Calculator c) throws Exception;

    public abstract DBFeedback executeAndFeedback(Connection conn, Calculator c) throws Exception;

    protected abstract int dmlSubmit(Connection conn, Calculator c, Object[] columnValues, Map kvMap) throws SQLException;

    protected abstract int dmlSubmitBatch(int reserved, Connection conn, Calculator c, Object[] columnValues, Map kvMap) throws SQLException;

    protected abstract boolean isIgnoreUpdate(Calculator c);

    protected abstract void closeStatement(Connection conn) throws SQLException;

    public abstract int getTotalTimes();

    public abstract void setTotalTimes(int totalTimes);

    public void addColumnConfig(ColumnConfig columnConfig) {
        columnConfigList.add(columnConfig);
    }

    public int getColumnConfigCount() {
        return columnConfigList.size();
    }

    public ColumnConfig getColumnConfig(int i) {
        return columnConfigList.get(i);
    }

    public String getColumnName(int i) {
        return getColumnConfig(i).getColumnName();
    }

    /**
     * @return 列配置的值
     */
    public Object getColumnDefValue(int i) {
        return getColumnConfig(i).getColumnValue();
    }

    /**
     * @return 列在表中的java.sql.Types类型, 表中没有的列按VARCHAR
     */
    public int getColumnType(String columnName, Connection conn) {
        // The first connection passed fills the cache; later calls reuse it even with another
        // connection, until setTable clears it. Lookups ignore case because the map is a
        // case-insensitive TreeMap, so "ID" finds "id".
        if (columnTypes == null) {
            columnTypes = readColumnTypes(conn);
        }
        Integer type = columnTypes.get(columnName);
        // A name absent from the table gets VARCHAR, which DBUtils.getColumnFRType classes as
        // text.
        return type == null ? Types.VARCHAR : type;
    }

    private Map<String, Integer> readColumnTypes(Connection conn) {
        Map<String, Integer> types = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        // WHERE 1 = 0 returns no rows, only metadata. With double quotes and the example's table,
        // this reads SELECT * FROM "score" WHERE 1 = 0.
        String sql = "SELECT * FROM " + table.toStatementSQLString(getDialect(conn)) + " WHERE 1 = 0";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                types.put(meta.getColumnName(i), meta.getColumnType(i));
            }
        } catch (SQLException e) {
            // The cache assignment never happens on failure, so columnTypes stays null and the
            // next call queries again.
            throw new IllegalStateException(e.getMessage(), e);
        }
        return types;
    }

    public int getSubmitJobCount() {
        return submitJobList.size();
    }

    public NameSubmitJob getSubmitJob(int i) {
        return submitJobList.get(i);
    }

    /**
     * @return 行需要满足的条件, 默认没有
     */
    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public Table getTable() {
        return table;
    }

    public Table getTable(Calculator c) {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
        // Clears the cached types so the next getColumnType reads the new table's metadata.
        this.columnTypes = null;
    }

    public boolean isUpdateSelected() {
        return updateSelected;
    }

    public void setUpdateSelected(boolean updateSelected) {
        this.updateSelected = updateSelected;
    }

    public Dialect getDialect(Connection conn) {
        // Each call builds a fresh Dialect from the connection's metadata, or falls back to the
        // double-quote default.
        return DialectFactory.getDialect(conn);
    }

    /**
     * 跳过一行(全空或不满足条件)时调用, 默认不处理
     */
    public void dealWithIllegal(Connection conn, Calculator c) {
    }

    /**
     * @return 列值绑定的单元格
     */
    public ColumnRow[] getRelatedColumnRows() {
        return getRelatedColumnRows(-1);
    }

    /**
     * @return 列值绑定的单元格, ColumnRowGroup取其第i个
     */
    public ColumnRow[] getRelatedColumnRows(int i) {
        List<ColumnRow> columnRows = new ArrayList<ColumnRow>();
        for (ColumnConfig columnConfig : columnConfigList) {
            Object value = columnConfig.getColumnValue();
            // A negative i leaves a group value unresolved; with i ≥ 0 the group is replaced by
            // its getColumnRow(i). Parameters, formulas and constants are skipped, so the
            // example's four configs yield three cells.
            if (value instanceof ColumnRowGroup && i >= 0) {
                value = ((ColumnRowGroup) value).getColumnRow(i);
            }
            if (value instanceof ColumnRow) {
                columnRows.add((ColumnRow) value);
            }
        }
        return columnRows.toArray(new ColumnRow[columnRows.size()]);
    }

    /**
     * 计算列值: 单元格取报表当前行的值, 公式求值, 参数取计算器中的值否则取默认值, 其余原样;
     * 压入了CharSetNameSpace时字符串按其转换.
     *
     * @param index ColumnRowGroup中的序号
     */
    public Object calculateColumnValue2DML(Object value, Calculator c, int index) {
        // The group is resolved first so the branches below see a single cell.
        if (value instanceof ColumnRowGroup) {
            value = ((ColumnRowGroup) value).getColumnRow(index);
        }
        Object result = value;
        if (value instanceof ColumnRow) {
            DMLReport report = (DMLReport) c.getAttribute(DMLReport.KEY);
            // Without a report the value is null, which DBUtils.applyColumnTypeValue binds as SQL
            // NULL.
            result = report == null ? null : report.getCellValue((ColumnRow) value);
        } else if (value instanceof FormulaProvider) {
            try {
                // Formula errors become IllegalStateException here, unlike DataSetFunction, which
                // logs them and continues with null.
                result = c.evalValue((FormulaProvider) value);
            } catch (UtilEvalError e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else if (value instanceof Parameter) {
            Object parameterValue = c.resolveVariable(((Parameter) value).getName());
            // A value from the calculator wins, and the default is used only when resolution gives
            // null. For example, the example's pushed term is used; without that namespace,
            // "unknown" would be.
            result = parameterValue == null ? ((Parameter) value).getValue() : parameterValue;
        }
        // Conversion applies to any string result, whether from a cell, formula, parameter or
        // constant. It happens only if resolving CharSetNameSpace.KEY yields a CharSetNameSpace.
        if (result instanceof String) {
            Object space = c.resolveVariable(CharSetNameSpace.KEY);
            if (space instanceof CharSetNameSpace) {
                result = ((CharSetNameSpace) space).convert((String) result);
            }
        }
        return result;
    }

    public void readXML(XMLableReader reader) {
        // Only child nodes are read and unknown tags are ignored; each Column tag appends, so
        // reading into a filled config adds to its columns.
        if (reader.isChildNode()) {
            String tagName = reader.getTagName();
            if ("Table".equals(tagName)) {
                setTable(new Table(reader.getAttrAsString("schema", null), reader.getAttrAsString("name", null)));
            } else if ("Attr".equals(tagName)) {
                setUpdateSelected(reader.getAttrAsBoolean("updateSelected", false));
            } else if ("Column".equals(tagName)) {
                String name = reader.getAttrAsString("name", null);
                boolean isKey = reader.getAttrAsBoolean("isKey", false);
                boolean skipUnmodified = reader.getAttrAsBoolean("skipUnmodified", false);
                addColumnConfig(new ColumnConfig(name, SubmitMain.readColumnValue(reader), isKey, skipUnmodified));
            }
        }
    }

    public void writeXML(XMLPrintWriter writer) {
        // A null table writes no Table tag, so reading the XML back leaves the table unset.
        if (table != null) {
            writer.startTAG("Table").attr("schema", table.getSchema()).attr("name", table.getName()).end();
        }
        writer.startTAG("Attr").attr("updateSelected", updateSelected).end();
        for (ColumnConfig columnConfig : columnConfigList) {
            writer.startTAG("Column").attr("name", columnConfig.getColumnName())
                    .attr("isKey", columnConfig.isKey()).attr("skipUnmodified", columnConfig.isSkipUnmodified());
            Object value = columnConfig.getColumnValue();
            // Cells are stored as column and row attributes and parameters through StableXMLUtils;
            // every other value goes through GeneralXMLTools.writeObject.
            if (value instanceof ColumnRow) {
                ColumnRow columnRow = (ColumnRow) value;
                writer.startTAG("ColumnRow").attr("column", columnRow.getColumn()).attr("row", columnRow.getRow()).end();
            } else if (value instanceof Parameter) {
                StableXMLUtils.writeParameter(writer, (Parameter) value);
            } else {
                GeneralXMLTools.writeObject(writer, value);
            }
            // Closes the Column tag opened above, after its nested value has been written.
            writer.end();
        }
    }
}
