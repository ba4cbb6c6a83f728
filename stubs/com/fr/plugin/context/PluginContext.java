// Stand-in for the plugin host's view of one plugin: the extension points it declares.
package com.fr.plugin.context;

import java.util.Arrays;
import java.util.List;

public class PluginContext {

    private final List<String> points;

    public PluginContext(String... points) {
        this.points = Arrays.asList(points);
    }

    public boolean contain(String point) {
        return points.contains(point);
    }
}
