// Stand-in for the platform's column index of a data model.
package com.fr.general.data.index;

public abstract class IndexAbstract {

    /**
     * @return the rows holding the value, in row order
     */
    public abstract int[] getRows(Object value);
}
