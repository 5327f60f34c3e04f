/*
 * Fills each of the two room pages from RoomPagerAdapter with a TeamDeviceListFragment built for
 * that page's position, so 0 gives the open room and 1 the closed room.
 */
package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylatra.abdur.bridgepocket.fragment.TeamDeviceListFragment;

/** The devices bound to the tables of each room, for TeamDevicePagerFragment. */
public class TeamDevicePagerAdapter extends RoomPagerAdapter {

    public TeamDevicePagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return TeamDeviceListFragment.newInstance(position);
    }
}
