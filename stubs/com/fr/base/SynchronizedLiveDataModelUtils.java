// Stand-in for the server's shared live data sets: there are none here.
package com.fr.base;

import com.fr.general.data.DataModel;
import com.fr.script.Calculator;

public class SynchronizedLiveDataModelUtils {

    /**
     * The shared live data set of that name; always null, as no server shares any here.
     */
    public static DataModel getSELiveDataModel4Share(Calculator c, String name) {
        return null;
    }
}
