/*
 * Builds report tab pages from a list of titles and keeps the created fragments in a list parallel
 * to the titles. The constructor creates every fragment up front, and getItem hands them out by
 * position. setPrimaryItem records the page currently shown, so callers can reach it through
 * getCurrentFragment. refreshFragments asks every page to reload, and getItemPosition makes the
 * pager drop and re-add pages whenever the data set changes.
 */
package com.melromex.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.ReportListFragment;
import com.melromex.fragment.ReportListFragment2;
import com.melromex.fragment.ReportsFragment;

import java.util.ArrayList;
import java.util.List;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {

  private List<String> titles;
  /**
   * Filled once in the constructor with one fragment per title, in the same order, so getItem(i)
   * matches getPageTitle(i).
   */
  private List<BaseFragment> fragments = new ArrayList<>();
  /**
   * Null until the pager first calls setPrimaryItem.
   */
  private BaseFragment currentFragment;

  public TabsPagerAdapter(FragmentManager fm, List<String> titles, ReportsFragment reportsFragment) {
    super(fm);
    this.titles = titles;
    for (String title : titles) {
      // The comparison ignores case, so "Template" and "TEMPLATE" also get a ReportListFragment.
      // Every other title gets a ReportListFragment2 tied to that title and to the parent
      // ReportsFragment.
      if (title.equalsIgnoreCase("template")) {
        fragments.add(ReportListFragment.newInstance());
      } else {
        fragments.add(ReportListFragment2.newInstance(title, reportsFragment));
      }
    }
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  @Override
  public int getCount() {
    return titles.size();
  }

  @Override
  public Fragment getItem(int position) {
    // Returns the fragment built in the constructor rather than creating a new one.
    return fragments.get(position);
  }

  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    // The pager passes the object it is showing; the cast assumes every page is a BaseFragment,
    // which holds because only BaseFragments are added.
    if (getCurrentFragment() != object) {
      currentFragment = ((BaseFragment) object);
    }
    super.setPrimaryItem(container, position, object);
  }

  public BaseFragment getCurrentFragment() {
    return currentFragment;
  }

  public void refreshFragments() {
    // Every fragment in the list is asked to reload, including pages that are not on screen.
    for (BaseFragment fragment : fragments) {
      fragment.refreshIfConnected();
    }
  }

  /**
   * Because super is not called, fragment states saved by FragmentStatePagerAdapter are not
   * reattached to the pager.
   */
  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
    // Saved state is ignored.
  }

  /**
   * Returning this for every page makes the pager discard all pages on each data change and ask
   * getItem for them again.
   */
  @Override
  public int getItemPosition(Object object) {
    // PagerAdapter.POSITION_NONE
    return -2;
  }

}
