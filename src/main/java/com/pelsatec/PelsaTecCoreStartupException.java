package com.pelsatec;

/**
 * This exception implies that Core application was not able to start.
 */
public class PelsaTecCoreStartupException extends PelsaTecException {
    public static final long serialVersionUID = 42L;

    public PelsaTecCoreStartupException(final String message) {
        super(message);
    }

    public PelsaTecCoreStartupException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
