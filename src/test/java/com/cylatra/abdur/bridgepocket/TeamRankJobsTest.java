/*
 * Drives the team screens under Robolectric to check per-round team ranking, a team's match
 * history and Butler pair scoring. Scores enter as HTML built by match and b, and importScores
 * imports them through the matches screen's file picker, then polls a stored value until the
 * import shows up. twoRounds and butlerRound build whole tournaments on top of it. Tests then read
 * rows back with rankPage, cells and text, export spreadsheets with export, and check stored
 * values through read.
 */
package com.cylatra.abdur.bridgepocket;

import static com.cylatra.abdur.bridgepocket.PairJobsTest.open;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.write;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.idle;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.read;
import static com.cylatra.abdur.bridgepocket.TeamJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

/** Team ranking per round, a team's history and Butler scoring, on results the director imports. */
@RunWith(RobolectricTestRunner.class)
public class TeamRankJobsTest {

    /**
     * HTML fragments in the shape of a scores table: HEAD opens a header row whose text follows,
     * ROW opens a board row whose first cell follows, and CELL closes one cell and opens the next.
     */
    static final String HEAD = "<table style=\"font-size: 11pt; font-family: Arial\">  <tbody>  <tr bgcolor=#FFB0B0><td align=center>", ROW = "<tr bgcolor=#EFEFEF><td align=center>", CELL = "</td><td align=center>";

    /** A match of the "Match Scores" file: boards of {contract1, contract2, score1, score2, IMPs of the home team}. */
    static String match(String teams, String[]... boards) {
        // Builds one match as a header row naming the teams, then one row per board numbered from
        // 1, with the board's cells joined by CELL; two boards give rows numbered 1 and 2.
        StringBuilder s = new StringBuilder(HEAD + teams);
        for (int i = 0; i < boards.length; i++)
            s.append(ROW).append(i + 1).append(CELL).append(String.join(CELL, boards[i])).append("</td></tr>");
        // A second header with the same teams and ", closed room" ends the match. Concatenating
        // the builder with a String calls its toString, so the result is plain text that callers
        // can join with further matches.
        return s + HEAD + teams + ", closed room";
    }

    /** The director imports a round's scores file on the matches screen (TeamMatchFragment). */
    static void importScores(FragmentActivity matches, String t, String round, String waitFor, String html) throws Exception {
        // The file name holds the tour and the round, so each import writes its own cache file;
        // the "Match Scores" heading is prefixed to every import.
        File file = new File(matches.getCacheDir(), "scores" + t + round + ".html");
        java.nio.file.Files.writeString(file.toPath(), "<h1>Match Scores</h1>" + html);
        // Tapping the upload card of the round's page starts a picker for a result; the next two
        // lines take that request and answer it as if this file had been chosen.
        TeamMatchJobsTest.page(matches, round).findViewById(R.id.cardUploadJsHtml).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(matches).getNextStartedActivityForResult();
        shadowOf(matches).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        // The import finishes in the background, so the loop polls the waitFor path every 50 ms
        // and gives up after 100 tries, about 5 seconds, without failing. Callers pass a value the
        // import writes, such as a team's VP for the round, and their later assertions catch a
        // timeout.
        for (int i = 0; i < 100 && read(waitFor) == null; i++) Thread.sleep(50);
        idle();
    }

    /**
     * Inserts a constant "0" cell between score2 and the IMPs, so each board row has six cells
     * after its number: b("4S=", "3S+1", "420", "-170", "6") gives 4S=, 3S+1, 420, -170, 0, 6.
     */
    static String[] b(String c1, String c2, String s1, String s2, String imp) {
        return new String[]{c1, c2, s1, s2, "0", imp};
    }

