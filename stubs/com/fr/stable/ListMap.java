// Stand-in for the platform's ListMap: a map that keeps insertion order and reads by position.
package com.fr.stable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListMap<K, V> {

    private final List<K> keys = new ArrayList<K>();
    private final Map<K, V> map = new HashMap<K, V>();

    public V put(K key, V value) {
        if (!map.containsKey(key)) {
            keys.add(key);
        }
        return map.put(key, value);
    }

    public V getByIndex(int index) {
        return map.get(keys.get(index));
    }

    public K getKeyByIndex(int index) {
        return keys.get(index);
    }

    public int size() {
        return keys.size();
    }
}
