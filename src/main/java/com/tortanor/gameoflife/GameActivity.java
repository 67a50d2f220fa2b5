/*
 * Runs the screen for a Game of Life simulation: the activity reads colors and toggles from the
 * default SharedPreferences, restores view settings from the saved Bundle, and shows a welcome
 * dialog and then release notes, each once. Reset, random, clear and zoom changes stop the view's
 * game loop by setting GameState.STOPPED and joining its thread, change the grid, then set RUNNING
 * and restart the loop if the view reports running. The nested fragment builds two popups that
 * share one minus item and one plus item, whose ids 1 and 2 drive adjustSpeed and adjustZoom on a
 * tap or, through a Handler that reposts itself, while held. The fragment assigns the static
 * popups and start/stop button that the activity reads later, so onPause and onActivityResult
 * depend on the fragment view having been created. A long press on the patterns button writes the
 * live cells as an RLE file and records it in the pattern database.
 */
package com.tortanor.gameoflife;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.life.ActionItem;
import app.life.ActionPopup;
import app.life.GameState;
import app.life.PatternDatabase;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hosts GameFragment and answers the layout's button callbacks; every handler finds the same
 * GameView by R.id.SurfaceGame instead of keeping a reference to it.
 */
@SuppressWarnings("deprecation")
public class GameActivity extends AppCompatActivity {
//colors
    public String cellPaint;
    /**
     * These color strings are read only in onCreate; onActivityResult puts new colors straight
     * onto the view's paints without updating these fields.
     */
    public String prePaint;
    public String bgPaint;
    public String targetPaint;
    public String borderPaint;

//settings
    public Boolean edgeWrap;
    /**
     * When true, the start/stop button advances one generation per press instead of toggling play
     * and pause.
     */
    public Boolean stepByStep;
    public Boolean gradientEnabled;
    public Boolean gridEnabled;

    /**
     * Assigned in onCreate before any handler that writes to it can run.
     */
    public SharedPreferences prefs;

    /**
     * Static and assigned in GameFragment.onCreateView; onPause dismisses both, so it needs the
     * fragment view to exist first.
     */
    public static ActionPopup sizeControl;
    public static ActionPopup speedControl;
    /**
     * Set at the end of GameFragment.onCreateView so onActivityResult can switch the icon to play
     * when step mode is turned on.
     */
    public static ImageButton startStopButton;

    public boolean painting = true;
    public String pattern = null;
    /**
     * Filled by onSaveInstanceState from the view's cells and reset to null on a fresh launch;
     * being static, it lives only as long as the process.
     */
    public static int[] savedCells = null;