    /** Two rounds of four teams, imported through the matches screen; returns {tour, Ants, Bees, Cats, Dogs}. */
    static String[] twoRounds() throws Exception {
        String t = TeamMatchJobsTest.startedTour("Ants", "Bees", "Cats", "Dogs");
        // Team ids are looked up by name once, because every later write and path needs ids rather
        // than names.
        Map<String, String> ids = TeamMatchJobsTest.teamIds(t);
        String a = ids.get("Ants"), bb = ids.get("Bees"), c = ids.get("Cats"), d = ids.get("Dogs");
        TeamMatchJobsTest.newMatch(t, 1, a, bb);
        TeamMatchJobsTest.newMatch(t, 2, c, d);
        // Round 2 is written straight to the database with fixed keys r2a and r2b, table numbers
        // and home and visitor ids; the history test expects r2a as the match of Ants' round 2
        // row.
        write("/tournamentTMs/" + t + "/Round 2/r2a", Map.of("table", 1L, "htId", a, "vtId", d),
                "/tournamentTMs/" + t + "/Round 2/r2b", Map.of("table", 2L, "htId", bb, "vtId", c));
        // One matches screen serves both imports; each import picks its round's page by name.
        FragmentActivity matches = open(TeamMatchActivity.class, TeamMatchJobsTest.matches(TeamMatchActivity.class, t));
        // round 1: Ants 6 - Bees 7 (9.14 - 10.86 VP), Cats 3 - Dogs 3 (10 - 10)
        importScores(matches, t, "Round 1", "teamScore/" + t + "/" + d + "/Round 1/vp",
                match("Ants - Bees", b("4S=", "3S+1", "420", "-170", "6"), b("2H+1", "4H=", "140", "-420", "-7"))
                        + match("Cats - Dogs", b("3NT=", "2NT+1", "400", "-150", "3"), b("2S=", "3S=", "110", "-140", "-3")));
        // round 2: Ants 6 - Dogs 0 (14.39 - 5.61), Bees 0 - Cats 1 (9.14 - 10.86)
        importScores(matches, t, "Round 2", "teamScore/" + t + "/" + c + "/Round 2/vp",
                match("Ants - Dogs", b("4S=", "3S+1", "420", "-170", "6"), b("1NT=", "1NT=", "90", "-90", "0"))
                        + match("Bees - Cats", b("3S=", "3S+1", "140", "-170", "-1"), b("1NT=", "1NT=", "90", "-90", "0")));
        // The current round is set to 2 only after both imports, so the ranking and player tests
        // see round 2 as current.
        write("tournaments/" + t + "/currentRound", "2");
        return new String[]{t, a, bb, c, d};
    }

    static RecyclerView rankPage(FragmentActivity activity, String round) {
        // The row call on the first rank cell runs before the list is returned and its result is
        // dropped, so callers can then read children by index through getChildAt.
        RecyclerView rv = TeamMatchJobsTest.page(activity, round).findViewById(R.id.rv);
        row(rv, 0, R.id.tvRank);
        return rv;
    }

    static String cells(RecyclerView rv, int i) {
        // Joins rank, name, VP and quotient with spaces, as in "1 Bees 10.86 1.1667"; the quotient
        // there matches IMPs won over IMPs lost, 7 / 6 for Bees in round 1.
        return text(rv, i, R.id.tvRank, R.id.tvName, R.id.tvVp, R.id.tvQuo);
    }

