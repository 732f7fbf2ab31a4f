// Stand-in for the swipe list library (com.daimajia.swipe), which no registry serves: only the
// members that SwipeAdapter calls.
package com.daimajia.swipe;

/**
 * Told when a SwipeLayout has been swiped open.
 */
public class SimpleSwipeListener
{
	public void onOpen(SwipeLayout layout)
	{
	}
}
