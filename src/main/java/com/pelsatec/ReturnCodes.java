package com.pelsatec;

/**
 * The return codes of the analyzer process.
 */
public final class ReturnCodes {
    /**
     * The successful analysis code.
     */
    public static final int OK = 0;
    /**
     * Common error occurred while analyzing.
     */
    public static final int COMMON_ERROR = 50;
    /**
     * Invalid configuration specified.
     */
    public static final int INVALID_CONFIG = 51;
    /**
     * Invalid license specified.
     */
    public static final int INVALID_LICENSE = 52;
    /**
     * Analyzer warnings are detected.
     */
    public static final int FAIL_ON_WARNINGS = 53;
    /**
     * Enterprise License Restrictions.
     */
    public static final int ENTERPRISE_RESTRICTIONS = 54;

    private ReturnCodes() {}
}
