// Stand-in for the platform's XML helpers for parameters: <Parameter name="..."><O .../></Parameter>.
package com.fr.stable.xml;

import com.fr.base.Parameter;
import com.fr.general.xml.GeneralXMLTools;

public class StableXMLUtils {

    public static Parameter readParameter(XMLableReader reader) {
        XMLObject value = new XMLObject(null) {
            public void readXML(XMLableReader child) {
                if ("O".equals(child.getTagName())) {
                    this.obj = GeneralXMLTools.readObject(child);
                }
            }
        };
        reader.readXMLObject(value);
        return new Parameter(reader.getAttrAsString("name", null), value.getObject());
    }

    public static void writeParameter(XMLPrintWriter writer, Parameter parameter) {
        writer.startTAG("Parameter").attr("name", parameter.getName());
        GeneralXMLTools.writeObject(writer, parameter.getValue());
        writer.end();
    }
}
