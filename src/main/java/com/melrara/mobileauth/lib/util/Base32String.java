package com.melrara.mobileauth.lib.util;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Decodes Base32 text (RFC 4648), the encoding of the secrets in provisioning URLs.
 */
public class Base32String {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Decodes the text, ignoring case, spaces, dashes and trailing '=' padding.
     *
     * @throws DecodingException for a character outside the alphabet.
     */
    public static byte[] decode(String encoded) throws DecodingException {
        String text = encoded.replaceAll("[\\s-]", "").replaceAll("=+$", "").toUpperCase(Locale.US);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bitsLeft = 0;
        for (char c : text.toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new DecodingException("Illegal character: " + c);
            }
            buffer = (buffer << 5) | value;
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                bitsLeft -= 8;
                out.write(buffer >> bitsLeft);
            }
        }
        return out.toByteArray();
    }

    /**
     * Thrown when the text is not Base32.
     */
    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
