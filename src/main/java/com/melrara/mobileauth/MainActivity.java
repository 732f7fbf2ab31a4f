/*
 * Lists the stored tokens through a SwipeAdapter and shows the tutorial pager instead while the
 * adapter is empty. A Runnable on the main looper redraws the list each second, but only while the
 * activity is resumed: onResume starts the loop and onPause removes it. The Add button starts
 * TokenActivity for a result. A result of 1 reloads the adapter and rechecks the empty state.
 * showEmptyState reads the adapter's count, so it always follows resetItems.
 */
package com.melrara.mobileauth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melrara.mobileauth.lib.OTPToken;

import java.util.ArrayList;

/**
 * The start screen: every stored token with its current code, redrawn each second, or the
 * tutorial while there are none. "Add" scans a new token in TokenActivity.
 */
public class MainActivity extends AppCompatActivity
{
    /**
     * onActivityResult matches this request code to tell the Add flow's answer apart from any
     * other result.
     */
    private static final int REQUEST_ADD_TOKEN = 1;
    private static final int TUTORIAL_PAGES = 5;

    /**
     * The empty-state view holding the tutorial, shown only while there are no tokens.
     */
    public View mContentNoAccounts;

    private SwipeAdapter mSwipeAdapter;
    /**
     * Bound to the main looper, so each redraw runs on the UI thread and may touch the list.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each run redraws and then posts itself again one second later. A single post in onResume
     * therefore keeps the loop going until onPause removes the pending run.
     */
    private final Runnable mRefresh = new Runnable()
    {
        @Override
        public void run()
        {
            mSwipeAdapter.notifyDataSetChanged();
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mContentNoAccounts = findViewById(R.id.content_no_accounts);
        ViewPager tutorialPager = findViewById(R.id.tutorial_pager);
        // Each page is a new TutorialFragment that gets its index under "position".
        tutorialPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
        {
            @Override
            public Fragment getItem(int position)
            {
                Bundle arguments = new Bundle();
                arguments.putInt("position", position);
                TutorialFragment page = new TutorialFragment();
                page.setArguments(arguments);
                return page;
            }

            @Override
            public int getCount()
            {
                return TUTORIAL_PAGES;
            }
        });

        // The QR side is a quarter of the screen width, e.g. 270 px on a 1080 px wide screen.
        int qrSize = getResources().getDisplayMetrics().widthPixels / 4;
        mSwipeAdapter = new SwipeAdapter(this, R.layout.listview_item, R.id.text_view_issuer_name,
                new ArrayList<OTPToken>(), qrSize);
        ((ListView) findViewById(R.id.list_view)).setAdapter(mSwipeAdapter);
        // The adapter starts with an empty list and resetItems fills it. showEmptyState must come
        // after this because it reads the count.
        mSwipeAdapter.resetItems();
        showEmptyState();

        findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent addToken = new Intent(MainActivity.this, TokenActivity.class);
                // is_new marks this as adding a token, not viewing a stored one.
                addToken.putExtra("is_new", true);
                startActivityForResult(addToken, REQUEST_ADD_TOKEN);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first redraw runs on the next turn of the looper, not inside onResume.
        mHandler.post(mRefresh);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Removing the pending run stops the loop, so nothing redraws while the screen is out of
        // sight.
        mHandler.removeCallbacks(mRefresh);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // TokenActivity returns 1 once it has saved a new token.
        if (requestCode == REQUEST_ADD_TOKEN && resultCode == 1)
        {
            // The list is reloaded before showEmptyState counts it; otherwise the tutorial would
            // stay up after the first token.
            mSwipeAdapter.resetItems();
            showEmptyState();
        }
    }

    private void showEmptyState()
    {
        // One token or more hides the tutorial; zero shows it.
        mContentNoAccounts.setVisibility(mSwipeAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }
}
