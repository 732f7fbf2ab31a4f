/*
 * Tests token parsing and AccountDb against Robolectric's application database. The URL
 * constructor of OTPToken must give the same fields as OTPTokenUtils. The type must come from the
 * URL path, with every value kept as written. Reads, counter increments and type changes must
 * apply to the row of the given login only. A database that cannot be opened must fail with a
 * message describing the data directory's owner.
 */
package com.melrara.mobileauth.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melrara.mobileauth.lib.OTPToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDbTest
{
    /**
     * An HOTP token starting at counter 5 and a TOTP token at counter 0. Their different logins
     * let the tests check that changes stay in one row.
     */
    private static final String HOTP = "otpauth://hotp/Acme:alice?secret=JBFHX9CSUMMI2IFV&issuer=Acme&serial=S-1"
            + "&loginid=alice&counter=5&digits=6&algorithm=SHA1&period=30&associd=android&systemname=acmeweb";
    private static final String TOTP = "otpauth://totp/treb:treb?secret=GEZDGNBVGY3TQOJQ&issuer=treb&serial=T-2"
            + "&loginid=jdoe&counter=0&systemname=trebweb";

    private static AccountDb saved()
    {
        AccountDb accountDb = new AccountDb(RuntimeEnvironment.getApplication());
        accountDb.save(OTPTokenUtils.getTokenFromURL(HOTP));
        accountDb.save(OTPTokenUtils.getTokenFromURL(TOTP));
        return accountDb;
    }

    /**
     * Joins every field with "|" so one assert compares them all. An empty field shows as nothing
     * between two bars.
     */
    private static String fields(OTPToken token)
    {
        return String.join("|", token.getTokenName(), token.getTokenLogin(), token.getTokenAlgorithm(),
                token.getTokenSerial(), token.getTokenDigits(), token.getTokenSecret(), token.getTokenCounter(),
                token.getTokenPeriod(), token.getTokenAssociation(), token.getTokenType(), token.getTokenIssuer(),
                token.getTokenSystemName(), String.valueOf(token.isTOTP()));
    }

    @Test
    public void theUrlConstructorGivesTheParsersToken()
    {
        assertEquals(fields(OTPTokenUtils.getTokenFromURL(HOTP)), fields(new OTPToken(HOTP)));
        assertEquals(fields(OTPTokenUtils.getTokenFromURL(TOTP)), fields(new OTPToken(TOTP)));
    }

    @Test
    public void theTypeComesFromThePathAndEveryValueIsKept()
    {
        // The path says hotp although the login reads "totpuser", so the type is HOTP. The empty
        // issuer stays empty, and the associd keeps its colon.
        String url = "otpauth://hotp/Acme:totpuser?secret=JBFHX9CSUMMI2IFV&issuer=&loginid=totpuser&associd=acme:web";
        assertEquals("totpuser|totpuser||||JBFHX9CSUMMI2IFV|||acme:web|HOTP|||false",
                fields(OTPTokenUtils.getTokenFromURL(url)));
        assertEquals(fields(OTPTokenUtils.getTokenFromURL(url)), fields(new OTPToken(url)));
    }

    @Test
    public void savedTokensAreReadPerLogin()
    {
        AccountDb accountDb = saved();
        // Each entry is "issuer - name", in the order the tokens were saved.
        assertArrayEquals(new String[] {"Acme - alice", "treb - treb"}, accountDb.getTokenIssuers());
        // The lookups are keyed by login id, not by token name.
        assertEquals("JBFHX9CSUMMI2IFV", accountDb.getSecret("alice"));
        assertEquals(OTPEnums.OtpType.HOTP, accountDb.getType("alice"));
        assertEquals(OTPEnums.OtpType.TOTP, accountDb.getType("jdoe"));
    }

    @Test
    public void incrementCounterAndSetTypeChangeTheRowOfThatLogin()
    {
        AccountDb accountDb = saved();
        // Only alice's row changes: 5 becomes 6, and jdoe stays at 0.
        accountDb.incrementCounter("alice");
        assertEquals(Integer.valueOf(6), accountDb.getCounter("alice"));
        assertEquals(Integer.valueOf(0), accountDb.getCounter("jdoe"));
        accountDb.setType("jdoe", OTPEnums.OtpType.HOTP);
        assertEquals(OTPEnums.OtpType.HOTP, accountDb.getType("jdoe"));
    }

    @Test
    public void anOpenFailureNamesTheOwnerOfEachDirectory()
    {
        Application application = RuntimeEnvironment.getApplication();
        // A context whose every attempt to open the database throws, so AccountDb exhausts its
        // attempts.
        Context failing = new ContextWrapper(application)
        {
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
            {
                throw new SQLiteException("unable to open database file");
            }
        };
        // The constructor gives up with a RuntimeException. The message begins with the number of
        // tries, then the data directory and the process's UID, and it names the directory owner's
        // UID.
        String message = assertThrows(RuntimeException.class, () -> new AccountDb(failing)).getMessage();
        assertTrue(message.startsWith("Failed to open AccountDb database in three tries.\n"
                + application.getApplicationInfo().dataDir + " directory stat (my UID: "));
        assertTrue(message.contains("dir owner UID name"));
    }
}
