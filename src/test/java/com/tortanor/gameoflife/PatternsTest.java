/*
 * Robolectric tests of the pattern features: saving the board, the All and Favorites lists,
 * picking, favouriting, deleting, first-launch dialogs and the PatternsDB upgrade. A pattern is an
 * .rle file in the app's private files plus a row in the patterns table. ListPatternsActivity
 * fills its lists off the main thread, so until() pumps the main looper and polls a condition.
 * Tests that start GameActivity keep its controller in game for the teardown.
 */
package com.tortanor.gameoflife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.life.PatternDatabase;
import app.life.RowItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PatternsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ActivityController<GameActivity> game;

    @After
    public void stopGame() {
        // Only tests that called startGame or set game directly have a game to stop.
        if (game != null) game.pause().stop();
    }

    /**
     * Each pass first runs the main looper's pending tasks, where background results are
     * delivered, then tests the condition; the 5 ms sleep lets background threads progress, and
     * after 20 s it fails.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main thread before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GameView startGame() {
        // Same launch flags as in GameScreenTest, so no dialog opens; unlike there, no frames are
        // awaited.
        prefs.edit().putBoolean("welcomeScreenShown", true).putBoolean("newVersionNotesShown18", true).commit();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        GameView view = game.get().findViewById(R.id.SurfaceGame);
        HostSurface.attach(view);
        return view;
    }

    private void savePattern(String name, String file, String rle) throws Exception {
        try (FileOutputStream out = context.openFileOutput(file + ".rle", Context.MODE_PRIVATE)) {
            out.write(rle.getBytes());
        }
        PatternDatabase patterns = new PatternDatabase(context);
        patterns.savePattern(name, file);
        patterns.close();
    }

    private static ListPatternsActivity openList(Intent intent) throws InterruptedException {
        ListPatternsActivity list = Robolectric.buildActivity(ListPatternsActivity.class, intent).setup().get();
        // Ready only when the store exists, both adapters are set and listAll has laid out a
        // child, since tests click row views by position.
        until(() -> list.patternStore != null && titles(list, R.id.listAll) != null && titles(list, R.id.listFav) != null
                && ((ListView) list.findViewById(R.id.listAll)).getChildCount() > 0);
        return list;
    }

    private static List<String> titles(Activity list, int listId) {
        ListAdapter adapter = ((ListView) list.findViewById(listId)).getAdapter();
        // A null result means the list is not filled yet, which until() treats as not ready.
        if (adapter == null) return null;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((RowItem) adapter.getItem(i)).title);
        return titles;
    }

    private static int aliveCells(GameView view) {
        int alive = 0;
        // Adds bit 0 of each cell, the live flag.
        for (int cell : view.cells) alive += cell & 1;
        return alive;
    }

    private String pick(int listId, String title) throws InterruptedException {
        // The patterns button starts the list for a result; its request intent is reused to open
        // the list and to route the result back.
        game.get().findViewById(R.id.patternsButton).performClick();
        Intent request = shadowOf(game.get()).getNextStartedActivityForResult().intent;
        ListPatternsActivity list = openList(request);
        ListView view = list.findViewById(listId);
        // Rows are found by title; clicking one finishes the list with the chosen file name in
        // PATTERN.
        int position = titles(list, listId).indexOf(title);
        view.performItemClick(view.getChildAt(position), position, view.getItemIdAtPosition(position));
        ShadowActivity shadowList = shadowOf(list);
        assertTrue(list.isFinishing());
        // Hands the list's result to the game as the system would, which loads the pattern.
        shadowOf(game.get()).receiveResult(request, shadowList.getResultCode(), shadowList.getResultIntent());
        return shadowList.getResultIntent().getStringExtra("PATTERN");
    }

    @Test
    public void saveBoardAsPattern() throws Exception {
        GameView view = startGame();
        int[] board = view.cells.clone();
        // A long press on the patterns button opens the save dialog.
        game.get().findViewById(R.id.patternsButton).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.save_pattern_edittext)).setText(" My Glider ");
        press(dialog);

        // The toast keeps the name as typed, but the file name is trimmed and lowercased with the
        // inner space turned into an underscore; the header holds the trimmed name, then the grid
        // size with nothing after rule.
        assertEquals(context.getString(R.string.pattern_saved) + ":  My Glider ", ShadowToast.getTextOfLatestToast());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput("my_glider.rle")))) {
            assertEquals("#My Glider", in.readLine());
            assertEquals("x = " + view.gridCols + ", y = " + view.gridRows + ", rule ", in.readLine());
        }
        // Loading the saved file back gives the same live bit in every cell.
        view.patternName = "my_glider";
        view.loadPattern();
        for (int i = 0; i < board.length; i++) assertEquals(board[i] & 1, view.cells[i] & 1);
        List<RowItem> favorites = new PatternDatabase(context).getFavorites();
        // Exactly one favourite row is added, with the trimmed title and the file name as
        // subtitle.
        assertEquals(1, favorites.stream().filter(r -> r.title.equals("My Glider") && r.subtitle.equals("my_glider")).count());

        game.get().findViewById(R.id.patternsButton).performLongClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.save_pattern_edittext)).setText("Glider/2");
        press(dialog);
        assertEquals(context.getString(R.string.pattern_not_saved), ShadowToast.getTextOfLatestToast());

        game.get().findViewById(R.id.patternsButton).performLongClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.save_pattern_edittext)).setText("  ");
        press(dialog);
        assertEquals("No name", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("my_glider.rle"), Arrays.asList(context.fileList()));
        assertEquals(favorites.size(), new PatternDatabase(context).getFavorites().size());
    }

    @Test
    public void pickBundledAndSavedPatterns_tooBigIsRefused() throws Exception {
        GameView view = startGame();
        savePattern("Mine", "mine", "#C two rows\nx = 2, y = 2\n2o$2o!");
        // Its width is two columns past the grid limit of view width over minCellPx.
        savePattern("Huge", "huge", "x = " + (view.getWidth() / view.minCellPx + 2) + ", y = 2\no!");

        // Picking a bundled pattern loads it, glider with 5 cells, and remembers its file name in
        // preferences.
        assertEquals("glider", pick(R.id.listAll, "Glider"));
        assertEquals(5, aliveCells(view));
        assertEquals("glider", prefs.getString("pattern", null));
        int columns = view.gridCols;

        // Saved patterns show up in the Favorites list.
        assertEquals("mine", pick(R.id.listFav, "Mine"));
        // middle is the centre cell's index, and the 2x2 block has its lower-right cell there:
        // with 40 rows and 30 columns, middle is 20 * 30 + 15 = 615 and the block is 584, 585, 614
        // and 615.
        int middle = view.gridRows / 2 * columns + columns / 2;
        for (int cell : new int[] {middle - columns - 1, middle - columns, middle - 1, middle})
            assertEquals(1, view.cells[cell] & 1);
        assertEquals(4, aliveCells(view));

        // Too wide a pattern is refused with a toast and the grid keeps its column count.
        pick(R.id.listAll, "Huge");
        assertEquals(context.getString(R.string.big_pattern), ShadowToast.getTextOfLatestToast());
        assertEquals(columns, view.gridCols);
    }

    @Test
    public void leavingWhileTheListsLoad_fillsNothing() throws Exception {
        // AsyncTask work now waits in this executor until runAll, so a load's background part can
        // finish while its main-thread part stays queued.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<ListPatternsActivity> list = Robolectric.buildActivity(ListPatternsActivity.class).setup();
        AllFragment all = null;
        FavoritesFragment favorites = null;
        for (Fragment page : list.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof AllFragment) all = (AllFragment) page;
            if (page instanceof FavoritesFragment) favorites = (FavoritesFragment) page;
        }
        // both loads done in the background, their results not yet handed to the main thread
        background.runAll();
        assertTrue(all.patterns != null && favorites.patterns != null);
        // The activity is destroyed before the queued results run; idling then must leave both
        // adapters unset.
        list.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(all.patternAdapter);
        assertNull(favorites.adapter);
    }

    @Test
    public void searchFiltersBothLists_collapseClearsIt() throws Exception {
        ListPatternsActivity list = openList(null);
        Toolbar bar = list.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        // Matching ignores case and surrounding spaces: only Pulsar is left in All, and Favorites
        // is empty.
        list.searchView.setQuery(" PULSAR ", false);
        until(() -> titles(list, R.id.listAll).equals(Arrays.asList("Pulsar")) && titles(list, R.id.listFav).isEmpty());

        // Collapsing the search clears it, bringing back 8 entries in All and 2 in Favorites.
        search.collapseActionView();
        assertFalse(search.isActionViewExpanded());
        until(() -> titles(list, R.id.listAll).size() == 8 && titles(list, R.id.listFav).size() == 2);
    }

    @Test
    public void favouriteFromAll_unfavouriteFromFavorites() throws Exception {
        ListPatternsActivity list = openList(null);
        ListView all = list.findViewById(R.id.listAll);
        // The favourite button in an All row adds Blinker to Favorites at once, listed before
        // Glider and Gosper glider gun.
        all.getChildAt(titles(list, R.id.listAll).indexOf("Blinker")).findViewById(R.id.buttonFavorite).performClick();
        assertEquals(Arrays.asList("Blinker", "Glider", "Gosper glider gun"), titles(list, R.id.listFav));

        // Switching the tab moves the pager; waiting for three laid-out rows makes getChildAt(1)
        // the Glider row.
        list.actionBar.setSelectedNavigationItem(1);
        ListView favorites = list.findViewById(R.id.listFav);
        until(() -> list.pager.getCurrentItem() == 1 && favorites.getChildCount() == 3);
        // Unfavouriting from Favorites updates that list, the database and the All list's Glider
        // row together.
        favorites.getChildAt(1).findViewById(R.id.buttonFavorite).performClick();
        assertEquals(Arrays.asList("Blinker", "Gosper glider gun"), titles(list, R.id.listFav));
        List<RowItem> rows = new PatternDatabase(context).getFavorites();
        assertEquals(Arrays.asList("Blinker", "Gosper glider gun"), Arrays.asList(rows.get(0).title, rows.get(1).title));
        RowItem glider = (RowItem) all.getAdapter().getItem(titles(list, R.id.listAll).indexOf("Glider"));
        assertEquals(0, glider.favorite);
    }

    @Test
    public void deletePattern_removesRowFileAndRememberedPattern() throws Exception {
        // The saved pattern is also the remembered one, so deleting it must clear the preference.
        savePattern("Blob", "blob", "x = 1, y = 1\no!");
        prefs.edit().putString("pattern", "blob").commit();
        ListPatternsActivity list = openList(null);
        ListView all = list.findViewById(R.id.listAll);
        int position = titles(list, R.id.listAll).indexOf("Blob");
        // The long-click listener is called directly; it asks for confirmation, which press
        // accepts.
        all.getOnItemLongClickListener().onItemLongClick(all, all.getChildAt(position), position, all.getItemIdAtPosition(position));
        press(ShadowAlertDialog.getLatestAlertDialog());

        // Delete removes the row from both lists and the table, leaving 8 rows, deletes blob.rle
        // and clears the remembered pattern.
        assertFalse(titles(list, R.id.listAll).contains("Blob"));
        assertFalse(titles(list, R.id.listFav).contains("Blob"));
        assertEquals(8, new PatternDatabase(context).getAllPatterns().size());
        assertFalse(context.getFileStreamPath("blob.rle").exists());
        assertNull(prefs.getString("pattern", null));
    }

    @Test
    public void firstLaunch_welcomeThenWhatsNew_andBundledPatternTable() throws Exception {
        // Without the launch flags the welcome dialog comes first and, once accepted, a separate
        // what's-new dialog follows.
        game = Robolectric.buildActivity(GameActivity.class).setup();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.welcomeMsg), shadowOf(welcome).getTitle().toString());
        press(welcome);
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(welcome, news);
        assertEquals(context.getString(R.string.newVersionTitle), shadowOf(news).getTitle().toString());

        List<String> expected = new ArrayList<>();
        // Each line of patternlist.csv is expected as one table row, in id order, in the
        // comma-joined form built below.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("patternlist.csv")))) {
            for (String line; (line = in.readLine()) != null; ) expected.add(line);
        }
        List<String> rows = new ArrayList<>();
        until(() -> {
            rows.clear();
            // Opened read-only on each poll; until the bundled table is written, opening or
            // querying can throw, which counts as not yet.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("PatternsDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor c = db.rawQuery("SELECT pattern, filename, favorite FROM patterns ORDER BY id", null)) {
                while (c.moveToNext()) rows.add(c.getString(0) + "," + c.getString(1) + "," + c.getInt(2));
                // Ready once the schema version is 2 and rows exist.
                return db.getVersion() == 2 && !rows.isEmpty();
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        assertEquals(expected, rows);
    }

    @Test
    public void upgradeFromVersion1_keepsSavedPatterns() {
        // Builds a version-1 database with a category column, so opening PatternDatabase runs the
        // upgrade.
        try (SQLiteDatabase db = context.openOrCreateDatabase("PatternsDB", Context.MODE_PRIVATE, null)) {
            db.execSQL("CREATE TABLE patterns (id INTEGER PRIMARY KEY AUTOINCREMENT, pattern TEXT, filename TEXT, favorite INTEGER, category TEXT)");
            db.execSQL("INSERT INTO patterns (pattern, filename, favorite) VALUES (?, ?, ?)", new Object[] {"Glider", "glider", 0});
            db.execSQL("INSERT INTO patterns (pattern, filename, favorite) VALUES (?, ?, ?)", new Object[] {"My Blob", "my_blob", 1});
            db.setVersion(1);
        }
        // The upgrade keeps saved rows in order, with their titles, file names and favourite
        // flags.
        List<RowItem> rows = new PatternDatabase(context).getAllPatterns();
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("Glider", "glider", 0), Arrays.asList(rows.get(0).title, rows.get(0).subtitle, rows.get(0).favorite));
        assertEquals(Arrays.asList("My Blob", "my_blob", 1), Arrays.asList(rows.get(1).title, rows.get(1).subtitle, rows.get(1).favorite));

        // a later upgrade whose export fails, as on a full storage, keeps the table
        try (SQLiteDatabase db = context.openOrCreateDatabase("PatternsDB", Context.MODE_PRIVATE, null)) {
            db.execSQL("INSERT INTO patterns (pattern, filename, favorite) VALUES (?, ?, ?)", new Object[] {"Newer", "newer", 1});
            // Setting version 1 again makes the next open upgrade once more.
            db.setVersion(1);
        }
        // openFileOutput always throws here, so every file write through this context fails.
        Context full = new ContextWrapper(context) {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                throw new FileNotFoundException(name);
            }
        };
        rows = new PatternDatabase(full).getAllPatterns();
        // All three rows, including the one added after the first upgrade, are still there.
        assertEquals(Arrays.asList("Glider", "My Blob", "Newer"), Arrays.asList(rows.get(0).title, rows.get(1).title, rows.get(2).title));
    }
}