    static File export(android.app.Activity activity, File dir, String prefix) {
        // The download action is fired through the toolbar's menu by its id, then idle lets the
        // export write its file.
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        menu.performIdentifierAction(R.id.menuDownload, 0);
        idle();
        // Files are matched by name prefix inside the Bridge Pocket folder of dir, and exactly one
        // is required, so a second export with the same prefix into the same folder would fail
        // this check.
        File[] files = new File(dir, "Bridge Pocket").listFiles((f, n) -> n.startsWith(prefix));
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void rankingPerRoundThenHistoryOfATeam() throws Exception {
        String[] r = twoRounds();
        String t = r[0];
        // TeamDirectorActivity opens the ranking
        Intent intent = TeamJobsTest.intent(TeamRankActivity.class, t, true).putExtra("CURRENT_ROUND", "2");
        // An ActivityController is kept instead of using open, because the test later pauses,
        // stops and saves the state of this same screen.
        org.robolectric.android.controller.ActivityController<TeamRankActivity> screen = org.robolectric.Robolectric.buildActivity(TeamRankActivity.class, intent).setup();
        idle();
        FragmentActivity rank = screen.get();
        RecyclerView round1 = rankPage(rank, "1");
        // Round 1 quotients: Bees 7 / 6 = 1.1667, Cats and Dogs 3 / 3 = 1.0000, Ants 6 / 7 =
        // 0.8571.
        assertEquals("1 Bees 10.86 1.1667", cells(round1, 0));
        assertEquals("2 Cats 10.00 1.0000", cells(round1, 1));
        // Cats and Dogs tie on VP and quotient and both show rank 2, so the next team is ranked 4,
        // not 3.
        assertEquals("2 Dogs 10.00 1.0000", cells(round1, 2));
        assertEquals("4 Ants 9.14 0.8571", cells(round1, 3));
        RecyclerView round2 = rankPage(rank, "2");
        // Round 2 is cumulative: Ants has 9.14 + 14.39 = 23.53 VP and 12 IMPs won against 7 lost,
        // 1.7143; Dogs has 3 won against 9 lost, 0.3333.
        assertEquals("1 Ants 23.53 1.7143", cells(round2, 0));
        assertEquals("2 Cats 20.86 1.3333", cells(round2, 1));
        assertEquals("3 Bees 20.00 1.0000", cells(round2, 2));
        assertEquals("4 Dogs 15.61 0.3333", cells(round2, 3));

        // The ranking export puts round 2 in its second sheet: the title is in row 2, ranks 1 to 4
        // are in rows 4 to 7, and name, VP and quotient are in columns 1 to 3.
        Sheet sheet = Workbook.getWorkbook(export(rank, rank.getExternalFilesDir(null), "Cup " + t + " | Rank | ")).getSheet(1);
        assertEquals("Rank - Round 2", sheet.getCell(0, 2).getContents());
        assertEquals("Ants", sheet.getCell(1, 4).getContents());
        assertEquals("20.86", sheet.getCell(2, 5).getContents());
        assertEquals("0.3333", sheet.getCell(3, 7).getContents());

        // a tap on Ants opens its history
        round2.getChildAt(0).performClick();
        // The tap only starts the history intent; the test reads that intent and opens the history
        // itself below.
        Intent toHistory = shadowOf(rank).getNextStartedActivity();
        assertEquals(r[1], toHistory.getStringExtra("ID_TEAM"));
        // the history covers the ranking, whose state (the pages' adapters) the system parcels
        android.os.Bundle state = new android.os.Bundle();
        // Saving the state and writing the bundle to a Parcel reproduces what the system does when
        // another screen covers this one; writeToParcel throws if the bundle holds a value that
        // cannot be parcelled.
        screen.pause().stop().saveInstanceState(state);
        state.writeToParcel(android.os.Parcel.obtain(), 0);
        FragmentActivity history = open(TeamHistoryActivity.class, toHistory);
        RecyclerView rv = history.findViewById(R.id.rv);
        row(rv, 0, R.id.tvName);
        assertEquals("VS Bees", ((TextView) rv.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // Each history row joins round, table, IMPs and VP, with the team's own numbers first.
        assertEquals("Round 1 | Table 1 | IMPs 6 - 7 | VP 9.14 - 10.86", ((TextView) rv.getChildAt(0).findViewById(R.id.tvDesc)).getText().toString());
        assertEquals("Round 2 | Table 1 | IMPs 6 - 0 | VP 14.39 - 5.61", ((TextView) rv.getChildAt(1).findViewById(R.id.tvDesc)).getText().toString());
        rv.getChildAt(1).performClick();
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(TeamMatchDetailActivity.class.getName(), detail.getComponent().getClassName());
        // r2a is the key twoRounds wrote by hand for Ants - Dogs.
        assertEquals("r2a", detail.getStringExtra("ID_MATCH"));

        // The history export is looked for under the external storage directory, not the app's own
        // files folder. Its first sheet has the opponent in column 2 and the opponent's VP in
        // column 6; row 6 is round 2 against Dogs.
        sheet = Workbook.getWorkbook(export(history, android.os.Environment.getExternalStorageDirectory(), "Cup " + t + " | Ants | ")).getSheet(0);
        assertEquals("Dogs", sheet.getCell(2, 6).getContents());
        assertEquals("5.61", sheet.getCell(6, 6).getContents());
    }

    @Test
    public void playersSeeOnlyPastRoundsWhileTheCurrentIsHidden() throws Exception {
        String[] r = twoRounds();
        // The hide flag is stored here and also passed below as the SHOW_CURR_ROUND_IMP_VP extra.
        write("tournaments/" + r[0] + "/showCurrRoundImpVp", false);
        // TeamActivity opens the ranking for a player
        Intent intent = TeamJobsTest.intent(TeamRankActivity.class, r[0], false).putExtra("CURRENT_ROUND", "2").putExtra("SHOW_CURR_ROUND_IMP_VP", false);
        FragmentActivity rank = open(TeamRankActivity.class, intent);
        com.google.android.material.tabs.TabLayout tabs = rank.findViewById(R.id.tabs);
        // With the current round hidden, round 1's tab is selected and round 2's tab cannot be
        // chosen.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals(false, tabs.getTabAt(1).view.isEnabled());
        assertEquals("1 Bees 10.86 1.1667", cells(rankPage(rank, "1"), 0));
        // Round 2's first row has no text in any of its four cells, so cells trims the result to
        // an empty string.
        assertEquals("", cells(rankPage(rank, "2"), 0));
    }

    /** A team captain enters the line-up of its match: N, S, E, W are its 4th, 3rd, 2nd and 1st player. */
    static void lineUp(String t, String team, int row) {
        // A captain's view is a TeamMatchActivity opened with the TEAM extra and without director
        // rights (false), on round 1.
        Intent intent = TeamJobsTest.intent(TeamMatchActivity.class, t, false).putExtra("TEAM", team).putExtra("CURRENT_ROUND", "1");
        FragmentActivity activity = open(TeamMatchActivity.class, intent);
        // row is the position of the team's match in round 1's list: 0 for Ants - Bees and 1 for
        // Cats - Dogs.
        row((RecyclerView) TeamMatchJobsTest.page(activity, "Round 1").findViewById(R.id.rv), row, R.id.btnLineUp).performClick();
        androidx.appcompat.app.AlertDialog dialog = TeamMatchJobsTest.dialog();
        int[] seats = {R.id.spinN, R.id.spinS, R.id.spinE, R.id.spinW};
        // Spinner index 3 - i gives N 3, S 2, E 1 and W 0, the zero-based positions of the 4th to
        // the 1st player.
        for (int i = 0; i < 4; i++) ((android.widget.Spinner) dialog.findViewById(seats[i])).setSelection(3 - i);
        dialog.findViewById(R.id.btnSubmit).performClick();
        idle();
    }

    /** A Butler tournament of four teams: round 1 holds Ants - Bees and Cats - Dogs, with line-ups, and the given scores
     *  are imported; returns {tour, first match, second match}. */
    static String[] butlerRound(String scores) throws Exception {
        String t = TeamMatchJobsTest.startedTour("Ants", "Bees", "Cats", "Dogs");
        // Butler is switched on and chosen as the scoring before any match or line-up exists.
        write("tournaments/" + t + "/activateButler", true, "tournaments/" + t + "/scoring", "Butler");
        Map<String, String> ids = TeamMatchJobsTest.teamIds(t);
        String m1 = TeamMatchJobsTest.newMatch(t, 1, ids.get("Ants"), ids.get("Bees"));
        String m2 = TeamMatchJobsTest.newMatch(t, 2, ids.get("Cats"), ids.get("Dogs"));
        // Each of the four teams enters a line-up before the import; the test below counts two
        // Butler pairs per team after these line-ups.
        lineUp(t, ids.get("Ants"), 0);
        lineUp(t, ids.get("Bees"), 0);
        lineUp(t, ids.get("Cats"), 1);
        lineUp(t, ids.get("Dogs"), 1);
        FragmentActivity matches = open(TeamMatchActivity.class, TeamMatchJobsTest.matches(TeamMatchActivity.class, t));
        // The wait ends once Dogs' round 1 VP is stored.
        importScores(matches, t, "Round 1", "teamScore/" + t + "/" + ids.get("Dogs") + "/Round 1/vp", scores);
        return new String[]{t, m1, m2};
    }

    static String pair(String t, String match, String seat) {
        // Reads the pair id stored on the match under the seat plus "PairId"; for example, "htNS"
        // reads htNSPairId.
        return (String) read("tournamentTMs/" + t + "/Round 1/" + match + "/" + seat + "PairId");
    }

    static double butler(String t, String pair) {
        // impWe is read as any Number and widened to double, so a whole or a decimal stored value
        // passes the comparisons alike.
        return ((Number) read("swissPairScores/" + t + "/" + pair + "/Round 1/impWe")).doubleValue();
    }

    @Test
    public void butlerPairsScoresAndRanking() throws Exception {
        // NS scores of the open room (home NS) and of the closed room (visitors NS)
        String[] tm = butlerRound(match("Ants - Bees", b("4S=", "2S+2", "420", "170", "6"), b("3NT-2", "4S=", "-100", "140", "-6"))
                + match("Cats - Dogs", b("4S=", "1NT-1", "420", "-50", "10"), b("4H=", "2S+1", "620", "140", "10")));
        // Board 1 of Ants - Bees has 420 in the open room and 170 in the closed room; Cats - Dogs
        // has 420 and -50.
        String t = tm[0], m1 = tm[1], m2 = tm[2];

        // the director's Butler screens
        TeamDirectorActivity hub = open(TeamDirectorActivity.class, new Intent().putExtra("ID", t));
        Intent butlerPairs = TeamHubJobsTest.open(hub, hub.findViewById(R.id.btnButlerPairs), "TeamButlerPairActivity");
        FragmentActivity pairs = open(TeamButlerPairActivity.class, butlerPairs);
        RecyclerView pairList = pairs.findViewById(R.id.rv);
        // Four teams with two pairs each give eight pairs, listed from Ants to Dogs.
        assertEquals(8, pairList.getAdapter().getItemCount());
        assertEquals("Ants", ((TextView) row(pairList, 0, R.id.tvFrom)).getText().toString());
        assertEquals("Dogs", ((TextView) row(pairList, 7, R.id.tvFrom)).getText().toString());

        // the director calculates Butler for round 1
        Intent score = TeamHubJobsTest.open(hub, hub.findViewById(R.id.btnButlerScore), "TeamButlerScoreActivity");
        FragmentActivity scores = open(TeamButlerScoreActivity.class, score);
        android.view.View round1 = TeamMatchJobsTest.page(scores, "Round 1");
        // The calculation takes three taps: the page's button, the calculate card, then the
        // positive button of the confirmation dialog.
        round1.findViewById(R.id.fab).performClick();
        round1.findViewById(R.id.cardCalculate).performClick();
        TeamMatchJobsTest.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // board 1: datum (420 + 170 + 420 - 50) / 4 = 240; board 2: (-100 + 140 + 620 + 140) / 4 = 200
        assertEquals(5 - 7, butler(t, pair(t, m1, "htNS")), 0);
        // Ants EW sat EW in the closed room, so its result is the datum minus that room's NS
        // score: 240 - 170 = 70 for 2 IMPs, and 200 - 140 = 60 for 2 more.
        assertEquals(2 + 2, butler(t, pair(t, m1, "htEW")), 0);
        assertEquals(-2 - 2, butler(t, pair(t, m1, "vtNS")), 0);
        assertEquals(-5 + 7, butler(t, pair(t, m1, "vtEW")), 0);
        // Cats NS: 180 gives 5 and 620 - 200 = 420 gives 9. Dogs EW sat opposite them and gets the
        // negation.
        assertEquals(5 + 9, butler(t, pair(t, m2, "htNS")), 0);
        assertEquals(-5 - 9, butler(t, pair(t, m2, "vtEW")), 0);
        // boardPlayed counts the boards scored for the pair: both boards of the round.
        assertEquals(2L, read("swissPairScores/" + t + "/" + pair(t, m2, "htEW") + "/Round 1/boardPlayed"));
        // the scores of board 1, one a room of each match
        int rows = 0;
        // The child fragments of the first top-level fragment are scanned for the one whose board
        // argument is "1".
        for (androidx.fragment.app.Fragment f : scores.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments())
            if ("1".equals(f.getArguments().getString("board")))
                rows = PairJobsTest.list(((com.cylatra.abdur.bridgepocket.fragment.ButlerScoreListFragment) f).getView()).getAdapter().getItemCount();
        assertEquals(4, rows);

        // the Butler ranking
        Intent rank = TeamHubJobsTest.open(hub, hub.findViewById(R.id.btnButlerRank), "TeamButlerRankActivity");
        FragmentActivity ranking = open(TeamButlerRankActivity.class, rank);
        RecyclerView rv = TeamMatchJobsTest.page(ranking, "1").findViewById(R.id.rv);
        row(rv, 0, R.id.rank);
        // The Butler column matches the per-board average: 7.00 is Cats' NS total 14 over two
        // boards, 4.50 is Cats' EW (7 + 2) / 2, and -7.00 is Dogs' EW -14 / 2.
        assertEquals("1 - Cats Four 7.00", text(rv, 0, R.id.rank, R.id.name1, R.id.tvButler));
        assertEquals("2 - Cats Two 4.50", text(rv, 1, R.id.rank, R.id.name1, R.id.tvButler));
        assertEquals("8 - Dogs Two -7.00", text(rv, 7, R.id.rank, R.id.name1, R.id.tvButler));
        // Sheet rows start at 4, so rank 8 sits in row 11; pair names are in column 2.
        Sheet sheet = Workbook.getWorkbook(export(ranking, ranking.getExternalFilesDir(null), "Cup " + t + " | Rank | ")).getSheet(0);
        assertEquals("Cats Four", sheet.getCell(2, 4).getContents());
        assertEquals("Dogs Two", sheet.getCell(2, 11).getContents());

        // the director adds a pair by hand; the line-ups numbered the pairs, so it takes number 9
        pairs.findViewById(R.id.fab).performClick();
        android.app.Dialog add = PairJobsTest.dialog(R.id.etName1);
        assertEquals("9", PairJobsTest.text(add, R.id.etNum));
        // a cleared number: +/- do nothing and Add is refused instead of crashing
        PairJobsTest.type(add, R.id.etNum, "");
        add.findViewById(R.id.btnNumPlus).performClick();
        add.findViewById(R.id.btnNumMin).performClick();
        add.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals("Add Pair Failed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        PairJobsTest.type(add, R.id.etNum, "9");
        PairJobsTest.type(add, R.id.etName1, "Eve");
        PairJobsTest.type(add, R.id.etName2, "Fay");
        add.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals(9, pairList.getAdapter().getItemCount());
        // pairNum maps a pair number to its pair id, which is the key of the pair under pairs.
        assertEquals("Eve", read("pairs/" + t + "/" + read("pairNum/" + t + "/9") + "/name1"));
        assertEquals(false, PairJobsTest.autoScrollOutlivesScreen(TeamButlerPairActivity.class, butlerPairs));
    }

    @Test
    public void butlerOfARoundWithoutMatchesEndsTheWait() {
        String t = TeamMatchJobsTest.startedTour("Ants", "Bees", "Cats", "Dogs");
        write("tournaments/" + t + "/activateButler", true, "tournaments/" + t + "/scoring", "Butler");
        TeamDirectorActivity hub = open(TeamDirectorActivity.class, new Intent().putExtra("ID", t));
        Intent score = TeamHubJobsTest.open(hub, hub.findViewById(R.id.btnButlerScore), "TeamButlerScoreActivity");
        android.view.View round1 = TeamMatchJobsTest.page(open(TeamButlerScoreActivity.class, score), "Round 1");
        // These are the same three taps as in the test above, on a tour that has Butler on but no
        // round 1 matches.
        round1.findViewById(R.id.fab).performClick();
        round1.findViewById(R.id.cardCalculate).performClick();
        TeamMatchJobsTest.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // round 1 has no matches yet: the progress dialog goes away
        assertEquals(false, org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void butlerOfARoundOfOneBoard() throws Exception {
        // Each match has a single board, so the datum is taken over that board's four room scores.
        String[] tm = butlerRound(match("Ants - Bees", b("4S=", "2S+2", "420", "170", "6")) + match("Cats - Dogs", b("4S=", "1NT-1", "420", "-50", "10")));
        String t = tm[0], m1 = tm[1], m2 = tm[2];
        TeamDirectorActivity hub = open(TeamDirectorActivity.class, new Intent().putExtra("ID", t));
        FragmentActivity scores = open(TeamButlerScoreActivity.class, TeamHubJobsTest.open(hub, hub.findViewById(R.id.btnButlerScore), "TeamButlerScoreActivity"));
        android.view.View round1 = TeamMatchJobsTest.page(scores, "Round 1");
        round1.findViewById(R.id.fab).performClick();
        round1.findViewById(R.id.cardCalculate).performClick();
        TeamMatchJobsTest.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // datum (420 + 170 + 420 - 50) / 4 = 240
        assertEquals(5, butler(t, pair(t, m1, "htNS")), 0);
        // Bees NS played in the closed room: 170 - 240 = -70, which is -2 IMPs.
        assertEquals(-2, butler(t, pair(t, m1, "vtNS")), 0);
        // Cats EW faced Dogs NS in the closed room: 240 - (-50) = 290, which is 7 IMPs.
        assertEquals(7, butler(t, pair(t, m2, "htEW")), 0);
        assertEquals(-5, butler(t, pair(t, m2, "vtEW")), 0);
    }

    static String text(RecyclerView rv, int i, int... ids) {
        // Reads each given view of row i in order and joins the texts with single spaces; trim
        // drops the trailing space, and a row of empty views yields an empty string.
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(((TextView) rv.getChildAt(i).findViewById(id)).getText()).append(' ');
        return s.toString().trim();
    }

    @Test
    public void rankingOpensWithoutACurrentRound() {
        String t = TeamMatchJobsTest.startedTour("Ants", "Bees");
        // currentRound is cleared and the intent below carries no CURRENT_ROUND, so the screen
        // builds its tabs with no current round known.
        write("tournaments/" + t + "/currentRound", null);
        FragmentActivity rank = open(TeamRankActivity.class, TeamJobsTest.intent(TeamRankActivity.class, t, true));
        assertEquals(2, ((com.google.android.material.tabs.TabLayout) rank.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void aHistoryRowWhoseMatchHasNotLoadedOpensNothing() {
        String t = TeamJobsTest.newTour("Started");
        String a = TeamJobsTest.newTeam(t, "Ants", "A1", "A2", "A3", "A4");
        // the round's score names a match whose node is not (yet) stored
        write("/teamScore/" + t + "/" + a + "/Round 1/idTeamMatch", "m1");
        // ALLOW_PEAK_LINEUP is passed as true along with the team's id and name.
        FragmentActivity history = open(TeamHistoryActivity.class, TeamJobsTest.intent(TeamHistoryActivity.class, t, false)
                .putExtra("ID_TEAM", a).putExtra("NAME_TEAM", "Ants").putExtra("ALLOW_PEAK_LINEUP", true));
        RecyclerView rv = history.findViewById(R.id.rv);
        row(rv, 0, R.id.tvName);
        rv.getChildAt(0).performClick();
        // The row names m1, which has no node, so tapping it starts no activity.
        assertEquals(null, shadowOf(history).getNextStartedActivity());
    }
}
