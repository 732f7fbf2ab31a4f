package com.melrara.mobileauth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Uses the app as a person would, for the tests and StartApp: runs the registration stand-in as
 * its own process, adds a token by scanning its QR text and reads what the screen shows.
 */
class AppDriver
{
    private static Process sServer;

    static void startServer() throws Exception
    {
        sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "stubs/registration/RegistrationServer.java", "stubs/registration/tokens.txt", "target/server.p12")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(sServer.getInputStream())).readLine();
        if (line == null || !line.contains("listening"))
            throw new IllegalStateException("The registration stand-in did not start: " + line);
    }

    static void stopServer() throws InterruptedException
    {
        sServer.destroy();
        sServer.waitFor();
    }

    /**
     * Taps Add, lets TokenActivity use the camera, hands it the scanned text as the scanner would
     * and waits for the registration server's answer, whose result goes back to MainActivity.
     */
    static TokenActivity scan(MainActivity main, String text) throws InterruptedException
    {
        main.findViewById(R.id.button_add).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        TokenActivity token = Robolectric.buildActivity(TokenActivity.class, intent).setup().get();
        token.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        for (int i = 0; i < 100 && !token.isFinishing(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (token.isFinishing())
            shadowOf(main).receiveResult(intent, shadowOf(token).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        return token;
    }

    /** The texts of the shown text views under the view, one a line. */
    static String texts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }
}
