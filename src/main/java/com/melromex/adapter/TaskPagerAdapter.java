/*
 * Supplies two fixed fragment pages to a pager, a call log list at position 0 and a white list at
 * 1, with titles from the list it is given. It records whichever page the pager marks as primary
 * and exposes it through getCurrentFragment. Every page is reported as changed, so a data-change
 * notice makes the pager recreate its pages.
 */
package com.melromex.adapter;

import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melromex.fragment.BaseFragment;
import com.melromex.fragment.calls.CallLogListFragment;
import com.melromex.fragment.calls.WhiteListFragment;

import java.util.ArrayList;
import java.util.List;

public class TaskPagerAdapter extends FragmentStatePagerAdapter {

  private List<String> titles = new ArrayList<>();
  private BaseFragment currentFragment;

  /**
   * Taken from the title count at construction, so later changes to the titles list do not alter
   * the page count.
   */
  private int count;

  public TaskPagerAdapter(FragmentManager fm, List<String> titles) {
    super(fm);
    this.titles = titles;
    this.count = titles.size();
  }


  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }


  /**
   * Every page must extend BaseFragment for this cast. The field stays null until the pager sets
   * its first primary page.
   */
  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    if (getCurrentFragment() != object) {
      currentFragment = ((BaseFragment) object);
    }
    super.setPrimaryItem(container, position, object);
  }

  /**
   * Get the current fragment
   */
  public BaseFragment getCurrentFragment() {
    return currentFragment;
  }


  @Override
  public int getCount() {
    return count;
  }

  /**
   * Positions other than 0 and 1 produce no fragment, so the title count should stay at two or
   * fewer.
   */
  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return new CallLogListFragment();
      case 1:
        return new WhiteListFragment();
    }
    return null;
  }
  @Override
  public int getItemPosition(Object object) {
    // -2: every page counts as changed, so pages are rebuilt on refresh
    return -2;
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {

  }
}
