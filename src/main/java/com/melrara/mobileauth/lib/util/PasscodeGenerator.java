package com.melrara.mobileauth.lib.util;

import java.nio.ByteBuffer;

/**
 * Makes a one-time code from a counter value: the counter is signed and the signature truncated
 * as RFC 4226 says.
 */
public class PasscodeGenerator {

    /**
     * Signs data with the token's key.
     */
    public interface Signer {
        byte[] sign(byte[] data);
    }

    private final Signer mSigner;
    private final int mCodeLength;

    public PasscodeGenerator(Signer signer, int codeLength) {
        mSigner = signer;
        mCodeLength = codeLength;
    }

    /**
     * Returns the code for the counter value, padded with leading zeros to the code length.
     */
    public String generateResponseCode(long state) {
        byte[] hash = mSigner.sign(ByteBuffer.allocate(8).putLong(state).array());
        int offset = hash[hash.length - 1] & 0xF;
        int truncated = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF;
        int code = truncated % (int) Math.pow(10, mCodeLength);
        return String.format("%0" + mCodeLength + "d", code);
    }
}
