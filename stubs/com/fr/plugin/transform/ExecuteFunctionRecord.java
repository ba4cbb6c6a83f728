// Stand-in for the plugin host's marker of a recorded method.
package com.fr.plugin.transform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface ExecuteFunctionRecord {
}
