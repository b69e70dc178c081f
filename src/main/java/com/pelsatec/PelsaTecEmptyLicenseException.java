package com.pelsatec;

/**
 * Represents the exception raised when no PVS-Studio license is entered.
 */
public class PelsaTecEmptyLicenseException extends PelsaTecLicenseException {
    private static final long serialVersionUID = 1L;

    public PelsaTecEmptyLicenseException(final String message) {
        super(message);
    }
}
