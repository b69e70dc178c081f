package com.pelsatec;

/**
 * Represents a PVS-Studio license exception.
 */
public class PelsaTecLicenseException extends PelsaTecException {
    private static final long serialVersionUID = 1L;

    /**
     * Initializes a new instance of the {@link PelsaTecLicenseException} class with a specified error message.
     *
     * @param message The message that describes the error.
     */
    public PelsaTecLicenseException(final String message) {
        super(message);
    }

}
