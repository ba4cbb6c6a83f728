// Stand-in for the platform's XMLReadable: an object read from XML, one child element at a time.
package com.fr.stable.xml;

public interface XMLReadable {

    void readXML(XMLableReader reader);
}
