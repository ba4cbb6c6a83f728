/*
 * Indexes one column by sorting row numbers on normalized values, then answers lookups with a
 * lower-bound binary search followed by a scan over equal values. After construction, values and
 * rows are parallel arrays: values[i] is the value of row rows[i]. Cell values and lookup keys are
 * normalized through IndexKeyFactory in the same way, so a key matches when both normalize to
 * equal values.
 */
package com.fr.data.index;

import com.fr.cache.list.IntList;
import com.fr.data.index.hash.IndexKeyFactory;
import com.fr.data.index.hash.ObjectIndexKey;
import com.fr.general.data.DataModel;
import com.fr.general.data.TableDataException;
import com.fr.general.data.index.IndexAbstract;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 二分查找索引: 行按列值(与IndexKeyFactory一样规整)排序
 */
public class BinarySearchIndex extends IndexAbstract {

    private static final Comparator<Object> ORDER = new Comparator<Object>() {
        @SuppressWarnings("unchecked")
        public int compare(Object a, Object b) {
            // 不同类型的值按类名排序
            if (a.getClass() != b.getClass() || !(a instanceof Comparable)) {
                return a.getClass().getName().compareTo(b.getClass().getName());
            }
            return ((Comparable<Object>) a).compareTo(b);
        }
    };

    // 排好序的值和各自的行
    private Object[] values;
    private int[] rows;

    /**
     * Reads every cell of the column once; a TableDataException is rethrown unchecked, so a
     * failing model fails construction.
     */
    public BinarySearchIndex(DataModel model, int column) {
        try {
            int rowCount = model.getRowCount();
            final Object[] rowValues = new Object[rowCount];
            Integer[] order = new Integer[rowCount];
            for (int i = 0; i < rowCount; i++) {
                rowValues[i] = normalize(model.getValueAt(i, column));
                order[i] = i;
            }
            // 稳定排序, 值相同的行保持行序
            Arrays.sort(order, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    return ORDER.compare(rowValues[a], rowValues[b]);
                }
            });
            values = new Object[rowCount];
            rows = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                values[i] = rowValues[order[i]];
                rows[i] = order[i];
            }
        } catch (TableDataException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public int[] getRows(Object value) {
        Object key = normalize(value);
        int low = 0;
        int high = values.length;
        // Finds the first position not less than the key. For values [1, 3, 3, 7], key 3 ends with
        // low = 1 and the scan below collects positions 1 and 2; key 4 ends at 3, where 7 differs,
        // giving an empty array.
        while (low < high) {
            // The unsigned shift halves the sum correctly even if low + high overflows int.
            int mid = (low + high) >>> 1;
            if (ORDER.compare(values[mid], key) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        IntList result = new IntList();
        // Because the sort is stable, matching rows come out in ascending row order.
        for (int i = low; i < values.length && ORDER.compare(values[i], key) == 0; i++) {
            result.add(rows[i]);
        }
        return result.toArray();
    }

    private static Object normalize(Object value) {
        return ((ObjectIndexKey) IndexKeyFactory.createKey(value)).getValue();
    }
}
