/*
 * Runs the scoring and ranking screens under Robolectric against the Firebase Realtime Database,
 * using the same data and key presses a table would. tournament seeds a tournament, its movements
 * and numbered pairs under a fresh id. enter then plays each result into InputContractActivity
 * with its keypad. The score, ranking and per-round screens are then built, and their RecyclerView
 * rows are flattened to "|"-joined strings for comparison, while read fetches stored nodes
 * straight from the database. Each write or click is followed by idle, so callbacks land before
 * the next assertion; Excel exports are opened with jxl.
 */
package com.cylatra.abdur.bridgepocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.fragment.AllScoreListFragment;
import com.cylatra.abdur.bridgepocket.fragment.AllScoreRoundFragment;
import com.cylatra.abdur.bridgepocket.fragment.MyScoreFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Pair scores and rankings, on results entered through InputContractActivity the way a table
 * enters them. Expected points are worked out by hand in the comments.
 */
@RunWith(RobolectricTestRunner.class)
public class PairScoreJobsTest {

    /**
     * Keypad ids for the declaring side and for submitting; enter takes the other keys (level,
     * strain, =, +, -, digits, X) straight from R.id.
     */
    private static final int NS = R.id.btnNS, EW = R.id.btnEW, SUBMIT = R.id.btnSubmit;

