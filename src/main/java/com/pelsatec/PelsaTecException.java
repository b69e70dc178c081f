/*
 * Unchecked exception that the package uses to wrap I/O, reflection and directory failures with a
 * readable message and an optional cause.
 */
package com.pelsatec;

public class PelsaTecException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PelsaTecException() {
        super();
    }

    public PelsaTecException(final String message) {
        super(message);
    }

    public PelsaTecException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
