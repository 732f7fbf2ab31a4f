package com.melrara.mobileauth.lib;

/**
 * Turns a time into the number of the time window, of a fixed length, that holds it.
 */
public class TotpCounter {

    private final long mTimeStep;

    /**
     * @param timeStep length of one window in seconds.
     */
    public TotpCounter(long timeStep) {
        mTimeStep = timeStep;
    }

    /**
     * Returns the number of the window holding the given time, counted from the epoch.
     *
     * @param time seconds since the epoch.
     */
    public long getValueAtTime(long time) {
        return Math.floorDiv(time, mTimeStep);
    }
}
