// Stand-in for the plugin host's filter of plugins.
package com.fr.plugin.manage;

import com.fr.plugin.context.PluginContext;

public interface PluginFilter {

    boolean accept(PluginContext context);
}
