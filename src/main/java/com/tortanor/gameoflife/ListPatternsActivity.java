/*
 * Shows the game's pattern collection as two lists, all patterns and favorites, either as pager
 * pages under action-bar tabs or, when the layout has no pager, as two fragments placed directly
 * in the layout. onCreate opens the pattern database on a background thread, and the other methods
 * read from and write to it through patternStore. Search text filters both lists together, and the
 * star button flips a pattern's favorite flag, saves it and rebuilds the favorites list. The
 * selected tab is saved to default preferences in onStop and restored in onCreate. Each method
 * finds the two fragments by pager tag or by layout id, depending on whether a pager exists.
 */
package com.tortanor.gameoflife;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.life.SectionedItemAdapter;
import app.life.RowItem;
import app.life.PatternDatabase;
import app.life.PatternPagerAdapter;

public class ListPatternsActivity extends AppCompatActivity implements ActionBar.TabListener {

    /**
     * Null when the layout has no pager view, and every method branches on that to choose between
     * tag lookup and id lookup.
     */
    public ViewPager pager;
    public PatternPagerAdapter pagerAdapter;
    public ActionBar actionBar;
    public SharedPreferences preferences;
    /**
     * Assigned inside a background thread started by onCreate, so it stays null until that thread
     * has built the database.
     */
    public PatternDatabase patternStore;
    public SearchView searchView;