    /**
     * These four are read from the saved Bundle in onCreate; "FPS" actually holds the view's tick
     * time.
     */
    public int fps;
    public int xCells;
    public int yCells;
    public float xScale;

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent aData) {

        super.onActivityResult(requestCode, resultCode, aData);
        GameView gv = (GameView) findViewById(R.id.SurfaceGame);

        if (requestCode == 0) {

            if (resultCode == Activity.RESULT_OK) {
                final String patternResult = aData.getStringExtra("PATTERN");
                // A null extra keeps the view's current pattern name, yet the null is still
                // written to the "pattern" preference below.
                if (patternResult != null) gv.patternName = patternResult;
                // A view with no width yet has not been laid out, so the load is not run now and
                // only loadOnResize is set.
                if (gv.getWidth() > 0) gv.loadPattern();
                else gv.loadOnResize = true;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pattern", patternResult);
                editor.apply();
            }
        }

        if (requestCode == 1) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The defaults here match the ones onCreate uses, so an unset preference gives the
            // same color both times.
            String newPaint = sharedPref.getString("cellPaintList", "#ffffffff");
//cells color
            gv.livePaint.setColor(Color.parseColor(newPaint));
            newPaint = sharedPref.getString("prePaintList", "#ffb6b6b4");
            gv.newCellPaint.setColor(Color.parseColor(newPaint));
            newPaint = sharedPref.getString("bgPaintList", "#ff000000");
            gv.backgroundPaint.setColor(Color.parseColor(newPaint));
            newPaint = sharedPref.getString("targetPaintList", "#ff0000ff");
            gv.gradientEndPaint.setColor(Color.parseColor(newPaint));
            newPaint = sharedPref.getString("borderPaintList", "#ff736F6E");
            gv.gridLinePaint.setColor(Color.parseColor(newPaint));
            // updateColors runs only after all five paints are set.
            gv.updateColors();

            gradientEnabled = sharedPref.getBoolean("gradientCB", true);
            gridEnabled = sharedPref.getBoolean("gridCB", false);

            edgeWrap = sharedPref.getBoolean("edgeWrap", true);

            stepByStep = sharedPref.getBoolean("stepByStep", false);
            // Turning step mode on forces a pause and the play icon; turning it off leaves the
            // button as it is.
            if (stepByStep) {
                gv.painting = true;
                startStopButton.setImageResource(R.drawable.play);
                startStopButton.setContentDescription(getString(R.string.button_start));
            }
            // Rebuilds the grid after a settings change: each new cell keeps only bits 8 to 15 of
            // its old value, and live cells (bit 0 set) are added back through spawnCell. For
            // example, an old value 0x0301 starts as 0x0300 and then spawnCell(x, y) runs for it.
            // The cloned array stays readable while spawnCell writes into the new one.
            if (gv.cells != null) {

                int[] oldCellsLayer = gv.cells.clone();
                gv.cells = new int[gv.gridCols * gv.gridRows];

                for (int yRowCounter = 0; yRowCounter < gv.gridRows; yRowCounter++) {
                    for (int xRowCounter = 0; xRowCounter < gv.gridCols; xRowCounter++) {
                        gv.cells[yRowCounter * gv.gridCols + xRowCounter] += oldCellsLayer[yRowCounter * gv.gridCols + xRowCounter] & 0xFF00;

                        if ((oldCellsLayer[yRowCounter * gv.gridCols + xRowCounter] & 0x01) == 1) gv.spawnCell(xRowCounter, yRowCounter);
                    }
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The action bar is hidden because the game layout supplies its own buttons.
        if (actionBar != null) actionBar.hide();

        setContentView(R.layout.activity_game);

//keep screen from dimming or turning off
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A null Bundle means a fresh launch: the fragment is added once and any cells kept from
        // an earlier activity are dropped. On recreation the fragment manager restores the
        // fragment itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new GameFragment())
                    .commit();
            savedCells = null;
        } else {
            painting = savedInstanceState.getBoolean("PAINTING");
            pattern = savedInstanceState.getString("PATTERN");
            fps = savedInstanceState.getInt("FPS");
            xCells = savedInstanceState.getInt("XCELLS");
            yCells = savedInstanceState.getInt("YCELLS");
            xScale = savedInstanceState.getFloat("XSCALE");
        }

//restore settings
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The notes flag has a versioned key, so each new key shows the notes once even to users
        // who have already seen the welcome dialog.
        Boolean welcomeScreenShown = prefs.getBoolean("welcomeScreenShown", false);
        Boolean newVersionNotesShown = prefs.getBoolean("newVersionNotesShown18", false);

        cellPaint = prefs.getString("cellPaintList", "#ffffffff");
        prePaint = prefs.getString("prePaintList", "#ffb6b6b4");
        bgPaint = prefs.getString("bgPaintList", "#ff000000");
        targetPaint = prefs.getString("targetPaintList", "#ff0000ff");
        borderPaint = prefs.getString("borderPaintList", "#ff736F6E");
        edgeWrap = prefs.getBoolean("edgeWrap", true);
        stepByStep = prefs.getBoolean("stepByStep", false);
        gradientEnabled = prefs.getBoolean("gradientCB", true);
        gridEnabled = prefs.getBoolean("gridCB", false);
        // This overwrites the pattern just restored from the Bundle, so the saved preference wins.
        pattern = prefs.getString("pattern", null);

//show welcome screen
        if (!welcomeScreenShown) {
            String whatsNewTitle = getResources().getString(R.string.welcomeMsg);
            String whatsNewMessage = getResources().getString(R.string.welcomeTxt);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.mipmap.ic_launcher)
                    .setTitle(Html.fromHtml(whatsNewTitle))
                    .setMessage(Html.fromHtml(whatsNewMessage))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (!newVersionNotesShown){
                                showNewVersionNotesFrom(GameActivity.this);
                            }
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            // The flag is stored at once, so the welcome dialog is not shown again even if it is
            // dismissed without pressing OK.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("welcomeScreenShown", true);
            editor.apply();

            //open and close the database once in the background
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    PatternDatabase dbExport = new PatternDatabase(GameActivity.this);
                    dbExport.getReadableDatabase();
                    dbExport.close();
                }
            });
            myThread.start();
        } else if  (!newVersionNotesShown) {
            showNewVersionNotes();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        GameView gv = (GameView) findViewById(R.id.SurfaceGame);
        // The state must be STOPPED before join, or the loop thread would have no reason to finish
        // and join would wait.
        gv.setState(GameState.STOPPED);
        try {
            //Stop the thread
            if (gv.gameLoop != null) {
                boolean retry = true;
                while (retry) {
                    gv.gameLoop.thread.join();
                    retry = false;
                }
            }
        }
        catch (InterruptedException e) {
            String error = "GameLoop Thread join() failed at onStop:" + e;
        }
    }

    //onPause code to join() game thread
    @Override
    public void onPause() {
        // Popups are dismissed so they are not left attached to a window that is going away.
        super.onPause();

        sizeControl.popupWindow.dismiss();
        speedControl.popupWindow.dismiss();

        GameView gv = (GameView) findViewById(R.id.SurfaceGame);
        // Same stop-and-join sequence as onStop, so the loop thread is finished before the
        // activity pauses.
        gv.setState(GameState.STOPPED);
        try {
            //Stop the thread
            if (gv.gameLoop != null) {
                boolean retry = true;
                while (retry) {
                    gv.gameLoop.thread.join();
                    retry = false;
                }
            }
        }
        catch (InterruptedException e) {
            String error = "GameLoop Thread join() failed at onPause:" + e;
        }
    }

    //onResume code to start() new game thread
    @Override
    public void onResume() {
        // The view is set back to RUNNING, but a new loop thread is started only when gv.running
        // is true.
        super.onResume();

        GameView gv = (GameView) findViewById(R.id.SurfaceGame);
        gv.setState(GameState.RUNNING);
        if (gv.running) gv.startLoop();
    }

    /**
     * The content description tracks the current mode: if it reads zoom_move, the button switches
     * to paint mode with zoomLocked true, otherwise back to move mode with zoomLocked false.
     */
    public void zoomPaintMove(View view) {

        ImageView zoomPaintMode = (ImageView) view;
        GameView gv = (GameView) findViewById(R.id.SurfaceGame);
        String zoomToast;
        if (zoomPaintMode.getContentDescription().toString().equals(getString(R.string.zoom_move))) {
            gv.zoomLocked = true;
            zoomPaintMode.setImageResource(R.drawable.paint_icon);
            zoomPaintMode.setContentDescription(getString(R.string.zoom_paint));
//show toast
            zoomToast = getResources().getString(R.string.zoom_paint);
        } else {
            gv.zoomLocked = false;
            zoomPaintMode.setImageResource(R.drawable.move_icon);
            zoomPaintMode.setContentDescription(getString(R.string.zoom_move));
//show toast
            zoomToast = getResources().getString(R.string.zoom_move);
        }

        Toast.makeText(this, zoomToast, Toast.LENGTH_SHORT).show();
    }

    /**
     * In play/pause mode only gv.painting and the icon change; the loop is not stopped or started
     * here.
     */
    public void startStopLife(View view) {
        ImageButton playControl = (ImageButton) view;

        GameView gv = (GameView) findViewById(R.id.SurfaceGame);

        // Outside step mode the button toggles between play and pause. painting true means
        // paused, with the play icon showing.
        if (!stepByStep) {
            if (playControl.getContentDescription().toString().equals(getString(R.string.button_start))) {
                gv.painting = false;
                playControl.setImageResource(R.drawable.pause);
                playControl.setContentDescription(getString(R.string.button_stop));
            } else {
                gv.painting = true;
                playControl.setImageResource(R.drawable.play);
                playControl.setContentDescription(getString(R.string.button_start));
            }
        } else {
            // In step mode one generation is computed on the UI thread: the simulator takes the
            // current cells and its result replaces them.
            gv.simulator.cells = gv.cells;
            gv.cells = gv.simulator.nextGeneration();
        }
    }

    public void selectPattern(View view) {
        // The result arrives in onActivityResult with request code 0.
        startActivityForResult(new Intent(this, ListPatternsActivity.class), 0);
    }

    public void settings(View view) {
        // The result arrives in onActivityResult with request code 1, which re-reads every
        // setting.
        startActivityForResult(new Intent(this, SettingsActivity.class), 1);
    }

    /**
     * Static helper so the welcome dialog's listener can call the instance method on the activity.
     */
    public static void showNewVersionNotesFrom(GameActivity gameActivity) {
        gameActivity.showNewVersionNotes();
    }

    /**
     * The shown flag is saved right after the dialog opens, so the notes appear once whether or
     * not OK is pressed.
     */
    public final void showNewVersionNotes(){
        String whatsNew = getResources().getString(R.string.newVersionTitle);
        String whatsNewMessage = getResources().getString(R.string.newVersionMessage);
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(whatsNew)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage(Html.fromHtml(whatsNewMessage))
                .create()
                .show();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("newVersionNotesShown18", true);
        editor.apply();
    }

    public void sizeSet(View view) {
        // Opens the shared size popup anchored to the tapped view; its actions go to adjustZoom.
        sizeControl.show(view);
    }

    public void speedSet(View view) {
        // Opens the speed popup anchored to the tapped view; its actions go to adjustSpeed.
        speedControl.show(view);
    }

    //menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are inflated; returning true still lets the menu be shown, but it is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read and discarded; every selection is passed to the superclass.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saving.
        GameView gv = (GameView) findViewById(R.id.SurfaceGame);

        // The keys are read back in onCreate. "PAINTING" carries the paused state, "FPS" the tick
        // time and "XSCALE" the cell width.
        savedInstanceState.putBoolean("PAINTING", gv.painting);
        savedInstanceState.putString("PATTERN", gv.patternName);
        savedInstanceState.putInt("FPS", gv.getTickTime());
        savedInstanceState.putInt("XCELLS", gv.gridCols);
        savedInstanceState.putInt("YCELLS", gv.gridRows);
        savedInstanceState.putFloat("XSCALE", gv.cellWidth);

        // The cell array is kept in a static field instead of the Bundle, so it survives only
        // while the process does and is cleared by a fresh onCreate.
        GameActivity.savedCells = gv.getCells();
    }

    /**
     * Stops the loop, reloads the named pattern or, with no name, randomizes the grid, saves the
     * name (null when random), then restarts the loop.
     */
    public void resetPaint(View view) {

        GameView gv = (GameView) findViewById(R.id.SurfaceGame);
        gv.setState(GameState.STOPPED);
        try {
            if (gv.gameLoop != null) {
                boolean retry = true;
                while (retry) {
                    gv.gameLoop.thread.join();
                    retry = false;
                }
            }
        }
        catch (InterruptedException e) {
            String error = "GameLoop Thread join() failed at resetPaint:" + e;
        }

        SharedPreferences.Editor editor = prefs.edit();
        String patternName = null;
        if (gv.patternName != null) {
            gv.loadPattern();
            patternName = gv.patternName;
        } else gv.randomizeCells();

        editor.putString("pattern", patternName);
        editor.apply();

        gv.setState(GameState.RUNNING);
        if (gv.running) gv.startLoop();
    }

    /**
     * Randomizes with the loop stopped and restarts it, then removes the saved pattern name so the
     * next launch has none.
     */
    public void randomPaint(View view) {
        GameView gv = (GameView) findViewById(R.id.SurfaceGame);
        gv.setState(GameState.STOPPED);
        try {
            if (gv.gameLoop != null) {
                boolean retry = true;
                while (retry) {
                    gv.gameLoop.thread.join();
                    retry = false;
                }
            }
        }
        catch (InterruptedException e) {
            String error = "GameLoop Thread join() failed at randomPaint:" + e;
        }

        gv.randomizeCells();

        gv.setState(GameState.RUNNING);
        if (gv.running) gv.startLoop();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pattern", null);
        editor.apply();
    }

    /**
     * Empties the whole grid while the loop is stopped; the array size gridCols * gridRows matches
     * the current grid.
     */
    public void clearPaint(View view) {
        GameView gv = (GameView) findViewById(R.id.SurfaceGame);
        gv.setState(GameState.STOPPED);
        try {
            if (gv.gameLoop != null) {
                boolean retry = true;
                while (retry) {
                    gv.gameLoop.thread.join();
                    retry = false;
                }
            }
        }
        catch (InterruptedException e) {
            String error = "GameLoop Thread join() failed at clearPaint:" + e;
        }

        // The zeroed grid and the cleared pending points are reset together while the loop is
        // stopped, so neither refers to cells the other lacks.
        gv.setCells(new int[(gv.gridCols) * (gv.gridRows)]);

        gv.editor.pendingPoints.clear();

        // Restart follows the same rule as the other handlers: only when gv.running is true.
        gv.setState(GameState.RUNNING);
        if (gv.running) gv.startLoop();
    }

    /**
     * Builds the game UI and owns the press-and-hold repeat state shared by the speed and size
     * popups.
     */
    public static class GameFragment extends Fragment {

        public View rootView;

        /**
         * True while a popup item is held down; set by a long click and cleared on ACTION_UP or
         * ACTION_CANCEL, or when a repeat reaches a limit.
         */
        public boolean holding;

        /**
         * Does one zoom step and posts a new repeater 20 ms later, as long as holding stays true.
         */
        public class ZoomRepeater implements Runnable {
            public int direction;

            public ZoomRepeater(int direction) {
                this.direction = direction;
            }

            @Override
            public void run() {
                if(holding) {
                    adjustZoom(GameFragment.this, direction, true);
                    handler.postDelayed(new ZoomRepeater(direction), 20);
                }
            }
        }

        public GameFragment() {
        }

        /**
         * The no-argument Handler binds to the looper of the thread creating the fragment, so the
         * repeaters run on that thread.
         */
        public Handler handler = new Handler();

        /**
         * Same as ZoomRepeater, but steps the tick time every 80 ms.
         */
        public class SpeedRepeater implements Runnable {
            public int direction;

            public SpeedRepeater(int direction) {
                this.direction = direction;
            }

            @Override
            public void run() {
                if(holding) {
                    adjustSpeed(GameFragment.this, direction, true);
                    handler.postDelayed(new SpeedRepeater(direction), 80);
                }
            }
        }

        /**
         * Direction 1 is the minus item and 2 the plus item, the same ids the ActionItems carry.
         * Plus adds two columns while gridCols is below maxCols, and minus removes two while it is
         * above minCols.
         */
        public static void adjustZoom(GameFragment gameFragment, int direction, boolean autoRepeat) {
            // Column limits come from the view width: with width 1080, minCellPx 10 and maxCellPx
            // 50, maxCols is 108 and minCols is 21, rounded up to 22.
            GameView gv = (GameView) gameFragment.rootView.findViewById(R.id.SurfaceGame);
            int viewW = gv.getWidth();
            String zoomMsg = "0";
            int maxCols = viewW / gv.minCellPx;
            int minCols = viewW / gv.maxCellPx;

//round odd limits up to even
            if (maxCols % 2 != 0) maxCols++;
            if (minCols % 2 != 0) minCols++;

            // The loop is stopped before gridCols changes, so the grid is rebuilt while no
            // generation is being drawn.
            gv.setState(GameState.STOPPED);
            try {
                //Stop the thread
                if (gv.gameLoop != null) {
                    boolean retry = true;
                    while (retry) {
                        gv.gameLoop.thread.join();
                        retry = false;
                    }
                }
            }
            catch (InterruptedException e) {
                String error = "GameLoop Thread join() failed at barZoom:" + e;
            }

            // Two columns per step keeps an even count even; from 106, plus gives 108 and the next
            // plus hits the limit because 108 is not below 108.
            if ((direction == 2) && (gv.gridCols < maxCols)) {
                gv.gridCols += 2;
                gv.gridDirty = true;
                // With no width yet only gridDirty is set and the rebuild is left for later.
                if (gv.getWidth() > 0) gv.rebuildGrid();
            } else if ((direction == 1) && (gv.gridCols > minCols)) {
                gv.gridCols -= 2;
                gv.gridDirty = true;
                if (gv.getWidth() > 0) gv.rebuildGrid();
            } else {
//show toast
                if (!autoRepeat) {
                    zoomMsg = gameFragment.getResources().getString(R.string.pref_title_size_limit);
                    Toast.makeText(gameFragment.getActivity(), zoomMsg, Toast.LENGTH_SHORT).show();
                } else gameFragment.holding = false;
                //vibrate
                gameFragment.rootView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
            gv.setState(GameState.RUNNING);
            if (gv.running) gv.startLoop();
        }

        /**
         * Works on the view's tick time in steps of 10; plus (2) raises it while below 525 and
         * minus (1) lowers it while above 25, so 515 goes to 525 and then stops. Unlike
         * adjustZoom, the loop keeps running.
         */
        public static void adjustSpeed(GameFragment gameFragment, int direction, boolean autoRepeat) {
            int speed;
            GameView gv = (GameView) gameFragment.rootView.findViewById(R.id.SurfaceGame);
            speed = gv.getTickTime();
            String speedMsg = "0";

            if ((direction == 2) && (speed < 525)) speed += 10;
            else {
                if ((direction == 1) && (speed > 25)) speed -= 10;
                else {
//show toast
                    if (!autoRepeat) {
                        speedMsg = gameFragment.getResources().getString(R.string.pref_title_speed_limit);
                        Toast.makeText(gameFragment.getActivity(), speedMsg, Toast.LENGTH_SHORT).show();
                    } else gameFragment.holding = false;
                    //vibrate
                    gameFragment.rootView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // At a limit the method returns before setTickTime, so the tick time stays
                    // unchanged.
                    return;
                }
            }
            gv.setTickTime(speed);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int orientation;
            rootView = inflater.inflate(R.layout.fragment_game, container, false);

//speed and size bar buttons
            ActionItem plusSpeedBar = new ActionItem(2, null, getResources().getDrawable(R.drawable.plus_icon));
            ActionItem minusSpeedBar = new ActionItem(1, null, getResources().getDrawable(R.drawable.minus_icon));

            plusSpeedBar.shouldKeepOpen = true;
            minusSpeedBar.shouldKeepOpen = true;
            // Portrait gives 1 and landscape 0; the value is passed to both popups.
            orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0;

            speedControl = new ActionPopup(getActivity(), orientation);
            speedControl.addAction(minusSpeedBar);
            speedControl.addAction(plusSpeedBar);
            speedControl.animationStyle = 4;
            sizeControl = new ActionPopup(getActivity(), orientation);
            sizeControl.addAction(minusSpeedBar);
            sizeControl.addAction(plusSpeedBar);
            sizeControl.animationStyle = 4;

            // A tap does one step with autoRepeat false, so hitting a limit shows a toast.
            speedControl.clickListener = new ActionPopup.ClickListener() {
                @Override
                public void onItemClick(ActionPopup source, int pos, int actionId) {
                    adjustSpeed(GameFragment.this, actionId, false);
                }
            };

            // A long click starts the repeat chain by posting the first repeater at once.
            speedControl.longClickListener = new ActionPopup.LongClickListener() {
                @Override
                public void onItemLongClick(ActionPopup source, int pos, int actionId) {
                    holding = true;
                    handler.post(new SpeedRepeater(actionId));
                }
            };

            // Lifting or cancelling the touch clears holding, which ends the chain at its next
            // run.
            speedControl.touchListener = new ActionPopup.TouchListener() {
                @Override
                public void onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                        holding = false;
                }
            };

            sizeControl.clickListener = new ActionPopup.ClickListener() {
                @Override
                public void onItemClick(ActionPopup source, int pos, int actionId) {
                    adjustZoom(GameFragment.this, actionId, false);
                }
            };

            sizeControl.longClickListener = new ActionPopup.LongClickListener() {
                @Override
                public void onItemLongClick(ActionPopup source, int pos, int actionId) {
                    holding = true;
                    handler.post(new ZoomRepeater(actionId));
                }
            };

            sizeControl.touchListener = new ActionPopup.TouchListener() {
                @Override
                public void onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                        holding = false;
                }
            };

            GameView gv = (GameView) rootView.findViewById(R.id.SurfaceGame);
            ImageView zoomPaintMode = (ImageView) rootView.findViewById(R.id.zoomPaintButton);

            // If the saved state was not paused, the button shows pause to match the running game.
            if (!gv.savedPainting) {
                ImageButton playControl = (ImageButton) rootView.findViewById(R.id.buttonStartStop);
                playControl.setImageResource(R.drawable.pause);
                playControl.setContentDescription(getString(R.string.button_stop));
            }
            gv.setZoomPaintButton(zoomPaintMode);

//save a pattern
            final LayoutInflater factory = inflater;
            ImageButton patternsButton = (ImageButton) rootView.findViewById(R.id.patternsButton);
            // A long press opens a dialog that saves the current grid under a typed name.
            patternsButton.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    final View picker = factory.inflate(R.layout.save_pattern, null);

                    final EditText nameField = ((EditText) picker.findViewById(R.id.save_pattern_edittext));
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(getResources().getString(R.string.save_pattern));
                    alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String toastText;

                            // A blank or all-space name writes nothing and shows "No name".
                            if (nameField.getText().toString().trim().length() > 0) {

                                boolean saved = false;

                                GameView gv = (GameView) rootView.findViewById(R.id.SurfaceGame);
                                Context context = getContext();
                                String patternName = nameField.getText().toString().trim();
                                // The file name is the trimmed name with spaces turned to
                                // underscores and lowercased, so "My Glider" becomes my_glider.rle
                                // in private app storage.
                                String patternFile = patternName.replace(" ", "_").toLowerCase();

                                try {
                                    FileOutputStream fw;
                                    fw = context.openFileOutput(patternFile + ".rle", Context.MODE_PRIVATE);

                                    String exportText = "#" + patternName + "\n";

                                    // The header gives the full grid size and an empty rule.
                                    exportText += "x = " + gv.gridCols + ", y = " + gv.gridRows + ", rule " + "" + "\n";

                                    // Each row is run-length encoded by bit 0: every run is
                                    // written with its count, even a count of 1, as o for live or
                                    // b for dead. For example, cells 0,1,1,0,0 give 1b2o2b. Rows
                                    // are joined by $ and the last ends with !.
                                    for (int j = 0; j < gv.gridRows; j++) {

                                        boolean lastValue = (gv.cells[j * gv.gridCols] & 0x01) == 1;
                                        boolean currentValue;
                                        int positionSize = 1;

                                        for (int i = 1; i < gv.gridCols; i++) {

                                            currentValue = (gv.cells[j * gv.gridCols + i] & 0x01) == 1;

                                            if (lastValue == currentValue) {
                                                positionSize++;
                                            } else {
                                                exportText += positionSize;
                                                if (lastValue) {
                                                    exportText += "o";
                                                } else {
                                                    exportText += "b";
                                                }
                                                lastValue = currentValue;
                                                positionSize = 1;
                                            }
                                        }
                                        exportText += positionSize;
                                        if (lastValue) {
                                            exportText += "o";
                                        } else {
                                            exportText += "b";
                                        }

                                        if (j < gv.gridRows - 1) exportText += "$";
                                        else exportText += "!";
                                    }
                                    // getBytes uses the platform's default charset.
                                    fw.write(exportText.getBytes());

                                    fw.close();

                                    // The database entry is added only after the file has been
                                    // written and closed. Any IOException, or a name with a path
                                    // separator that openFileOutput refuses, skips it and leaves
                                    // saved false.
                                    PatternDatabase dbEntry = new PatternDatabase(context);
                                    dbEntry.savePattern(patternName, patternFile);

                                    saved = true;
                                } catch (IOException | IllegalArgumentException e) {
                                    e.printStackTrace();
                                }

                                if (saved) {
                                    // The toast shows the name as typed, not the trimmed one.
                                    toastText = getResources().getString(R.string.pattern_saved) + ": " + nameField.getText().toString();
                                } else toastText = getResources().getString(R.string.pattern_not_saved);

                            } else toastText = "No name";
//show toast
                            Toast.makeText(getContext(), toastText, Toast.LENGTH_SHORT).show();

                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    alert.setView(picker);
                    alert.create().show();

                    return true;
                }
            });

            // Stored in the static field that onActivityResult uses to show play when step mode is
            // turned on.
            startStopButton = (ImageButton) rootView.findViewById(R.id.buttonStartStop);

            return rootView;
        }
    }
//end GameFragment
}
