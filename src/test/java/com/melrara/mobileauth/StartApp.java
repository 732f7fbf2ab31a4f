package com.melrara.mobileauth;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app (not a test): the manifest's launcher activity under Robolectric, beside the
 * registration stand-in. Each otpauth:// URL in -Dscan (space separated) is added with Add as if
 * its QR code were scanned. Prints the texts the screen shows and saves a screenshot to -Dshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Keeps the screen's texts readable: the app holds its database open for as long as it runs.
        CloseGuard.setEnabled(false);
        AppDriver.startServer();
        try
        {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (String url : System.getProperty("scan", "").trim().split("\\s+"))
            {
                if (url.isEmpty())
                    continue;
                ShadowToast.reset();
                TokenActivity token = AppDriver.scan(main, url);
                System.out.println("Scanned " + url + "\n  result " + shadowOf(token).getResultCode()
                        + ", toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idle();
            View screen = main.getWindow().getDecorView();
            System.out.print("Screen texts:\n" + AppDriver.texts(screen));
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            File file = new File(System.getProperty("shot", "target/screen.png"));
            try (FileOutputStream out = new FileOutputStream(file))
            {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally
        {
            AppDriver.stopServer();
        }
    }
}
