// Stand-in for the plugin host's modules: the agents the host registers, by module.
package com.fr.plugin.injectable;

import java.util.EnumMap;
import java.util.Map;

public enum PluginModule {
    ExtraCore;

    private static final Map<PluginModule, Object> AGENTS = new EnumMap<PluginModule, Object>(PluginModule.class);

    /**
     * What the plugin host calls to register (or, with null, withdraw) a module's agent.
     */
    public static synchronized void registerAgent(PluginModule module, Object agent) {
        AGENTS.put(module, agent);
    }

    /**
     * The agent the host registered for the module, or null.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getAgent(PluginModule module) {
        return (T) AGENTS.get(module);
    }
}
