/*
 * Robolectric tests of the start screen. Tokens are saved into AccountDb before the activity is
 * built, so onCreate lists them. The tests then check each row's name, code, countdown bar and QR
 * image, the one-second redraw, the delete dialog, and the tutorial shown when no tokens are
 * stored.
 */
package com.melrara.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.melrara.mobileauth.lib.util.AccountDb;
import com.melrara.mobileauth.lib.util.OTPTokenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    static final String TREB = "otpauth://totp/treb:treb?secret=JBFHX9CSUMMI2IFV&issuer=treb&serial=TRB-7&loginid=jdoe&systemname=trebweb";
    static final String ACME = "otpauth://totp/Acme:Acme%20Mail?secret=GEZDGNBVGY3TQOJQ&issuer=Acme&serial=ACM-1&loginid=asmith&systemname=acmemail";

    /** Saves the tokens and starts the app. */
    static MainActivity start(String... urls)
    {
        // Each URL is parsed and saved before the activity is created, so its first resetItems
        // already finds them.
        AccountDb accountDb = new AccountDb(RuntimeEnvironment.getApplication());
        for (String url : urls)
            accountDb.save(OTPTokenUtils.getTokenFromURL(url));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the refresh posted by onResume, so the rows are drawn before any assert.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static ListView list(MainActivity main)
    {
        return main.findViewById(R.id.list_view);
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEachTokenWithItsCodeBarAndQrRedrawnEachSecond()
    {
        MainActivity main = start(TREB, ACME);
        assertEquals(View.GONE, main.mContentNoAccounts.getVisibility());
        // The asserts rely on the rows following the order in which the URLs were saved.
        View treb = list(main).getChildAt(0);
        View acme = list(main).getChildAt(1);
        assertEquals("TRREB", text(treb, R.id.text_view_issuer_name));
        assertEquals("Acme Mail", text(acme, R.id.text_view_issuer_name));
        assertTrue(text(treb, R.id.text_view_password_data).matches("\\d{6}"));
        assertTrue(text(acme, R.id.text_view_password_data).matches("\\d{6}"));
        ProgressBar bar = treb.findViewById(R.id.progressBar);
        // The bar counts the seconds left in a 60-second window, which is the same 1 to 60 range
        // that computePin takes.
        assertEquals(60, bar.getMax());
        assertTrue(bar.getProgress() >= 1 && bar.getProgress() <= 60);
        ImageView qr = treb.findViewById(R.id.qrimage);
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
        // Only the first token's row shows a QR image; the second row hides it.
        assertEquals(View.GONE, acme.findViewById(R.id.qrimage).getVisibility());

        // One second lets the refresh run once. The test expects the list to hold a new row view
        // afterwards, not the one read above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotSame(treb, list(main).getChildAt(0));
    }

    @Test
    public void deleteAsksFirstAndYesRemovesTheToken()
    {
        MainActivity main = start(TREB);
        list(main).getChildAt(0).findViewById(R.id.button_delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to delete this token?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No must keep the token: the row is still there.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(main).getChildCount());

        // Yes removes the token everywhere at once: from the list, from AccountDb, and, as the
        // empty state appears, from the adapter's count.
        list(main).getChildAt(0).findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list(main).getChildCount());
        assertEquals(View.VISIBLE, main.mContentNoAccounts.getVisibility());
        assertEquals(0, new AccountDb(main).getAllTokens().size());
    }

    @Test
    public void theEmptyStateShowsTheTutorialPages()
    {
        // With no URLs the adapter is empty, so the tutorial is visible.
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.mContentNoAccounts.getVisibility());
        ViewPager pager = main.findViewById(R.id.tutorial_pager);
        int[] images = {R.drawable.tutorial_01, R.drawable.tutorial_02, R.drawable.tutorial_03,
                R.drawable.tutorial_04, R.drawable.tutorial_05};
        for (int page = 0; page < images.length; page++)
        {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager
            // id>:<position>", which lets the test find the fragment of a page.
            TutorialFragment fragment = (TutorialFragment) main.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.tutorial_pager + ":" + page);
            // Page n must show the nth tutorial image, so the fragment maps its "position"
            // argument to the image in order.
            assertEquals(images[page], shadowOf(fragment.mImageView.getDrawable()).getCreatedFromResId());
        }
    }
}
