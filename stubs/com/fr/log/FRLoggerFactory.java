// Stand-in for the platform's logger factory.
package com.fr.log;

public class FRLoggerFactory {

    private static final FRLogger LOGGER = new FRLogger();

    public static FRLogger getLogger() {
        return LOGGER;
    }
}
