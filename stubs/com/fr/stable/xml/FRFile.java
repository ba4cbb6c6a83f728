// Stand-in for the platform's FRFile: an uploaded file.
package com.fr.stable.xml;

public class FRFile {

    private final byte[] bytes;

    public FRFile(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
