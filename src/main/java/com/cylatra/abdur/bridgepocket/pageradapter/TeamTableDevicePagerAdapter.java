package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.TeamDevicePagerFragment;
import com.cylatra.abdur.bridgepocket.fragment.TeamTableQRPagerFragment;

/**
 * The two tabs of TeamDeviceListActivity: the table QR stickers and the devices bound to the
 * tables, each split by room in its own pager.
 */
public class TeamTableDevicePagerAdapter extends FragmentPagerAdapter {

    public TeamTableDevicePagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new TeamTableQRPagerFragment() : new TeamDevicePagerFragment();
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Table QR" : "Device";
    }

    @Override
    public int getCount() {
        return 2;
    }
}