    private static void idle() {
        // Runs every task queued on the main looper, so database callbacks and view updates
        // started by the previous step have happened before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object read(String path) {
        // A one-element array holds the result because the anonymous listener can only capture
        // effectively final locals. Null comes back if the node is absent, the read is cancelled,
        // or the callback has not run by the time idle returns. Whole numbers come back as Long,
        // which is why assertions compare with 1L, 7L and so on.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }

    /** A started tournament with pairs 1..n (ids <t>p1..) and, for Swiss, round 1 boards 1,2. */
    private static void tournament(String t, String scoring, boolean swiss, int pairs) {
        // Every path goes into one map, so a single updateChildren writes the tournament, both
        // movements and every pair together. Both movement entries are written whatever the
        // format, and the tournament's movement field picks one. Pair i gets id <t>pi, and
        // /pairNum/<t>/i maps the number back to that id for 1..pairs only, so the 9 typed in the
        // IMP test has no entry.
        Map<String, Object> map = new HashMap<>();
        String tour = "/tournaments/" + t + "/";
        map.put(tour + "name", "Cup " + t);
        map.put(tour + "scoring", scoring);
        map.put(tour + "movement", swiss ? "swiss_" + t : "mv" + t);
        map.put(tour + "boardPer", "2");
        map.put(tour + "lowestBoard", 1L);
        map.put(tour + "currentRound", "1");
        map.put(tour + "maxRound", "2");
        map.put(tour + "status", "Round 1");
        map.put(tour + "dropAmount", 0L);
        map.put(tour + "showMP", true);
        map.put(tour + "showRank", true);
        map.put("/movements/mv" + t + "/sets", "2");
        map.put("/movements/swiss_" + t + "/1/1/set", "1,2");
        for (int i = 1; i <= pairs; i++) {
            map.put("/pairs/" + t + "/" + t + "p" + i + "/name1", "North" + i);
            map.put("/pairs/" + t + "/" + t + "p" + i + "/name2", "South" + i);
            map.put("/pairs/" + t + "/" + t + "p" + i + "/pairNum", (long) i);
            map.put("/pairNum/" + t + "/" + i, t + "p" + i);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        idle();
    }

    /** The intent TablePreActivity hands to the table screen, which passes it on with BOARD. */
    private static Intent table(String t, String scoring, boolean swiss, int us, int tb) {
        // The NS pair is us and the EW pair is tb, each passed both as an id and as a number.
        return new Intent().putExtra("ID", t).putExtra("MOVEMENT", swiss ? "swiss_" + t : "mv" + t)
                .putExtra("SCORING", scoring).putExtra("DROP_AMOUNT", 0L).putExtra("MINI_BRIDGE", false)
                .putExtra("ROUND", "1").putExtra("US_ID", t + "p" + us).putExtra("US_NUM", "" + us)
                .putExtra("TB_ID", t + "p" + tb).putExtra("TB_NUM", "" + tb);
    }

    /** Enters one result on InputContractActivity by its keypad; the screen closes when scored. */
    private static void enter(Intent intent, String board, int... keys) {
        // The intent is copied before BOARD is added, so one table intent can serve several
        // boards. Keys are clicked in order, then idle lets the save finish before the screen is
        // checked for closing.
        InputContractActivity input = Robolectric.buildActivity(InputContractActivity.class,
                new Intent(intent).putExtra("BOARD", board)).setup().get();
        for (int key : keys) input.findViewById(key).performClick();
        idle();
        assertTrue(input.isFinishing());
    }

    private static RecyclerView list(View root, int id) {
        RecyclerView rv = root.findViewById(id);
        // Width is 480 exactly; a height spec of 0 is UNSPECIFIED. Laying out 4000 px tall puts
        // every row of these short lists on screen, so findViewHolderForAdapterPosition finds a
        // holder for each position the tests read, where an off-screen row would give null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    /** All texts of a list row, joined with "|". */
    private static String row(RecyclerView rv, int position) {
        StringBuilder text = new StringBuilder();
        // The position must already be laid out by list, or the holder is null and this throws.
        collect(rv.findViewHolderForAdapterPosition(position).itemView, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Texts are gathered depth first in child order, each followed by "|", so texts "1" and "N
        // 4S =" become "1|N 4S =|". Buttons are TextViews and count too.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    private static <T extends Fragment> T fragment(Iterable<Fragment> fragments, Class<T> type, String board) {
        // With board null the first fragment of the type matches; otherwise its "board" argument
        // must equal board, and a matching-type fragment with no arguments would throw here.
        for (Fragment f : fragments)
            if (type.isInstance(f) && (board == null || board.equals(f.getArguments().getString("board")))) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName() + " " + board);
    }

    /** The all-scores list of one board on the director's score screen. */
    private static RecyclerView board(PairScoreActivity screen, String board) {
        AllScoreRoundFragment round = fragment(screen.getSupportFragmentManager().getFragments(), AllScoreRoundFragment.class, null);
        ((androidx.viewpager.widget.ViewPager) round.getView().findViewById(R.id.viewPager)).setCurrentItem(Integer.parseInt(board) - 1);
        idle();
        return list(fragment(round.getChildFragmentManager().getFragments(), AllScoreListFragment.class, board).getView(), R.id.rv);
    }

    private static PairScoreActivity scores(String t, String pairId, String scoring) {
        // A PAIR_ID of DIRECTOR gives the director's view, with the pair tabs hidden, as the first
        // test checks; a pair id gives that pair's own list.
        Intent intent = new Intent().putExtra("ID", t).putExtra("PAIR_ID", pairId).putExtra("MOVEMENT", "mv" + t)
                .putExtra("SCORING", scoring).putExtra("LOW", 1L).putExtra("BOARD", "2")
                .putExtra("CURRENT_ROUND", "2").putExtra("SHOW_MP", true).putExtra("DROP_AMOUNT", 0L)
                .putExtra("MINI_BRIDGE", false);
        PairScoreActivity screen = Robolectric.buildActivity(PairScoreActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Matchpoints, 4 pairs, top 2 a board. Board 1: 1-2 4S= 420, 3-4 3S+1 170. Board 2: both 3NT=
     * by E, -400. Board 3 (round 2): 1-3 2H+1 140, 4-2 2H= 110.
     */
    private static void matchpoints(String t) {
        // Keys per result are side, level and strain, then "=", "+" or "-" with a count, or
        // nothing; the last result has no "=" and still scores 2H making, 110. MPs: on board 1
        // pairs 1 and 4 get 2 and pairs 2 and 3 get 0; on board 2 each pair gets 1; on board 3
        // pairs 1 and 2 get 2 and pairs 3 and 4 get 0.
        tournament(t, "Matchpoints", false, 4);
        enter(table(t, "Matchpoints", false, 1, 2), "1", NS, R.id.btnC4, R.id.btnS, R.id.btnEqual, SUBMIT);
        enter(table(t, "Matchpoints", false, 3, 4), "1", NS, R.id.btnC3, R.id.btnS, R.id.btnPlus, R.id.btn1, SUBMIT);
        enter(table(t, "Matchpoints", false, 1, 2), "2", EW, R.id.btnC3, R.id.btnNT, R.id.btnEqual, SUBMIT);
        enter(table(t, "Matchpoints", false, 3, 4), "2", EW, R.id.btnC3, R.id.btnNT, R.id.btnEqual, SUBMIT);
        enter(table(t, "Matchpoints", false, 1, 3), "3", NS, R.id.btnC2, R.id.btnH, R.id.btnPlus, R.id.btn1, SUBMIT);
        enter(table(t, "Matchpoints", false, 4, 2), "3", NS, R.id.btnC2, R.id.btnH, SUBMIT);
    }

    @Test
    public void scoreScreenShowsScoresAndDirectorEditsAndDeletes() {
        // nanoTime keeps each run's tournament id distinct, so data other tests leave in the
        // database never mixes with this one.
        String t = "sc" + System.nanoTime();
        matchpoints(t);

        // Pair 1 sees its own boards: we, MP we, MP they, sorted by board.
        PairScoreActivity mine = scores(t, t + "p1", "Matchpoints");
        assertEquals(View.VISIBLE, mine.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.vAllScore).getVisibility());
        MyScoreFragment my = fragment(mine.getSupportFragmentManager().getFragments(), MyScoreFragment.class, null);
        RecyclerView own = list(my.getView(), R.id.rv);
        assertEquals(3, own.getAdapter().getItemCount());
        // Fields are board, contract, our score, MP we, MP they, then the opponent's number and
        // names. Pair 1 sat NS against pair 2 on boards 1 and 2, and against pair 3 on board 3.
        assertEquals("1|N 4S =|420|2|0|2|North2|South2|", row(own, 0));
        assertEquals("2|E 3NT =|-400|1|1|2|North2|South2|", row(own, 1));
        assertEquals("3|N 2H + 1|140|2|0|3|North3|South3|", row(own, 2));
        ((TabLayout) mine.findViewById(R.id.tabsScore)).getTabAt(1).select();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.vAllScore).getVisibility());

        // The director sees every result of board 1, lowest first: 170 gets 0 of 2, 420 gets 2.
        PairScoreActivity director = scores(t, "DIRECTOR", "Matchpoints");
        // With PAIR_ID DIRECTOR the tab bar is gone, and the all-scores pages are read directly.
        assertEquals(View.GONE, director.findViewById(R.id.tabsScore).getVisibility());
        RecyclerView board1 = board(director, "1");
        assertEquals(2, board1.getAdapter().getItemCount());
        // Director rows hold the NS number, EW number, contract, signed score, MP NS and MP EW,
        // then each pair's number and names.
        assertEquals("3|4|N 3S + 1|+170|0|2|3|North3|South3|4|North4|South4|", row(board1, 0));
        assertEquals("1|2|N 4S =|+420|2|0|1|North1|South1|2|North2|South2|", row(board1, 1));

        // The director re-enters 3-4's result as 4S= 420: the board is worked out again, 1 each.
        board1.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The long click opened the edit dialog; tapping the contract starts InputContractActivity
        // again, and the next line takes its intent from the shadow and replays it through enter.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvContract).performClick();
        // No "=" this time, so this row shows "N 4S" while pair 1's shows "N 4S ="; both score
        // 420, a tie worth 1 each.
        enter(shadowOf(director).getNextStartedActivity(), "1", NS, R.id.btnC4, R.id.btnS, SUBMIT);
        RecyclerView edited = board(director, "1");
        // The two rows are joined because equal scores may come in either order.
        String both = row(edited, 0) + row(edited, 1);
        assertTrue(both, both.contains("|N 4S|+420|1|1|") && both.contains("|N 4S =|+420|1|1|"));
        // Pair 3's stored mp rises from 0 to 1.
        assertEquals(1L, read("scores/" + t + "/1/" + t + "p3/mp"));

        // The director deletes 4-2's result on board 3 (the lowest row); 1-3's result is then alone.
        RecyclerView board3 = board(director, "3");
        // Board 3 rows are lowest first, so position 0 is 4-2's 110, below 1-3's 140.
        board3.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(1, board(director, "3").getAdapter().getItemCount());
        // The deletion clears the NS node under the board and pair 2's board-3 MPs. Pair 1 is left
        // with a top of 0, as a lone result has nothing to beat.
        assertNull(read("scores/" + t + "/3/" + t + "p4"));
        assertNull(read("pairs/" + t + "/" + t + "p2/MPs/3"));
        assertEquals(0L, read("pairs/" + t + "/" + t + "p1/maxMPs/3"));
        // Pair 2 is left with 1 of 2 on boards 1 and 2: 2 of 4.
        assertEquals(50.0, ((Number) read("pairs/" + t + "/" + t + "p2/percentage")).doubleValue(), 1e-9);
    }

    private static <T extends android.app.Activity> T rank(Class<T> screen, String t) {
        // Only ID, NAME and BOARD are passed; both ranking screens are built this way, and the
        // generic type returns the concrete activity.
        Intent intent = new Intent().putExtra("ID", t).putExtra("NAME", "Cup " + t).putExtra("BOARD", "2");
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Clicks a toolbar item as the user does, which runs the handler its android:onClick names. */
    private static void menu(android.app.Activity activity, int id) {
        // The toolbar is found by appcompat's action_bar id, the support action bar these screens
        // use.
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        menu.performIdentifierAction(id, 0);
        idle();
    }

    private static Sheet export(android.app.Activity activity, String t, int sheet) throws Exception {
        menu(activity, R.id.menuDownload);
        // Files are matched by the name prefix "Cup <t> | Rank | " and the rest of the name is not
        // checked. Exactly one match is required, so a second export for the same tournament would
        // fail here.
        File[] files = new File(activity.getExternalFilesDir(null), "Bridge Pocket").listFiles((d, n) -> n.startsWith("Cup " + t + " | Rank | "));
        assertEquals(1, files.length);
        // jxl opens the written workbook; sheet is a zero-based index.
        return Workbook.getWorkbook(files[0]).getSheet(sheet);
    }

    @Test
    public void overallMatchpointRankingAndExport() throws Exception {
        String t = "mp" + System.nanoTime();
        matchpoints(t);

        // 1: 2+1+2 = 5 of 6, 83.33%. 2: 0+1+2 and 4: 2+1+0, 50%, one top and one zero each, so
        // they share rank 2. 3: 0+1+0, 16.67%.
        PairRankActivity screen = rank(PairRankActivity.class, t);
        RecyclerView rv = list(screen.getWindow().getDecorView(), R.id.rvRank);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llMP).getVisibility());
        // Rank rows hold the rank, pair number, names, MP total, MP maximum and percentage; 5 / 6
        // gives 83.33.
        assertEquals("1|1|- North1|- South1|5|6|83.33|", row(rv, 0));
        // Pairs 2 and 4 tie on 3 of 6 and may come in either order; sharing rank 2 puts pair 3 at
        // rank 4.
        assertTrue(row(rv, 1).startsWith("2|2|") || row(rv, 1).startsWith("2|4|"));
        assertTrue(row(rv, 2).startsWith("2|"));
        assertEquals("4|3|- North3|- South3|1|6|16.67|", row(rv, 3));

        Sheet sheet = export(screen, t, 0);
        assertEquals("Rank", sheet.getName());
        // getCell takes the column, then the row. Data starts at row 4, so row 7 is the fourth
        // pair, pair 3, and column 4 holds the MP fraction.
        assertEquals("1", sheet.getCell(0, 4).getContents());
        assertEquals("5/6", sheet.getCell(4, 4).getContents());
        assertEquals("83.33", sheet.getCell(5, 4).getContents());
        assertEquals("16.67", sheet.getCell(5, 7).getContents());

        // the director deletes pair 1: it leaves the ranking
        FirebaseDatabase.getInstance().getReference().child("pairs").child(t).child(t + "p1").removeValue();
        // The open screen sees the removal live; after idle the list holds three pairs and pair 3
        // is now at index 2.
        idle();
        rv = list(screen.getWindow().getDecorView(), R.id.rvRank);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("4|3|- North3|- South3|1|6|16.67|", row(rv, 2));
        assertFalse(PairJobsTest.autoScrollOutlivesScreen(PairRankActivity.class, new Intent().putExtra("ID", t).putExtra("NAME", "Cup " + t)));

        // The export handler, run before the scoring has loaded, does nothing; a "/" in the name is written as "&".
        ActivityController<PairRankActivity> loading = Robolectric.buildActivity(PairRankActivity.class, new Intent().putExtra("ID", t).putExtra("NAME", "Cup " + t + " A/B")).create().start().resume();
        PairRankActivity early = loading.get();
        early.downloadExcel(null);
        loading.visible();
        // Once visible, the menu export runs normally; the "/" in the name, a path separator in
        // file names, appears as "&".
        menu(early, R.id.menuDownload);
        assertEquals(1, new File(early.getExternalFilesDir(null), "Bridge Pocket").listFiles((d, n) -> n.startsWith("Cup " + t + " A&B | Rank | ")).length);
    }

    @Test
    public void impsAreAveragedAndTheDirectorRenumbersAResult() {
        String t = "imp" + System.nanoTime();
        tournament(t, "IMPs", false, 4);
        // A lone result on a board has nothing to compare with: 0 IMPs, but the board is played.
        enter(table(t, "IMPs", false, 1, 2), "1", NS, R.id.btnC4, R.id.btnS, SUBMIT);
        // IMP values are read as Number because a whole value may come back as Long or Double.
        assertEquals(0.0, ((Number) read("pairs/" + t + "/" + t + "p1/IMPs/1")).doubleValue(), 0);
        // Pair 2's played/1 records its opponent on board 1, pair 1.
        assertEquals(t + "p1", read("pairs/" + t + "/" + t + "p2/played/1"));

        // The table enters 3-2 by mistake (3S+1, 170); 420 - 170 = 250 is 6 IMPs.
        enter(table(t, "IMPs", false, 3, 2), "1", NS, R.id.btnC3, R.id.btnS, R.id.btnPlus, R.id.btn1, SUBMIT);
        // 250 lies in the 220-260 band of the IMP scale, worth 6. NS pair 3 is 250 behind pair 1's
        // 420, so it gets -6.
        assertEquals(-6.0, ((Number) read("pairs/" + t + "/" + t + "p3/IMPs/1")).doubleValue(), 0);

        // The director corrects EW to pair 4; the result keeps its place under NS pair 3.
        PairScoreActivity director = scores(t, "DIRECTOR", "IMPs");
        RecyclerView board1 = board(director, "1");
        // The row holds NS 3, EW 2, contract, score, IMP NS and IMP EW.
        assertTrue(row(board1, 0).startsWith("3|2|N 3S + 1|+170|-6.00|6.00|"));
        // An unknown pair number changes nothing and does not leave the saving dialog up.
        board1.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Dialog wrong = ShadowDialog.getLatestDialog();
        ((TextView) wrong.findViewById(R.id.etEw)).setText("9");
        wrong.findViewById(R.id.btnSave).performClick();
        idle();
        // The latest dialog, the one shown while saving, must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // tbId still holds pair 2, so nothing moved.
        assertEquals(t + "p2", read("scores/" + t + "/1/" + t + "p3/tbId"));
        board1.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.etEw)).setText("4");
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        // Pair 2 keeps only its board 1 result against pair 1, -6. Pair 4 takes the +6 of the
        // re-numbered 3-4 result.
        assertEquals(t + "p4", read("scores/" + t + "/1/" + t + "p3/tbId"));
        assertEquals(6.0, ((Number) read("pairs/" + t + "/" + t + "p4/IMP")).doubleValue(), 0);
        assertEquals(-6.0, ((Number) read("pairs/" + t + "/" + t + "p2/IMP")).doubleValue(), 0);

