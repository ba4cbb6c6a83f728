// Stand-in for the platform's ObjectHolder: hands one object across a plugin boundary.
package com.fr.stable.bridge;

public class ObjectHolder {

    private final Object obj;

    public ObjectHolder(Object obj) {
        this.obj = obj;
    }

    public <T> T get(Class<T> type) {
        return type.cast(obj);
    }
}
