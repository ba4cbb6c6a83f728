// Stand-in for the platform's formula Node: an expression of the stand-in formula language (JEXL).
package com.fr.stable.script;

public class Node {

    private final String text;

    public Node(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
