/*
 * Adapts a list of OTP tokens into swipeable rows. Each row shows the token's display name, its
 * current code and a progress bar of seconds left in the minute, plus a QR image of the login when
 * the issuer matches "treb" ignoring case. getView inflates a row and setUpView fills it and wires
 * its view and delete buttons. The rows mirror the AccountDb: a delete removes the token from the
 * database, then resetItems reloads every token from it.
 */
package com.melrara.mobileauth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melrara.mobileauth.lib.OTPToken;
import com.melrara.mobileauth.lib.util.AccountDb;
import com.melrara.mobileauth.lib.util.OtpSourceException;
import com.melrara.mobileauth.lib.util.PasswordCalculator;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Calendar;

public class SwipeAdapter extends ArraySwipeAdapter<OTPToken>
{
	Context mContext;
	AccountDb mAccountDb;

	// QR
	public static int black = Color.BLACK;
	public static int white = Color.WHITE;
	/**
	 * Side length in pixels of the generated QR bitmap; stays 0 unless the five-argument
	 * constructor sets it.
	 */
	int viewWidth = 0;

	private final String SWIPE_ADAPTER_TAG = "SWIPEADAPTER";

	public SwipeAdapter(Context context, int resource, int textViewResourceId, ArrayList<OTPToken> objects)
	{
		super(context, resource, textViewResourceId, objects);
		mContext = context;
		mAccountDb = new AccountDb(mContext);
	}

	public SwipeAdapter(Context context, int resource, int textViewResourceId, ArrayList<OTPToken> objects, int size)
	{
		this(context, resource, textViewResourceId, objects);
		viewWidth = size;
	}

	/**
	 * Returns 60 minus the current second of the minute, so 1 to 60; at 12:00:15 it gives 45.
	 */
	private int getSecondsLeft()
	{
		Calendar calendar = Calendar.getInstance();
		return 60 - (calendar.get(Calendar.SECOND));
	}

	private View setUpView(View v, final int position)
	{
		TextView textViewIssuerName = v.findViewById(R.id.text_view_issuer_name);
		final TextView textViewPasswordData = v.findViewById(R.id.text_view_password_data);
		ProgressBar progressBar = v.findViewById(R.id.progressBar);
		ImageView qrImage = v.findViewById(R.id.qrimage);

		progressBar.setMax(60);
		progressBar.setProgress(getSecondsLeft());

		final OTPToken token = getItem(position);

		try
		{
			// The PIN uses the progress value just set, so the bar and the code share one second
			// count. On OtpSourceException the error is logged and the text stays as inflated.
			textViewPasswordData.setText(PasswordCalculator.computePin(token.getTokenSecret(), token.getTokenType(), null,
					progressBar.getProgress()));
		} catch (OtpSourceException e)
		{
			Log.e(SWIPE_ADAPTER_TAG, e.getLocalizedMessage());
		}

		textViewPasswordData.setSelected(true);

		// A token name of "treb" in any case shows "TRREB"; otherwise each "%20" in the name
		// becomes a space. The QR check below tests the issuer, not the name.
		if (token.getTokenName().equalsIgnoreCase("treb"))
			textViewIssuerName.setText("TRREB");
		else
			textViewIssuerName
					.setText(token.getTokenName().replaceAll("%20", " "));

		Bitmap bitmap = null;
		try
		{
			// Only this issuer gets a QR image of the login; otherwise, or when encoding throws
			// WriterException, the image is hidden.
			if (token.getTokenIssuer().equalsIgnoreCase("treb"))
			{
				bitmap = encodeAsBitmap(token.getTokenLogin());
				qrImage.setImageBitmap(bitmap);
			} else
			{
				qrImage.setVisibility(View.GONE);

			}

		} catch (WriterException e)
		{
			qrImage.setVisibility(View.GONE);
		}

		v.findViewById(R.id.button_view).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent goToTokenView = new Intent(mContext, TokenActivity.class);
				goToTokenView.putExtra("is_new", false);
				// The token id is held as a string and parsed here, so a non-numeric id makes
				// parseInt throw NumberFormatException.
				goToTokenView.putExtra("token_id", Integer.parseInt(token.getTokenId()));
				mContext.startActivity(goToTokenView);
			}
		});
		v.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new AlertDialog.Builder(mContext)
						.setTitle("Delete Token")
						.setMessage("Do you really want to delete this token?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// After the database delete, the row leaves the adapter and the
								// empty-list view shows when no rows remain. mContext must be a
								// MainActivity for that cast. resetItems then reloads the list
								// from the database.
								mAccountDb.delete(token.getTokenId());
								SwipeAdapter.this.remove(SwipeAdapter.this.getItem(position));
								((MainActivity) mContext).mContentNoAccounts.setVisibility(SwipeAdapter.this.getCount() > 0 ? View.GONE : View.VISIBLE);
								resetItems();
							}
						})
						.setNegativeButton(android.R.string.no, null).show();
			}
		});
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		super.getView(position, convertView, parent);

		// Each call inflates a new row rather than reusing convertView, so buttons and the QR
		// bitmap are rebuilt per row.
		View v = LayoutInflater.from(mContext).inflate(R.layout.listview_item, null);
		SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));
		swipeLayout.addSwipeListener(new SimpleSwipeListener()
		{
			@Override
			public void onOpen(SwipeLayout layout)
			{
			}
		});
		swipeLayout.setOnDoubleClickListener(new SwipeLayout.DoubleClickListener()
		{
			@Override
			public void onDoubleClick(SwipeLayout layout, boolean surface)
			{
			}
		});
		return setUpView(v, position);
	}


	public void resetItems()
	{
		clear();
		addAll(mAccountDb.getAllTokens());
		notifyDataSetChanged();
	}

	public ArrayList<OTPToken> getItems()
	{
		ArrayList<OTPToken> result = new ArrayList<>();
		for (int i = 0; i < getCount(); i++)
		{
			result.add(getItem(i));
		}
		return result;
	}

	/**
	 * Encodes contents as a viewWidth-square QR matrix, or returns null when the writer rejects
	 * the arguments with IllegalArgumentException.
	 */
	Bitmap encodeAsBitmap(String contents) throws WriterException
	{
		BitMatrix result;
		try
		{
			result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, viewWidth, viewWidth, null);
		} catch (IllegalArgumentException iae)
		{
			// Unsupported format
			return null;
		}
		int w = result.getWidth();
		int h = result.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++)
		{
			// Pixels are stored row by row: with w = 200, module (3, 2) lands at index 2*200 + 3 =
			// 403, matching setPixels with stride w.
			int offset = y * w;
			for (int x = 0; x < w; x++)
			{
				pixels[offset + x] = result.get(x, y) ? black : white;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}


	@Override
	public int getSwipeLayoutResourceId(int position)
	{
		return R.id.swipe;
	}


}
