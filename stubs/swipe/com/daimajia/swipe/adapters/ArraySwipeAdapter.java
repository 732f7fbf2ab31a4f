// Stand-in for the swipe list library (com.daimajia.swipe), which no registry serves: only the
// members that SwipeAdapter calls.
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter whose rows hold a SwipeLayout, found by getSwipeLayoutResourceId.
 */
public abstract class ArraySwipeAdapter<T> extends ArrayAdapter<T>
{
	public ArraySwipeAdapter(Context context, int resource, int textViewResourceId, List<T> objects)
	{
		super(context, resource, textViewResourceId, objects);
	}

	public abstract int getSwipeLayoutResourceId(int position);
}
