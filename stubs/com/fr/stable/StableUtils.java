// Stand-in for the platform's general utilities: only what the back end calls.
package com.fr.stable;

import java.util.Collection;
import java.util.regex.Pattern;

public class StableUtils {

    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    /**
     * Whether the text is a decimal number.
     */
    public static boolean isNumber(String s) {
        return s != null && NUMBER.matcher(s.trim()).matches();
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * A Cloneable's public clone, else the object itself.
     */
    public static Object cloneObject(Object o) throws CloneNotSupportedException {
        if (o instanceof Cloneable) {
            try {
                return o.getClass().getMethod("clone").invoke(o);
            } catch (ReflectiveOperationException e) {
                return o;
            }
        }
        return o;
    }
}
