/*
 * A LinearLayoutManager whose onLayoutChildren swallows IndexOutOfBoundsException, so a list whose
 * adapter changed during layout carries on instead of crashing.
 */
package com.obvotra.helpers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * ResultAdapter adds results from several callbacks while the list may be laying out. A layout
 * pass that meets a list changed under it is skipped; the insert's own notification lays it out
 * again.
 */
public class WrappedLinearLayoutManager extends LinearLayoutManager {

    public WrappedLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is caught; any other failure in the layout pass still
        // propagates.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            //
        }
    }
}
