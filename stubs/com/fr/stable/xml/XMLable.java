// Stand-in for the platform's XMLable: an object read from and written to XML.
package com.fr.stable.xml;

public interface XMLable extends XMLReadable {

    void writeXML(XMLPrintWriter writer);
}
