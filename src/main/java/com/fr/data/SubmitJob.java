/*
 * A submit job offers a work step and a finishing step on a calculator, a type name, and XML
 * persistence.
 */
package com.fr.data;

import com.fr.script.Calculator;
import com.fr.stable.xml.XMLable;

/**
 * 提交事件
 */
public interface SubmitJob extends XMLable {

    void doJob(Calculator c) throws Exception;

    void doFinish(Calculator c) throws Exception;

    String getJobType();
}