    @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_list_patterns);

    // The assignment and the null check share one condition, and it picks the mode: with a pager,
    // tabs and the page listener are set up; without one, only the database is opened.
    if ((pager = (ViewPager) findViewById(R.id.pager)) != null) {
        actionBar = getSupportActionBar();
        // open the pattern database in the background
        new Thread() {
            public void run() {
                patternStore = new PatternDatabase(getBaseContext());
            }
        }.start();
        pagerAdapter = new PatternPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS); // tab navigation mode
        Resources res = getResources();
        // One tab is added per string, and a tab's position is used directly as the pager page
        // index, so position 0 is the all list and 1 the favorites list, as favoriteBtn and the
        // fragment lookups assume.
        String [] tabs = res.getStringArray(R.array.tabs);

        // show tabs
        for (String tabName : tabs) {
            // The action bar selects the first tab added, which calls onTabSelected and moves the
            // pager to page 0.
            actionBar.addTab(actionBar.newTab().setText(tabName).setTabListener(this));
        }
        // restore the last selected tab
        preferences =  PreferenceManager.getDefaultSharedPreferences(this);
        // On first run the key is missing and 0 (the all tab) is used; a saved 1 selects
        // favorites, and onTabSelected then moves the pager to that page.
        actionBar.setSelectedNavigationItem(preferences.getInt("selectedTab", 0));

        // Keeps the tab bar in step with swipes, mirroring onTabSelected, which keeps the pager in
        // step with tab taps.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //do nothing
            }

            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //do nothing
            }
        });
    } else {
        // open the pattern database in the background
        new Thread() {
            public void run() {
                patternStore = new PatternDatabase(getBaseContext());
            }
        }.start();
    }
  }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.patterns, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        // The menu resource must declare the androidx SearchView as this item's action view, or
        // this cast fails.
        searchView = (SearchView) myActionMenuItem.getActionView();

        searchView.setQueryHint(getResources().getString(R.string.search_title));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling, since
                // filtering already happens on each change.
                return false;
            }

            public boolean onQueryTextChange(String query) {
                ViewPager pager = ListPatternsActivity.this.pager;
                AllFragment fragmentAll;
                FavoritesFragment fragmentFav;
                if (pager != null)
                {
                    // Each fragment is found by a tag built from the pager's view id and the
                    // adapter's item id for page 0 (all) or page 1 (favorites).
                    fragmentAll = (AllFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+ListPatternsActivity.this.pagerAdapter.getItemId(0));
                    fragmentFav = (FavoritesFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+ListPatternsActivity.this.pagerAdapter.getItemId(1));
                }
                else
                {
                    fragmentAll = (AllFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentById(R.id.allfragment);
                    fragmentFav = (FavoritesFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentById(R.id.favoritesfragment);
                }

                // Both lists are filtered with the same trimmed text, so "  glider " filters by
                // "glider" and switching tabs shows a matching result.
                fragmentAll.patternAdapter.getFilter().filter(query.trim());
                fragmentFav.adapter.getFilter().filter(query.trim());
                return true;
            }
        });

        myActionMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                ViewPager pager = ListPatternsActivity.this.pager;
                AllFragment fragmentAll;
                FavoritesFragment fragmentFav;
                if (pager != null)
                {
                    fragmentAll = (AllFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+ListPatternsActivity.this.pagerAdapter.getItemId(0));
                    fragmentFav = (FavoritesFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+ListPatternsActivity.this.pagerAdapter.getItemId(1));
                }
                else
                {
                    fragmentAll = (AllFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentById(R.id.allfragment);
                    fragmentFav = (FavoritesFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentById(R.id.favoritesfragment);
                }

                // clear the filters when the search view closes
                fragmentAll.patternAdapter.getFilter().filter("");
                fragmentFav.adapter.getFilter().filter("");
                // Returning true lets the search view collapse.
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the search view expand; false would keep it closed.
                return true;
            }
        });

        return true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Only tab mode has a selected tab to save, and preferences is assigned only in that
        // branch of onCreate.
        if (pager != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("selectedTab", actionBar.getSelectedNavigationIndex());
            // commit writes synchronously, so the index is stored before the stop completes.
            edit.commit();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (pager != null) {
            // The tab position is the page index, so tab 1 shows page 1.
            pager.setCurrentItem(tab.getPosition());
        }
    }

    /**
     * Reloads both lists from the database and attaches fresh adapters, for whichever of the two
     * fragments can be found.
     */
    public void refreshAdapters()
    {
        AllFragment fragmentAll;
        FavoritesFragment fragmentFav;
        if (pager != null)
        {
            fragmentAll = (AllFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+ListPatternsActivity.this.pagerAdapter.getItemId(0));
            fragmentFav = (FavoritesFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+ListPatternsActivity.this.pagerAdapter.getItemId(1));
        }
        else
        {
            fragmentAll = (AllFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentById(R.id.allfragment);
            fragmentFav = (FavoritesFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentById(R.id.favoritesfragment);
        }

        ListView listViewAll = (ListView) findViewById(R.id.listAll);
        ListView listViewFav = (ListView) findViewById(R.id.listFav);

        if (fragmentAll != null) {
            fragmentAll.patternAdapter.notifyDataSetChanged();
            fragmentAll.patterns = patternStore.getAllPatterns();
            // The fragment's adapter field is replaced too, so later filter and favorite calls act
            // on the adapter the ListView shows.
            fragmentAll.patternAdapter = new SectionedItemAdapter(this, fragmentAll.patterns);
            listViewAll.setAdapter(fragmentAll.patternAdapter);
        }

        if (fragmentFav != null) {
            fragmentFav.adapter.notifyDataSetChanged();
            fragmentFav.patterns = patternStore.getFavorites();
            fragmentFav.adapter = new SectionedItemAdapter(this, fragmentFav.patterns);
            listViewFav.setAdapter(fragmentFav.adapter);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // CLEAR_TOP with SINGLE_TOP brings an existing parent activity forward and removes
                // what sits above it, rather than stacking a new copy.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // navigate up to the parent activity
    @Override
    public boolean onSupportNavigateUp()
    {
        // Same up navigation as the home case in onOptionsItemSelected.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NavUtils.navigateUpTo(this, upIntent);
        return true;
    }

    /**
     * Handles a tap on a row's star button, with v being that button; it flips the pattern's
     * favorite flag, saves it and refreshes the lists so the star and favorites membership match
     * the database.
     */
    public void favoriteBtn(View v)
    {
        AllFragment fragmentAll;
        FavoritesFragment fragmentFav;
        ImageButton ib;
        ListView listViewAll;
        ListView listViewFav;
        if (pager != null)
        {
            // In tab mode the selected tab tells which list the tapped button belongs to.
            int cIndex = actionBar.getSelectedNavigationIndex();
            fragmentAll = (AllFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+ListPatternsActivity.this.pagerAdapter.getItemId(0));
            fragmentFav = (FavoritesFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+ListPatternsActivity.this.pagerAdapter.getItemId(1));

            ib = (ImageButton) v;
            listViewAll = (ListView)  findViewById(R.id.listAll);
            listViewFav = (ListView)  findViewById(R.id.listFav);
            switch (cIndex)
            {
                case 0: // all
                {
                    // The button's parent is the row view, and getPositionForView gives that row's
                    // position in the list; visibleItems holds the filtered items, so with three
                    // matches shown, tapping the second row gives pos 1 and visibleItems.get(1).
                    int pos = listViewAll.getPositionForView((View) v.getParent());
                    RowItem rItem = fragmentAll.patternAdapter.visibleItems.get(pos);
                    // A flag of 1 becomes 0, and any other value becomes 1, with the star image
                    // changed to match.
                    if (rItem.favorite == 1)
                    {
                        rItem.favorite = 0;
                        ib.setImageResource(R.drawable.ic_star_off);
                    }
                    else
                    {
                        rItem.favorite = 1;
                        ib.setImageResource(R.drawable.ic_star_on);
                    }
                    // The same RowItem object stays in the all adapter, so notifying is enough for
                    // that list, while the favorites list is rebuilt because its membership
                    // changed.
                    patternStore.updatePattern(rItem);
                    fragmentAll.patternAdapter.notifyDataSetChanged();

                    fragmentFav.patterns = patternStore.getFavorites();
                    fragmentFav.adapter = new SectionedItemAdapter(this, fragmentFav.patterns);
                    break;
                }
                case 1: // favorites
                {
                    // Unstarring here must drop the row from favorites and update its star in the
                    // all list, so both lists are reloaded from the database.
                    int pos = listViewFav.getPositionForView((View) v.getParent());
                    RowItem rItem = fragmentFav.adapter.visibleItems.get(pos);
                    if (rItem.favorite == 1)
                    {
                        rItem.favorite = 0;
                        ib.setImageResource(R.drawable.ic_star_off);
                    }
                    else
                    {
                        rItem.favorite = 1;
                        ib.setImageResource(R.drawable.ic_star_on);
                    }
                    patternStore.updatePattern(rItem);
                    fragmentFav.adapter.notifyDataSetChanged();

                    fragmentAll.patterns = patternStore.getAllPatterns();
                    fragmentAll.patternAdapter = new SectionedItemAdapter(this, fragmentAll.patterns);
                    listViewAll.setAdapter(fragmentAll.patternAdapter);

                    fragmentFav.patterns = patternStore.getFavorites();
                    fragmentFav.adapter = new SectionedItemAdapter(this, fragmentFav.patterns);
                    break;
                }
                default:
                    // Tab indexes other than 0 and 1 return at once, skipping the shared
                    // setAdapter at the end.
                    return;
            }
        }
        else
        {
            fragmentAll = (AllFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentById(R.id.allfragment);
            fragmentFav = (FavoritesFragment) ListPatternsActivity.this.getSupportFragmentManager().findFragmentById(R.id.favoritesfragment);

            ib = (ImageButton) v;
            listViewAll = (ListView) findViewById(R.id.listAll);
            listViewFav = (ListView) findViewById(R.id.listFav);

            View row = (View) v.getParent();
            // Without a pager both lists are on screen, so the list is chosen by checking whether
            // the row's parent is the all list.
            if (((View)row.getParent()).equals(listViewAll))
            {
                // Gets the row's position as in the tab branch, then the same toggle-and-save
                // steps follow.
                int pos = listViewAll.getPositionForView((View) v.getParent());
                RowItem rItem = fragmentAll.patternAdapter.visibleItems.get(pos);
                if (rItem.favorite == 1)
                {
                    rItem.favorite = 0;
                    ib.setImageResource(R.drawable.ic_star_off);
                }
                else
                {
                    rItem.favorite = 1;
                    ib.setImageResource(R.drawable.ic_star_on);
                }
                patternStore.updatePattern(rItem);
                fragmentAll.patternAdapter.notifyDataSetChanged();
                fragmentFav.patterns = patternStore.getFavorites();
                fragmentFav.adapter = new SectionedItemAdapter(this, fragmentFav.patterns);
            }
            else
            {
                int pos = listViewFav.getPositionForView((View) v.getParent());
                RowItem rItem = fragmentFav.adapter.visibleItems.get(pos);
                if (rItem.favorite == 1)
                {
                    rItem.favorite = 0;
                    ib.setImageResource(R.drawable.ic_star_off);
                }
                else
                {
                    rItem.favorite = 1;
                    ib.setImageResource(R.drawable.ic_star_on);
                }
                patternStore.updatePattern(rItem);
                fragmentFav.adapter.notifyDataSetChanged();

                fragmentAll.patterns = patternStore.getAllPatterns();
                fragmentAll.patternAdapter = new SectionedItemAdapter(this, fragmentAll.patterns);
                listViewAll.setAdapter(fragmentAll.patternAdapter);

                fragmentFav.patterns = patternStore.getFavorites();
                fragmentFav.adapter = new SectionedItemAdapter(this, fragmentFav.patterns);
            }
        }
        // Every branch that reaches this line has replaced fragmentFav.adapter, and attaching it
        // here makes the favorites list show the change.
        listViewFav.setAdapter(fragmentFav.adapter);

    }
}
