/*
 * Gives the pattern list pager a fixed count of two pages; getItem builds a new fragment on each
 * call, and any position other than 0, even an out-of-range one, yields FavoritesFragment.
 */
package app.life;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tortanor.gameoflife.AllFragment;
import com.tortanor.gameoflife.FavoritesFragment;

public class PatternPagerAdapter extends FragmentPagerAdapter {
  /**
   * Pages of the pattern list: AllFragment at 0, FavoritesFragment at 1.
   */
  public PatternPagerAdapter(FragmentManager parent) {
    super(parent);
  }

  @Override
  public Fragment getItem(int position) {
    return position == 0 ? new AllFragment() : new FavoritesFragment();
  }

  @Override
  public int getCount() {
    return 2;
  }
}
