/*
 * Carries a map, a number, a round string and an id across an asynchronous Play services Task,
 * then hands them with the finished task to the fragment's readHtmlScoreResult.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

public final class ReadHtmlScoreListener implements OnCompleteListener {
    public final TeamMatchFragment fragment;
    public final Map map;
    public final long number;
    public final String htRound;
    public final String htId;

    public ReadHtmlScoreListener(TeamMatchFragment fragment, Map map, long number, String htRound, String htId) {
        this.fragment = fragment;
        this.map = map;
        this.number = number;
        this.htRound = htRound;
        this.htId = htId;
    }

    @Override
    public final void onComplete(Task task) {
        // Fires on success and failure alike, so the fragment must inspect the task itself.
        this.fragment.readHtmlScoreResult(this.map, this.number, this.htRound, this.htId, task);
    }
}
