/*
 * Subtype of PelsaTecException that carries only a message and marks analyzer failures.
 */
package com.pelsatec;

public class PelsaTecAnalyzerFailedException extends PelsaTecException {
    private static final long serialVersionUID = 1L;

    public PelsaTecAnalyzerFailedException(final String message) {
        super(message);
    }
}
