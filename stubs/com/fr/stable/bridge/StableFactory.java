// Stand-in for the platform's object factory: creates the XML objects the back end asks for by name.
package com.fr.stable.bridge;

import com.fr.base.Formula;

public class StableFactory {

    /**
     * A new object of the named kind; only "Formula" is known here.
     */
    public static Object createXmlObject(String name) {
        return "Formula".equals(name) ? new Formula() : null;
    }
}
