// Stand-in for the platform's TableData: a data set definition the host supplies.
package com.fr.base;

import com.fr.general.data.DataModel;
import com.fr.script.Calculator;

public interface TableData {

    DataModel createDataModel(Calculator c);
}
