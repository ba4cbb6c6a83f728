// Stand-in for the platform's Attachment: a file uploaded into a report.
package com.fr.cache;

public class Attachment {

    private final byte[] bytes;

    public Attachment(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
