/*
 * Exercises SwipeableRecyclerMultiViewTouchListener on a RecyclerView of 30 rows. Each row is a
 * FrameLayout with a 200-px background pinned to its end and a full-width foreground on top.
 * layOutList builds a fresh activity and list each time it runs, so rowsHaveSwipeViews and
 * unswipeablePosition must be set before calling it, because the adapter and SwipeListener read
 * them. Tests send synthetic touch events to row 1 through send and drag, let animations settle,
 * then read the foreground's translationX: -BG_WIDTH means open and 0 means shut.
 */
package com.quanetix.android.medline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SwipeableRecyclerMultiViewTouchListenerTest {

    /**
     * The open translation the tests expect; a quarter of it, 50 px, is the drag length the first
     * test straddles.
     */
    private static final int BG_WIDTH = 200;
    /**
     * generateViewId gives ids unique within the process, so no other view in the row shares them.
     */
    private final int fgId = View.generateViewId();
    private final int bgId = View.generateViewId();
    private RecyclerView recyclerView;
    /**
     * When false, the views get no ids, so the listener cannot find a foreground or background in
     * the row.
     */
    private boolean rowsHaveSwipeViews = true;
    /**
     * -1 matches no adapter position, so every row can be swiped by default.
     */
    private int unswipeablePosition = -1;

    @Before
    public void layOutList() {
        Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
        recyclerView = new RecyclerView( activity );
        recyclerView.setLayoutManager( new LinearLayoutManager( activity ) );
        recyclerView.setAdapter( new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
                FrameLayout row = new FrameLayout( parent.getContext() );
                // Each row is 50 px tall, so row 1 spans y 50 to 100, and the y of 75 used by drag
                // lands in its middle.
                row.setLayoutParams( new RecyclerView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 50 ) );
                View background = new View( parent.getContext() );
                if ( rowsHaveSwipeViews ) background.setId( bgId );
                // Gravity.END pins the background to the right edge; the foreground is added after
                // it, so it sits on top.
                row.addView( background, new FrameLayout.LayoutParams( BG_WIDTH, 50, Gravity.END ) );
                View foreground = new View( parent.getContext() );
                if ( rowsHaveSwipeViews ) foreground.setId( fgId );
                row.addView( foreground, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 50 ) );
                return new RecyclerView.ViewHolder( row ) { };
            }

            @Override
            public void onBindViewHolder( RecyclerView.ViewHolder holder, int position ) {
            }

            @Override
            public int getItemCount() {
                return 30;
            }
        } );
        // The listener is given both view ids and a SwipeListener whose canSwipe reads
        // unswipeablePosition when it is called.
        recyclerView.addOnItemTouchListener( new SwipeableRecyclerMultiViewTouchListener( activity, recyclerView, fgId, bgId,
                new SwipeableRecyclerMultiViewTouchListener.SwipeListener() {
                    @Override
                    public boolean canSwipe( int position ) {
                        return position != unswipeablePosition;
                    }

                    @Override
                    public void onDismissedBySwipe( RecyclerView view, int[] reverseSortedPositions ) {
                    }
                } ) );
        activity.setContentView( recyclerView );
        // Runs pending main-looper work so the rows are laid out before any event is sent or
        // getChildAt is called.
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private void send( int action, float x, float y ) {
        int[] at = new int[2];
        // Coordinates passed to send are relative to the list and are offset by its position on
        // screen.
        recyclerView.getLocationOnScreen( at );
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain( now, now, action, at[0] + x, at[1] + y, 0 );
        recyclerView.dispatchTouchEvent( event );
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /** presses row 1 at x 250 and moves by dx, dy in 5 steps */
    private void drag( float dx, float dy ) {
        send( MotionEvent.ACTION_DOWN, 250, 75 );
        for ( int step = 1; step <= 5; step++ ) {
            // Moves in fifths up to the full offset; for example, drag(-70, 0) sends x = 236, 222,
            // 208, 194, 180.
            send( MotionEvent.ACTION_MOVE, 250 + dx * step / 5, 75 + dy * step / 5 );
        }
    }

    private float foregroundX() {
        // Advances the clock by 500 ms so any snap or close animation has finished before the
        // translation is read.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
        return recyclerView.getChildAt( 1 ).findViewById( fgId ).getTranslationX();
    }

    @Test
    public void leftDragPastAQuarterOpensTheRowAndAShorterOneSnapsBack() {
        // The drag is -200/4 - 20 = -70 px, past the 50-px quarter; the second drag is -40 px and
        // falls short.
        drag( -BG_WIDTH / 4f - 20, 0 );
        send( MotionEvent.ACTION_UP, 250 - BG_WIDTH / 4f - 20, 75 );
        assertEquals( -BG_WIDTH, foregroundX(), 0.01 );

        // Rebuilds the activity and list so the second gesture starts on a shut row.
        layOutList();
        drag( -BG_WIDTH / 4f + 10, 0 );
        send( MotionEvent.ACTION_UP, 250 - BG_WIDTH / 4f + 10, 75 );
        assertEquals( 0, foregroundX(), 0.01 );
    }

    @Test
    public void aRowThatCantBeSwipedStaysShut() {
        // Set before layOutList so that canSwipe refuses row 1.
        unswipeablePosition = 1;
        layOutList();
        drag( -100, 0 );
        send( MotionEvent.ACTION_UP, 150, 75 );
        assertEquals( 0, foregroundX(), 0.01 );
    }

    @Test
    public void aRowWithoutTheSwipeViewsTakesASwipeAndAScroll() {
        rowsHaveSwipeViews = false;
        layOutList();
        drag( -100, 0 );
        send( MotionEvent.ACTION_UP, 150, 75 );
        recyclerView.scrollBy( 0, 10 );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
        // With no ids set, child 1 of the row is still the foreground, the second view added in
        // onCreateViewHolder.
        assertEquals( 0, ((ViewGroup) recyclerView.getChildAt( 1 )).getChildAt( 1 ).getTranslationX(), 0.01 );
    }

    @Test
    public void moreVerticalThanHorizontalDragMovesNothing() {
        // No UP follows, so the translation is read while the gesture is still in progress.
        drag( -60, 40 );
        assertEquals( 0, foregroundX(), 0.01 );
    }

    @Test
    public void cancelDuringASwipeResetsTheRow() {
        drag( -100, 0 );
        // In mid-gesture, with no UP sent, the foreground already follows the finger.
        assertTrue( foregroundX() < 0 );
        // CANCEL must put the row back at 0 rather than finish it as open.
        send( MotionEvent.ACTION_CANCEL, 150, 75 );
        assertEquals( 0, foregroundX(), 0.01 );
    }

    @Test
    public void scrollingTheListClosesAnOpenRow() {
        drag( -100, 0 );
        send( MotionEvent.ACTION_UP, 150, 75 );
        // Keeps the view itself, since after scrolling getChildAt(1) may be a different row.
        View openRow = recyclerView.getChildAt( 1 );
        assertEquals( -BG_WIDTH, foregroundX(), 0.01 );

        recyclerView.scrollBy( 0, 10 );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 500 ) );
        assertEquals( 0, openRow.findViewById( fgId ).getTranslationX(), 0.01 );
    }
}
