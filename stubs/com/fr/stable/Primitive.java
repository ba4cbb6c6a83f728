// Stand-in for the platform's Primitive: the formula language's NULL value.
package com.fr.stable;

public final class Primitive {

    public static final Primitive NULL = new Primitive();

    private Primitive() {
    }

    @Override
    public String toString() {
        return "";
    }
}
