package com.quanetix.android.medline;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Touch listener impl for RecyclerView
 * <p>
 * Constructor should receive foreground view ID and background view ID. Whether a item view can respond to swipes of not is determined by
 * {@link SwipeListener#canSwipe(int)}.
 */
@SuppressWarnings("ALL")
public class SwipeableRecyclerMultiViewTouchListener implements RecyclerView.OnItemTouchListener {
    /**
     * Duration in milliseconds for the snap-open and snap-closed animations; the wait value is not
     * read anywhere in this class.
     */
    private long ANIMATION_FAST = 100;
    private long ANIMATION_WAIT = 2200;

    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;

    // Fixed properties
    private RecyclerView mRecyclerView;
    private SwipeListener mSwipeListener;
    /**
     * Starts at 1 so handleTouchEvent keeps re-reading the RecyclerView width until layout reports
     * a real width of 2 or more.
     */
    private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

    // Tracking properties
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private int mSwipingSlop;
    private View mDownView;
    private boolean mPaused;
    private float mFinalDelta;

    /**
     * Keyed by the touched row view, not by adapter position, so a recycled row view keeps its
     * open state for whatever item it later shows.
     */
    private Map<Object, Boolean> opened = new HashMap<>();

    /**
     * Width in pixels of the reveal distance; replaced by the background view's width on the first
     * swipe of a row, so the 360 only applies before that.
     */
    private float swipeW = 360;

    private int mFgID, mBgID;
    private Map<View, View> mFgView = new HashMap<>();
    private Map<View, View> mBgView = new HashMap<>();

    /**
     * Reports the foreground offset of the row under the current touch, or 0 when no foreground
     * view is tracked for it.
     */
    public float getTranslationX() {
        if (mFgView.get(mDownView) == null) {
            return 0;
        } else {
            return mFgView.get(mDownView).getTranslationX();
        }
    }

    /**
     * The callback interface used by {@link SwipeableRecyclerMultiViewTouchListener} to inform its client about a successful dismissal
     * of one or more list item positions.
     */
    public interface SwipeListener {
        /**
         * @param position position in RecyclerView
         * @return true if item in this position can be swiped
         */
        boolean canSwipe(int position);

        /**
         * Called when the user has swiped the list item to dismiss
         *
         * @param recyclerView        The originating {@link RecyclerView}.
         * @param reverseSortedPositions An array of positions to delete in descending order for the
         *                            opportunity to do multiple list item removals.
         */
        void onDismissedBySwipe(RecyclerView recyclerView,
                                int[] reverseSortedPositions);
    }

    /**
     * Constructs a new swipe touch listener for the given {@link RecyclerView}.
     *
     * @param context      not used
     * @param recyclerView The list to decorate.
     * @param fgID         ID of foreground view, when we move item, only this view will be moved
     * @param bgID         ID of background view, this view will be under the foreground view
     */
    public SwipeableRecyclerMultiViewTouchListener(Context context,
                                                   RecyclerView recyclerView,
                                                   int fgID,
                                                   int bgID,
                                                   SwipeListener callback) {
        mFgID = fgID;
        mBgID = bgID;

        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The system minimum fling velocity is multiplied by 16, making flings much harder to
        // trigger than the platform default.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();

        mRecyclerView = recyclerView;
        mSwipeListener = callback;

        // disable touches when recycler view scrolling
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                setEnabled(scrollState != RecyclerView.SCROLL_STATE_DRAGGING);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Any scroll movement snaps every open row shut and drops all tracking, since row
                // views can be recycled for other items.
                closeAll();
            }
        });
    }

    /**
     * Animates every tracked foreground back to 0, then swaps in fresh maps instead of clearing
     * them, so the next touch starts with no open rows.
     */
    private void closeAll() {
        for (Map.Entry<View, View> entry : mFgView.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().animate()
                        .translationX(0)
                        .setDuration(ANIMATION_FAST)
                        .setListener(null);
            }
        }


        opened = new HashMap<>();
        mFgView = new HashMap<>();
        mBgView = new HashMap<>();

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        return handleTouchEvent(motionEvent);
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        handleTouchEvent(motionEvent);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }


    /**
     * Returns true only for a MOVE that is swiping, so the RecyclerView hands the gesture to this
     * listener and does not scroll.
     */
    private boolean handleTouchEvent(MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mRecyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {

                // TODO: ensure this is a finger, and set a flag
                Log.i("SWIPE", "DOWN");
                // The down point is recorded even while paused, so a later MOVE measures from the
                // real touch start.
                mDownX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();

                if (mPaused) {
                    return false;
                }

                // Find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                int childCount = mRecyclerView.getChildCount();
                int[] listViewCoordinates = new int[2];
                mRecyclerView.getLocationOnScreen(listViewCoordinates);
                // Raw screen coordinates minus the list's screen origin give list-local
                // coordinates, which getHitRect uses. Example: raw 500 with the list at 100 gives
                // 400.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;
                mDownView = null;

                for (int i = 0; i < childCount; i++) {
                    child = mRecyclerView.getChildAt(i);
                    child.getHitRect(rect);


                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }

                // On an already-open row with tracking still live, the old tracker and start point
                // stay in use, so the drag continues from the open state.
                if ((opened.get(mDownView) != null && opened.get(mDownView)) && mVelocityTracker != null) {
                    // item already opened: keep the current tracking state
                    break;
                } else if (mDownView != null && mSwipeListener.canSwipe(mRecyclerView.getChildAdapterPosition(mDownView))) {
                    // start tracking the touched item
                } else {
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                    }
                    mVelocityTracker = null;
                    break;
                }

                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                }
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(motionEvent);
                // The foreground is looked up once per touched row and cached, so later moves and
                // the close-all pass reuse the same view.
                mFgView.put(mDownView, mDownView.findViewById(mFgID));

                return false;
            }

            case MotionEvent.ACTION_UP: {

                // TODO: ensure this is a finger, and set a flag
                Log.i("SWIPE", "UP");
                if (mVelocityTracker == null) {
                    break;
                }

                // Distance from the down point to the lift point; negative means the finger moved
                // left.
                mFinalDelta = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);

                // Passing a quarter of the reveal width opens the row fully. Example: swipeW 360
                // needs more than 90 pixels of leftward travel.
                if (mFinalDelta < -swipeW / 4) {

                    if (mFgView.get(mDownView) != null) {
                        mFgView.get(mDownView).animate()
                                .translationX(-swipeW)
                                .setDuration(ANIMATION_FAST)
                                .setListener(null);
                    }

                    // An opened row keeps its tracker and down view, so a later down on the same
                    // row resumes tracking.
                    opened.put(mDownView, true);
                } else {
                    opened.put(mDownView, false);

                    if (mFgView.get(mDownView) != null) {
                        mFgView.get(mDownView).animate()
                                .translationX(0)
                                .setDuration(ANIMATION_FAST)
                                .setListener(null);
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                    }
                    mVelocityTracker = null;
                    mDownX = 0;
                    mDownY = 0;
                    // Clearing the background entry makes the next swipe on this row look up the
                    // background view and width again.
                    mBgView.put(mDownView, null);
                    mDownView = null;
                }

                mSwiping = false;

                break;
            }

            case MotionEvent.ACTION_MOVE: {

                Log.i("SWIPE", "MOVE");
                Log.i("SWIPE", "mVelocityTracker" + mVelocityTracker);
                Log.i("SWIPE", "mPaused" + mPaused);

                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // A swipe starts only when horizontal travel passes the touch slop and vertical
                // travel stays under half of it. Example: with slop 8, deltaX 20 needs deltaY
                // under 10.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // Keeps the slop's sign so the row does not jump by the slop distance when the
                    // swipe starts.
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                }

                Log.i("SWIPE", "SWIPING: " + mSwiping);
                if (mSwiping) {

                    if (mBgView.get(mDownView) == null) {
                        mBgView.put(mDownView, mDownView.findViewById(mBgID));
                        if (mBgView.get(mDownView) != null) {
                            // The reveal distance follows the background view's measured width, which
                            // all clamping and the UP threshold use.
                            swipeW = mBgView.get(mDownView).getWidth();
                            mBgView.get(mDownView).setVisibility(View.VISIBLE);
                        }
                    }


                    float dx = deltaX;

                    if (opened.get(mDownView) != null && opened.get(mDownView)) {
                        // An open row starts from -swipeW, so a rightward drag closes it from its
                        // open position.
                        dx = -swipeW + deltaX;
                    }

                    dx = dx - mSwipingSlop;

                    // Clamps the foreground between fully open (-swipeW) and closed (0); dragging
                    // right never moves it past its rest position.
                    if (dx < -swipeW) {
                        dx = -swipeW;
                    } else if (dx > 0) {
                        dx = 0;
                    }

                    if (mFgView.get(mDownView) != null) {
                        mFgView.get(mDownView).setTranslationX(dx);
                    }

                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                Log.i("SWIPE", "CANCEL");
                if (mVelocityTracker == null) {
                    break;
                }

                // A cancel only resets a row that was being swiped; a cancel after a plain tap
                // keeps the tracker.
                if (mDownView != null && mSwiping) {
                    if (mFgView.get(mDownView) != null) {
                        mFgView.get(mDownView).animate()
                                .translationX(0)
                                .setDuration(ANIMATION_FAST)
                                .setListener(null);
                    }

                    opened.put(mDownView, false);

                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    mDownX = 0;
                    mDownY = 0;
                    mBgView.put(mDownView, null);
                    mDownView = null;
                }
                mSwiping = false;
                break;
            }
        }

        return false;
    }
}
