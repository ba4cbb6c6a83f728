/*
 * Registers one JavaScript resource, the batch submit script, by returning its classpath path from
 * pathsForFiles.
 */
package com.fr.write.batch.js;

import com.fr.stable.fun.impl.AbstractJavaScriptFileHandler;

public class BatchJavaScriptHandler extends AbstractJavaScriptFileHandler {

    @Override
    public String[] pathsForFiles() {
        return new String[]{
                "/com/fr/plugin/performance/submitbatch/js/batchsubmit.js",
        };
    }
}
