/*
 * Collects feedback maps in insertion order; the getter returns the live list, not a copy.
 */
package com.fr.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 提交的反馈: 每批提交的列名到值
 */
public class DBFeedback {

    private List<Map> feedbackMaps = new ArrayList<Map>();

    public void addFeedbackMap(Map map) {
        feedbackMaps.add(map);
    }

    public List<Map> getFeedbackMaps() {
        return feedbackMaps;
    }
}
