// Stand-in for the platform's charset name space: converts written text for a connection whose charsets differ.
package com.fr.script;

import com.fr.stable.script.NameSpace;

import java.io.UnsupportedEncodingException;

public class CharSetNameSpace implements NameSpace {

    /** The variable under which a pushed CharSetNameSpace answers with itself. */
    public static final String KEY = "$CHARSET_NAMESPACE";

    private final String newCharsetName;
    private final String originalCharsetName;

    public CharSetNameSpace(String newCharsetName, String originalCharsetName) {
        this.newCharsetName = newCharsetName;
        this.originalCharsetName = originalCharsetName;
    }

    public Object getVariable(String name) {
        return KEY.equals(name) ? this : null;
    }

    /**
     * The text's bytes in the new charset, read in the original one.
     */
    public String convert(String s) {
        try {
            return new String(s.getBytes(newCharsetName), originalCharsetName);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
