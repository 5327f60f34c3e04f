package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.fragment.DeviceListFragment;
import com.cylatra.abdur.bridgepocket.fragment.TableQRFragment;

/**
 * The two tabs of DeviceListActivity: the table QR stickers bound to the tables, and the devices
 * bound to the tables. Both pages read the tournament id from the activity's "ID" extra.
 */
public class TableDevicePagerAdapter extends FragmentPagerAdapter {

    public TableDevicePagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new TableQRFragment() : new DeviceListFragment();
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
