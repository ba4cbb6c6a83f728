/*
 * Chooses how a column index is built for a data model. The choice is cached in a static field and
 * refreshed whenever a plugin containing an IndexProcessor starts or stops running. When the
 * extra-class agent exists, its single IndexProcessor is used. With no agent, a hash processor is
 * used. A null processor falls back to a binary-search index.
 */
package com.fr.data.index;

import com.fr.data.index.hash.HashIndexProcessor;
import com.fr.general.GeneralContext;
import com.fr.general.data.DataModel;
import com.fr.general.data.index.IndexAbstract;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.injectable.PluginModule;
import com.fr.plugin.manage.PluginFilter;
import com.fr.plugin.observer.PluginEvent;
import com.fr.plugin.observer.PluginEventListener;
import com.fr.stable.bridge.ObjectHolder;
import com.fr.stable.fun.IndexProcessor;
import com.fr.stable.plugin.ExtraClassManagerProvider;

public class IndexProcessFactory {

    private static IndexProcessor processor = getPluginProcessor();

    static {
        // Without this listener, the processor chosen at class load would stay in use after
        // plugins change.
        GeneralContext.listenPluginRunningChanged(new PluginEventListener() {
            public void on(PluginEvent event) {
                processor = getPluginProcessor();
            }
        }, new PluginFilter() {
            public boolean accept(PluginContext context) {
                return context.contain("IndexProcessor");
            }
        });
    }

    private static IndexProcessor getPluginProcessor() {
        ExtraClassManagerProvider agent= PluginModule.getAgent(PluginModule.ExtraCore);
        if (agent!= null){
            return agent.getSingle("IndexProcessor");
        }
        return HashIndexProcessor.getInstance();
    }


    public static IndexAbstract createIndex(DataModel model, int columnIndex) {
        // The model goes to the processor wrapped in an ObjectHolder, and the returned holder is
        // unwrapped as IndexAbstract. When the agent exists but getSingle yields null,
        // BinarySearchIndex is used instead.
        return processor != null ? processor.createIndex(new ObjectHolder(model), columnIndex).get(IndexAbstract.class) : new BinarySearchIndex(model, columnIndex);
    }
}
