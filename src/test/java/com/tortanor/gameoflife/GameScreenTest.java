/*
 * End-to-end Robolectric tests of GameActivity and GameView. start() seeds preferences and builds
 * the activity, then attach() swaps in a HostSurface and calls surfaceCreated, so the game loop's
 * posted frames can be counted; tests wait by frame count because the loop runs on its own thread.
 * Touches go through send, touch and stroke, and the board is read from gv.cells, where bit 0
 * marks a live cell and index i is column i % gridCols, row i / gridCols.
 */
package com.tortanor.gameoflife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import app.life.ActionPopup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameScreenTest {
    static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
    /**
     * The pointer index sits in the bits from ACTION_POINTER_INDEX_SHIFT upward; putting 1 there
     * makes these the second finger's events, so send must get two x,y pairs with them.
     */
    static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    ActivityController<GameActivity> controller;
    GameActivity activity;
    GameView gv;
    HostSurface surface;

    @After
    public void stopLoop() {
        controller.pause().stop();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void start() throws Exception {
        // Marks both launch notes as seen so no dialog opens; commit() writes synchronously, so
        // the flags are set before setup() creates the activity.
        prefs().edit().putBoolean("welcomeScreenShown", true).putBoolean("newVersionNotesShown18", true).commit();
        // setup() runs create, start, resume and visible, so the view already has its size when
        // HostSurface sizes its bitmap from it.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        attach();
    }

    void attach() throws Exception {
        activity = controller.get();
        gv = activity.findViewById(R.id.SurfaceGame);
        surface = HostSurface.attach(gv);
        // Two posted frames show the loop is running and has drawn before the test touches
        // anything.
        surface.awaitFrames(2);
    }

    void click(int text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches the resource string against view text across the window and clicks the first
        // hit; no match throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    static void idle(int ms) {
        // Moves the main looper's clock ahead by ms, running every task due in that span, such as
        // long-press repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void send(long time, int action, float... xy) {
        // xy holds one x,y pair per pointer; an odd trailing value is dropped by the halving.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Down time is 0 for every event and only time advances; the pinch and fling sequences
        // space their events 10 ms apart through it.
        gv.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** A touch on the centre of a cell, at zoom 1. */
    void touch(int action, int column, int row) {
        // Cell (3, 2) with 20 px cells lands at (70, 50), at time 0.
        send(0, action, (column + .5f) * gv.cellWidth, (row + .5f) * gv.cellHeight);
    }

    void stroke(int[]... cells) {
        // DOWN on the first cell, MOVE on each later one, then UP on the last, so a one-cell
        // stroke is DOWN then UP on one spot.
        for (int i = 0; i < cells.length; i++) touch(i == 0 ? DOWN : MOVE, cells[i][0], cells[i][1]);
        touch(UP, cells[cells.length - 1][0], cells[cells.length - 1][1]);
    }

    boolean alive(int column, int row) {
        return gv.getCellState(column, row) == 1;
    }

    Set<Integer> liveCells() {
        Set<Integer> live = new HashSet<>();
        // Only bit 0 is tested, so other bits in a cell do not count.
        for (int i = 0; i < gv.cells.length; i++) if ((gv.cells[i] & 1) == 1) live.add(i);
        return live;
    }

    void pinch() {
        // The first finger holds (10, 10) while the second goes from (150, 150) to (480, 520),
        // widening their gap from about 198 px to about 694 px, a zoom-in.
        send(0, DOWN, 10, 10);
        send(10, SECOND_DOWN, 10, 10, 150, 150);
        send(20, MOVE, 10, 10, 200, 200);
        send(30, MOVE, 10, 10, 320, 350);
        send(40, MOVE, 10, 10, 480, 520);
        send(50, SECOND_UP, 10, 10, 480, 520);
        send(60, UP, 10, 10);
    }

    @Test
    public void opensOnARandomBoardAndStartRunsThePreferredRule() throws Exception {
        // The only rule change is birth on one neighbour, which lets the single drawn cell spread.
        prefs().edit().putBoolean("born_1", true).commit();
        start();
        assertFalse(liveCells().isEmpty());
        click(R.string.button_clear);
        stroke(new int[] {5, 5});
        // The stroke only queues the cell; two frames let the loop apply it.
        surface.awaitFrames(2);
        assertEquals(1, liveCells().size());
        activity.findViewById(R.id.buttonStartStop).performClick();
        surface.awaitFrames(3);
        controller.pause();
        // Conway's rule leaves a lone cell nothing; born on 1 grows it.
        assertTrue(liveCells().size() > 1);
    }

    @Test
    public void startAndPauseToggleTheButtonAndTheLoop() throws Exception {
        start();
        ImageButton button = activity.findViewById(R.id.buttonStartStop);
        int[] paused = gv.cells.clone();
        surface.awaitFrames(3);
        // The game opens paused: three frames leave every cell value as it was.
        assertArrayEquals(paused, gv.cells);
        button.performClick();
        // Running shows the stop description and pause icon; paused shows start and play.
        assertEquals(activity.getString(R.string.button_stop), button.getContentDescription());
        assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        surface.awaitFrames(2);
        assertFalse(Arrays.equals(paused, gv.cells));
        button.performClick();
        assertEquals(activity.getString(R.string.button_start), button.getContentDescription());
        assertEquals(R.drawable.play, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The frame under way at the click may still advance.
        surface.awaitFrames(2);
        paused = gv.cells.clone();
        surface.awaitFrames(3);
        assertArrayEquals(paused, gv.cells);
    }

    @Test
    public void stepModeGivesOneGenerationAPress() throws Exception {
        // In step mode a press computes one generation at once, with no frame awaited; the blinker
        // repeats every two generations, so the second press restores the first set.
        prefs().edit().putBoolean("stepByStep", true).putString("pattern", "blinker").commit();
        start();
        View button = activity.findViewById(R.id.buttonStartStop);
        Set<Integer> first = liveCells();
        button.performClick();
        Set<Integer> second = liveCells();
        assertEquals(3, second.size());
        assertNotEquals(first, second);
        // Frames between presses add no generation.
        surface.awaitFrames(3);
        assertEquals(second, liveCells());
        button.performClick();
        assertEquals(first, liveCells());
        // After the presses the button still offers start.
        assertEquals(activity.getString(R.string.button_start), button.getContentDescription());
    }

    @Test
    public void touchDrawsAndErasesPausedAndRunningButAPinchDoesNot() throws Exception {
        start();
        click(R.string.button_clear);
        View button = activity.findViewById(R.id.buttonStartStop);
        int[][] block = {{10, 10}, {11, 10}, {11, 11}, {10, 11}};
        button.performClick();
        controller.pause();
        // With the activity paused the stroke changes nothing; its points stay pending and appear
        // once the resumed loop has drawn two frames.
        stroke(block);
        assertEquals(0, liveCells().size());
        controller.resume();
        surface.awaitFrames(2);
        assertEquals(4, liveCells().size());
        assertTrue(alive(10, 10) && alive(11, 11));
        controller.pause();
        // The same stroke over live cells clears them, and resuming brings nothing back.
        stroke(block);
        assertEquals(0, liveCells().size());
        controller.resume();
        surface.awaitFrames(2);
        assertEquals(0, liveCells().size());

        // Pressed again, so the strokes below run in the other state from the first half.
        button.performClick();
        touch(DOWN, 5, 5);
        touch(MOVE, 6, 5);
        // The cells appear while the finger is still down, before any UP.
        surface.awaitFrames(2);
        assertTrue(alive(5, 5) && alive(6, 5));
        touch(UP, 6, 5);
        surface.awaitFrames(2);
        assertEquals(2, liveCells().size());
        controller.pause();
        // With the activity paused nothing changes while the finger moves, yet both cells are gone
        // as soon as it lifts.
        touch(DOWN, 5, 5);
        touch(MOVE, 6, 5);
        assertEquals(2, liveCells().size());
        touch(UP, 6, 5);
        assertEquals(0, liveCells().size());

        // With the loop stopped, the first finger's point is still pending when the second arrives.
        pinch();
        controller.resume();
        surface.awaitFrames(2);
        assertEquals(0, liveCells().size());
    }

    @Test
    public void pinchZoomsDragPansFlingMovesAndTheLockDraws() throws Exception {
        start();
        click(R.string.button_clear);
        View lock = activity.findViewById(R.id.zoomPaintButton);
        pinch();
        // A spread pinch raises zoom above 1 and shows the lock button that toggles drawing.
        assertTrue(gv.zoom > 1);
        assertEquals(View.VISIBLE, lock.getVisibility());
        float pan = gv.panOffsetX;
        send(100, DOWN, 100, 200);
        send(110, MOVE, 150, 200);
        send(120, MOVE, 200, 200);
        // A 100 px drag to the right moves panOffsetX by exactly that much and reaches the left
        // edge.
        assertEquals(pan + 100, gv.panOffsetX, .01);
        assertTrue(gv.leftOverscrollHit);
        send(130, UP, 200, 200);

        // A fast leftward swipe of 100 px per 10 ms, so lifting leaves a fling.
        send(2000, DOWN, 300, 200);
        send(2010, MOVE, 200, 200);
        send(2020, MOVE, 100, 200);
        // The fling runs only ~10 ms, so it starts right after a frame.
        surface.awaitFrames(1);
        send(2030, UP, 100, 200);
        pan = gv.panOffsetX;
        surface.awaitFrames(3);
        // Frames after the UP keep panning left and reach the right edge.
        assertTrue(gv.panOffsetX < pan);
        assertTrue(gv.rightOverscrollHit);

        // Locked, a drag draws cells instead of panning, so panOffsetX stays exactly the same.
        lock.performClick();
        assertEquals(activity.getString(R.string.zoom_paint), ShadowToast.getTextOfLatestToast());
        int before = liveCells().size();
        pan = gv.panOffsetX;
        send(3000, DOWN, 160, 170);
        send(3010, MOVE, 200, 170);
        send(3020, UP, 200, 170);
        assertEquals(pan, gv.panOffsetX, 0);
        surface.awaitFrames(2);
        assertTrue(liveCells().size() > before);
        lock.performClick();
        // Unlocking clears zoomLocked, and both description and toast return to zoom_move.
        assertFalse(gv.zoomLocked);
        assertEquals(activity.getString(R.string.zoom_move), lock.getContentDescription());
        assertEquals(activity.getString(R.string.zoom_move), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sizePopupStepsTheGridStopsAtItsLimitAndRepeatsWhileHeld() throws Exception {
        start();
        click(R.string.button_size);
        ActionPopup popup = GameActivity.sizeControl;
        assertTrue(popup.popupWindow.isShowing());
        // The popup's trackContainer holds the minus button first and plus second.
        View minus = popup.trackContainer.getChildAt(0), plus = popup.trackContainer.getChildAt(1);
        int columns = gv.gridCols;
        plus.performClick();
        // Each plus step adds two columns and resizes the cell array and the simulator to match.
        assertEquals(columns + 2, gv.gridCols);
        assertEquals(gv.gridCols * gv.gridRows, gv.cells.length);
        assertEquals(gv.gridCols, gv.simulator.columns);
        minus.performClick();
        assertEquals(columns, gv.gridCols);
        assertTrue(popup.popupWindow.isShowing());

        // A long click starts repeating on the main looper until an UP reaches the button; within
        // 50 ms more than one two-column step is taken, and after release 200 ms bring no further
        // step.
        minus.performLongClick();
        idle(50);
        minus.dispatchTouchEvent(MotionEvent.obtain(0, 0, UP, 0, 0, 0));
        int held = gv.gridCols;
        assertTrue(held < columns - 2);
        idle(200);
        assertEquals(held, gv.gridCols);

        plus.performLongClick();
        // Held 2 s, plus stops at view width over minCellPx in integer division: a 480 px view
        // with minCellPx 8 caps at 60 columns.
        idle(2000);
        assertEquals(gv.getWidth() / gv.minCellPx, gv.gridCols);
        // A press at the limit changes nothing and shows the size-limit toast.
        plus.performClick();
        assertEquals(gv.getWidth() / gv.minCellPx, gv.gridCols);
        assertEquals(activity.getString(R.string.pref_title_size_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedPopupStepsTheFrameDelayWithin25To525() throws Exception {
        start();
        click(R.string.button_speed);
        ActionPopup popup = GameActivity.speedControl;
        View minus = popup.trackContainer.getChildAt(0), plus = popup.trackContainer.getChildAt(1);
        // Plus lengthens the frame delay: one step from the opening value gives 85.
        plus.performClick();
        assertEquals(85, gv.getTickTime());
        // Six minus steps of 10 bring 85 to the 25 floor with no toast.
        for (int i = 0; i < 6; i++) minus.performClick();
        assertEquals(25, gv.getTickTime());
        assertNull(ShadowToast.getTextOfLatestToast());
        minus.performClick();
        assertEquals(25, gv.getTickTime());
        assertEquals(activity.getString(R.string.pref_title_speed_limit), ShadowToast.getTextOfLatestToast());
        // From 25, fifty steps of 10 reach 525 exactly; the 51st is held there.
        for (int i = 0; i < 51; i++) plus.performClick();
        assertEquals(525, gv.getTickTime());
        assertTrue(popup.popupWindow.isShowing());
    }

    @Test
    public void resetRandomAndClear() throws Exception {
        start();
        click(R.string.button_clear);
        assertEquals(0, liveCells().size());
        controller.pause();
        // A finger put down while paused must not bring a cell back after the clear.
        touch(DOWN, 3, 3);
        click(R.string.button_clear);
        surface.awaitFrames(2);
        assertEquals(0, liveCells().size());
        // With no pattern chosen, reset makes a random board and stores no pattern.
        click(R.string.button_reset);
        assertFalse(liveCells().isEmpty());
        assertFalse(prefs().contains("pattern"));

        // Delivers the result the pattern list returns when glider is chosen.
        activity.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("PATTERN", "glider"));
        // Random still stores no pattern, yet the choice is kept: reset then loads the 5-cell
        // glider and only then stores its name.
        click(R.string.button_random);
        assertTrue(liveCells().size() > 5);
        assertFalse(prefs().contains("pattern"));
        click(R.string.button_reset);
        assertEquals(5, liveCells().size());
        assertEquals("glider", prefs().getString("pattern", null));
    }

    @Test
    public void recreateBringsTheBoardBack() throws Exception {
        start();
        activity.findViewById(R.id.buttonStartStop).performClick();
        surface.awaitFrames(2);
        controller.pause();
        Set<Integer> before = liveCells();
        // recreate() makes a new activity, so attach() must fetch the new view and surface; the
        // board returns, painting is off after 20 ms, and the button keeps its running state.
        controller.recreate();
        attach();
        assertEquals(before, liveCells());
        idle(20);
        assertFalse(gv.painting);
        assertEquals(activity.getString(R.string.button_stop), activity.findViewById(R.id.buttonStartStop).getContentDescription());
    }

    /** The live cells of a board of the given width, moved by dx and dy onto the current grid. */
    Set<Integer> moved(Set<Integer> cells, int columns, int dx, int dy) {
        Set<Integer> moved = new HashSet<>();
        // With columns 10, cell 23 is column 3, row 2; moved by 5 and 4 on a 20-column grid it
        // becomes 8 + 6 * 20 = 128.
        for (int i : cells) moved.add(i % columns + dx + (i / columns + dy) * gv.gridCols);
        return moved;
    }

    @Test
    public void anotherWindowSizeOrATallerViewKeepsTheBoardCentred() throws Exception {
        start();
        controller.pause();
        Set<Integer> before = liveCells();
        int columns = gv.gridCols, rows = gv.gridRows;
        // The new qualifiers apply through the recreate and give a larger grid, with the board
        // shifted by half the growth each way, rounded down.
        RuntimeEnvironment.setQualifiers("w400dp-h600dp");
        controller.recreate();
        attach();
        assertTrue(gv.gridCols > columns && gv.gridRows > rows);
        assertEquals(moved(before, columns, (gv.gridCols - columns) / 2, (gv.gridRows - rows) / 2), liveCells());
        controller.pause();
        // Going back to w320dp-h470dp restores the starting column count and the original indices.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        controller.recreate();
        attach();
        assertEquals(columns, gv.gridCols);
        assertEquals(before, liveCells());

        // taller without a new activity: the columns stay, and rows are added above and below
        controller.pause();
        // Resizes the view 100 px taller directly through layout().
        gv.layout(gv.getLeft(), gv.getTop(), gv.getRight(), gv.getBottom() + 100);
        assertTrue(gv.gridRows > rows);
        assertEquals(gv.gridCols * gv.gridRows, gv.cells.length);
        assertEquals(moved(before, columns, 0, (gv.gridRows - rows) / 2), liveCells());
    }
}
