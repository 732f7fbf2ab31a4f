package com.melrara.mobileauth.lib.util;

import com.melrara.mobileauth.lib.TotpClock;
import com.melrara.mobileauth.lib.TotpCounter;

/**
 * Computes the one-time code that a stored token shows.
 */
public class PasswordCalculator {

    private static final int TIME_STEP = 60;
    private static final int CODE_LENGTH = 6;

    /**
     * Returns the TOTP code of the 60-second window that the caller's countdown reading belongs
     * to, so the code matches the bar drawn from the same reading even if a window ended since.
     *
     * @param secret the Base32 secret of the token.
     * @param tokenType only "TOTP" can be computed: no counter reaches this method.
     * @param challenge unused.
     * @param timeLeft seconds left in the window at the caller's reading, 1 to 60.
     * @throws OtpSourceException for another type or a secret that gives no signer.
     */
    public static String computePin(String secret, String tokenType, String challenge, int timeLeft)
            throws OtpSourceException {
        if (!"TOTP".equals(tokenType)) {
            throw new OtpSourceException("Cannot compute a code for token type " + tokenType);
        }
        PasscodeGenerator.Signer signer = AccountDb.getSigningOracle(secret);
        if (signer == null) {
            throw new OtpSourceException("Cannot sign with the secret of this token");
        }
        long now = new TotpClock().currentTimeMillis() / 1000;
        // Seconds since the reading: the last time that was (TIME_STEP - timeLeft) s into a window.
        long sinceReading = Math.floorMod(now - (TIME_STEP - timeLeft), TIME_STEP);
        long window = new TotpCounter(TIME_STEP).getValueAtTime(now - sinceReading);
        return new PasscodeGenerator(signer, CODE_LENGTH).generateResponseCode(window);
    }
}
