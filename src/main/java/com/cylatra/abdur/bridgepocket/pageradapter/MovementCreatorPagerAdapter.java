package com.cylatra.abdur.bridgepocket.pageradapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cylatra.abdur.bridgepocket.CreateMovementActivity;
import com.cylatra.abdur.bridgepocket.fragment.MovementCreatorRoundFragment;
import com.cylatra.abdur.bridgepocket.fragment.MovementCreatorSettingFragment;
import com.cylatra.abdur.bridgepocket.object.Movement;

/**
 * Pages of the movement creator: the settings first, then one round editor per round. All pages
 * edit the activity's movement. The page count follows the movement's round count each time
 * notifyDataSetChanged runs.
 */
public class MovementCreatorPagerAdapter extends FragmentPagerAdapter {
    private final Movement movement;
    private int count = 2;

    public MovementCreatorPagerAdapter(Context context, @NonNull FragmentManager fm) {
        super(fm);
        this.movement = ((CreateMovementActivity) context).movement;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new MovementCreatorSettingFragment();
        }
        return MovementCreatorRoundFragment.newInstance(String.valueOf(position));
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return position == 0 ? "Setting" : "Round " + position;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void notifyDataSetChanged() {
        count = Integer.parseInt(movement.getRound()) + 1;
        super.notifyDataSetChanged();
    }
}
