/*
 * Builds index keys so that equal values of different types meet on one key. Null becomes
 * Primitive.NULL, and numbers and numeric strings become doubles, so the string "3" and the
 * Integer 3 both give 3.0. Other objects are wrapped as they are.
 */
package com.fr.data.index.hash;

import com.fr.general.doubleparse.NumberParser;
import com.fr.plugin.transform.ExecuteFunctionRecord;
import com.fr.plugin.transform.FunctionRecorder;
import com.fr.stable.Primitive;
import com.fr.stable.StableUtils;

@FunctionRecorder
public class IndexKeyFactory {
    @ExecuteFunctionRecord
    public static IndexKey createKey(Object obj){
        return new ObjectIndexKey(checkValue(obj));
    }

    private static Object checkValue(Object v) {
        if (v == null) {
            v = Primitive.NULL;
        } else if (v instanceof String) {
            String s = (String) v;
            if (StableUtils.isNumber(s)) {// 数字串
                NumberParser np = NumberParser.readJavaFormatString(s);
                // A numeric string that the parser reports as EMPTY keeps its string form.
                if (np != NumberParser.EMPTY) {
                    v = np.doubleValue();
                }
            }
        } else if (v instanceof Number) {
            v = ((Number) v).doubleValue();
        }
        return v;
    }
}
