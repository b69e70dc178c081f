/*
 * Exception subtype built from a message alone, with no cause.
 */
package com.pelsatec;

public class PelsaTecConfigException extends PelsaTecException {
    private static final long serialVersionUID = 1L;

    public PelsaTecConfigException(String message) {
        super(message);
    }
}
