package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;

import com.cylatra.abdur.bridgepocket.object.User;

import java.util.List;

/**
 * List of a team's officials by name, backed directly by officialList: the caller adds to the
 * same list and notifies, and the minus button removes an entry, as TeamPlayersAdapter does for
 * the players.
 */
public class TeamOfficialsAdapter extends TeamPlayersAdapter {

    public TeamOfficialsAdapter(Context context, List<User> officialList) {
        super(context, officialList);
    }
}
