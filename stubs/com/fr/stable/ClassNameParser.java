// Stand-in for the platform's ClassNameParser: maps a class name read from XML to the one to load.
package com.fr.stable;

public interface ClassNameParser {

    String parse(String name);
}
