// Stand-in for the platform's logger, over java.util.logging.
package com.fr.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FRLogger {

    private final Logger logger = Logger.getLogger("com.fr");

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public void info(String message) {
        logger.info(message);
    }

    public boolean isLoggable(Level level) {
        return logger.isLoggable(level);
    }
}
