/*
 * Pages score lists by round. Each page is a MyScoreListFragment created from the round string at
 * that position and titled "Round " plus that string, so "3" gives "Round 3". The page count
 * follows the list's size.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.MyScoreListFragment;

import java.util.List;

public class MyScoreRoundAdapter extends FragmentPagerAdapter {

  private List<String> list;

  public MyScoreRoundAdapter(@NonNull FragmentManager fm, List<String> list) {
    super(fm);
    this.list = list;
  }

  @NonNull @Override public Fragment getItem(int position) {
    return MyScoreListFragment.newInstance(list.get(position));
  }

  @Nullable @Override public CharSequence getPageTitle(int position) {
    return "Round " + list.get(position);
  }

  @Override public int getCount() {
    return list.size();
  }
}
