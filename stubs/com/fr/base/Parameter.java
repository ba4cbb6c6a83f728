// Stand-in for the platform's report Parameter: a name and its default value.
package com.fr.base;

public class Parameter {

    private final String name;
    private final Object value;

    public Parameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
