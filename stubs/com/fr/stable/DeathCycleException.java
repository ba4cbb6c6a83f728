// Stand-in for the platform's DeathCycleException: a formula that calls itself.
package com.fr.stable;

public class DeathCycleException extends RuntimeException {

    public DeathCycleException(String message) {
        super(message);
    }
}
