/*
 * Robolectric tests drive the two team-tournament hub screens, the director's and a team member's,
 * against the database. They seed data with the helpers imported from TeamJobsTest, click hub
 * controls, and check both the stored values and the extras of each screen the hub starts. Every
 * database write and click that reaches the database is followed by idle(), so listeners fire
 * before the asserts run. Each test works under a fresh tournament id from newTour, so tests don't
 * share tournament data.
 */
package com.cylatra.abdur.bridgepocket;

import static com.cylatra.abdur.bridgepocket.TeamJobsTest.idle;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.newTeam;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.newTour;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.newUser;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TeamHubJobsTest {

    /**
     * Casts the found view to TextView, so an id that names another view type throws
     * ClassCastException.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks a hub button and returns the screen it asked for. */
    static Intent open(Activity screen, View button, String name) {
        // Each call takes the next intent off the shadow's queue of started activities, so
        // consecutive open calls in one test each see the intent of their own button.
        button.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // If the click started nothing, intent is null and this line throws NullPointerException
        // rather than failing an assert.
        assertEquals("com.cylatra.abdur.bridgepocket." + name, intent.getComponent().getClassName());
        return intent;
    }

    static void set(String path, Object value) {
        // The write is followed by idle so the hub's listeners react first, e.g. the grid grows
        // from 9 to 12 tiles once activateButler becomes true.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    @Test
    public void directorStartsTournamentAndSetsRounds() {
        // Signs in a new user before newTour, so newTour records that uid as the tournament's
        // director.
        newUser("Dora Director", "d" + System.nanoTime());
        String t = newTour("Preparing..");
        newTeam(t, "Alpha", "Ann");
        newTeam(t, "Bravo", "Ben");
        TeamDirectorActivity hub = Robolectric.buildActivity(TeamDirectorActivity.class, new Intent().putExtra("ID", t)).setup().get();
        idle();
        // With only two teams the notice shows and Start is refused with a toast; adding two more
        // gives 2 + 2 = 4 and hides it.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.tvNotice3Teams).getVisibility());
        hub.findViewById(R.id.btnStart).performClick();
        assertEquals("You must add at least 3 teams to start the tournament", ShadowToast.getTextOfLatestToast());
        newTeam(t, "Charlie", "Cat");
        newTeam(t, "Delta", "Dan");
        idle();
        assertEquals("4", text(hub, R.id.tvTeams));
        assertEquals(View.GONE, hub.findViewById(R.id.tvNotice3Teams).getVisibility());

        hub.findViewById(R.id.btnStart).performClick();
        Dialog start = ShadowDialog.getLatestDialog();
        // Four presses of plus, then stored maxRound "5", so the round count starts at 1: 1 + 4 =
        // 5.
        for (int i = 0; i < 4; i++) start.findViewById(R.id.btnRoundPlus).performClick();
        ((EditText) start.findViewById(R.id.etBoard)).setText("8");
        start.findViewById(R.id.btnStart).performClick();
        idle();
        assertEquals("Round 1", read("tournaments/" + t + "/status"));
        assertEquals("5", read("tournaments/" + t + "/maxRound"));
        assertEquals("8", read("tournaments/" + t + "/boardPer"));
        // lowestBoard comes back as Long 1, while maxRound and boardPer are stored as strings.
        assertEquals(1L, read("tournaments/" + t + "/lowestBoard"));
        assertEquals("1", text(hub, R.id.tvRound));
        assertEquals(View.GONE, hub.findViewById(R.id.btnStart).getVisibility());
        GridLayout grid = hub.findViewById(R.id.gridLayout);
        // Nine tiles without Butler scoring; with it, 12, and the Butler pairs tile sits at index
        // 4.
        assertEquals(9, grid.getChildCount());
        set("tournaments/" + t + "/activateButler", true);
        assertEquals(12, grid.getChildCount());
        assertEquals(R.id.btnButlerPairs, grid.getChildAt(4).getId());

        hub.findViewById(R.id.btnEditRound).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // One plus press moves the current round from 1 to 2, which the save writes as status
        // "Round 2".
        edit.findViewById(R.id.btnCurrentRoundPlus).performClick();
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Round 2", read("tournaments/" + t + "/status"));
        assertEquals("2", text(hub, R.id.tvRound));
        assertEquals("running", read("table/" + t + "/21/status"));
        assertNull(read("table/" + t + "/30"));

        hub.findViewById(R.id.btnAdd).performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.etText)).setText("Lunch at noon");
        note.findViewById(R.id.btnAdd).performClick();
        idle();
        // The announcement sits under a pushed key, so the test takes the only value in the map
        // instead of a known key.
        Map<?, ?> notes = (Map<?, ?>) read("tournamentAnnounce/" + t);
        assertEquals("Lunch at noon", ((Map<?, ?>) notes.values().iterator().next()).get("text"));

        // The match screen gets the board count, current round, admin flag and the
        // show-current-round flag the director hub passes.
        Intent matches = open(hub, hub.findViewById(R.id.btnTeamMatches), "TeamMatchActivity");
        assertEquals("8", matches.getStringExtra("BOARD_PER"));
        assertEquals("2", matches.getStringExtra("CURRENT_ROUND"));
        assertEquals(true, matches.getBooleanExtra("IS_ADMIN", false));
        assertEquals(true, matches.getBooleanExtra("SHOW_CURR_ROUND_IMP_VP", false));
        assertEquals(1L, open(hub, hub.findViewById(R.id.btnTableMonitor), "TeamTableMonitorActivity").getLongExtra("LOWEST_BOARD", 0));
        assertEquals("swiss_" + t, open(hub, hub.findViewById(R.id.btnButlerScore), "TeamButlerScoreActivity").getStringExtra("MOVEMENT"));
        assertEquals(true, open(hub, hub.findViewById(R.id.btnTeams), "TeamListActivity").getBooleanExtra("IS_ADMIN", false));
        assertEquals(t, open(hub, hub.findViewById(R.id.btnSetting), "TeamTourSettingActivity").getStringExtra("ID"));
    }

    @Test
    public void memberSeesOwnTeamAndOpensScreens() {
        String t = newTour("Round 2");
        String[] ids = {newTeam(t, "Alpha", "Ann"), newTeam(t, "Bravo", "Ben", "Bob"), newTeam(t, "Charlie", "Cat"), newTeam(t, "Delta", "Dan")};
        // Rows are totalVp, totalImpWe, totalImpThey for Round 2; Bravo ties Charlie on 30.5 VP
        // but has IMPs 40 to 35 against 30 to 35, and Bravo is expected at rank 2 behind Alpha's
        // 40.
        double[][] totals = {{40, 50, 30}, {30.5, 40, 35}, {30.5, 30, 35}, {19, 20, 40}};
        Map<String, Object> map = new HashMap<>();
        map.put("/tournaments/" + t + "/currentRound", "2");
        map.put("/tournaments/" + t + "/maxRound", "5");
        map.put("/teams/" + t + "/" + ids[1] + "/officials/u1", "Cora Coach");
        for (int i = 0; i < 4; i++) {
            String r = "/teamScore/" + t + "/" + ids[i] + "/Round 2/";
            map.put(r + "totalVp", totals[i][0]);
            // IMPs are stored as longs and VP as doubles, the types the rank screen is read with
            // here.
            map.put(r + "totalImpWe", (long) totals[i][1]);
            map.put(r + "totalImpThey", (long) totals[i][2]);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        TeamActivity hub = Robolectric.buildActivity(TeamActivity.class, new Intent().putExtra("ID", t).putExtra("TEAM_ID", ids[1])).setup().get();
        idle();
        assertEquals("Bravo", text(hub, R.id.tvTeamName));
        assertEquals("2", text(hub, R.id.rank));
        // The expected text is built with the same format call, so the decimal separator follows
        // the same default locale.
        assertEquals(String.format("%.2f", 30.5), text(hub, R.id.vp));
        ListView members = hub.findViewById(R.id.listView);
        // Bravo's players Ben and Bob fill rows 0 and 1; the official follows at row 2 with
        // "(Official)" appended.
        assertEquals("Cora Coach (Official)", members.getAdapter().getItem(2));
        // A member's hub shows 7 tiles.
        assertEquals(7, ((GridLayout) hub.findViewById(R.id.gridLayout)).getChildCount());

        Intent matches = open(hub, hub.findViewById(R.id.btnTeamMatches), "TeamMatchActivity");
        assertEquals(ids[1], matches.getStringExtra("TEAM"));
        assertEquals("2", matches.getStringExtra("CURRENT_ROUND"));
        assertEquals(false, matches.getBooleanExtra("IS_ADMIN", true));
        Intent history = open(hub, hub.findViewById(R.id.btnPrivateScore), "TeamHistoryActivity");
        assertEquals(ids[1], history.getStringExtra("ID_TEAM"));
        assertEquals("Bravo", history.getStringExtra("NAME_TEAM"));
        // The rank screen gets NAME "Cup " + t, the name newTour stored.
        assertEquals("Cup " + t, open(hub, hub.findViewById(R.id.btnRank), "TeamRankActivity").getStringExtra("NAME"));
    }
}
