// Stand-in for the plugin host's event listener.
package com.fr.plugin.observer;

public abstract class PluginEventListener {

    public abstract void on(PluginEvent event);
}
