/*
 * Robolectric tests of the settings screen and what it returns to the game. A colour picked on the
 * wheel and four toggled checkboxes reach the game view once the result comes back. The rule
 * editor stores a preset or the default rule, which a new Board then follows. The info items open
 * dialogs, the rate and email items show toasts or start intents depending on which handlers
 * resolve, and donate opens a catalogue. Helpers click preferences by key and idle the main looper
 * after each action, and stopGame clears ColorPreference's static dialog and preference between
 * tests.
 */
package com.tortanor.gameoflife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.life.Board;
import app.life.CellEditor;

import colorwheel.ColorWheelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Set only by startGame, so stopGame skips tests that never open the game.
     */
    private ActivityController<GameActivity> game;

    @After
    public void stopGame() {
        if (game != null) game.pause().stop();
        ColorPreference.mDialog = null;
        ColorPreference.mPref = null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marks the first-run dialogs as already shown so that none cover the game.
     */
    private GameActivity startGame() {
        prefs.edit().putBoolean("welcomeScreenShown", true).putBoolean("newVersionNotesShown18", true).commit();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        return game.get();
    }

    /**
     * The intent may be null when the test does not come from the game.
     */
    private static SettingsActivity openSettings(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    /**
     * Clicks the row whose preference key matches, the way the list itself would, then idles. A
     * missing key fails the test instead of passing silently.
     */
    private static void click(Activity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first view of the type, including root itself, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Reads the nine checkboxes side_0 to side_8 through their resource names, so the ids must
     * follow that pattern.
     */
    private static List<Boolean> rule(View editor, String side) {
        List<Boolean> checked = new ArrayList<>();
        for (int n = 0; n <= 8; n++)
            checked.add(((CheckBox) editor.findViewById(editor.getResources().getIdentifier(side + "_" + n, "id", editor.getContext().getPackageName()))).isChecked());
        return checked;
    }

    /**
     * A key that is not stored reads as false.
     */
    private List<Boolean> storedRule(String side) {
        List<Boolean> stored = new ArrayList<>();
        for (int n = 0; n <= 8; n++) stored.add(prefs.getBoolean(side + "_" + n, false));
        return stored;
    }

    /** Alive cells after two generations of a 3x3 wrapped board with six live cells. */
    private static int aliveAfterTwoSteps(GameActivity activity) {
        CellEditor editor = new CellEditor();
        Board board = new Board(3, 3, editor, activity);
        // cell % 3 and cell / 3 fill the top two rows, (0, 0) through (2, 1).
        for (int cell = 0; cell < 6; cell++) editor.addPoint(cell % 3, cell / 3);
        board.nextGeneration();
        int alive = 0;
        for (int cell : board.nextGeneration()) alive += cell & 1;
        return alive;
    }

    @Test
    public void settingsReachTheGame() {
        GameActivity activity = startGame();
        activity.findViewById(R.id.buttonStartStop).performClick();
        ArrayList<View> buttons = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(buttons, context.getString(R.string.button_settings), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // The same request is used to open settings and later to deliver the result back to the
        // game.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        SettingsActivity settings = openSettings(request);

        click(settings, "cellPaintList");
        ColorWheelView wheel = find(ColorPreference.mDialog.getWindow().getDecorView(), ColorWheelView.class);
        assertTrue(wheel.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // A touch at the right edge, half-way down, picks the colour stored as "#FF0000".
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
        ColorPreference.mDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("#FF0000", prefs.getString("cellPaintList", null));
        // Each click flips one checkbox. After the return the game holds gradient off, grid on,
        // wrap off and step-by-step on.
        for (String key : new String[] {"gradientCB", "gridCB", "edgeWrap", "stepByStep"}) click(settings, key);

        // Even a cancelled result makes the game pick up the new paint colour and flags.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        GameView view = activity.findViewById(R.id.SurfaceGame);
        assertEquals(0xFFFF0000, view.livePaint.getColor());
        assertEquals(Arrays.asList(false, true, false, true), Arrays.asList(activity.gradientEnabled, activity.gridEnabled, activity.edgeWrap, activity.stepByStep));
        assertTrue(view.painting);
        assertEquals(context.getString(R.string.button_start), GameActivity.startStopButton.getContentDescription());
    }

    @Test
    public void rulesEditor_presetOkDefaults_andTheBoardFollows() {
        GameActivity activity = startGame();
        SettingsActivity settings = openSettings(null);
        String key = context.getString(R.string.pref_rule_edition_button);
        click(settings, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Spinner presets = dialog.findViewById(R.id.predefined_rules_spinner);
        // The HighLife entry sets survive to 2 and 3 and born to 3 and 6.
        presets.setSelection(Arrays.asList(context.getResources().getStringArray(R.array.predefined_rules)).indexOf("HighLife (chaotic)"));
        idle();
        List<Boolean> survive = Arrays.asList(false, false, true, true, false, false, false, false, false);
        List<Boolean> highLifeBorn = Arrays.asList(false, false, false, true, false, false, true, false, false);
        assertEquals(survive, rule(dialog.getWindow().getDecorView(), "survive"));
        assertEquals(highLifeBorn, rule(dialog.getWindow().getDecorView(), "born"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(survive, storedRule("survive"));
        assertEquals(highLifeBorn, storedRule("born"));
        // The six-cell wrapped board keeps 3 cells after two steps under this rule and none under
        // the default rule. The count therefore shows which rule the Board read.
        assertEquals(3, aliveAfterTwoSteps(activity));

        click(settings, key);
        // The neutral button stores the default rule: survive stays 2 and 3, and born becomes 3
        // alone.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(survive, storedRule("survive"));
        assertEquals(Arrays.asList(false, false, false, true, false, false, false, false, false), storedRule("born"));
        assertEquals(0, aliveAfterTwoSteps(activity));
    }

    @Test
    public void introWhatsNewAbout_rateAndEmailIntents() {
        SettingsActivity settings = openSettings(null);
        click(settings, context.getString(R.string.pref_intro_button));
        assertEquals(context.getString(R.string.welcomeMsg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(settings, context.getString(R.string.newVersionTitle));
        assertEquals(context.getString(R.string.newVersionTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(settings, context.getString(R.string.pref_about_button));
        TextView about = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(about.getText().toString().contains(" 1.8"));

        // With activity checks on, starting an intent that has no handler fails. The first rate
        // and email clicks therefore fall back to toasts.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String rate = context.getString(R.string.pref_rate_button);
        String email = context.getString(R.string.pref_email_button);
        click(settings, rate);
        assertEquals(context.getString(R.string.no_google_play), ShadowToast.getTextOfLatestToast());
        click(settings, email);
        assertEquals(context.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());

        String store = "details?id=com.tortanor.gameoflife";
        // When only the web link resolves, the web link opens. Once the market link resolves too,
        // the market link is started.
        for (String address : new String[] {"https://play.google.com/store/apps/" + store, "market://" + store}) {
            resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
            click(settings, rate);
            assertEquals(address, shadowOf(settings).getNextStartedActivity().getDataString());
        }
        resolvable(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mail.example")));
        click(settings, email);
        // Only the action and scheme of the started mail intent are checked.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    private static void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void donate_showsCatalog_answersUnpaid_andGetsResults() {
        SettingsActivity settings = openSettings(null);
        click(settings, context.getString(R.string.pref_donate_button));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(DonationsActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the donations screen from the intent that settings started.
        DonationsActivity donations = Robolectric.buildActivity(DonationsActivity.class, intent).setup().get();
        Fragment fragment = donations.getSupportFragmentManager().findFragmentByTag("donationsFragment");
        SpinnerAdapter catalog = find(fragment.getView(), Spinner.class).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < catalog.getCount(); i++) shown.add((String) catalog.getItem(i));
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.donation_google_catalog_values)), shown);
        assertEquals(6, shown.size());

        // With no purchase made, the first button's click shows a toast starting "Not paid".
        find(fragment.getView(), Button.class).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not paid"));
        // Delivering a result adds a second toast, so the count becomes 2.
        donations.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
