/*
 * A RecyclerView that removes its adapter when it leaves its window; the three constructors only
 * pass their arguments through to RecyclerView.
 */
package com.zennerel.oreoandroid8.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true recycles the item views already shown while the adapter is set to null.
		swapAdapter(null, true);
	}
}
