// Stand-in for the platform's XMLObject: holds the one object that its readXML reads.
package com.fr.stable.xml;

public abstract class XMLObject implements XMLReadable {

    protected Object obj;

    public XMLObject(Object obj) {
        this.obj = obj;
    }

    public Object getObject() {
        return obj;
    }
}
