// Stand-in for the platform's properties loader: /<name>.properties from the classpath.
package com.fr.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertiesUtils {

    /**
     * The properties read as ISO-8859-1, as Properties.load reads a stream; empty when absent.
     */
    public static Properties getProperties(String name) {
        Properties properties = new Properties();
        InputStream in = PropertiesUtils.class.getResourceAsStream("/" + name + ".properties");
        if (in != null) {
            try (InputStream stream = in) {
                properties.load(stream);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }
}
