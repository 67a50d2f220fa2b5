/*
 * Robolectric tests that drive the game activity and its parts: Life steps checked against a plain
 * neighbour count under stored rules, cell ages, drawing by touch, reading and saving run-length
 * pattern files, the pattern database, the list adapter's filter and sections, fling slowdown and
 * popup placement. Board tests call start, which launches the activity and waits for frames. Most
 * then call stopLoop so the loop thread stops touching cells while the test steps generations by
 * hand. stopActivity pauses and stops the activity after each test that started one.
 */
package com.tortanor.gameoflife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.life.ActionPopup;
import app.life.FlingScroller;
import app.life.GameState;
import app.life.PatternDatabase;
import app.life.RowItem;
import app.life.SectionedItemAdapter;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Set by start. It stays null in tests that build no activity, which is why stopActivity
     * checks it.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private GameView game;
    private HostSurface surface;

    /**
     * Tests write the rule and flag keys here before the activity or a new board reads them.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Launches the activity through setup and attaches a HostSurface to the game view. Call it
     * before touching game, surface, grid sizes or cell sizes.
     */
    private void start() throws InterruptedException {
        // no first-launch dialogs and no database thread
        prefs().edit().putBoolean("welcomeScreenShown", true).putBoolean("newVersionNotesShown18", true).commit();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        game = activity.findViewById(R.id.SurfaceGame);
        surface = HostSurface.attach(game);
        // the loop sets the view's viewport on its first frame; touches read it
        surface.awaitFrames(2);
    }

    /**
     * Waits for the loop thread to end after asking it to stop. Later direct writes to game.cells
     * and hand-stepped generations then run without a concurrent writer.
     */
    private void stopLoop() throws InterruptedException {
        game.setState(GameState.STOPPED);
        game.gameLoop.thread.join();
    }

    @After
    public void stopActivity() {
        if (controller != null) controller.pause().stop();
    }

    /**
     * Bit 0 of each entry marks a live cell; the higher bits hold other data, such as the
     * neighbour count and age checked in ageStopsAt248. A TreeSet compares by content and prints
     * in sorted order, so a failure shows readable index lists.
     */
    private static Set<Integer> alive(int[] cells) {
        Set<Integer> alive = new TreeSet<>();
        for (int i = 0; i < cells.length; i++)
            if ((cells[i] & 1) == 1) alive.add(i);
        return alive;
    }

    /**
     * Row-major index: column 3 of row 2 on a 10-column board is 2 * 10 + 3 = 23.
     */
    private int cell(int column, int row) {
        return row * game.gridCols + column;
    }

    /**
     * Gives the simulator the view's current array and takes the array it returns as the new
     * board. This is one step with the loop out of the way.
     */
    private void nextGeneration() {
        game.simulator.cells = game.cells;
        game.cells = game.simulator.nextGeneration();
    }

    /** Steps the board and a plain count-the-neighbours Life side by side. */
    private void generationsMatch(boolean wrap, String survive, String born) {
        int columns = game.gridCols, rows = game.gridRows;
        // The expected set for each generation is rebuilt from the actual board before the step. A
        // wrong rule therefore fails at the first generation it affects, not later through
        // carried-over errors.
        for (int generation = 0; generation < 8; generation++) {
            Set<Integer> before = alive(game.cells), expected = new TreeSet<>();
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < columns; x++) {
                    int count = 0;
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = x + dx, ny = y + dy;
                            boolean inside = nx >= 0 && ny >= 0 && nx < columns && ny < rows;
                            // The centre cell is skipped. With wrap on, coordinates are taken
                            // modulo the size, so x = -1 on 10 columns reads column 9. With wrap
                            // off, only neighbours inside the board count.
                            if ((dx != 0 || dy != 0) && (wrap || inside)
                                    && before.contains((ny + rows) % rows * columns + (nx + columns) % columns))
                                count++;
                        }
                    // A live cell looks up its count among the survive digits and a dead cell
                    // among the born digits. With survive "23", a live cell with 2 neighbours
                    // finds '2' and stays alive.
                    if ((before.contains(cell(x, y)) ? survive : born).indexOf('0' + count) >= 0)
                        expected.add(cell(x, y));
                }
            nextGeneration();
            assertEquals("generation " + (generation + 1), expected, alive(game.cells));
        }
    }

    @Test
    public void boardFollowsEachStoredCountAcrossWrappedEdges() throws Exception {
        start();
        stopLoop();
        // count n is on in rule k when bit k of n + 1 is set, so no two flags agree in all four rules
        for (int bit = 0; bit < 4; bit++) {
            String survive = "", born = "";
            SharedPreferences.Editor rule = prefs().edit();
            for (int n = 0; n <= 8; n++) {
                // For bit 0, n + 1 is odd when n is even, so survive is "02468" and born is
                // "2468". For bit 1, n + 1 in {2, 3, 6, 7} gives counts 1, 2, 5 and 6.
                boolean on = ((n + 1) >> bit & 1) == 1;
                survive += on ? n : "";
                // born_0 never fires: a dead cell without neighbours is 0, and the board skips those
                born += on && n > 0 ? n : "";
                rule.putBoolean("survive_" + n, on).putBoolean("born_" + n, on && n > 0);
            }
            rule.commit();
            // Each rule starts from fresh random cells.
            game.randomizeCells();
            // builds a new Board, which reads the rule
            game.rebuildGrid();
            // Wrap is checked as on because this test writes no edgeWrap flag.
            generationsMatch(true, survive, born);
        }
    }

    @Test
    public void boardWithoutWrapHasNoNeighboursPastItsEdges() throws Exception {
        // Written before start so the activity reads it when it builds the board. The rule is not
        // written, and the expected one is survive on 2 or 3 and born on 3.
        prefs().edit().putBoolean("edgeWrap", false).commit();
        start();
        stopLoop();
        generationsMatch(false, "23", "3");
    }

    @Test
    public void cellDrawnWhereOneIsBornCountsOnce() throws Exception {
        start();
        stopLoop();
        // A new zeroed array also clears every neighbour count and age, so only the three spawned
        // cells remain.
        game.cells = new int[game.cells.length];
        game.spawnCell(5, 5);
        game.spawnCell(6, 5);
        game.spawnCell(5, 6);
        // drawn on the dead corner that three neighbours bear anyway: a block, which stays
        touch(MotionEvent.ACTION_DOWN, 6.5f, 6.5f);
        touch(MotionEvent.ACTION_UP, 6.5f, 6.5f);
        // The first step fills the block, and the second shows the block holds still with no extra
        // cell counted.
        nextGeneration();
        nextGeneration();
        assertEquals(new TreeSet<>(Arrays.asList(cell(5, 5), cell(6, 5), cell(5, 6), cell(6, 6))), alive(game.cells));
    }

    @Test
    public void ageStopsAt248() throws Exception {
        start();
        stopLoop();
        game.cells = new int[game.cells.length];
        game.spawnCell(5, 5);
        game.spawnCell(6, 5);
        game.spawnCell(5, 6);
        game.spawnCell(6, 6);
        // A still block is stepped forty times. The cell packs bit 0 for live, the neighbour count
        // from bit 1 and the age from bit 8: 1 + 3 * 2 + 248 * 256 = 63495.
        for (int generation = 0; generation < 40; generation++) nextGeneration();
        // alive, three neighbours, age 248
        assertEquals(1 + 3 * 2 + (248 << 8), game.cells[cell(5, 5)]);
    }

    /**
     * Writes into the app's private files as name plus ".rle", the name that loadPattern finds
     * through patternName.
     */
    private void writeFile(String name, String text) throws Exception {
        try (FileOutputStream out = activity.openFileOutput(name + ".rle", Context.MODE_PRIVATE)) {
            out.write(text.getBytes());
        }
    }

    @Test
    public void rleReadsLongRunsCommentsAndCountedRowsCentred() throws Exception {
        start();
        stopLoop();
        // The header gives 12 by 5. Row 0 is a run of 12 cells; the "# 2o" after it adds nothing,
        // as the expected set shows. Then "$o" puts one cell in row 1, "3$" moves down to row 4,
        // and "10bo" places a cell at column 10.
        writeFile("probe", "#C comment\n#N Probe\nx = 12, y = 5, rule = B3/S23\n12o # 2o\n$o3$10bo!\n");
        game.patternName = "probe";
        game.loadPattern();
        // The pattern is centred: its top-left sits at half the board minus 12 / 2 columns and
        // minus 5 / 2 = 2 rows.
        int left = game.gridCols / 2 - 6, top = game.gridRows / 2 - 2;
        Set<Integer> expected = new TreeSet<>();
        for (int x = 0; x < 12; x++) expected.add(cell(left + x, top));
        expected.add(cell(left, top + 1));
        expected.add(cell(left + 10, top + 4));
        assertEquals(expected, alive(game.cells));

        // Blank lines around the comment are skipped, and a 1 by 1 pattern lands at the exact
        // centre because 1 / 2 = 0.
        writeFile("spaced", "\n#C blank lines around\n\nx = 1, y = 1\no!\n");
        game.patternName = "spaced";
        game.loadPattern();
        assertEquals(new TreeSet<>(Arrays.asList(cell(game.gridCols / 2, game.gridRows / 2))), alive(game.cells));

        // A file with no header line, and a file with only a comment, both make loadPattern throw
        // IllegalStateException.
        writeFile("headless", "bo$2bo$3o!\n");
        game.patternName = "headless";
        assertThrows(IllegalStateException.class, game::loadPattern);
        writeFile("comments", "#C only a comment\n");
        game.patternName = "comments";
        assertThrows(IllegalStateException.class, game::loadPattern);
    }

    @Test
    public void savedBoardLoadsBackIntoTheSameCells() throws Exception {
        start();
        stopLoop();
        // The board is saved through the long-press dialog. The name typed as "Round Trip" is
        // loaded back as "round_trip".
        Set<Integer> saved = alive(game.cells);
        activity.findViewById(R.id.patternsButton).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.save_pattern_edittext)).setText("Round Trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-thread work so the save completes before the load.
        shadowOf(Looper.getMainLooper()).idle();
        game.patternName = "round_trip";
        game.loadPattern();
        assertEquals(saved, alive(game.cells));
    }

    /**
     * Returns the first row with exactly this title, or null.
     */
    private static RowItem find(List<RowItem> rows, String title) {
        for (RowItem row : rows)
            if (row.title.equals(title)) return row;
        return null;
    }

    @Test
    public void databaseReplacesByNameAndUpdatesAndDeletes() {
        // Built on the Robolectric application, so it starts from the database's initial rows.
        // These include a Blinker row that is not a favourite.
        PatternDatabase database = new PatternDatabase(RuntimeEnvironment.getApplication());
        int rows = database.getAllPatterns().size();
        assertEquals(0, find(database.getAllPatterns(), "Blinker").favorite);
        // Saving under an existing title replaces that row: the count is unchanged, the subtitle
        // becomes the file name and the row is marked as a favourite.
        database.savePattern("Blinker", "my_blinker");
        List<RowItem> all = database.getAllPatterns();
        assertEquals(rows, all.size());
        RowItem blinker = find(all, "Blinker");
        assertEquals("my_blinker", blinker.subtitle);
        assertEquals(1, blinker.favorite);
        assertEquals("my_blinker", find(database.getFavorites(), "Blinker").subtitle);

        blinker.favorite = 0;
        // updatePattern returns 1 for the one row changed. Clearing favorite drops the row from
        // getFavorites but keeps it in the full list.
        assertEquals(1, database.updatePattern(blinker));
        assertEquals(null, find(database.getFavorites(), "Blinker"));
        assertEquals(0, find(database.getAllPatterns(), "Blinker").favorite);

        // Deleting removes exactly one row.
        database.deletePattern(blinker);
        assertEquals(rows - 1, database.getAllPatterns().size());
        assertEquals(null, find(database.getAllPatterns(), "Blinker"));
    }

    /**
     * Adapter filtering reports back through the main looper. This loop idles the looper until the
     * callback sets the flag and fails the test after ten seconds.
     */
    private static void filter(SectionedItemAdapter adapter, String text) throws InterruptedException {
        boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        long deadline = System.currentTimeMillis() + 10000;
        while (!done[0]) {
            assertTrue("filter finished", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void adapterFiltersBySubstringAndIndexesSections() throws Exception {
        List<RowItem> items = new ArrayList<>();
        for (String title : new String[] {"Acorn", "Blinker", "Boat", "Glider", "Gosper glider gun", "Pulsar"}) {
            RowItem item = new RowItem();
            item.title = title;
            items.add(item);
        }
        SectionedItemAdapter adapter = new SectionedItemAdapter(RuntimeEnvironment.getApplication(), items);
        // Sections are first letters in list order. Section 2 (G) starts at position 3, and
        // positions 3 and 4 both map back to section 2.
        assertEquals(Arrays.asList("A", "B", "G", "P"), Arrays.asList(adapter.getSections()));
        assertEquals(3, adapter.getPositionForSection(2));
        assertEquals(1, adapter.getSectionForPosition(2));
        assertEquals(2, adapter.getSectionForPosition(3));
        assertEquals(2, adapter.getSectionForPosition(4));

        // "GLI" matches without regard to case and inside a title, so only Glider and Gosper
        // glider gun remain, and the sections shrink to G.
        filter(adapter, "GLI");
        assertEquals(2, adapter.getCount());
        assertEquals("Gosper glider gun", adapter.getItem(1).title);
        assertEquals(Arrays.asList("G"), Arrays.asList(adapter.getSections()));

        // Empty text restores all six items, and section 3 (P) starts again at position 5.
        filter(adapter, "");
        assertEquals(6, adapter.getCount());
        assertEquals(5, adapter.getPositionForSection(3));
    }

    /**
     * Multiplies cell coordinates by the cell size to get pixels, so 2.5 hits the middle of cell
     * 2.
     */
    private void touch(int action, float column, float row) {
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, column * game.cellWidth, row * game.cellHeight, 0));
    }

    @Test
    public void strokeOffTheBoardDrawsNoCellThere() throws Exception {
        start();
        activity.clearPaint(null);
        // A tap just below the last row must draw nothing.
        touch(MotionEvent.ACTION_DOWN, 2.5f, game.gridRows + 0.1f);
        touch(MotionEvent.ACTION_UP, 2.5f, game.gridRows + 0.1f);
        // A stroke from cell (2, 2) that leaves past the left edge, then the top edge, must draw
        // only its starting cell.
        touch(MotionEvent.ACTION_DOWN, 2.5f, 2.5f);
        touch(MotionEvent.ACTION_MOVE, -0.5f, 2.5f);
        touch(MotionEvent.ACTION_MOVE, 2.5f, -0.5f);
        touch(MotionEvent.ACTION_UP, 2.5f, -0.5f);
        // Waits for three frames so the strokes reach the board before the loop stops and the
        // cells are read.
        surface.awaitFrames(3);
        stopLoop();
        assertEquals(new TreeSet<>(Arrays.asList(cell(2, 2))), alive(game.cells));
    }

    @Test
    public void flingSlowsBy30PerMsToZeroKeepingItsDirection() {
        // Speeds 600 and 300 drop by 30 per ms. At 10 ms x reads 600 - 300 = 300, and at 5 ms y
        // reads 300 - 150 = 150. At 25 ms and 10 ms both would drop to 0 or below, and both read
        // 0. The signs keep the original directions.
        FlingScroller fling = new FlingScroller(-600, 300);
        fling.xCurrentTime = fling.xStartTime + 10;
        fling.yCurrentTime = fling.yStartTime + 5;
        assertEquals(300f, fling.getCurrentX(), 0f);
        assertEquals(150f, fling.getCurrentY(), 0f);
        fling.xCurrentTime = fling.xStartTime + 25;
        fling.yCurrentTime = fling.yStartTime + 10;
        assertEquals(0f, fling.getCurrentX(), 0f);
        assertEquals(0f, fling.getCurrentY(), 0f);
        assertEquals(-1, fling.xSign);
        assertEquals(1, fling.ySign);
    }

    /**
     * The popup's root view carries WindowManager params whose x and y are where it was placed.
     */
    private static WindowManager.LayoutParams shownAt(ActionPopup popup) {
        assertTrue(popup.popupWindow.isShowing());
        return (WindowManager.LayoutParams) popup.contentView.getRootView().getLayoutParams();
    }

    @Test
    public void popupOpensOnTheSideWithRoomWithinTheScreen() throws Exception {
        start();
        stopLoop();
        int[] anchor = new int[2];
        // The speed button is the fourth child of the start/stop button's bar.
        View speed = ((ViewGroup) activity.findViewById(R.id.buttonStartStop).getParent()).getChildAt(3);
        speed.performClick();
        ActionPopup popup = GameActivity.speedControl;
        int width = popup.contentView.getMeasuredWidth(), height = popup.contentView.getMeasuredHeight();
        speed.getLocationOnScreen(anchor);
        // the bottom bar has no room below: above, centred on the button
        assertEquals(anchor[1] - height, shownAt(popup).y);
        assertEquals(anchor[0] + speed.getWidth() / 2 - width / 2, shownAt(popup).x);

        View zoom = activity.findViewById(R.id.zoomPaintButton);
        // Made visible and laid out before it is shown, so its screen location is known. The next
        // assert confirms it reaches the right screen edge.
        zoom.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        popup = GameActivity.sizeControl;
        popup.show(zoom);
        width = popup.contentView.getMeasuredWidth();
        zoom.getLocationOnScreen(anchor);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, anchor[0] + zoom.getWidth());
        // top right, narrower than the popup: below, right edges aligned so it stays on the screen
        assertEquals(anchor[1] + zoom.getHeight(), shownAt(popup).y);
        assertEquals(anchor[0] + zoom.getWidth() - width, shownAt(popup).x);
    }

    @Test
    @Config(qualifiers = "+land")
    public void landscapePopupOpensBesideItsButtonWithinTheScreen() throws Exception {
        start();
        stopLoop();
        // The same speed button as in the portrait test, now in the landscape layout.
        View speed = ((ViewGroup) activity.findViewById(R.id.buttonStartStop).getParent()).getChildAt(3);
        speed.performClick();
        ActionPopup popup = GameActivity.speedControl;
        int[] anchor = new int[2];
        speed.getLocationOnScreen(anchor);
        // right of centre, with room on its left: whole, and ending at the button's right edge
        assertEquals(anchor[0] + speed.getWidth() - popup.cachedWidth, shownAt(popup).x);
        // The scroller stays wrap_content, so the popup is not squeezed to fit.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, popup.scroller.getLayoutParams().width);
    }
}
