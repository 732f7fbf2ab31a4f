package com.melrara.mobileauth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrara.mobileauth.lib.util.OTPTokenUtils;
import com.melrara.mobileauth.lib.util.AccountDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void listsSavedTokensWithCodes()
    {
        new AccountDb(RuntimeEnvironment.getApplication()).save(OTPTokenUtils.getTokenFromURL(
                "otpauth://totp/treb:treb?secret=JBSWY3DPEHPK3PXP&issuer=treb&serial=S1&loginid=jdoe&systemname=trebsys"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("TRREB", ((TextView) row.findViewById(R.id.text_view_issuer_name)).getText().toString());
        System.out.println(((TextView) row.findViewById(R.id.text_view_password_data)).getText());
        assertEquals(View.GONE, main.mContentNoAccounts.getVisibility());
    }
}
