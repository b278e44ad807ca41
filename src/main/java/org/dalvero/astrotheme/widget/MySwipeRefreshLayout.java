/*
 * A SwipeRefreshLayout that decides whether the refresh gesture may begin by looking at a
 * RecyclerView given through setRecyclerView. That list must use a LinearLayoutManager or a
 * subclass, because both methods cast to it.
 */
package org.dalvero.astrotheme.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public  class MySwipeRefreshLayout extends SwipeRefreshLayout {
    private RecyclerView recyclerView;

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // After every scroll, the list view is enabled exactly when item 0 is completely visible.
        // setEnabled runs only when that differs from the current state.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager)MySwipeRefreshLayout.this.recyclerView.getLayoutManager();

                if (MySwipeRefreshLayout.this.recyclerView.isEnabled() != (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)) {
                    MySwipeRefreshLayout.this.recyclerView.setEnabled((layoutManager.findFirstCompletelyVisibleItemPosition() == 0));
                }
            }
        });
    }

    // the list can scroll up unless its first item is completely visible
    @Override
    public boolean canChildScrollUp() {
        // When no item is completely visible, e.g. in an empty list, the position is
        // RecyclerView.NO_POSITION, so this returns true and no refresh starts. Before
        // setRecyclerView is called, the parent's check applies.
        return (recyclerView != null) ? ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() != 0 : super.canChildScrollUp();
    }
}
