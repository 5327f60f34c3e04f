package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.TeamDeviceListFragment;

/**
 * The devices bound to the tables, for TeamDevicePagerFragment. One page a room: roomType 0 is the open room, 1 the closed room.
 */
public class TeamDevicePagerAdapter extends FragmentPagerAdapter {

    public TeamDevicePagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return TeamDeviceListFragment.newInstance(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Open Room" : "Closed Room";
    }

    @Override
    public int getCount() {
        return 2;
    }
}
