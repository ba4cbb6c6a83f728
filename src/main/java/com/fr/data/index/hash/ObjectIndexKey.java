/*
 * Delegates equals and hashCode to the wrapped value, so keys for equal values fall in the same
 * hash bucket and match in HashIndex.
 */
package com.fr.data.index.hash;

/**
 * 值相等即相等的索引键
 */
public class ObjectIndexKey implements IndexKey {

    private Object value;

    public ObjectIndexKey(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIndexKey && value.equals(((ObjectIndexKey) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
