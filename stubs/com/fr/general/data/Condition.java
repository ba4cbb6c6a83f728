// Stand-in for the platform's row Condition, handed in by the host.
package com.fr.general.data;

import com.fr.script.Calculator;

public interface Condition {

    /**
     * @return the rows of the given ones that pass
     */
    int[] evalTableData(DataModel model, int[] rows, int column, Calculator c);
}