        // Ranking by IMP total; equal totals share a rank.
        PairRankActivity screen = rank(PairRankActivity.class, t);
        RecyclerView rv = list(screen.getWindow().getDecorView(), R.id.rvRank);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llImp).getVisibility());
        // Totals are +6 for pairs 1 and 4 and -6 for pairs 2 and 3; two pairs sharing rank 1 put
        // the other two at rank 3.
        assertTrue(row(rv, 0).startsWith("1|") && row(rv, 0).endsWith("|6.00|"));
        assertTrue(row(rv, 1).startsWith("1|") && row(rv, 1).endsWith("|6.00|"));
        assertTrue(row(rv, 3).startsWith("3|") && row(rv, 3).endsWith("|-6.00|"));
    }

    private static RecyclerView roundOne(PairRankPerRoundActivity screen) {
        // Only added pages count, so once the pager rebuilds its pages the current round-1 page is
        // read and not one left behind.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f.isAdded() && "1".equals(f.getArguments().getString("round"))) return list(f.getView(), R.id.rv);
        throw new AssertionError("no round 1 page");
    }

    /**
     * Swiss VPs, 6 pairs, round 1 of 2 boards, datum = mean of the 3 results (truncated). Board 1:
     * 420, 170, -50, datum 180: 1-2 +240 = 6 IMPs, 3-4 -10 = 0, 5-6 -230 = -6. Board 2: -400, +50,
     * -420, datum -256: 1-2 -144 = -4, 3-4 +306 = 7, 5-6 -164 = -4. Round: 1 +2, 2 -2, 3 +7, 4 -7,
     * 5 -10, 6 +10 IMPs; on the 2-board scale 10 + 10(1 - t^(M/(5 sqrt 2)))/(1 - t^3), t = 0.618:
     * 2 IMPs 11.67, 7 IMPs 14.96, 10 IMPs 16.46.
     */
    @Test
    public void swissVpRankingPerRoundAndExport() throws Exception {
        String t = "vp" + System.nanoTime();
        tournament(t, "VPs", true, 6);
        enter(table(t, "VPs", true, 1, 2), "1", NS, R.id.btnC4, R.id.btnS, SUBMIT);
        enter(table(t, "VPs", true, 3, 4), "1", NS, R.id.btnC3, R.id.btnS, R.id.btnPlus, R.id.btn1, SUBMIT);
        // 4S-1 by N is -50.
        enter(table(t, "VPs", true, 5, 6), "1", NS, R.id.btnC4, R.id.btnS, R.id.btnMinus, R.id.btn1, SUBMIT);
        // 3NT by E with no "=" is 3NT making, -400 for NS.
        enter(table(t, "VPs", true, 1, 2), "2", EW, R.id.btnC3, R.id.btnNT, SUBMIT);
        // 4S-1 by E gives NS +50.
        enter(table(t, "VPs", true, 3, 4), "2", EW, R.id.btnC4, R.id.btnS, R.id.btnMinus, R.id.btn1, SUBMIT);
        enter(table(t, "VPs", true, 5, 6), "2", EW, R.id.btnC4, R.id.btnS, SUBMIT);
        // Swiss scores sit under round, then board. 3-4's +50 is 306 above the datum of -256,
        // which is 7 IMPs.
        assertEquals(7L, read("scores/" + t + "/1/2/" + t + "p3/imp"));
        // Pair 6 won the round by 10 IMPs and gets 16.46 VPs; pair 5 gets the rest of 20, which is
        // 3.54.
        assertEquals(16.46, ((Number) read("swissPairScores/" + t + "/" + t + "p6/1/vp")).doubleValue(), 0);
        assertEquals(10L, read("swissPairScores/" + t + "/" + t + "p6/1/impWe"));
        assertEquals(3.54, ((Number) read("swissPairScores/" + t + "/" + t + "p5/1/vp")).doubleValue(), 0);

        PairRankPerRoundActivity screen = rank(PairRankPerRoundActivity.class, t);
        // One tab for each of the 2 rounds in maxRound.
        assertEquals(2, ((TabLayout) screen.findViewById(R.id.tabs)).getTabCount());
        RecyclerView rv = roundOne(screen);
        // Rows hold the rank, pair, names, round VPs, VP change, IMPs won over IMPs lost, and net
        // IMPs. Pair 1 won 6 and lost 4, giving 1.5000. Pairs 3 and 6 lost nothing, and 7/0 or
        // 10/0 in double arithmetic shows as Infinity.
        String[] expected = {"1|6|- North6|- South6|16.46|(+16.46)|Infinity|(+10)|",
                "2|3|- North3|- South3|14.96|(+14.96)|Infinity|(+7)|",
                "3|1|- North1|- South1|11.67|(+11.67)|1.5000|(+2)|",
                "4|2|- North2|- South2|8.33|(+8.33)|0.6667|(-2)|",
                "5|4|- North4|- South4|5.04|(+5.04)|0.0000|(-7)|",
                "6|5|- North5|- South5|3.54|(+3.54)|0.0000|(-10)|"};
        for (int i = 0; i < 6; i++) assertEquals(expected[i], row(rv, i));
        // The director starts round 2: the pages are rebuilt and still rank round 1.
        FirebaseDatabase.getInstance().getReference("tournaments/" + t + "/currentRound").setValue("2");
        idle();
        assertEquals(expected[5], row(roundOne(screen), 5));

        Sheet sheet = export(screen, t, 0);
        // The first sheet is named after round 1. Column 1 holds the pair and column 4 the VPs,
        // and row 9 is the sixth pair, pair 5.
        assertEquals("Round 1", sheet.getName());
        assertEquals("6", sheet.getCell(1, 4).getContents());
        assertEquals("16.46", sheet.getCell(4, 4).getContents());
        assertEquals("3.54", sheet.getCell(4, 9).getContents());
        // The director deletes 5-6's board 1 result: 5 and 6 keep board 2 only, -4 and +4 IMPs.
        Intent intent = new Intent().putExtra("ID", t).putExtra("PAIR_ID", "DIRECTOR").putExtra("MOVEMENT", "swiss_" + t)
                .putExtra("SCORING", "VPs").putExtra("LOW", 1L).putExtra("BOARD", "2").putExtra("CURRENT_ROUND", "1")
                .putExtra("SHOW_MP", true).putExtra("DROP_AMOUNT", 0L).putExtra("MINI_BRIDGE", false);
        PairScoreActivity director = Robolectric.buildActivity(PairScoreActivity.class, intent).setup().get();
        idle();
        RecyclerView board1 = board(director, "1");
        // Board 1 rows are lowest first, and 5-6's -50 is the lowest.
        assertTrue(row(board1, 0).startsWith("5|6|"));
        board1.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        idle();
        assertNull(read("scores/" + t + "/1/1/" + t + "p5"));
        // Board 1 drops out for pairs 5 and 6. Board 2's -164 from its datum is -4 IMPs, so pair 5
        // now lost 4 and pair 6 won 4.
        assertEquals(4L, read("swissPairScores/" + t + "/" + t + "p5/1/impThey"));
        assertEquals(4L, read("swissPairScores/" + t + "/" + t + "p6/1/impWe"));
    }

    /** 1S can go at most 7 down; "-" with no count typed is no score, not a plus for the declarer. */
    @Test
    public void undertrickEntryStaysWithinTheContract() {
        String t = "ut" + System.nanoTime();
        tournament(t, "Matchpoints", false, 4);
        // Board 1, nobody vulnerable. 1S by N: "1" then "9" cannot be 19 down or 9 down, so the 9 is ignored: 1 down, -50.
        enter(table(t, "Matchpoints", false, 1, 2), "1", NS, R.id.btnC1, R.id.btnS, R.id.btnMinus, R.id.btn1, R.id.btn9, SUBMIT);
        // Scores are stored as strings, so the comparison is with "-50".
        assertEquals("-50", read("scores/" + t + "/1/" + t + "p1/score"));
        // 4S doubled by N, "-" pressed but no count typed: 0, not +100.
        enter(table(t, "Matchpoints", false, 3, 4), "1", NS, R.id.btnC4, R.id.btnS, R.id.btnX, R.id.btnMinus, SUBMIT);
        assertEquals("0", read("scores/" + t + "/1/" + t + "p3/score"));
    }
}
