// Stand-in for the platform's general utilities: only what the back end calls.
package com.fr.general;

public class GeneralUtils {

    /**
     * The object's text; null gives "".
     */
    public static String objectToString(Object o) {
        return o == null ? "" : o.toString();
    }
}
