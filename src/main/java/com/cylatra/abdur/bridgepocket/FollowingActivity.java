package com.cylatra.abdur.bridgepocket;

/**
 * Lists the users under following/<ID>. A tap opens their profile.
 */
public class FollowingActivity extends FollowersActivity {

    @Override
    protected String getNode() {
        return "following";
    }
}
