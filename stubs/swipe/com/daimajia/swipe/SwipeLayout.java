// Stand-in for the swipe list library (com.daimajia.swipe), which no registry serves: only the
// members that SwipeAdapter calls.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose last child (the surface) lies over its first (the bottom view). A horizontal swipe
 * to the left slides the surface aside by the bottom view's width, showing it; one to the right
 * slides it back. A double tap is reported to the double-click listener.
 */
public class SwipeLayout extends FrameLayout
{
	public interface DoubleClickListener
	{
		void onDoubleClick(SwipeLayout layout, boolean surface);
	}

	private final List<SimpleSwipeListener> mSwipeListeners = new ArrayList<>();
	private DoubleClickListener mDoubleClickListener;
	private final GestureDetector mGestureDetector;

	public SwipeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY)
			{
				if (down == null || Math.abs(move.getX() - down.getX()) <= Math.abs(move.getY() - down.getY()))
					return false;
				View surface = getChildAt(getChildCount() - 1);
				boolean open = move.getX() < down.getX();
				boolean wasOpen = surface.getTranslationX() != 0;
				surface.setTranslationX(open ? -getChildAt(0).getWidth() : 0);
				if (open && !wasOpen)
				{
					for (SimpleSwipeListener listener : mSwipeListeners)
						listener.onOpen(SwipeLayout.this);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (mDoubleClickListener != null)
					mDoubleClickListener.onDoubleClick(SwipeLayout.this, true);
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		mGestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		// Keeps receiving the gesture even where no child takes its first touch.
		return true;
	}

	public void addSwipeListener(SimpleSwipeListener listener)
	{
		mSwipeListeners.add(listener);
	}

	public void setOnDoubleClickListener(DoubleClickListener listener)
	{
		mDoubleClickListener = listener;
	}
}
