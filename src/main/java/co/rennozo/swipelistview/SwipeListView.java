/*
 * Tracks open rows by adapter position and toggles each row's front and back views. A gesture's
 * starting point is recorded on touch down. The list claims the gesture once the finger has moved
 * past the touch slop and further sideways than up or down. On release, the row under the starting
 * point opens or closes. openAnimate first closes every other row; rows on screen slide, while
 * recycle sets reused rows straight to their state.
 */
package co.rennozo.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import co.rennozo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A list whose rows have a front (R.id.front) and a back (R.id.back). A horizontal swipe on a row
 * opens it, showing the back, or closes it again. Only one row is open at a time.
 */
public class SwipeListView extends ListView {

    /**
     * Holds adapter positions rather than child indexes, so the open state survives scrolling and
     * recycling.
     */
    private final Set<Integer> openedPositions = new HashSet<>();
    /**
     * The platform distance in pixels a finger may drift before a move counts as a gesture.
     */
    private final int touchSlop;
    private long animationTime;

    private float downX;
    private float downY;
    /**
     * The row under the finger at the last down event, or INVALID_POSITION when it landed between
     * rows.
     */
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAnimationTime(long animationTime) {
        this.animationTime = animationTime;
    }

    public void openAnimate(int position) {
        closeOpenedItems();
        openedPositions.add(position);
        showRow(position, true);
    }

    /**
     * A position of -1 (no such contact) is ignored.
     */
    public void closeAnimate(int position) {
        if (position == -1) {
            return;
        }
        openedPositions.remove(position);
        showRow(position, false);
    }

    public void closeOpenedItems() {
        // Loops over a copy, because closeAnimate removes entries from the set itself.
        for (int position : new ArrayList<>(openedPositions)) {
            closeAnimate(position);
        }
    }

    /**
     * Shows a recycled row open or closed as its new position is, without animating.
     */
    public void recycle(View row, int position) {
        show(row, openedPositions.contains(position), false);
    }

    private void showRow(int position, boolean open) {
        // Child views are indexed from the first visible row, so a row scrolled off screen gives
        // null and is skipped; recycle sets it when it comes back.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null) {
            show(row, open, true);
        }
    }

    private void show(View row, boolean open, boolean animate) {
        View front = row.findViewById(R.id.front);
        View back = row.findViewById(R.id.back);
        View shown = open ? back : front;
        (open ? front : back).setVisibility(GONE);
        // The other side was just hidden, so only one side is visible at a time.
        shown.setVisibility(VISIBLE);
        // Cancelling a running slide keeps it from fighting the new one.
        shown.animate().cancel();
        if (animate) {
            // the side that is shown slides in from the side the other leaves by
            shown.setTranslationX(open ? row.getWidth() : -row.getWidth());
            shown.animate().translationX(0).setDuration(animationTime);
        } else {
            shown.setTranslationX(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            // Off any row this gives INVALID_POSITION, which keeps isHorizontalSwipe false for the
            // whole gesture.
            downPosition = pointToPosition((int) downX, (int) downY);
            swiping = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            swiping = true;
            // Returning true takes the rest of the gesture away from child views, so it arrives at
            // onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A swipe can also start here, when no child view took the down event and the moves come
        // straight to the list.
        if (!swiping && action == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            swiping = true;
        }
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        // Only an up toggles the row; a cancel just ends the swipe.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swiping = false;
            if (action == MotionEvent.ACTION_UP) {
                if (openedPositions.contains(downPosition)) {
                    closeAnimate(downPosition);
                } else {
                    openAnimate(downPosition);
                }
            }
        }
        // The gesture is consumed while swiping, so the list does not scroll or click underneath.
        return true;
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        // For example, with a touch slop of 16, a move of 20 sideways and 5 down counts as a
        // swipe, while 20 sideways and 30 down does not.
        return downPosition != INVALID_POSITION && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
    }
}
