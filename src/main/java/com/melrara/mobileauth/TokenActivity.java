/*
 * Shows a stored token's details or, in new mode, obtains camera permission, scans a QR code and
 * registers the token it encodes. After a scan, handleResult parses the token and asks a lookup
 * service for the registration URL of the token's system. It then sends the serial, login, current
 * code and phone description there, saving the token to AccountDb only when the reply's "result"
 * is true. The activity finishes with result 1 after a save and -1 on each failure in that flow.
 * mIsHandlingResult and the lifecycle callbacks keep the camera off once a result is taken, and
 * the Volley queue lives until onDestroy.
 */
package com.melrara.mobileauth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.melrara.mobileauth.lib.OTPToken;
import com.melrara.mobileauth.lib.util.AccountDb;
import com.melrara.mobileauth.lib.util.OTPTokenUtils;
import com.melrara.mobileauth.lib.util.PasswordCalculator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TokenActivity extends Activity implements ZXingScannerView.ResultHandler
{
    private static final String TOKEN_ACTIVITY_TAG = "token_activity";

    // PERMISSIONS
    private static final int PERMISSIONS_REQUEST_USE_CAMERA = 1;
    /**
     * Request codes that route permission answers in onRequestPermissionsResult; a grant for
     * either leads to scanQR.
     */
    private static final int PERMISSIONS_REQUEST_USE_INTERNET = 2;

    // QR Scanner
    private ZXingScannerView mScannerView;

    // Network
    private RequestQueue mQueue;

    // Other Variables
    private Context mContext;
    /**
     * Set when the first scan result arrives; blocks later results and keeps onRestart from
     * restarting the camera.
     */
    private boolean mIsHandlingResult;
    /**
     * True when opened to add a token by scanning, false when opened to show a stored token.
     */
    private boolean mIsNew;
    /**
     * Holds the stored token loaded by id, or the token parsed from a scan, which replaces it.
     */
    private OTPToken mOTPToken;
    private int mTokenId;

    // Default UI
    private Button mCancelButton;
    private TextView mTextViewIssuer;
    private TextView mTextViewLogin;
    private TextView mTextViewSerial;
    private TextView mTextViewTokenType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;

        mQueue = Volley.newRequestQueue(this);
        mIsHandlingResult = false;

        // The intent must carry extras, since getExtras returns null when it has none.
        Bundle extras = getIntent().getExtras();

        if (extras.containsKey("is_new"))
            mIsNew = extras.getBoolean("is_new");
        else
            mIsNew = false;

        // Without token_id, mOTPToken stays null and the view-mode labels are left empty.
        if (extras.containsKey("token_id"))
        {
            AccountDb accountDb = new AccountDb(this);
            mOTPToken = accountDb.getTokenById(extras.getInt("token_id"));
        }

        if (mIsNew)
        {
            checkCameraPermissions();
        } else
        {
            setViewModeUI();
        }
    }

    /**
     * Also called from handleResult to replace the scanner with the detail layout; in new mode the
     * labels stay empty and the camera is stopped.
     */
    private void setViewModeUI()
    {
        setContentView(R.layout.activity_token);

        mTextViewIssuer = findViewById(R.id.textViewIssuer);
        mTextViewSerial = findViewById(R.id.textViewSerial);
        mTextViewTokenType = findViewById(R.id.textViewTokentype);
        mTextViewLogin = findViewById(R.id.textViewLogin);

        mCancelButton = findViewById(R.id.button_cancel);
        mCancelButton.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        finish();
                    }
                }
        );

        if (!mIsNew && mOTPToken != null)
        {
            // An issuer of "treb" in any case is shown as "TRREB". For issuer "Sys" and name
            // "My%20Login" the label reads "Sys - My Login".
            if (mOTPToken.getTokenIssuer().equalsIgnoreCase("treb"))
            {
                mTextViewIssuer.setText("TRREB" + " - " + mOTPToken.getTokenName().replaceAll("%20"," "));
            }
            else
            {
                mTextViewIssuer.setText(mOTPToken.getTokenIssuer() + " - " + mOTPToken.getTokenName().replaceAll("%20"," "));
            }

            mTextViewSerial.setText(mOTPToken.getTokenSerial());
            mTextViewLogin.setText(mOTPToken.getTokenLogin());

            mTextViewTokenType.setText(mOTPToken.isTOTP() ? "Timer Based" : "Counter Based");
        }

        // mScannerView exists here because new mode reaches this method only from handleResult,
        // after scanQR built the scanner.
        if (mIsNew)
        {
            mScannerView.stopCamera();
        }
    }

    /**
     * With the permission already granted, scanning starts at once; otherwise the flow resumes in
     * onRequestPermissionsResult.
     */
    private void checkCameraPermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a toast explains it before the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                Toast.makeText(mContext, "Requesting Camera permissions to scan QR Codes.", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_USE_CAMERA);
        } else
        {
            scanQR();
        }
    }

    /**
     * Requests INTERNET only when it is not granted and no rationale is due; a grant is then
     * routed to scanQR.
     */
    private void checkInternetPermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET))
                Toast.makeText(mContext, "Requesting Internet permissions to check Token status.", Toast.LENGTH_LONG);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, PERMISSIONS_REQUEST_USE_INTERNET);
        }
    }

    /**
     * Does nothing outside new mode. The scanner accepts only QR codes, reports to handleResult
     * and replaces the whole content view.
     */
    private void scanQR()
    {
        if (mIsNew)
        {
            List<BarcodeFormat> formats = new ArrayList<>();
            formats.add(BarcodeFormat.QR_CODE);

            mScannerView = new ZXingScannerView(this);
            mScannerView.setResultHandler(this);
            mScannerView.setFormats(formats);

            setContentView(mScannerView);
            mScannerView.startCamera();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_USE_CAMERA:
            {
                // An empty grantResults, as for an interrupted request, counts as a denial and
                // closes the activity.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    scanQR();
                } else
                {
                    Toast.makeText(mContext, "You must grant the application Camera permissions. Returning home.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            case PERMISSIONS_REQUEST_USE_INTERNET:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    scanQR();
                } else
                {
                    Toast.makeText(mContext, "You must grant the application Internet permissions. Returning home.", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The camera is let go while the scanner is out of sight, and taken again on return.
        if (mScannerView != null)
        {
            mScannerView.stopCamera();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Once a result has been taken, the camera is not restarted, so the detail layout stays in
        // place.
        if (mScannerView != null && !mIsHandlingResult)
        {
            mScannerView.startCamera();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stops the queue's dispatchers so no queued request is sent once the activity is
        // destroyed.
        mQueue.stop();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        if (mScannerView != null)
        {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void handleResult(Result rawResult)
    {
        // Only the first result per activity instance is handled.
        if (mIsHandlingResult)
            return;

        mIsHandlingResult = true;

        setViewModeUI();

        // The flow below reads this token's system name, serial, login and secret.
        mOTPToken = OTPTokenUtils.getTokenFromURL(rawResult.getText());

        // The system name is URL-encoded, so "My System" becomes "My+System"; the lookup answer
        // decides where the token is registered.
        String url = "https://registration.example/API/tokencheck?systemName=" + encodeQueryValue(mOTPToken.getTokenSystemName());

        Log.d(TOKEN_ACTIVITY_TAG, "URL: " + url);

        // Look up the registration endpoint for the token's system.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONArray>()
            {
                @Override
                public void onResponse(JSONArray response)
                {
                    try
                    {
                        // An empty array means no registration endpoint: the token is not saved.
                        if (response.length() == 0)
                        {
                            setResult(-1);
                            finish();
                            return;
                        }

                        // Only the first entry is used. A missing "system_name" or "url" key makes
                        // getString throw, which the catch below turns into a toast and result -1.
                        JSONObject jsonInfo = (JSONObject) (response.get(0));

                        if (jsonInfo != null && jsonInfo.getString("system_name") != null)
                        {
                            // The registration URL carries serial, login, current code and phone
                            // description as encoded query values.
                            String url = jsonInfo.getString("url") + "?serial=" + encodeQueryValue(mOTPToken.getTokenSerial());

                            url += "&loginid=" + URLEncoder.encode(mOTPToken.getTokenLogin(), "utf-8");

                            Calendar calendar = Calendar.getInstance();
                            // Same count as the list's progress bar: 60 minus the current second,
                            // so 1 to 60.
                            int timeLeft = 60 - (calendar.get(Calendar.SECOND));

                            url += "&code=" + PasswordCalculator.computePin(mOTPToken.getTokenSecret(), mOTPToken.getTokenType(), null, timeLeft);

                            // Manufacturer, model and release are joined by spaces, then encoded
                            // with each space as "+".
                            String phoneName = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
                            url += "&phone=" + URLEncoder.encode(phoneName, "utf-8");

                            // Only the first code value is masked: "...&code=123456&phone=X" is
                            // logged as "...&code=<redacted>&phone=X".
                            Log.d(TOKEN_ACTIVITY_TAG, "URL: " + url.replaceFirst("&code=[^&]*", "&code=<redacted>"));

                            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                                    new Response.Listener<JSONObject>()
                                    {
                                        @Override
                                        public void onResponse(JSONObject response)
                                        {
                                            Log.d(TOKEN_ACTIVITY_TAG, "GOT TO RESPONSE");
                                            try
                                            {
                                                // The token is saved only when "result" is true; a
                                                // false result shows the server's message. Missing
                                                // keys throw and end in the catch with result -1.
                                                boolean result = response.getBoolean("result");
                                                String message = response.getString("message");
                                                if (result)
                                                {
                                                    AccountDb accountDb = new AccountDb(mContext);
                                                    accountDb.save(mOTPToken);

                                                    Log.d(TOKEN_ACTIVITY_TAG, "handleResult: SETTING RESULT OF 1");
                                                    // Result 1 tells the caller a token was saved; every
                                                    // other exit in this flow sets -1.
                                                    setResult(1);
                                                    finish();
                                                } else
                                                {
                                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                                    setResult(-1);
                                                    finish();
                                                }
                                            } catch (Exception e)
                                            {
                                                Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                setResult(-1);
                                                finish();
                                            }
                                        }
                                    }, new Response.ErrorListener()
                                        {
                                            @Override
                                            public void onErrorResponse(VolleyError error)
                                            {
                                                // Any Volley failure of the registration request
                                                // closes the activity without saving.
                                                Toast.makeText(mContext, "There was an issue registering the Token. Please refresh the web page, and try again.", Toast.LENGTH_LONG).show();
                                                setResult(-1);
                                                finish();
                                            }
                                        }
                            );

                            mQueue.add(jsonObjectRequest);
                        }

                    }
                    catch (Exception e)
                    {
                        // Messages naming UnknownHostException, or no message at all, get the
                        // connectivity toast; other messages are shown as they are.
                        if (e.getMessage() != null) {
                            if (e.getMessage().contains("java.net.UnknownHostException"))
                            {
                                Toast.makeText(mContext, "Unable to contact the registration server. Please check your phone for an Internet connection. Registration cancelled.", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(mContext, "Unable to contact the registration server. Please check your phone for an Internet connection. Registration cancelled.", Toast.LENGTH_LONG).show();
                        }
                        setResult(-1);
                        finish();
                    }
                }
            }, new Response.ErrorListener()
            {
                public void onErrorResponse(VolleyError error)
                {
                    // Reached when the lookup request itself fails after its retries.
                    Toast.makeText(mContext, "Unable to contact the registration server. Please check your phone for an Internet connection. Registration cancelled.", Toast.LENGTH_LONG).show();
                    setResult(-1);
                    finish();
                }
            }
        );

        // The lookup gets a 60-second timeout per attempt with Volley's default retry count and
        // backoff; the registration request keeps the default policy.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue.
        mQueue.add(jsonArrayRequest);
    }

    /**
     * String.valueOf turns null into "null" before encoding. Every Java platform must support
     * UTF-8, so the checked exception is rethrown unchecked.
     */
    private static String encodeQueryValue(String value)
    {
        try
        {
            return URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
