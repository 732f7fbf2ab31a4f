package com.melrara.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.melrara.mobileauth.lib.util.AccountDb;

import me.dm7.barcodescanner.core.CameraWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
        // View opens a stored token in TokenActivity without is_new, so the token is shown rather
        // than a scanner.
        MainActivityTest.list(main).getChildAt(0).findViewById(R.id.button_view).performClick();
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The visible texts of the screen, one a line, top to bottom.
        assertEquals("TRREB - treb\nTRB-0001\njdoe\nTimer Based\nCancel\n",
                AppDriver.texts(token.findViewById(android.R.id.content)));
        token.findViewById(R.id.button_cancel).performClick();
        assertTrue(token.isFinishing());
    }

    @Test
    public void anIssuedTokenIsRegisteredSavedAndListed() throws Exception
    {
        MainActivity main = MainActivityTest.start();
        // Result 1 is the one MainActivity.onActivityResult waits for before it reloads the list.
        assertEquals(1, shadowOf(AppDriver.scan(main, sIssued.get(1))).getResultCode());
        assertEquals(View.GONE, main.mContentNoAccounts.getVisibility());
        // The row's name view shows the login of this token.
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
        // After the refusals the tutorial still shows and nothing is stored.
        assertEquals(View.VISIBLE, main.mContentNoAccounts.getVisibility());
        assertEquals(0, new AccountDb(main).getAllTokens().size());
    }

    private static void assertRefused(MainActivity main, String url, String toast) throws Exception
    {
        // A refusal finishes with -1, not the 1 that makes MainActivity reload.
        assertEquals(-1, shadowOf(AppDriver.scan(main, url)).getResultCode());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnknownSystemIsNotRegistered() throws Exception
    {
        MainActivity main = MainActivityTest.start();
        // An unknown system name is refused the same way and nothing is saved.
        assertEquals(-1, shadowOf(AppDriver.scan(main, sIssued.get(0).replace("systemname=trebweb", "systemname=nosuch")))
                .getResultCode());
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
    public void aDeniedCameraToastsGoesBackAndIsAskedForAgainNextTime()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TokenActivity.class).putExtra("is_new", true);
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, intent).setup().get();
        // The first launch asks for the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(token).getLastRequestedPermission().requestedPermissions[0]);
        // Answers request 1 with a denial, as if the user had refused.
        token.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You must grant the application Camera permissions. Returning home.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(token.isFinishing());

        // Once Android reports that a rationale should be shown, the next launch toasts the
        // explanation and asks again.
        shadowOf(token.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        token = Robolectric.buildActivity(TokenActivity.class, intent).setup().get();
        assertEquals("Requesting Camera permissions to scan QR Codes.", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.CAMERA, shadowOf(token).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void theCameraIsLetGoWhileTheScannerIsOutOfSight() throws Exception
    {
        // Granting the permission and registering camera 0 lets the scanner open a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TokenActivity.class).putExtra("is_new", true);
        ActivityController<TokenActivity> controller = Robolectric.buildActivity(TokenActivity.class, intent).setup();
        Camera camera = camera(controller.get());
        // Pausing and stopping must release the camera. Restarting and resuming must open a new
        // one, which camera() reads again from the scanner.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        controller.restart().resume();
        assertFalse(shadowOf(camera(controller.get())).isReleased());
    }

    /** The camera that the scanner has opened, once it has. */
    private static Camera camera(TokenActivity token) throws InterruptedException
    {
        // The scanner view is the first child of the content view.
        View scanner = ((ViewGroup) token.findViewById(android.R.id.content)).getChildAt(0);
        // The scanner opens its camera asynchronously. This polls at most 100 times, 20 ms apart
        // (about 2 s), and idles the main looper each time so posted work can run.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(scanner, "mCameraWrapper") == null; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ReflectionHelpers.<CameraWrapper>getField(scanner, "mCameraWrapper").mCamera;
    }
}
