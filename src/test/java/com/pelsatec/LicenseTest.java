/*
 * Checks License status text, days left from an epoch-second timeout, expiry and free-license
 * detection.
 */
package com.pelsatec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseTest {
    @Test
    void statusAndDays() {
        License license = new License();
        license.status = "TRIAL";
        assertEquals(License.Status.Trial, license.getStatus());
        assertEquals("Trial License", license.getStatusText());
        // A status it does not recognize reads as "Invalid License".
        license.status = "unknown";
        assertEquals("Invalid License", license.getStatusText());

        long now = System.currentTimeMillis() / 1000L;
        // Ten days plus one hour ahead gives 10 days left, so the part day is dropped.
        license.timeout = now + 10 * 24 * 3600 + 3600;
        assertEquals(10, license.getDaysLeft());
        assertFalse(license.isTimedOut());
        license.timeout = now - 60;
        assertTrue(license.isTimedOut());

        // The free license is recognized only with the matching name and key pair.
        assertTrue(license.isFreeLicense("PVS-Studio Free", "FREE-FREE-FREE-FREE"));
        assertFalse(license.isFreeLicense("PVS-Studio Free", "KEY"));
    }
}
