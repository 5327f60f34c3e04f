/*
 * Robolectric tests drive the team-match screens against the Firebase database: each test seeds a
 * started tournament through startedTour, opens TeamMatchActivity (or its LocalSiteMatchActivity
 * subclass, or TeamMatchDetailActivity) with a director or captain intent, clicks cards, popup
 * menus and dialogs, then reads back the nodes under tournamentTMs, teamBoards, teamScore and
 * pairs. Most clicks are followed by idle() so queued work runs before the checks, and imports
 * from the network or a file are awaited by polling a result path up to 100 times at 50 ms. The
 * static helpers (page, matchesOf, pairs, teamIds, newMatch, dialog, send) are shared by the
 * tests. One test serves result pages from a local HttpServer whose address the subclass injects
 * as the result-site string.
 */
package com.cylatra.abdur.bridgepocket;

import static com.cylatra.abdur.bridgepocket.TeamJobsTest.idle;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.newTeam;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.newTour;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TeamMatchJobsTest {

    /** Starts the tournament the way TeamDirectorActivity.startTournament does, with teams. */
    static String startedTour(String... teams) {
        // The nanoTime suffix gives every call a distinct e-mail address, so each tournament gets
        // a fresh director account instead of colliding with an earlier sign-up.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dir" + System.nanoTime() + "@mail.test", "secret1");
        // The tournament is first created in its preparing state with the named teams, four
        // players each, and only then moved to Round 1 below.
        String t = newTour("Preparing..");
        for (String name : teams) newTeam(t, name, name + " One", name + " Two", name + " Three", name + " Four");
        // All round settings go in one updateChildren call so the screens never see a tournament
        // that is in Round 1 but still lacks maxRound or boardPer; the mix of String and Long
        // values is kept exactly as written here.
        Map<String, Object> map = new HashMap<>();
        map.put("maxRound", "2");
        map.put("currentRound", "1");
        map.put("lowestBoard", 1L);
        map.put("boardPer", "2");
        map.put("status", "Round 1");
        FirebaseDatabase.getInstance().getReference("tournaments/" + t).updateChildren(map);
        return t;
    }

    /** The director's intent to the matches screen (TeamDirectorActivity). */
    static Intent matches(Class<?> screen, String t) {
        // BOARD_PER and CURRENT_ROUND match the "2" and "1" that startedTour stores; the test that
        // raises boardPer to 3 overrides the extra to keep the two in step.
        return TeamJobsTest.intent(screen, t, true).putExtra("BOARD_PER", "2").putExtra("CURRENT_ROUND", "1");
    }

    /**
     * Each round is a fragment whose arguments carry its "round" label; the view of the one whose
     * label matches is returned, so the caller can reach that round's cards and list.
     */
    static View page(FragmentActivity activity, String round) {
        // Every fragment in the manager is expected to have arguments; one without them would
        // throw here rather than be skipped.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (round.equals(f.getArguments().getString("round"))) return f.getView();
        // No fragment for the round fails the test with the round name as message.
        throw new AssertionError(round);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> matchesOf(String t, String round) {
        // The unchecked cast assumes the round node holds match id to match map; a round with no
        // matches yet gives whatever read returns for a missing path.
        return (Map<String, Map<String, Object>>) read("tournamentTMs/" + t + "/" + round);
    }

    /** Pairs as sets of the two team ids, the bye included. */
    static Set<Set<Object>> pairs(Map<String, Map<String, Object>> round) {
        // Inner sets make each pairing order-free, so Ants v Bees and Bees v Ants compare equal; a
        // bye shows up as the set {teamId, "bye"}.
        Set<Set<Object>> pairs = new HashSet<>();
        for (Map<String, Object> m : round.values()) pairs.add(new HashSet<>(List.of(m.get("htId"), m.get("vtId"))));
        return pairs;
    }

    /**
     * Five teams force an odd count: round 1 is paired at random and round 2 by the Swiss card,
     * and the checks are 3 matches per round, no pair repeated and the bye moving to another team.
     */
    @Test
    public void directorPairsRandomThenSwissWithByeAndNoRematch() {
        String t = startedTour("Eagles", "Falcons", "Hawks", "Owls", "Ravens");
        TeamMatchActivity activity = Robolectric.buildActivity(TeamMatchActivity.class, matches(TeamMatchActivity.class, t)).setup().get();
        idle();
        // maxRound "2" yields two tabs, and the second one must read "Round 2".
        assertEquals("Round 2", String.valueOf(((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).getText()));

        page(activity, "Round 1").findViewById(R.id.cardRandom).performClick();
        idle();
        Map<String, Map<String, Object>> round1 = matchesOf(t, "Round 1");
        // Five teams make two real matches plus one bye match, hence 3 entries.
        assertEquals(3, round1.size());
        String byeTeam = null;
        for (Map<String, Object> m : round1.values())
            if ("bye".equals(m.get("vtId"))) {
                byeTeam = (String) m.get("htId");
                // The bye sits at table 3, after the two real tables.
                assertEquals(3L, m.get("table"));
                // The team with the bye is credited 12 VP outright.
                assertEquals(12.0, ((Number) m.get("htVP")).doubleValue(), 0);
            }
        assertNotNull(byeTeam);
        // The list must show all three matches, bye included.
        RecyclerView rv = page(activity, "Round 1").findViewById(R.id.rv);
        assertEquals(3, rv.getAdapter().getItemCount());

        page(activity, "Round 2").findViewById(R.id.cardSwiss).performClick();
        idle();
        Map<String, Map<String, Object>> round2 = matchesOf(t, "Round 2");
        assertEquals(3, round2.size());
        Set<Set<Object>> again = pairs(round2);
        // retainAll keeps only pairs present in both rounds, so any survivor is a rematch and is
        // named in the failure message.
        again.retainAll(pairs(round1));
        assertTrue("rematch " + again, again.isEmpty());
        for (Map<String, Object> m : round2.values())
            if ("bye".equals(m.get("vtId"))) assertFalse(byeTeam.equals(m.get("htId")));
    }

    /**
     * Round-1 VPs are seeded straight into teamScore and the rank card pairs round 2 by standing:
     * Ants 15.0, Cats 12.0, Dogs 8.0, Bees 5.0 gives Ants v Cats at table 1 and Dogs v Bees at
     * table 2.
     */
    @Test
    public void directorPairsRoundTwoByRank() {
        String t = startedTour("Ants", "Bees", "Cats", "Dogs");
        Map<String, String> ids = teamIds(t);
        Map<String, Object> map = new HashMap<>();
        String[][] results = {{"Ants", "15.0"}, {"Bees", "5.0"}, {"Cats", "12.0"}, {"Dogs", "8.0"}};
        // Keys start with "/" and are full paths, so one updateChildren on the root writes all
        // four scores under teamScore/t/teamId/Round 1/vp.
        for (String[] r : results) map.put("/teamScore/" + t + "/" + ids.get(r[0]) + "/Round 1/vp", Double.parseDouble(r[1]));
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        // The activity is built only after the scores exist, so the rank pairing sees them.
        TeamMatchActivity activity = Robolectric.buildActivity(TeamMatchActivity.class, matches(TeamMatchActivity.class, t)).setup().get();
        idle();
        page(activity, "Round 2").findViewById(R.id.cardRank).performClick();
        idle();
        // 1st against 2nd, 3rd against 4th
        Map<Long, Set<Object>> byTable = new HashMap<>();
        for (Map<String, Object> m : matchesOf(t, "Round 2").values())
            byTable.put((Long) m.get("table"), new HashSet<>(List.of(m.get("htId"), m.get("vtId"))));
        assertEquals(Set.of(ids.get("Ants"), ids.get("Cats")), byTable.get(1L));
        assertEquals(Set.of(ids.get("Dogs"), ids.get("Bees")), byTable.get(2L));
    }

    /** TeamMatchActivity whose result-site setting names the test's server. */
    public static class LocalSiteMatchActivity extends TeamMatchActivity {
        /**
         * Static so the test can set the server address before the activity is built; every
         * instance reads the same value.
         */
        static String site;
        /**
         * Wrapper built once and reused, so later getResources calls return the same object.
         */
        private Resources resources;

        /**
         * Only getString(int) is redirected: the result_site id answers with the static site field
         * and every other id goes to the real resources, whose assets, metrics and configuration
         * the wrapper copies.
         */
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            // While the base resources are still null (early in the activity's life) no wrapper is
            // made and the later return passes the null through.
            if (resources == null && r != null) resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.result_site ? site : super.getString(id);
                }
            };
            return resources == null ? r : resources;
        }
    }

    /**
     * Cell sequence that closes one player's row and opens the next inside a team's table block on
     * the fake result page.
     */
    static final String SEP = "</td><td></td></tr><tr><td>";

    /** One board of the result page: board number, both rooms' contract and NS score, both IMPs. */
    static String board(int no, String c1, int s1, String c2, int s2, int imp1, int imp2) {
        // One boardcell row holds the board number, the room-1 contract and NS score, the room-2
        // contract and NS score, then the two IMP columns; for example board(1, "4S=", 420,
        // "3S+1", -170, 6, 0) puts 6 IMPs in the first team's column.
        return "<tr class='boardcell'><td class='boardno'>" + no + "</td><td class='resultcell'><a href='hand" + no + "a'>" + c1
                + "</a></td><td style='text-align: right;'>" + s1 + "</td><td class='resultcell'><a href='hand" + no + "b'>" + c2
                + "</a></td><td style='text-align: right'>" + s2 + "</td><td><span class='score thin'>" + imp1
                + "</span></td><td><span class='score thin'>" + imp2 + "</span></td></tr>";
    }

    /**
     * A match added by hand is scored from the local result site: the archive page links to the
     * team game, the game page is fetched until it stops answering with the error page, and the
     * parsed IMPs, VPs, seats and boards are written; an emptied IMP field in the adjust dialog
     * must leave the score unchanged.
     */
    @Test
    public void directorImportsResultsFromResultSiteLink() throws Exception {
        String t = startedTour("Lions", "Tigers", "Bears", "Wolves");
        // The page lists Tigers before Lions with two boards: board 1 gives 6 IMPs to the first
        // team, board 2 gives 7 to the second, and the Total row repeats 6 and 7.
        String page = "<table><tr><td>Host</td><td class=\"bbo_tlv username\">dora</td></tr></table>"
                + "<table><thead><tr><th>Table 1</th></tr></thead><tbody><tr><td></td><td>Ann" + SEP + "Bob" + SEP
                + "x</table></td><td>Cid</td><tr><td></td><td>Dan</td></tr><tr><td>Tigers</td><td>Lions</td><td>Eve" + SEP + "Fay" + SEP
                + "y</table></td><td>Gus</td><tr><td></td><td>Hal</td>"
                + board(1, "4S=", 420, "3S+1", -170, 6, 0) + board(2, "2H+1", 140, "4H=", -420, 0, 7)
                + "<tr><td style=\"text-align: right;\">Total</td><td class=\"score thin\">6</td><td class=\"score thin\">7</td></tr>";
        // Port 0 lets the system pick a free port, read back below to build the site address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The archive answer is a single row whose link carries the game id with the -team suffix
        // that the game page is later queried with.
        server.createContext("/v2/tarchive.php", ex -> send(ex, "<tr><td><a href=\"tview.php?t=4711-team\">Team Games</a></td></tr>\n"));
        // the site answers the first two fetches of the page with its error page
        int[] fetches = {0};
        // Thanks to &&, only queries starting with t=4711-team&u= increment the counter, and the
        // real page is returned from the third such fetch on; the first two get the fatal error
        // page, so the import passes only if it retries at least twice.
        server.createContext("/v2/tview.php", ex -> send(ex, ex.getRequestURI().getQuery().startsWith("t=4711-team&u=") && ++fetches[0] > 2 ? page : "<p class=\"fatal\">"));
        server.start();
        try {
            // The address ends with /v2/ so that the relative tarchive.php and tview.php paths
            // resolve into the two contexts above.
            LocalSiteMatchActivity.site = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/";
            LocalSiteMatchActivity activity = Robolectric.buildActivity(LocalSiteMatchActivity.class, matches(LocalSiteMatchActivity.class, t)).setup().get();
            idle();
            // the director adds the match by hand: table 1, Lions at home against Tigers
            page(activity, "Round 1").findViewById(R.id.cardTM).performClick();
            idle();
            // The add-match dialog offers one spinner per side; each spinner is scanned for the
            // team's name and selected at that index.
            androidx.appcompat.app.AlertDialog add = dialog();
            android.widget.Spinner ht = add.findViewById(R.id.spinHt), vt = add.findViewById(R.id.spinVt);
            for (int i = 0; i < ht.getCount(); i++) if (ht.getItemAtPosition(i).toString().equals("Lions")) ht.setSelection(i);
            for (int i = 0; i < vt.getCount(); i++) if (vt.getItemAtPosition(i).toString().equals("Tigers")) vt.setSelection(i);
            // One match at table 1 is the expected result, and its generated key is used for all
            // paths below.
            add.findViewById(R.id.btnAdd).performClick();
            idle();
            Map<String, Map<String, Object>> round1 = matchesOf(t, "Round 1");
            assertEquals(1, round1.size());
            String matchId = round1.keySet().iterator().next();

            RecyclerView rv = page(activity, "Round 1").findViewById(R.id.rv);
            TeamJobsTest.row(rv, 0, R.id.tvHt);
            // A long click on the first row opens the match's popup menu; its item listener is
            // fetched from the shadow and called directly.
            rv.getChildAt(0).performLongClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuInputBBO));
            androidx.appcompat.app.AlertDialog link = dialog();
            ((EditText) link.findViewById(R.id.etLink)).setText("4711");
            // The import runs off the main thread, so the test polls for the link field up to 100
            // times 50 ms before idling and checking.
            link.findViewById(R.id.btnSubmit).performClick();
            String base = "tournamentTMs/" + t + "/Round 1/" + matchId;
            for (int i = 0; i < 100 && read(base + "/link") == null; i++) Thread.sleep(50);
            idle();
            // Lions played the closed room (second team on the page): 7 IMPs to 6 over 2 boards
            assertEquals(7L, read(base + "/htIMP"));
            // Sides are swapped from page order: Lions, the home team, hold the second IMP column
            // (7), Tigers the first (6).
            assertEquals(6L, read(base + "/vtIMP"));
            // 7 to 6 IMPs over 2 boards converts to 10.86 against 9.14, summing to 20 VP.
            assertEquals(10.86, ((Number) read(base + "/htVP")).doubleValue(), 0.001);
            assertEquals(9.14, ((Number) read(base + "/vtVP")).doubleValue(), 0.001);
            // Lions' North and East are taken from the second team block on the page, Eve and Cid.
            assertEquals("Eve", read(base + "/htN"));
            assertEquals("Cid", read(base + "/htE"));
            // Board rooms are swapped as well: contract1 for board 2 is "4H=", the page's second
            // contract, and its htIMP is the string "7", not a number.
            assertEquals("4H=", read("teamBoards/" + matchId + "/2/contract1"));
            assertEquals("7", read("teamBoards/" + matchId + "/2/htIMP"));

            // an emptied IMP field is refused by calculate and adjust; the score stays
            TeamJobsTest.row(rv, 0, R.id.tvHt);
            // Same long-click route to the popup, this time choosing the score-adjust item.
            rv.getChildAt(0).performLongClick();
            popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuAdjustScore));
            androidx.appcompat.app.AlertDialog adjust = dialog();
            ((EditText) adjust.findViewById(R.id.etHtImp)).setText("");
            // Calculate and adjust are both pressed with an empty home IMP field; neither may
            // overwrite the stored 7.
            adjust.findViewById(R.id.btnCalculate).performClick();
            adjust.findViewById(R.id.btnAdjust).performClick();
            idle();
            assertEquals(7L, read(base + "/htIMP"));
        } finally {
            // Stopping with zero delay ends the server even when an assertion failed.
            server.stop(0);
        }
    }

    /**
     * One teamBoards entry with every field a String; "-" marks the side that scored no IMPs on
     * that board. Map.of makes it immutable.
     */
    static Map<String, Object> boardOf(String no, String c1, String s1, String c2, String s2, String htImp, String vtImp) {
        return Map.of("board", no, "contract1", c1, "score1", s1, "contract2", c2, "score2", s2, "htIMP", htImp, "vtIMP", vtImp);
    }

    /**
     * A scored 3-board match is seeded, opened in the detail screen, and board 3's open-room
     * result deleted, which must recompute IMPs and VPs; then the add-board dialog must pass board
     * and room to the contract screen.
     */
    @Test
    public void directorOpensMatchDetailAndDeletesBoardResult() {
        String t = startedTour("Ants", "Bees", "Cats", "Dogs");
        String ants = null, bees = null;
        // Team ids are looked up by teamName because newTeam generates the keys.
        @SuppressWarnings("unchecked") Map<String, Map<String, Object>> teams = (Map<String, Map<String, Object>>) read("teams/" + t);
        for (Map.Entry<String, Map<String, Object>> e : teams.entrySet()) {
            if ("Ants".equals(e.getValue().get("teamName"))) ants = e.getKey();
            if ("Bees".equals(e.getValue().get("teamName"))) bees = e.getKey();
        }
        // a scored match as the file import writes it: 3 boards, 17 IMPs to 7
        Map<String, Object> map = new HashMap<>();
        // The match key uses nanoTime so the seeded teamBoards nodes cannot clash with another
        // test's match.
        String m = "M" + System.nanoTime(), key = "/tournamentTMs/" + t + "/Round 1/" + m;
        // Seeded totals match the boards: home 6 + 11 = 17 IMPs, visitors 7, giving 15.58 to 4.42
        // VP.
        map.put(key + "/table", 1L);
        map.put(key + "/htId", ants);
        map.put(key + "/vtId", bees);
        map.put(key + "/htIMP", 17L);
        map.put(key + "/vtIMP", 7L);
        map.put(key + "/htVP", 15.58);
        map.put(key + "/vtVP", 4.42);
        map.put(key + "/htN", "Ants One");
        map.put("/teamBoards/" + m + "/1", boardOf("1", "4S=", "420", "3S+1", "-170", "6", "-"));
        map.put("/teamBoards/" + m + "/2", boardOf("2", "2H+1", "140", "4H=", "-420", "-", "7"));
        map.put("/teamBoards/" + m + "/3", boardOf("3", "4H=", "620", "1NT-1", "-100", "11", "-"));
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        // boardPer is raised to 3 in the tournament too, so the stored value agrees with the
        // BOARD_PER extra below.
        FirebaseDatabase.getInstance().getReference("tournaments/" + t + "/boardPer").setValue("3");

        // The BOARD_PER extra set here replaces the "2" that matches() put in.
        TeamMatchActivity matches = Robolectric.buildActivity(TeamMatchActivity.class, matches(TeamMatchActivity.class, t).putExtra("BOARD_PER", "3")).setup().get();
        idle();
        RecyclerView rv = page(matches, "Round 1").findViewById(R.id.rv);
        TeamJobsTest.row(rv, 0, R.id.tvHt);
        // A plain click on a row starts the detail activity; the intent is taken from the shadow
        // and used to build that activity.
        rv.getChildAt(0).performClick();
        Intent detail = shadowOf(matches).getNextStartedActivity();
        assertEquals(TeamMatchDetailActivity.class.getName(), detail.getComponent().getClassName());
        TeamMatchDetailActivity activity = Robolectric.buildActivity(TeamMatchDetailActivity.class, detail).setup().get();
        idle();
        // The title joins round and table as "Round 1 Table 1".
        assertEquals("Round 1 Table 1", String.valueOf(activity.getSupportActionBar().getTitle()));
        // IMPs show as home : visitors.
        assertEquals("17 : 7", ((TextView) activity.findViewById(R.id.tvImp)).getText().toString());
        assertEquals("Ants One", ((TextView) activity.findViewById(R.id.tvHtN)).getText().toString());

        // the open-room result of board 3 is deleted: 6 IMPs to 7 remain, 1 IMP over 3 boards
        RecyclerView rv1 = activity.findViewById(R.id.rv1);
        TeamJobsTest.row(rv1, 2, R.id.tvBoard);
        assertEquals("3", ((TextView) rv1.getChildAt(2).findViewById(R.id.tvBoard)).getText().toString());
        // Row index 2 is board 3, checked by its board-number text before the long click.
        rv1.getChildAt(2).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuDelete));
        // The delete menu item asks for confirmation; its positive button performs the deletion.
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deletion clears the board's home IMPs to "-" rather than removing the node.
        assertEquals("-", read("teamBoards/" + m + "/3/htIMP"));
        // Removing board 3's 11 IMPs leaves 17 - 11 = 6 for the home team against an unchanged 7.
        assertEquals(6L, read("tournamentTMs/" + t + "/Round 1/" + m + "/htIMP"));
        // 6 to 7 over 3 boards gives 9.29 to 10.71; the Bees' side is also rewritten in teamScore.
        assertEquals(9.29, ((Number) read("tournamentTMs/" + t + "/Round 1/" + m + "/htVP")).doubleValue(), 0.001);
        assertEquals(10.71, ((Number) read("teamScore/" + t + "/" + bees + "/Round 1/vp")).doubleValue(), 0.001);
        // The on-screen score follows the recomputed totals.
        assertEquals("6 : 7", ((TextView) activity.findViewById(R.id.tvImp)).getText().toString());

        // the director adds a closed-room board: on to the contract entry with board and room
        activity.findViewById(R.id.fab2).performClick();
        androidx.appcompat.app.AlertDialog add = dialog();
        // a cleared board field counts from nothing
        ((TextView) add.findViewById(R.id.etBoard)).setText("");
        // The expected "2" below means the minus press on the emptied field does not lower the
        // start that the two plus presses count up from.
        add.findViewById(R.id.btnBoardMin).performClick();
        add.findViewById(R.id.btnBoardPlus).performClick();
        add.findViewById(R.id.btnBoardPlus).performClick();
        // Next starts the contract-entry activity instead of saving, so the check reads the next
        // started intent.
        add.findViewById(R.id.btnNext).performClick();
        Intent input = shadowOf(activity).getNextStartedActivity();
        assertEquals(TeamInputContractActivity.class.getName(), input.getComponent().getClassName());
        assertEquals("2", input.getStringExtra("BOARD"));
        // Room type "1" is what the dialog passes for the closed room added through fab2.
        assertEquals("1", input.getStringExtra("ROOM_TYPE"));
    }

    /** Team ids by name, read from the teams node. */
    @SuppressWarnings("unchecked")
    static Map<String, String> teamIds(String t) {
        // Teams sharing a name would overwrite each other here, keeping the last id read.
        Map<String, String> ids = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) read("teams/" + t)).entrySet())
            ids.put((String) ((Map<String, Object>) e.getValue()).get("teamName"), e.getKey());
        return ids;
    }

    /** Writes a match the way the pairing does; returns its id. */
    static String newMatch(String t, long table, String htId, String vtId) {
        // push() makes a new key under Round 1 without writing anything yet; the match fields are
        // written by the next call.
        String m = FirebaseDatabase.getInstance().getReference("tournamentTMs/" + t + "/Round 1").push().getKey();
        // Only table and the two team ids are written, with no IMPs, VPs or seats.
        FirebaseDatabase.getInstance().getReference("tournamentTMs/" + t + "/Round 1/" + m).updateChildren(Map.of("table", table, "htId", htId, "vtId", vtId));
        return m;
    }

    /**
     * The Bees' captain opens the matches with line-up editing allowed, seats four players, then
     * replaces both pairs; the replaced North-South pair must drop back to zero rounds played.
     */
    @Test
    public void teamCaptainEntersLineUp() {
        String t = startedTour("Ants", "Bees", "Cats", "Dogs");
        // Names map to ids so matches and the TEAM extra can use the generated keys.
        Map<String, String> ids = teamIds(t);
        // The table-2 match is written first, yet row 0 is expected to be the Bees' table-1 match,
        // so rows are expected in table order.
        newMatch(t, 2, ids.get("Cats"), ids.get("Dogs"));
        // Bees are the visiting team here, so their line-up lands in the vt fields.
        String m = newMatch(t, 1, ids.get("Ants"), ids.get("Bees"));
        // TeamActivity opens the matches for the Bees' captain
        Intent intent = TeamJobsTest.intent(TeamMatchActivity.class, t, false).putExtra("TEAM", ids.get("Bees")).putExtra("CURRENT_ROUND", "1").putExtra("ALLOW_EDIT_LINEUP", true);
        TeamMatchActivity activity = Robolectric.buildActivity(TeamMatchActivity.class, intent).setup().get();
        idle();
        RecyclerView rv = page(activity, "Round 1").findViewById(R.id.rv);
        View btn = TeamJobsTest.row(rv, 0, R.id.btnLineUp);
        // The line-up button is visible only on the row of the captain's own match and gone on the
        // other.
        assertEquals(View.VISIBLE, btn.getVisibility());
        assertEquals(View.GONE, TeamJobsTest.row(rv, 1, R.id.btnLineUp).getVisibility());
        btn.performClick();
        androidx.appcompat.app.AlertDialog lineup = dialog();
        int[] seats = {R.id.spinN, R.id.spinS, R.id.spinE, R.id.spinW};
        // Seat i gets spinner index 3 - i: North index 3, South 2, East 1, West 0, which the
        // checks below show to be Bees Four, Three, Two and One.
        for (int i = 0; i < 4; i++) ((android.widget.Spinner) lineup.findViewById(seats[i])).setSelection(3 - i);
        lineup.findViewById(R.id.btnSubmit).performClick();
        idle();
        String base = "tournamentTMs/" + t + "/Round 1/" + m;
        // North at index 3 gives Bees Four, West at index 0 gives Bees One.
        assertEquals("Bees Four", read(base + "/vtN"));
        assertEquals("Bees One", read(base + "/vtW"));
        // North's player id is "player 3", the fourth player's id.
        assertEquals("player 3", read(base + "/vtNId"));
        // The home side's seats stay empty, since only the captain's side is written.
        assertEquals(null, read(base + "/htN"));
        // Submitting also records a North-South pair id for the visiting team.
        assertNotNull(read(base + "/vtNSPairId"));

        // the captain changes to two new pairs: the old ones no longer count this match
        String oldNS = (String) read(base + "/vtNSPairId");
        TeamJobsTest.row(rv, 0, R.id.btnLineUp).performClick();
        lineup = dialog();
        // North 3, South 1, East 2, West 0: North-South becomes Four with Two instead of Four with
        // Three, so the old NS pair leaves the match.
        int[] again = {3, 1, 2, 0};
        for (int i = 0; i < 4; i++) ((android.widget.Spinner) lineup.findViewById(seats[i])).setSelection(again[i]);
        lineup.findViewById(R.id.btnSubmit).performClick();
        idle();
        // The old pair's roundPlayedCount must return to 0 once it no longer plays the match.
        assertEquals(0L, read("pairs/" + t + "/" + oldNS + "/roundPlayedCount"));
    }

    /**
     * A match-scores HTML file holds one block per match titled "home - visitors" with rows of
     * board, both contracts, both scores, difference and IMPs; importing it through the upload
     * card must score both round-1 matches.
     */
    @Test
    public void directorImportsMatchScoresFromHtmlFile() throws Exception {
        String t = startedTour("Ants", "Bees", "Cats", "Dogs");
        Map<String, String> ids = teamIds(t);
        String m1 = newMatch(t, 1, ids.get("Ants"), ids.get("Bees"));
        String m2 = newMatch(t, 2, ids.get("Cats"), ids.get("Dogs"));
        // Header rows open each match block; the ", closed room" blocks carry no rows.
        String head = "<table style=\"font-size: 11pt; font-family: Arial\">  <tbody>  <tr bgcolor=#FFB0B0><td align=center>";
        String row = "<tr bgcolor=#EFEFEF><td align=center>";
        String cell = "</td><td align=center>";
        // Ants - Bees: board 1 gives +6, board 2 gives -7, a negative IMP column counting for the
        // visitors; Cats - Dogs has one flat board, 0 IMPs.
        String html = "<h1>Match Scores</h1>"
                + head + "Ants - Bees" + row + "1" + cell + "4S=" + cell + "3S+1" + cell + "420" + cell + "-170" + cell + "250" + cell + "6</td></tr>"
                + row + "2" + cell + "2H+1" + cell + "4H=" + cell + "140" + cell + "-420" + cell + "-280" + cell + "-7</td></tr>"
                + head + "Ants - Bees, closed room"
                + head + "Cats - Dogs" + row + "1" + cell + "3NT=" + cell + "3NT=" + cell + "400" + cell + "-400" + cell + "0" + cell + "0</td></tr>"
                + head + "Cats - Dogs, closed room";
        // The file goes to the app cache directory so a file Uri can be handed back as the picked
        // document.
        java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "scores" + t + ".html");
        java.nio.file.Files.writeString(file.toPath(), html);

        TeamMatchActivity activity = Robolectric.buildActivity(TeamMatchActivity.class, matches(TeamMatchActivity.class, t)).setup().get();
        idle();
        // The upload card starts the picker for a result; the chooser intent wraps the actual
        // ACTION_OPEN_DOCUMENT in EXTRA_INTENT.
        page(activity, "Round 1").findViewById(R.id.cardUploadJsHtml).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Feeding the result back with the file Uri starts the import as the picker's answer
        // would.
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        String base = "tournamentTMs/" + t + "/Round 1/";
        // Dogs' totalVp is awaited as the sign the import has finished, up to 100 times 50 ms.
        for (int i = 0; i < 100 && read("teamScore/" + t + "/" + ids.get("Dogs") + "/Round 1/totalVp") == null; i++) Thread.sleep(50);
        // Ants 6 IMPs, Bees 7 over 2 boards; Cats and Dogs draw
        assertEquals(6L, read(base + m1 + "/htIMP"));
        assertEquals(7L, read(base + m1 + "/vtIMP"));
        // 6 to 7 over 2 boards gives Ants 9.14 and Bees 10.86 in both the match and teamScore.
        assertEquals(9.14, ((Number) read(base + m1 + "/htVP")).doubleValue(), 0.001);
        assertEquals(10.86, ((Number) read("teamScore/" + t + "/" + ids.get("Bees") + "/Round 1/totalVp")).doubleValue(), 0.001);
        // The negative IMP cell of board 2 is stored as a positive "7" on the visitors' side.
        assertEquals("7", read("teamBoards/" + m1 + "/2/vtIMP"));
        // A 0 to 0 match splits the 20 VP evenly, 10 each.
        assertEquals(10.0, ((Number) read(base + m2 + "/vtVP")).doubleValue(), 0);
        assertEquals(10.0, ((Number) read("teamScore/" + t + "/" + ids.get("Dogs") + "/Round 1/totalVp")).doubleValue(), 0);
    }

    /**
     * A table-scores file where one room passed a board out must still import: Pass as the
     * contract, and that board's IMPs counted into the match.
     */
    @Test
    public void directorImportsTableScoresWithPassedOutBoard() throws Exception {
        String t = startedTour("Ants", "Bees");
        Map<String, String> ids = teamIds(t);
        String m = newMatch(t, 1, ids.get("Ants"), ids.get("Bees"));
        // Heading rows carry each team's VPs as a figure after "VPs".
        String head = "<tr bgcolor=\"#FFB0B0\"><th align=left colspan=13>";
        String row = "<tr bgcolor=\"#EFEFEF\"><td align=center>&nbsp;</td><td align=center>";
        String cell = "</td><td align=center>";
        // board 2 was passed out in the closed room
        String html = "<h1>Table Scores</h1><table>" + head + "Ants VPs 15.5</th></tr>" + head + "Bees VPs 4.5</th></tr>"
                + "<tr bgcolor=\"#CFCFCF\"><th align=center>Table 1</th></tr>"
                + row + "1" + cell + "4S" + cell + "=" + cell + "HK" + cell + "420" + cell + "&nbsp;" + cell + "3S" + cell + "+1" + cell + "D2" + cell + "&nbsp;" + cell + "170" + cell + "6" + cell + "0</td></tr>"
                + row + "2" + cell + "4H" + cell + "=" + cell + "SA" + cell + "420" + cell + "&nbsp;" + cell + "&nbsp;" + cell + "Pass" + cell + "&nbsp;" + cell + "10" + cell + "0</td></tr></table>";
        // Same cache-file and picker route as the match-scores import.
        java.io.File file = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "table" + t + ".html");
        java.nio.file.Files.writeString(file.toPath(), html);

        TeamMatchActivity activity = Robolectric.buildActivity(TeamMatchActivity.class, matches(TeamMatchActivity.class, t)).setup().get();
        idle();
        page(activity, "Round 1").findViewById(R.id.cardUploadJsHtml).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // The Bees' totalVp is awaited as the sign the import has finished.
        for (int i = 0; i < 100 && read("teamScore/" + t + "/" + ids.get("Bees") + "/Round 1/totalVp") == null; i++) Thread.sleep(50);
        // Board 1 gives 6 IMPs and the passed-out board 10, so the home team has 16.
        assertEquals(16L, read("tournamentTMs/" + t + "/Round 1/" + m + "/htIMP"));
        // The empty contract cells with Pass in the result column store "Pass" as the closed-room
        // contract.
        assertEquals("Pass", read("teamBoards/" + m + "/2/contract2"));
        assertEquals("10", read("teamBoards/" + m + "/2/htIMP"));
        // Ants' totalVp equals the 15.5 printed in their heading row.
        assertEquals(15.5, ((Number) read("teamScore/" + t + "/" + ids.get("Ants") + "/Round 1/totalVp")).doubleValue(), 0);
    }

    static androidx.appcompat.app.AlertDialog dialog() {
        // Casts the latest shown dialog; the tests only call this after opening an androidx
        // AlertDialog, and another dialog type would throw ClassCastException.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void send(com.sun.net.httpserver.HttpExchange ex, String body) throws java.io.IOException {
        // The header takes the UTF-8 byte count, not the character count, so the declared length
        // matches what is written.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Status 200 with a fixed length, so even the error page is a successful HTTP reply and
        // the retry depends on its content.
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        // Closing the exchange ends the response so the client's read completes.
        ex.close();
    }
}
