package com.melrara.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.melrara.mobileauth.lib.util.AccountDb;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenActivityTest
{
    private static List<String> sIssued;

    @BeforeClass
    public static void startServer() throws Exception
    {
        sIssued = Files.readAllLines(Paths.get("stubs/registration/tokens.txt"));
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        AppDriver.stopServer();
    }

    @Test
    public void viewShowsTheTokenAndCancelClosesIt()
    {
        MainActivity main = MainActivityTest.start(sIssued.get(0));
        MainActivityTest.list(main).getChildAt(0).findViewById(R.id.button_view).performClick();
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("TRREB - treb\nTRB-0001\njdoe\nTimer Based\nCancel\n",
                AppDriver.texts(token.findViewById(android.R.id.content)));
        token.findViewById(R.id.button_cancel).performClick();
        assertTrue(token.isFinishing());
    }

    @Test
    public void anIssuedTokenIsRegisteredSavedAndListed() throws Exception
    {
        MainActivity main = MainActivityTest.start();
        assertEquals(1, shadowOf(AppDriver.scan(main, sIssued.get(1))).getResultCode());
        assertEquals(View.GONE, main.mContentNoAccounts.getVisibility());
        assertEquals("asmith\n", AppDriver.texts(MainActivityTest.list(main).getChildAt(0)
                .findViewById(R.id.text_view_issuer_name)));
    }

    @Test
    public void aRefusedRegistrationToastsTheServersMessageAndSavesNothing() throws Exception
    {
        MainActivity main = MainActivityTest.start();
        assertRefused(main, sIssued.get(0).replace("secret=XY47TCHE", "secret=AAAAAAAA"),
                "The code is wrong or has expired.");
        assertRefused(main, sIssued.get(0).replace("TRB-0001", "TRB-9999"),
                "No token with this serial was issued to this login.");
        assertEquals(View.VISIBLE, main.mContentNoAccounts.getVisibility());
        assertEquals(0, new AccountDb(main).getAllTokens().size());
    }

    private static void assertRefused(MainActivity main, String url, String toast) throws Exception
    {
        assertEquals(-1, shadowOf(AppDriver.scan(main, url)).getResultCode());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownSystemIsNotRegistered() throws Exception
    {
        MainActivity main = MainActivityTest.start();
        assertFalse(AppDriver.scan(main, sIssued.get(0).replace("systemname=trebweb", "systemname=nosuch")).isFinishing());
        assertEquals(0, new AccountDb(main).getAllTokens().size());
    }

    @Test
    public void anUnreachableServerCancelsTheRegistration() throws Exception
    {
        AppDriver.stopServer();
        try
        {
            assertRefused(MainActivityTest.start(), sIssued.get(0), "Unable to contact the registration server. "
                    + "Please check your phone for an Internet connection. Registration cancelled.");
        } finally
        {
            AppDriver.startServer();
        }
    }

    @Test
    public void aDeniedCameraToastsAndGoesBack()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TokenActivity.class).putExtra("is_new", true);
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, intent).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(token).getLastRequestedPermission().requestedPermissions[0]);
        token.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You must grant the application Camera permissions. Returning home.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(token.isFinishing());
    }
}
