/*
 * Checks PasscodeGenerator against RFC 6238's SHA-256 vectors and Base32String against RFC 4648's
 * example. It also checks which window computePin picks from a countdown reading, and that it
 * refuses a non-TOTP type or an unusable secret.
 */
package com.melrara.mobileauth.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PasswordCalculatorTest
{
    /** RFC 6238's HMAC-SHA256 key, "12345678901234567890123456789012", in Base32. */
    private static final String SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA====";

    /**
     * Six digits, signed with the oracle that AccountDb makes from the Base32 key, as computePin
     * does.
     */
    private final PasscodeGenerator mGenerator = new PasscodeGenerator(AccountDb.getSigningOracle(SECRET), 6);

    @Test
    public void codesFollowRfc6238AndSecretsRfc4648() throws Exception
    {
        // RFC 6238's SHA-256 codes 46119246 (T = 1) and 68084774 (T = 37037036), cut to six digits.
        assertEquals("119246", mGenerator.generateResponseCode(1));
        assertEquals("084774", mGenerator.generateResponseCode(37037036));
        // Lowercase input with padding must decode too: case is folded and the trailing '=' are
        // dropped.
        assertArrayEquals("foobar".getBytes(StandardCharsets.US_ASCII), Base32String.decode("mzxw6ytboi======"));
    }

    @Test
    public void computePinGivesTheCodeOfTheWindowOfTheReading() throws Exception
    {
        long now;
        String current;
        String lastMinute;
        // Repeats until the second did not change during the calls, so the readings and the
        // expected codes refer to the same second.
        do
        {
            now = System.currentTimeMillis() / 1000;
            // The reading is taken now. For example, 15 s into the window leaves 45 s, and the
            // code is that of window now/60.
            current = PasswordCalculator.computePin(SECRET, "TOTP", null, 60 - (int) (now % 60));
            // A reading of 59 s ago, when one second more was gone from its window.
            lastMinute = PasswordCalculator.computePin(SECRET, "TOTP", null, 60 - (int) ((now + 1) % 60));
        } while (now != System.currentTimeMillis() / 1000);
        assertEquals(mGenerator.generateResponseCode(now / 60), current);
        assertEquals(mGenerator.generateResponseCode((now - 59) / 60), lastMinute);
    }

    @Test
    public void computePinRefusesWhatItCannotCompute()
    {
        // An invalid Base32 secret gives no signer, and HOTP is not a type computePin computes;
        // each call must throw.
        assertThrows(OtpSourceException.class, () -> PasswordCalculator.computePin("not base32!", "TOTP", null, 30));
        assertThrows(OtpSourceException.class, () -> PasswordCalculator.computePin(SECRET, "HOTP", null, 30));
    }
}
