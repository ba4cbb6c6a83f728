// Stand-in for the platform's name space over a map of parameter values.
package com.fr.base;

import com.fr.stable.script.NameSpace;

import java.util.Map;

public class ParameterMapNameSpace implements NameSpace {

    private final Map map;

    private ParameterMapNameSpace(Map map) {
        this.map = map;
    }

    /**
     * Answers the map's keys; a null map answers nothing.
     */
    public static ParameterMapNameSpace create(Map map) {
        return new ParameterMapNameSpace(map);
    }

    public Object getVariable(String name) {
        return map == null ? null : map.get(name);
    }
}
