// Stand-in for the platform's XML writer: builds the XML text in memory; toString gives it.
package com.fr.stable.xml;

import java.util.ArrayDeque;
import java.util.Deque;

public class XMLPrintWriter {

    private final StringBuilder out = new StringBuilder();
    private final Deque<String> openTags = new ArrayDeque<String>();
    // the last start tag still waits for its ">"
    private boolean startOpen;

    public XMLPrintWriter startTAG(String tag) {
        closeStart();
        out.append('<').append(tag);
        openTags.push(tag);
        startOpen = true;
        return this;
    }

    /**
     * Writes the attribute; a null value is left out.
     */
    public XMLPrintWriter attr(String name, Object value) {
        if (value != null) {
            out.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
        }
        return this;
    }

    public XMLPrintWriter textNode(String text) {
        closeStart();
        out.append(escape(text));
        return this;
    }

    public XMLPrintWriter end() {
        String tag = openTags.pop();
        if (startOpen) {
            out.append("/>");
            startOpen = false;
        } else {
            out.append("</").append(tag).append('>');
        }
        return this;
    }

    private void closeStart() {
        if (startOpen) {
            out.append('>');
            startOpen = false;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
