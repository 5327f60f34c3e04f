package com.cylatra.abdur.bridgepocket.pageradapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * One page a room of a team match: position and roomType 0 is the open room, 1 the closed room.
 */
public abstract class RoomPagerAdapter extends FragmentPagerAdapter {

    public RoomPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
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
