/*
 * Models license data held in public fields and derives status, expiry and edition from them. The
 * timeout is compared against the current clock in whole seconds.
 */
package com.pelsatec;

public class License {
    private static final String FREE_USER_NAME = "PVS-Studio Free";
    private static final String FREE_SERIAL_NUMBER = "FREE-FREE-FREE-FREE";

    public enum Status {
        Invalid,
        Trial,
        Timeout,
        Valid;
    }

    public long timeout = 0;
    public String type = "";
    public String status = "";
    public boolean valid = false;

    public String getStatusText() {
        switch (getStatus()) {
            case Timeout:
                return "Expired License";
            case Invalid:
                return "Invalid License";
            case Trial:
                return "Trial License";
            case Valid:
                return "Valid License";
        }
        // Reached only if the switch above matches no case. getStatus always returns one of the
        // four constants, but the method still needs a return after the switch.
        return "";
    }

    public Status getStatus() {
        // Matching ignores case, and any unrecognized text maps to Invalid.
        switch (status.toLowerCase()) {
            case "trial":
                return Status.Trial;
            case "timeout":
                return Status.Timeout;
            case "valid":
                return Status.Valid;
            default:
                return Status.Invalid;
        }
    }

    public boolean isTimedOut() {
        return this.timeout < System.currentTimeMillis() / 1000L;
    }

    public long getDaysLeft() {
        // Integer division truncates toward zero, so 1.9 days remaining gives 1, and an expired
        // license gives zero or a negative count.
        return (this.timeout - System.currentTimeMillis() / 1000L) / (24 * 3600);
    }

    public boolean isEnterprise() {
        return this.type.contains("Enterprise");
    }

    public boolean isFreeLicense(String userName, String serialNumber) {
        return FREE_USER_NAME.equals(userName) && FREE_SERIAL_NUMBER.equals(serialNumber);
    }

}
