/*
 * Pairs a name with a submit job; DMLConfig keeps these in submitJobList and hands them out by
 * position.
 */
package com.fr.write;

import com.fr.data.SubmitJob;

/**
 * 有名字的提交事件
 */
public class NameSubmitJob {

    private String name;
    private SubmitJob submitJob;

    public NameSubmitJob(String name, SubmitJob submitJob) {
        this.name = name;
        this.submitJob = submitJob;
    }

    public String getName() {
        return name;
    }

    public SubmitJob getSubmitJob() {
        return submitJob;
    }
}
