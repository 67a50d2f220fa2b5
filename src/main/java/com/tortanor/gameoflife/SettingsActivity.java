/*
 * Hosts the app's settings screen: a preference fragment loaded from an XML resource, where some
 * entries open dialogs or other apps instead of storing a value. The activity saves itself in a
 * static context field in onCreate and adds the fragment in onPostCreate, so every click handler
 * in the fragment can use that context for its dialogs, toasts and preference reads. The rules
 * editor is the main flow. It loads eighteen stored booleans into checkboxes, lets a spinner
 * overwrite them with a named preset, and writes them back only when OK is pressed. Defaults
 * writes the standard Life rule without reading the boxes.
 */
package com.tortanor.gameoflife;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Settings screen with an Up button that returns to the declared parent activity. The preference
 * content is a fragment placed over the window's content area rather than an inflated layout.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Shared by the fragment's handlers and helpers as the context for AlertDialog.Builder, Toast,
     * startActivity and default SharedPreferences. It holds whichever SettingsActivity instance
     * ran onCreate most recently, and is not cleared when that instance goes away.
     */
    public static Context currentActivity;

    /**
     * Sets up the Up arrow and publishes this instance through currentActivity. This runs before
     * onPostCreate adds the fragment, so the static is already set by the time any preference
     * click can happen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActionBar returns the platform action bar, which may be absent under an AppCompat
        // theme, hence the null check before enabling the Up affordance.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Must stay in onCreate, or at least before onPostCreate, because the fragment's listeners
        // read this field when a user clicks.
        currentActivity = this;
    }

    /**
     * Handles only the Up button (android.R.id.home); every other item goes to the superclass,
     * whose return value is passed straight back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The parent comes from the manifest metadata NavUtils reads. CLEAR_TOP with
            // SINGLE_TOP brings an existing parent instance back to the front and removes the
            // activities above it, instead of stacking a second copy of the parent.
            Intent intent = NavUtils.getParentActivityIntent(this);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, intent);

            // True tells the framework the Up press was consumed here.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the fragment after the activity's own creation is done. onPostCreate runs on every
     * creation, so after a recreation the fragment the system restored is replaced by a new
     * GeneralPreferenceFragment.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // replace, not add, so android.R.id.content holds only one preference fragment whenever
        // this runs.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new GeneralPreferenceFragment())
                .commit();
    }

    /**
     * Builds the preference list from R.xml.pref_general and wires click behaviour onto
     * action-like entries: intro, rules editor, what's new, rate, email, donate and about. Each
     * lookup uses a key taken from string resources, so the resource text has to match the key in
     * the XML. Each listener is attached only if findPreference finds the entry, so an entry
     * missing from the XML is skipped instead of crashing. Every handler returns true to mark the
     * click as handled, so no default preference action runs after it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // This must run before any findPreference call, because until the XML is inflated
            // every lookup returns null.
            addPreferencesFromResource(R.xml.pref_general);

            // Shows the welcome dialog on demand. Title and message are HTML string resources that
            // Html.fromHtml turns into styled text.
            Preference introPref = findPreference(getResources().getString(R.string.pref_intro_button));
            if (introPref != null)
                introPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        String title = getResources().getString(R.string.welcomeMsg);
                        String message = getResources().getString(R.string.welcomeTxt);

                        // Built on currentActivity instead of getActivity(); both refer to the
                        // host activity while the fragment is attached.
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder
                                .setIcon(R.mipmap.ic_launcher)
                                .setTitle(Html.fromHtml(title))
                                .setMessage(Html.fromHtml(message))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        // setMovementMethod has to be called after show(). AlertDialog creates its
                        // content views only when shown, so before that
                        // findViewById(android.R.id.message) returns null. LinkMovementMethod
                        // makes the anchors in the HTML message clickable.
                        AlertDialog alert = builder.create();
                        alert.show();
                        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                        return true;
                    }
                });

            // Opens the rules editor: a custom layout with a preset spinner and two rows of nine
            // checkboxes, one per neighbour count from 0 to 8, for survive and for born.
            Preference ruleEditPref = findPreference(getResources().getString(R.string.pref_rule_edition_button));
            if (ruleEditPref != null)
                ruleEditPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        // Inflate the rules editor layout for the dialog
                        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.edit_rules, null);

                        // Fills the checkboxes from SharedPreferences and installs the spinner
                        // listener. This has to happen before the dialog is shown, so the user
                        // first sees the stored rule.
                        setDialogViewsAndActions(dialogView);

                        // dialogView is final because the OK listener reads the same view instance
                        // later. That is how saveSelectedRules sees what the user ticked.
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setTitle(getResources().getString(R.string.pref_title_rule_edition))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        saveSelectedRules(dialogView);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    // Cancel discards the edits. Nothing was written to
                                    // preferences while the boxes were being toggled, so closing
                                    // is enough.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                                .setNeutralButton(R.string.defaults, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Defaults ignores the checkboxes and writes the standard
                                        // rule straight to preferences. The dialog then closes, so
                                        // the boxes are never shown in their reset state.
                                        setDefaultRules();
                                        dialog.dismiss();
                                    }
                                })
                                .setView(dialogView);

                        // The dialog is not kept; its state lives only in dialogView until OK
                        // writes it out.
                        builder.create().show();

                        return true;
                    }
                });

            // The key here is the string resource newVersionTitle, the same resource used as the
            // dialog title.
            Preference newPref = findPreference(getResources().getString(R.string.newVersionTitle));
            if (newPref != null)
                newPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        // Plain information dialog. Unlike the intro and about dialogs, its
                        // message links are not made clickable, because no movement method is set.
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                        builder.setIcon(R.mipmap.ic_launcher)
                                .setTitle(getResources().getString(R.string.newVersionTitle))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setMessage(Html.fromHtml(getResources().getString(R.string.newVersionMessage)));

                        builder.create().show();

                        return true;
                    }
                });

            // Opens the app's store page, first through the market: scheme so an installed store
            // app handles it, then through the https page in a browser.
            Preference ratePref = findPreference(getResources().getString(R.string.pref_rate_button));
            if (ratePref != null)
                ratePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        // Start google play for rating the app.
                        final String appPackageName = "com.tortanor.gameoflife";
                        // The same Intent object is reused; only its data URI changes between the
                        // two attempts.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + appPackageName));
                        // MyStartActivity returns false when nothing on the device can handle the
                        // URI. Only then is the web URL tried. If that also fails, a long toast
                        // explains that no store is reachable.
                        if (!MyStartActivity(intent)) {
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                            if (!MyStartActivity(intent)) {
                                Toast.makeText(currentActivity, currentActivity.getResources()
                                        .getString(R.string.no_google_play), Toast.LENGTH_LONG).show();
                            }
                        }

                        return true;
                    }
                });

            // Sends mail through ACTION_SENDTO with a mailto: URI, so only email apps match, not
            // general sharing targets.
            Preference emailPref = findPreference(getResources().getString(R.string.pref_email_button));
            if (emailPref != null)
                emailPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@mail.example"));
                        // With no email client installed the start fails and the user gets a toast
                        // instead of an exception.
                        if (!MyStartActivity(intent)) {
                            Toast.makeText(currentActivity, currentActivity.getResources()
                                    .getString(R.string.no_email_app), Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });

            // Opens DonationsActivity inside this app. It uses the fragment's startActivity
            // directly, not the guarded helper, since an explicit in-app component is the target.
            Preference donatePref = findPreference(getResources().getString(R.string.pref_donate_button));
            if (donatePref != null)
                donatePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        startActivity(new Intent(currentActivity, DonationsActivity.class));

                        return true;
                    }
                });

            // Builds the about text around the installed version name, read at click time from the
            // PackageManager.
            Preference aboutPref = findPreference(getResources().getString(R.string.pref_about_button));
            if (aboutPref != null)
                aboutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        try {
                            // Flag 0 asks for no extra package details; only versionName is used.
                            String versionName = currentActivity.getPackageManager()
                                    .getPackageInfo(currentActivity.getPackageName(), 0).versionName;
                            String title = getResources().getString(R.string.pref_about_dialog);
                            // Plain concatenation. With a version name of "1.2" the result is the
                            // aboutInfo text, one space, "1.2", then the aboutInfo2 text, and that
                            // whole string is parsed as HTML.
                            String message = getResources().getString(R.string.aboutInfo) + " " + versionName + getResources().getString(R.string.aboutInfo2);

                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                            builder.setIcon(R.mipmap.ic_launcher)
                                    .setTitle(Html.fromHtml(title))
                                    .setMessage(Html.fromHtml(message))
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                            // Same order as the intro dialog: show first, then find the message
                            // TextView and enable link clicks.
                            AlertDialog alert = builder.create();
                            alert.show();
                            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                        } catch (PackageManager.NameNotFoundException e) {
                            String error = e.getMessage();
                        }

                        return true;
                    }
                });
        }

        /**
         * Wraps startActivity so a caller can try an intent and fall back on failure. It returns
         * true once the activity start was handed to the system and false when no activity
         * matches. Other exceptions are not caught.
         */
        private boolean MyStartActivity(Intent aIntent) {
            try {
                startActivity(aIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                String error = "SettingsActivity activity not found:" + e;
                return false;
            }
        }

        /**
         * Runs only when the host activity handles configuration changes itself instead of being
         * recreated. In that case it rebuilds a visible colour picker dialog so it can follow the
         * new configuration.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);

            // -- recreate the color picker dialog after a configuration change

            if (ColorPreference.mDialog != null && ColorPreference.mDialog.isShowing()) {
                // The old dialog is dismissed before the preference builds a replacement, so two
                // pickers are never on screen at once. mPref is the key that findPreference uses
                // to get the owning ColorPreference back.
                ColorPreference.mDialog.dismiss();

                ColorPreference colorPref = (ColorPreference) findPreference(ColorPreference.mPref);
                colorPref.createColorWheelPickerDialog();
            }
        }

        /**
         * Prepares the rules editor view. It loads each stored survive_N and born_N flag into
         * checkbox N of the matching row, then wires the preset spinner so choosing a named rule
         * overwrites all eighteen boxes. The boxes are final locals because the anonymous listener
         * captures them. The keys and checkbox ids must stay in step with saveSelectedRules, or
         * what the editor shows and what it saves would refer to different flags.
         */
        private void setDialogViewsAndActions(final View dialogView) {
            // Spinner element
            final Spinner spinner = (Spinner) dialogView.findViewById(R.id.predefined_rules_spinner);

            // Rules checkboxes
            final CheckBox survive0 = (CheckBox) dialogView.findViewById(R.id.survive_0);
            // Ids survive_0 to survive_8 and born_0 to born_8 index the neighbour count from 0 to
            // 8, so each row has exactly nine boxes.
            final CheckBox survive1 = (CheckBox) dialogView.findViewById(R.id.survive_1);
            final CheckBox survive2 = (CheckBox) dialogView.findViewById(R.id.survive_2);
            final CheckBox survive3 = (CheckBox) dialogView.findViewById(R.id.survive_3);
            final CheckBox survive4 = (CheckBox) dialogView.findViewById(R.id.survive_4);
            final CheckBox survive5 = (CheckBox) dialogView.findViewById(R.id.survive_5);
            final CheckBox survive6 = (CheckBox) dialogView.findViewById(R.id.survive_6);
            final CheckBox survive7 = (CheckBox) dialogView.findViewById(R.id.survive_7);
            final CheckBox survive8 = (CheckBox) dialogView.findViewById(R.id.survive_8);
            final CheckBox born0 = (CheckBox) dialogView.findViewById(R.id.born_0);
            final CheckBox born1 = (CheckBox) dialogView.findViewById(R.id.born_1);
            final CheckBox born2 = (CheckBox) dialogView.findViewById(R.id.born_2);
            final CheckBox born3 = (CheckBox) dialogView.findViewById(R.id.born_3);
            final CheckBox born4 = (CheckBox) dialogView.findViewById(R.id.born_4);
            final CheckBox born5 = (CheckBox) dialogView.findViewById(R.id.born_5);
            final CheckBox born6 = (CheckBox) dialogView.findViewById(R.id.born_6);
            final CheckBox born7 = (CheckBox) dialogView.findViewById(R.id.born_7);
            final CheckBox born8 = (CheckBox) dialogView.findViewById(R.id.born_8);

            // get the preferences object
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(currentActivity);

            // get the preferences data
            boolean rule_survive_0 = preferences.getBoolean("survive_0", false);
            boolean rule_survive_1 = preferences.getBoolean("survive_1", false);
            // These defaults apply only when a key has never been written. Only survive_2,
            // survive_3 and born_3 default to true, which is the same rule setDefaultRules stores,
            // so a fresh install shows the standard rule.
            boolean rule_survive_2 = preferences.getBoolean("survive_2", true);
            boolean rule_survive_3 = preferences.getBoolean("survive_3", true);
            boolean rule_survive_4 = preferences.getBoolean("survive_4", false);
            boolean rule_survive_5 = preferences.getBoolean("survive_5", false);
            boolean rule_survive_6 = preferences.getBoolean("survive_6", false);
            boolean rule_survive_7 = preferences.getBoolean("survive_7", false);
            boolean rule_survive_8 = preferences.getBoolean("survive_8", false);
            boolean rule_born_0 = preferences.getBoolean("born_0", false);
            boolean rule_born_1 = preferences.getBoolean("born_1", false);
            boolean rule_born_2 = preferences.getBoolean("born_2", false);
            boolean rule_born_3 = preferences.getBoolean("born_3", true);
            boolean rule_born_4 = preferences.getBoolean("born_4", false);
            boolean rule_born_5 = preferences.getBoolean("born_5", false);
            boolean rule_born_6 = preferences.getBoolean("born_6", false);
            boolean rule_born_7 = preferences.getBoolean("born_7", false);
            boolean rule_born_8 = preferences.getBoolean("born_8", false);

            // checks the stored rules as active
            survive0.setChecked(rule_survive_0);
            // Setting the boxes here, before the spinner gets its adapter, gives the starting
            // state. A later preset selection can overwrite it, but only for names that match a
            // branch below.
            survive1.setChecked(rule_survive_1);
            survive2.setChecked(rule_survive_2);
            survive3.setChecked(rule_survive_3);
            survive4.setChecked(rule_survive_4);
            survive5.setChecked(rule_survive_5);
            survive6.setChecked(rule_survive_6);
            survive7.setChecked(rule_survive_7);
            survive8.setChecked(rule_survive_8);
            born0.setChecked(rule_born_0);
            born1.setChecked(rule_born_1);
            born2.setChecked(rule_born_2);
            born3.setChecked(rule_born_3);
            born4.setChecked(rule_born_4);
            born5.setChecked(rule_born_5);
            born6.setChecked(rule_born_6);
            born7.setChecked(rule_born_7);
            born8.setChecked(rule_born_8);

            // --- Spinner element - to show predefined rules ---

            // string array with predefined rules
            final List <String> predefinedRules = Arrays.asList(getResources().getStringArray(R.array.predefined_rules));

            // The preset names come from R.array.predefined_rules through Arrays.asList, which
            // gives a fixed-size list used only for lookup by position. The anonymous subclass
            // changes only the drop-down rows; the collapsed spinner still shows entry 0 through
            // the normal getView.
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(currentActivity, android.R.layout.simple_spinner_item, predefinedRules){
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View mView;
                    // Entry 0 is shown as the spinner's closed text but cannot be picked from the
                    // open list: it gets a zero-height, GONE TextView, so the list appears to
                    // start at entry 1.
                    if (position == 0) {
                        // hide the first entry in the drop-down list
                        TextView textView = new TextView(getContext());
                        textView.setHeight(0);
                        textView.setVisibility(View.GONE);
                        mView = textView;
                    }
                    else {
                        // null is passed instead of convertView so a recycled row is never reused
                        // here. Otherwise the hidden zero-height view from position 0 could come
                        // back as the view for a real preset and that preset would disappear.
                        mView = super.getDropDownView(position, null, parent);
                    }

                    // Disable scroll bar
                    parent.setVerticalScrollBarEnabled(false);

                    return mView;
                }
            };
            // The drop-down layout is separate from simple_spinner_item, which styles only the
            // collapsed view.
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Once the adapter is set, the spinner selects position 0 by default. Any selection
            // whose text matches none of the names below leaves the boxes as they were loaded.
            spinner.setAdapter(spinnerArrayAdapter);

            // Matching is done on the exact display text from the string array, so each name below
            // must equal its array entry character for character. An entry that is renamed or
            // translated stops applying its preset, with no error. Every branch sets all eighteen
            // boxes, so nothing from an earlier preset or manual edit is left behind.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (predefinedRules.get(position).equals("2x2 (chaotic)")) {
                        // In the usual B/S (born/survive) notation this block is B36/S125: survive
                        // on 1, 2 or 5 neighbours, born on 3 or 6.
                        survive0.setChecked(false);
                        survive1.setChecked(true);
                        survive2.setChecked(true);
                        survive3.setChecked(false);
                        survive4.setChecked(false);
                        survive5.setChecked(true);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(true);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("34 Life (exploding)")) {
                        // B34/S34: survive on 3 or 4, and born on the same two counts.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(false);
                        survive3.setChecked(true);
                        survive4.setChecked(true);
                        survive5.setChecked(false);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(true);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Amoeba (chaotic)")) {
                        // B357/S1358: survive on 1, 3, 5 or 8, born on 3, 5 or 7.
                        survive0.setChecked(false);
                        survive1.setChecked(true);
                        survive2.setChecked(false);
                        survive3.setChecked(true);
                        survive4.setChecked(false);
                        survive5.setChecked(true);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(true);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(true);
                        born6.setChecked(false);
                        born7.setChecked(true);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Assimilation (stable)")) {
                        // B345/S4567: survive on 4 to 7, born on 3 to 5.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(false);
                        survive3.setChecked(false);
                        survive4.setChecked(true);
                        survive5.setChecked(true);
                        survive6.setChecked(true);
                        survive7.setChecked(true);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(true);
                        born5.setChecked(true);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Coagulations (exploding)")) {
                        // B378/S235678: survive on 2, 3 and 5 to 8, born on 3, 7 or 8.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(true);
                        survive3.setChecked(true);
                        survive4.setChecked(false);
                        survive5.setChecked(true);
                        survive6.setChecked(true);
                        survive7.setChecked(true);
                        survive8.setChecked(true);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(true);
                        born8.setChecked(true);
                    }
                    else if (predefinedRules.get(position).equals("Conway's Life (chaotic)")) {
                        // B3/S23, the same set setDefaultRules stores and the getBoolean defaults
                        // produce.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(true);
                        survive3.setChecked(true);
                        survive4.setChecked(false);
                        survive5.setChecked(false);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Coral (exploding)")) {
                        // B3/S45678: survive on any count from 4 to 8, born only on 3.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(false);
                        survive3.setChecked(false);
                        survive4.setChecked(true);
                        survive5.setChecked(true);
                        survive6.setChecked(true);
                        survive7.setChecked(true);
                        survive8.setChecked(true);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Day & Night (stable)")) {
                        // B3678/S34678: the born and survive rows share 3, 6, 7 and 8, and survive
                        // adds 4.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(false);
                        survive3.setChecked(true);
                        survive4.setChecked(true);
                        survive5.setChecked(false);
                        survive6.setChecked(true);
                        survive7.setChecked(true);
                        survive8.setChecked(true);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(true);
                        born7.setChecked(true);
                        born8.setChecked(true);
                    }
                    else if (predefinedRules.get(position).equals("Diamoeba (chaotic)")) {
                        // B35678/S5678: survive on 5 to 8, born on 3 and on 5 to 8.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(false);
                        survive3.setChecked(false);
                        survive4.setChecked(false);
                        survive5.setChecked(true);
                        survive6.setChecked(true);
                        survive7.setChecked(true);
                        survive8.setChecked(true);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(true);
                        born6.setChecked(true);
                        born7.setChecked(true);
                        born8.setChecked(true);
                    }
                    else if (predefinedRules.get(position).equals("Flakes (expanding)")) {
                        // B3/S012345678: every survive box is ticked, so a live cell survives on
                        // any count from 0 to 8 and only births change the pattern.
                        survive0.setChecked(true);
                        survive1.setChecked(true);
                        survive2.setChecked(true);
                        survive3.setChecked(true);
                        survive4.setChecked(true);
                        survive5.setChecked(true);
                        survive6.setChecked(true);
                        survive7.setChecked(true);
                        survive8.setChecked(true);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Gnarl (exploding)")) {
                        // B1/S1: one box per row, neighbour count 1 for both survival and birth.
                        survive0.setChecked(false);
                        survive1.setChecked(true);
                        survive2.setChecked(false);
                        survive3.setChecked(false);
                        survive4.setChecked(false);
                        survive5.setChecked(false);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(true);
                        born2.setChecked(false);
                        born3.setChecked(false);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("HighLife (chaotic)")) {
                        // B36/S23: the standard survive row, plus birth on 6 as well as 3.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(true);
                        survive3.setChecked(true);
                        survive4.setChecked(false);
                        survive5.setChecked(false);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(true);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("InverseLife (chaotic)")) {
                        // B0123478/S34678: born on 0 to 4, 7 or 8, and survive on 3, 4 and 6 to 8.
                        // It is the only preset with born_0 ticked.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(false);
                        survive3.setChecked(true);
                        survive4.setChecked(true);
                        survive5.setChecked(false);
                        survive6.setChecked(true);
                        survive7.setChecked(true);
                        survive8.setChecked(true);

                        born0.setChecked(true);
                        born1.setChecked(true);
                        born2.setChecked(true);
                        born3.setChecked(true);
                        born4.setChecked(true);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(true);
                        born8.setChecked(true);
                    }
                    else if (predefinedRules.get(position).equals("Long life (stable)")) {
                        // B345/S5: survive only on 5, born on 3, 4 or 5.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(false);
                        survive3.setChecked(false);
                        survive4.setChecked(false);
                        survive5.setChecked(true);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(true);
                        born5.setChecked(true);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Maze (exploding)")) {
                        // B3/S12345: survive on 1 to 5, born on 3.
                        survive0.setChecked(false);
                        survive1.setChecked(true);
                        survive2.setChecked(true);
                        survive3.setChecked(true);
                        survive4.setChecked(true);
                        survive5.setChecked(true);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Mazectric (exploding)")) {
                        // B3/S1234: the same as the Maze preset except that survive_5 is cleared.
                        survive0.setChecked(false);
                        survive1.setChecked(true);
                        survive2.setChecked(true);
                        survive3.setChecked(true);
                        survive4.setChecked(true);
                        survive5.setChecked(false);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Move (stable)")) {
                        // B368/S245: survive on 2, 4 or 5, born on 3, 6 or 8.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(true);
                        survive3.setChecked(false);
                        survive4.setChecked(true);
                        survive5.setChecked(true);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(true);
                        born7.setChecked(false);
                        born8.setChecked(true);
                    }
                    else if (predefinedRules.get(position).equals("Pseudo life (chaotic)")) {
                        // B357/S238: survive on 2, 3 or 8, born on 3, 5 or 7.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(true);
                        survive3.setChecked(true);
                        survive4.setChecked(false);
                        survive5.setChecked(false);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(true);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(true);
                        born6.setChecked(false);
                        born7.setChecked(true);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Replicator (exploding)")) {
                        // B1357/S1357: both rows tick the odd counts 1, 3, 5 and 7.
                        survive0.setChecked(false);
                        survive1.setChecked(true);
                        survive2.setChecked(false);
                        survive3.setChecked(true);
                        survive4.setChecked(false);
                        survive5.setChecked(true);
                        survive6.setChecked(false);
                        survive7.setChecked(true);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(true);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(true);
                        born6.setChecked(false);
                        born7.setChecked(true);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Seeds (exploding)")) {
                        // B2/S: no survive box is ticked, so a live cell never stays alive; only
                        // birth on 2 is set.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(false);
                        survive3.setChecked(false);
                        survive4.setChecked(false);
                        survive5.setChecked(false);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(true);
                        born3.setChecked(false);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Serviettes (exploding)")) {
                        // B234/S: again no survival, with birth on 2, 3 or 4.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(false);
                        survive3.setChecked(false);
                        survive4.setChecked(false);
                        survive5.setChecked(false);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(true);
                        born3.setChecked(true);
                        born4.setChecked(true);
                        born5.setChecked(false);
                        born6.setChecked(false);
                        born7.setChecked(false);
                        born8.setChecked(false);
                    }
                    else if (predefinedRules.get(position).equals("Stains (stable)")) {
                        // B3678/S235678: survive on 2, 3 and 5 to 8, born on 3 and 6 to 8.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(true);
                        survive3.setChecked(true);
                        survive4.setChecked(false);
                        survive5.setChecked(true);
                        survive6.setChecked(true);
                        survive7.setChecked(true);
                        survive8.setChecked(true);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(true);
                        born4.setChecked(false);
                        born5.setChecked(false);
                        born6.setChecked(true);
                        born7.setChecked(true);
                        born8.setChecked(true);
                    }
                    else if (predefinedRules.get(position).equals("WalledCities (stable)")) {
                        // B45678/S2345: survive on 2 to 5, born on 4 to 8; born_3 is cleared,
                        // unlike most other presets.
                        survive0.setChecked(false);
                        survive1.setChecked(false);
                        survive2.setChecked(true);
                        survive3.setChecked(true);
                        survive4.setChecked(true);
                        survive5.setChecked(true);
                        survive6.setChecked(false);
                        survive7.setChecked(false);
                        survive8.setChecked(false);

                        born0.setChecked(false);
                        born1.setChecked(false);
                        born2.setChecked(false);
                        born3.setChecked(false);
                        born4.setChecked(true);
                        born5.setChecked(true);
                        born6.setChecked(true);
                        born7.setChecked(true);
                        born8.setChecked(true);
                    }
                }

                // Required by the interface. Losing the selection leaves the boxes unchanged.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /**
         * Copies each checkbox state into its preference key. dialogView must be the view filled
         * by setDialogViewsAndActions, because the boxes are found again by the same ids. All
         * eighteen keys are written on every save, even for boxes the user never touched.
         */
        private void saveSelectedRules(final View dialogView) {
            // Rules checkboxes
            final CheckBox survive0 = (CheckBox) dialogView.findViewById(R.id.survive_0);
            final CheckBox survive1 = (CheckBox) dialogView.findViewById(R.id.survive_1);
            final CheckBox survive2 = (CheckBox) dialogView.findViewById(R.id.survive_2);
            final CheckBox survive3 = (CheckBox) dialogView.findViewById(R.id.survive_3);
            final CheckBox survive4 = (CheckBox) dialogView.findViewById(R.id.survive_4);
            final CheckBox survive5 = (CheckBox) dialogView.findViewById(R.id.survive_5);
            final CheckBox survive6 = (CheckBox) dialogView.findViewById(R.id.survive_6);
            final CheckBox survive7 = (CheckBox) dialogView.findViewById(R.id.survive_7);
            final CheckBox survive8 = (CheckBox) dialogView.findViewById(R.id.survive_8);
            final CheckBox born0 = (CheckBox) dialogView.findViewById(R.id.born_0);
            final CheckBox born1 = (CheckBox) dialogView.findViewById(R.id.born_1);
            final CheckBox born2 = (CheckBox) dialogView.findViewById(R.id.born_2);
            final CheckBox born3 = (CheckBox) dialogView.findViewById(R.id.born_3);
            final CheckBox born4 = (CheckBox) dialogView.findViewById(R.id.born_4);
            final CheckBox born5 = (CheckBox) dialogView.findViewById(R.id.born_5);
            final CheckBox born6 = (CheckBox) dialogView.findViewById(R.id.born_6);
            final CheckBox born7 = (CheckBox) dialogView.findViewById(R.id.born_7);
            final CheckBox born8 = (CheckBox) dialogView.findViewById(R.id.born_8);

            // Every put goes into one editor and is committed by a single apply. Other readers
            // therefore see either the old rule or the whole new one, never a mix. apply updates
            // the in-memory values right away and writes to disk in the background.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(currentActivity).edit();

            // put rules values into the preferences
            editor.putBoolean("survive_0", survive0.isChecked());
            editor.putBoolean("survive_1", survive1.isChecked());
            editor.putBoolean("survive_2", survive2.isChecked());
            editor.putBoolean("survive_3", survive3.isChecked());
            editor.putBoolean("survive_4", survive4.isChecked());
            editor.putBoolean("survive_5", survive5.isChecked());
            editor.putBoolean("survive_6", survive6.isChecked());
            editor.putBoolean("survive_7", survive7.isChecked());
            editor.putBoolean("survive_8", survive8.isChecked());
            editor.putBoolean("born_0", born0.isChecked());
            editor.putBoolean("born_1", born1.isChecked());
            editor.putBoolean("born_2", born2.isChecked());
            editor.putBoolean("born_3", born3.isChecked());
            editor.putBoolean("born_4", born4.isChecked());
            editor.putBoolean("born_5", born5.isChecked());
            editor.putBoolean("born_6", born6.isChecked());
            editor.putBoolean("born_7", born7.isChecked());
            editor.putBoolean("born_8", born8.isChecked());

            // save the preferences
            editor.apply();
        }

        /**
         * Resets the stored rule to the standard set, survive on 2 or 3 and born on 3, without
         * touching any open dialog's checkboxes. Like saveSelectedRules, it writes all eighteen
         * keys, so no value from an earlier custom rule survives.
         */
        private void setDefaultRules() {
            // Uses the same default SharedPreferences file that setDialogViewsAndActions reads, so
            // the next time the editor opens it shows these values.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(currentActivity).edit();

            // put Conway's Life rules as default
            editor.putBoolean("survive_0", false);
            // Only survive_2, survive_3 and born_3 are set to true below. This matches the
            // Conway's Life preset and the getBoolean defaults, so the three places agree on a
            // single default rule.
            editor.putBoolean("survive_1", false);
            editor.putBoolean("survive_2", true);
            editor.putBoolean("survive_3", true);
            editor.putBoolean("survive_4", false);
            editor.putBoolean("survive_5", false);
            editor.putBoolean("survive_6", false);
            editor.putBoolean("survive_7", false);
            editor.putBoolean("survive_8", false);
            editor.putBoolean("born_0", false);
            editor.putBoolean("born_1", false);
            editor.putBoolean("born_2", false);
            editor.putBoolean("born_3", true);
            editor.putBoolean("born_4", false);
            editor.putBoolean("born_5", false);
            editor.putBoolean("born_6", false);
            editor.putBoolean("born_7", false);
            editor.putBoolean("born_8", false);

            // save the preferences
            editor.apply();
        }
    }
}
