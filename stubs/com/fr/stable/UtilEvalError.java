// Stand-in for the platform's UtilEvalError: a formula that failed to evaluate.
package com.fr.stable;

public class UtilEvalError extends Exception {

    public UtilEvalError(String message, Throwable cause) {
        super(message, cause);
    }
}
