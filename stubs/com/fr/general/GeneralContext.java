// Stand-in for the platform's context: tells listeners when a plugin starts or stops.
package com.fr.general;

import com.fr.plugin.context.PluginContext;
import com.fr.plugin.manage.PluginFilter;
import com.fr.plugin.observer.PluginEvent;
import com.fr.plugin.observer.PluginEventListener;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeneralContext {

    private static final Map<PluginEventListener, PluginFilter> LISTENERS = new LinkedHashMap<PluginEventListener, PluginFilter>();

    public static synchronized void listenPluginRunningChanged(PluginEventListener listener, PluginFilter filter) {
        LISTENERS.put(listener, filter);
    }

    /**
     * What the plugin host calls when a plugin starts or stops: each listener whose filter accepts
     * the plugin is told.
     */
    public static synchronized void firePluginRunningChanged(PluginContext context) {
        for (Map.Entry<PluginEventListener, PluginFilter> entry : LISTENERS.entrySet()) {
            if (entry.getValue().accept(context)) {
                entry.getKey().on(new PluginEvent(context));
            }
        }
    }
}
