/*
 * Loads every stored pattern on a background task and shows them in a list, with a spinner in
 * place of the list until the load finishes. The order is fixed: the framework calls onCreateView
 * to inflate the layout, then onActivityCreated finds the views, shows the spinner, starts the
 * load and wires the listeners. The load fills the list only if the fragment is still added when
 * it completes. Deleting a pattern removes its database record and its ".rle" file, asks the
 * hosting ListPatternsActivity to refresh its lists, and clears the "pattern" preference when it
 * names the deleted pattern.
 */
package com.tortanor.gameoflife;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.life.SectionedItemAdapter;
import app.life.RowItem;
import app.life.PatternDatabase;

import java.util.List;

/**
 * Lists every stored pattern. Tapping one returns its subtitle to the calling activity and closes
 * it. Long-pressing one offers to delete it.
 */
public class AllFragment extends Fragment {
    /**
     * Null until onActivityCreated runs, and showProgress reads it, so showProgress must not run
     * earlier.
     */
    public ListView patternList;
    public SectionedItemAdapter patternAdapter;
    public List<RowItem> patterns;
    /**
     * Created on the first background load if still null, then kept and reused by the long-press
     * delete.
     */
    public PatternDatabase patternStore;
    public View progressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_patterns_all, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        patternList = (ListView) getView().findViewById(R.id.listAll);
        progressView = getView().findViewById(R.id.progressView);


        // The spinner goes up before the task starts, so the list never shows empty while loading.
        showProgress(true);
        // Taken now: the fragment may be detached before the load runs.
        final Activity activity = getActivity();

        AsyncTask<Void, Void, Boolean> loadPatterns = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... args) {
                if (patternStore == null)
                    patternStore = new PatternDatabase(activity);

                // Written on the worker thread and read in onPostExecute on the UI thread;
                // AsyncTask runs onPostExecute only after doInBackground returns, so the list is
                // complete by then.
                patterns = patternStore.getAllPatterns();

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A fragment left while loading is no longer attached and fills nothing.
                if (!isAdded()) return;
                patternAdapter = new SectionedItemAdapter(getActivity(), patterns);
                patternList.setAdapter(patternAdapter);
                showProgress(false);
            }
        };
        loadPatterns.execute();
        // The fragment itself is registered as the context-menu listener for the list.
        patternList.setOnCreateContextMenuListener(this);

        patternList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row the list shows at that position.
                RowItem clickedItem = (RowItem) parent.getItemAtPosition(position);

                Intent intent = new Intent();
                // subtitle is the value handed back, and it also names the pattern's file
                // (subtitle + ".rle").
                intent.putExtra("PATTERN", clickedItem.subtitle);
                // The caller reads the "PATTERN" extra from this RESULT_OK intent once finish
                // closes the host activity.
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        patternList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final RowItem item = (RowItem) parent.getItemAtPosition(position);
                new AlertDialog.Builder(getContext()).setTitle(getResources().getString(R.string.delete_pattern)).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order: database row first, then the stored file, then the lists are
                        // refreshed so no list still shows the deleted row.
                        patternStore.deletePattern(item);
                        getContext().deleteFile(item.subtitle + ".rle");
                        ((ListPatternsActivity) getActivity()).refreshAdapters();
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // The "pattern" preference holds the subtitle of the chosen pattern; if a
                        // user deletes "glider" while "glider" is stored, the key is cleared so it
                        // names no missing file.
                        String prefsPattern = prefs.getString("pattern", null);
                        if (prefsPattern != null && prefsPattern.equals(item.subtitle)) {
                            SharedPreferences.Editor ed = prefs.edit();
                            // Putting null into a SharedPreferences editor removes the key.
                            ed.putString("pattern", null);
                            ed.apply();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setMessage(getResources().getString(R.string.delete_pattern_name) + " " + item.title + "?").create().show();
                // Returning true consumes the long press, so the tap handler does not also run and
                // close the activity.
                return true;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // Fades the progress spinner in and the list out, or the other way round.
        int shortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when the fade ends, so the final state holds once
        // the animation is over.
        patternList.setVisibility(show ? View.GONE : View.VISIBLE);
        patternList.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                patternList.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The spinner mirrors the list: visible exactly when the list is hidden.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime)
                .alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE
                        : View.GONE);
            }
        });
    }
}
