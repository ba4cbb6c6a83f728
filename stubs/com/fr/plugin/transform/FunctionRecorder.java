// Stand-in for the plugin host's marker of a class whose methods are recorded.
package com.fr.plugin.transform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface FunctionRecorder {
}
