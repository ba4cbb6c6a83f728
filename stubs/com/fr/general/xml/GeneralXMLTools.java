// Stand-in for the platform's XML helpers for values: <O t="Integer">5</O>, <O t="Formula">=$p</O>.
package com.fr.general.xml;

import com.fr.base.Formula;
import com.fr.stable.FormulaProvider;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLable;
import com.fr.stable.xml.XMLableReader;

public class GeneralXMLTools {

    /**
     * Reads the value of an O element: a formula, a string, or a java.lang value type; no type is null.
     */
    public static Object readObject(XMLableReader reader) {
        String type = reader.getAttrAsString("t", null);
        String text = reader.getElementValue();
        if (type == null) {
            return null;
        } else if ("Formula".equals(type)) {
            return new Formula(text);
        } else if ("String".equals(type)) {
            return text;
        }
        try {
            return Class.forName("java.lang." + type).getMethod("valueOf", String.class).invoke(null, text);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can not read a value of type " + type, e);
        }
    }

    public static void writeObject(XMLPrintWriter writer, Object value) {
        writer.startTAG("O");
        if (value instanceof FormulaProvider) {
            writer.attr("t", "Formula").textNode(((FormulaProvider) value).getContent());
        } else if (value != null) {
            writer.attr("t", value.getClass().getSimpleName()).textNode(value.toString());
        }
        writer.end();
    }

    /**
     * Writes the object under the tag, with its class and its own XML; null writes nothing.
     */
    public static void writeXMLable(XMLPrintWriter writer, XMLable xmlable, String tag) {
        if (xmlable != null) {
            writer.startTAG(tag).attr("class", xmlable.getClass().getName());
            xmlable.writeXML(writer);
            writer.end();
        }
    }
}
