// Stand-in for the platform's locale texts: the back end's texts shipped in com/fr/write/locale/write.properties.
package com.fr.locale;

import com.fr.general.PropertiesUtils;

import java.util.Properties;

public class InterProvider {

    private final Properties texts = PropertiesUtils.getProperties("com/fr/write/locale/write");

    /**
     * The text of the key; the key itself when there is none.
     */
    public String getLocText(String key) {
        return texts.getProperty(key, key);
    }
}
