// Stand-in for the plugin host's event: a plugin started or stopped.
package com.fr.plugin.observer;

import com.fr.plugin.context.PluginContext;

public class PluginEvent {

    private final PluginContext context;

    public PluginEvent(PluginContext context) {
        this.context = context;
    }
}
