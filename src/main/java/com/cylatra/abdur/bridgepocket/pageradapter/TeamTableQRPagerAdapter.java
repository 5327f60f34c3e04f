package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cylatra.abdur.bridgepocket.fragment.TeamTableQRFragment;

/** The table QR stickers bound to the tables of each room, for TeamTableQRPagerFragment. */
public class TeamTableQRPagerAdapter extends RoomPagerAdapter {

    public TeamTableQRPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return TeamTableQRFragment.newInstance(position);
    }
}
