package com.fenvenix.lbrfcse.app035;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * A RecyclerView that lets go of its adapter when it is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * When a RecyclerView is detached, we remove the Adapter and recycle the existing views.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// With a null adapter, re-attaching shows no items until an adapter is set again.
		swapAdapter(null, true);
	}
}
