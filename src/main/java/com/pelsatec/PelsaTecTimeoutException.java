/*
 * Reports an analysis stopped by timeout, using one fixed message.
 */
package com.pelsatec;

public class PelsaTecTimeoutException extends PelsaTecException {
    public static final long serialVersionUID = 42L;
    /**
     * Returns constant text whatever message, if any, was stored.
     */
    @Override
    public String getMessage() {
        return "Analysis aborted by timeout";
    }
}
