// A small stand-in for the RecyclerRefreshLayout library (pull to refresh), which no registry serves.
package com.dinuscxj.refresh;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds one scrolling child (the list). When the child is at its top, a downward drag moves it
 * by converter.convert(drag, refreshDistance); letting go with the child moved at least
 * refreshDistance calls the OnRefreshListener. While refreshing, the child stays moved down by
 * refreshDistance and a spinner shows in the gap.
 */
public class RecyclerRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final float refreshDistance;
    private final int touchSlop;
    private final ProgressBar spinner;
    private IDragDistanceConverter converter = (scrollDistance, refreshDistance) -> scrollDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public RecyclerRefreshLayout(Context context) {
        super(context);
        refreshDistance = 64 * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        spinner = new ProgressBar(context);
        spinner.setVisibility(GONE);
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    public void setDragDistanceConverter(IDragDistanceConverter converter) {
        this.converter = converter;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
        target().setTranslationY(refreshing ? refreshDistance : 0);
    }

    /** The scrolling child: the one that is not the spinner. */
    private View target() {
        return getChildAt(getChildAt(0) == spinner && getChildCount() > 1 ? 1 : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing || target().canScrollVertically(-1)) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - downY > touchSlop) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        float offset = converter.convert(Math.max(0, ev.getY() - downY), refreshDistance);
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            target().setTranslationY(offset);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            target().setTranslationY(0);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && offset >= refreshDistance && listener != null) {
                setRefreshing(true);
                listener.onRefresh();
            }
        }
        return true;
    }
}
