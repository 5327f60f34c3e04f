/*
 * Builds each of the two room pages inherited from RoomPagerAdapter as a TeamTableMonitorFragment
 * given the page position, which that base class titles 0 as the open room and 1 as the closed
 * room.
 */
package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylatra.abdur.bridgepocket.fragment.TeamTableMonitorFragment;

/** The tables of the current round in each room, for TeamTableMonitorActivity. */
public class TeamTableMonitorPagerAdapter extends RoomPagerAdapter {

    public TeamTableMonitorPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return TeamTableMonitorFragment.newInstance(position);
    }
}
