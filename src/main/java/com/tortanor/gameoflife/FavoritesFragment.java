/*
 * Shows the user's favorite patterns in a list, loading them from a PatternDatabase on a
 * background thread while setLoading swaps the list for a progress view. A tap returns the row's
 * subtitle to the starting activity as the "PATTERN" extra and finishes it. A long press asks to
 * delete the pattern: its database entry, its ".rle" file and, if it matches, the saved "pattern"
 * preference. onActivityCreated wires all of this once the layout from onCreateView exists, and
 * setLoading needs listView and progressView to have been found first.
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

public class FavoritesFragment extends Fragment {

    /**
     * Set by the background load and read afterwards on the main thread in onPostExecute.
     */
    public List<RowItem> patterns;
    public ListView listView;
    public View progressView;
    public SectionedItemAdapter adapter;
    /**
     * Created lazily in the background load and reused if this instance already has one; the
     * delete action is reached only through list rows, which exist only after that load has set
     * it.
     */
    public PatternDatabase patternStore;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FavoritesFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_patterns_fav, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (ListView)getView().findViewById(R.id.listFav);
        progressView = getView().findViewById(R.id.progressView);
        // Hides the list and shows the progress view before the load starts, so an empty list is
        // never shown.
        setLoading(true);
        // Taken now: the fragment may be detached before the load runs.
        final Activity activity = getActivity();

        (new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params) {
                if(patternStore == null) {
                    patternStore = new PatternDatabase(activity);
                }
                patterns = patternStore.getFavorites();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // This runs on the main thread, so the list is filled only after loading has
                // finished, and only while the fragment is still attached.
                if (!isAdded()) return;
                adapter = new SectionedItemAdapter(getActivity(), patterns);
                listView.setAdapter(adapter);
                setLoading(false);
            }

        }).execute();

        listView.setOnCreateContextMenuListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The subtitle acts as the pattern's key: it is returned to the caller, names the
                // file, and is compared with the saved preference.
                RowItem item = (RowItem) parent.getItemAtPosition(position);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("PATTERN", item.subtitle);
                // Hands the subtitle back to whichever activity started this one, then closes this
                // screen.
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                           int position, long id) {

                final RowItem item = (RowItem) parent.getItemAtPosition(position);

                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(getResources().getString(R.string.delete_pattern))

                    .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The database entry is deleted first, then the file named from the
                            // subtitle (subtitle "glider" removes "glider.rle"), then the hosting
                            // activity, which must be a ListPatternsActivity for the cast to
                            // succeed, refreshes its lists.
                            patternStore.deletePattern(item);
                            getContext().deleteFile(item.subtitle + ".rle");

                            ((ListPatternsActivity)getActivity()).refreshAdapters();

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
                            String currentpattern = settings.getString("pattern", null);

                            // The saved pattern is cleared only when it names the deleted one, so
                            // the preference never points at a removed file; putting null removes
                            // the key.
                            if(currentpattern != null && currentpattern.equals(item.subtitle)) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("pattern", null);
                                editor.apply();
                            }

                            dialog.dismiss();
                        }

                    })

                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })

                    .setMessage(getResources().getString(R.string.delete_pattern_name) + " " + item.title + "?")

                    .create();

                alertDialog.show();
                // Returning true consumes the long press, so the tap listener does not also fire
                // and finish the activity.
                return true;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void setLoading(boolean loading){
        // Both fades use the platform's short animation duration.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once so the list disappears or appears immediately, and it is set
        // again when the alpha fade ends.
        listView.setVisibility(loading ? View.GONE : View.VISIBLE);
        listView.animate().setDuration(shortAnimTime).alpha(
                loading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        });

        // The progress view mirrors the list: it is visible and fades to opaque while loading, and
        // is gone and fades to transparent otherwise.
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                loading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }
}
