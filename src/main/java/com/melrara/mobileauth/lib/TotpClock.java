package com.melrara.mobileauth.lib;

/**
 * The clock that time based codes are computed from.
 */
public class TotpClock {

    /**
     * Returns the current time in milliseconds since the epoch.
     */
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
