package com.melrara.mobileauth.lib;

import com.melrara.mobileauth.lib.util.OtpSourceException;

import java.util.Collection;

/**
 * A public facing interface for a source of One Time Password.
 */
public interface OtpSource {
    /**
     * Returns the amount of accounts available for authentication.
     * @param accounts list of available accounts.
     * @return the actual amount of accounts available.
     */
    int enumerateAccounts(Collection<String> accounts);

    /**
     * Gets the next code for the supplied account.
     *
     * @param accountName For the account name
     * @return next available code.
     */
    String getNextCode(String accountName) throws OtpSourceException;

    /**
     * Gets you the results of any challenge response authentications.
     *
     * @param accountName the account name.
     *
     * @param challenge   the challenge data to respond to.
     *
     * @return returns the response to the challenge.
     */
    String respondToChallenge(String accountName, String challenge)
            throws OtpSourceException;

    /**
     * Returns the clock used for time based codes.
     *
     * @return A totpClock.
     */
    public TotpClock getTotpClock();

    /**
     * Returns the counter used for time based codes.
     *
     * @return A totpCounter.
     */
    public TotpCounter getTotpCounter();
}
