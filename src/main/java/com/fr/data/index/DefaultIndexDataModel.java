/*
 * Wraps a data model, passing the four reads straight through, and adds per-column indexes built
 * on demand. getIndex creates an index through IndexProcessFactory the first time a column is
 * asked for and caches it by column number. Nothing removes entries, so an index reflects the
 * wrapped model as it was when built. DataSetFunction.fn_source_filter looks rows up through these
 * indexes.
 */
package com.fr.data.index;

import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.general.data.index.IndexAbstract;

import java.util.HashMap;
import java.util.Map;

/**
 * 带列索引的数据集
 */
public class DefaultIndexDataModel implements DataModel {

    private DataModel model;
    private Map<Integer, IndexAbstract> indexes = new HashMap<Integer, IndexAbstract>();

    public DefaultIndexDataModel(DataModel model) {
        this.model = model;
    }

    /**
     * @return 列的索引, 第一次使用时建立, 之后保留
     */
    public IndexAbstract getIndex(int column) {
        // A cache miss, including the first call for a column, builds the whole index before
        // returning.
        IndexAbstract index = indexes.get(column);
        if (index == null) {
            index = IndexProcessFactory.createIndex(model, column);
            indexes.put(column, index);
        }
        return index;
    }

    public int getColumnCount() throws TableDataException {
        return model.getColumnCount();
    }

    public String getColumnName(int column) throws TableDataException {
        return model.getColumnName(column);
    }

    public int getRowCount() throws TableDataException {
        return model.getRowCount();
    }

    public Object getValueAt(int row, int column) throws TableDataException {
        return model.getValueAt(row, column);
    }
}
