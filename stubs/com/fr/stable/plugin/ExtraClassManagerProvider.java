// Stand-in for the plugin host's agent: the classes running plugins provide, by extension point.
package com.fr.stable.plugin;

public interface ExtraClassManagerProvider {

    <T> T getSingle(String point);
}
