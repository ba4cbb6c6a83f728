// Stand-in for the platform's FArray: the array value of the formula language.
package com.fr.general;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FArray<T> {

    private final List<T> items = new ArrayList<T>();

    public FArray() {
    }

    public FArray(T[] items) {
        this.items.addAll(Arrays.asList(items));
    }

    public int length() {
        return items.size();
    }

    public T elementAt(int index) {
        return items.get(index);
    }

    public void add(T item) {
        items.add(item);
    }
}
