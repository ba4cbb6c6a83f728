// Stand-in for the platform's NameSpace: answers a formula variable, or null.
package com.fr.stable.script;

public interface NameSpace {

    Object getVariable(String name);
}
