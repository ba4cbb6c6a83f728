// Stand-in for the platform's IndexProcessor extension point: builds a column index of a data model.
package com.fr.stable.fun;

import com.fr.stable.bridge.ObjectHolder;

public interface IndexProcessor {

    /**
     * @param model holds the DataModel
     * @return holds the IndexAbstract
     */
    ObjectHolder createIndex(ObjectHolder model, int column);
}
