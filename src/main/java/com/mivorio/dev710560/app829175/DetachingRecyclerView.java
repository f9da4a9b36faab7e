/*
 * Keeps item views from lingering after the list leaves the screen by clearing the adapter once
 * the view detaches; the three constructors only pass through to RecyclerView.
 */
package com.mivorio.dev710560.app829175;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// RecyclerView that drops its adapter when the view is detached from the window
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so none stay attached
        // after the adapter is gone.
        swapAdapter(null, true);
    }
}
