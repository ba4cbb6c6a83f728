// Stand-in for the platform's XML reader, over the JDK's DOM parser: a cursor on one element.
package com.fr.stable.xml;

import com.fr.stable.ClassNameParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;

public class XMLableReader {

    private final Element element;

    private XMLableReader(Element element) {
        this.element = element;
    }

    /**
     * A reader on the root element of the XML text.
     */
    public static XMLableReader createXMLableReader(String xml) throws Exception {
        return new XMLableReader(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement());
    }

    /**
     * Whether the reader stands on a child element, as readXMLObject hands them out.
     */
    public boolean isChildNode() {
        return element.getParentNode() instanceof Element;
    }

    public String getTagName() {
        return element.getTagName();
    }

    public String getElementValue() {
        return element.getTextContent();
    }

    public String getAttrAsString(String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public boolean getAttrAsBoolean(String name, boolean defaultValue) {
        return element.hasAttribute(name) ? Boolean.parseBoolean(element.getAttribute(name)) : defaultValue;
    }

    public int getAttrAsInt(String name, int defaultValue) {
        return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name)) : defaultValue;
    }

    /**
     * Loads the class that the "class" attribute names, as the parser maps it.
     */
    public Class getAttrAsClass(ClassNameParser parser) throws ClassNotFoundException {
        return Class.forName(parser.parse(getAttrAsString("class", null)));
    }

    /**
     * Calls the object's readXML once for each child element.
     */
    public void readXMLObject(XMLReadable readable) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                readable.readXML(new XMLableReader((Element) child));
            }
        }
    }
}
