/*
 * Builds hash indexes over one column of a data model, wrapping each in an ObjectHolder. HashIndex
 * scans every row once at construction, grouping row numbers under the IndexKey of the cell value,
 * so getRows is a single map lookup. Rows are added as scanned, so each list stays in ascending
 * order. Values a, b, a give a → [0, 2] and b → [1]; looking up c returns an empty array.
 */
package com.fr.data.index.hash;

import com.fr.cache.list.IntList;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.general.data.index.IndexAbstract;
import com.fr.stable.bridge.ObjectHolder;
import com.fr.stable.fun.IndexProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * 建立哈希索引: 列值的IndexKey到含有它的行
 */
public class HashIndexProcessor implements IndexProcessor {

    /**
     * The processor has no state, so one shared instance serves every model and column.
     */
    private static final HashIndexProcessor INSTANCE = new HashIndexProcessor();

    public static HashIndexProcessor getInstance() {
        return INSTANCE;
    }

    public ObjectHolder createIndex(ObjectHolder model, int column) {
        return new ObjectHolder(new HashIndex(model.get(DataModel.class), column));
    }

    private static class HashIndex extends IndexAbstract {

        private Map<IndexKey, IntList> rows = new HashMap<IndexKey, IntList>();

        HashIndex(DataModel model, int column) {
            try {
                for (int i = 0, rowCount = model.getRowCount(); i < rowCount; i++) {
                    IndexKey key = IndexKeyFactory.createKey(model.getValueAt(i, column));
                    IntList list = rows.get(key);
                    if (list == null) {
                        list = new IntList();
                        rows.put(key, list);
                    }
                    list.add(i);
                }
            } catch (TableDataException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        @Override
        public int[] getRows(Object value) {
            IntList list = rows.get(IndexKeyFactory.createKey(value));
            return list == null ? new int[0] : list.toArray();
        }
    }
}
