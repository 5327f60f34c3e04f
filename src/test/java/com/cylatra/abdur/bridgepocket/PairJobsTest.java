/*
 * Tests the pair-tournament screens: registration, the pair list, settings, the start, the
 * movement view and the director, player and spectator hubs. It also holds static helpers that
 * MovementJobsTest reuses. The helpers seed the database in the shapes the app's screens write
 * (account, tournament, pairs, swissStarted, started, movement, result) through multi-path
 * updateChildren calls. Screens are opened with open, and views are found through root in an
 * activity, a dialog or a plain view. Each write and each read ends with idle, so queued database
 * callbacks and UI updates have run before the next assertion. Tournament ids are fixed short
 * strings, and state passes to screens through intent extras such as ID, CALLER, MOVEMENT and
 * IS_ADMIN.
 */
package com.cylatra.abdur.bridgepocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cylatra.abdur.bridgepocket.object.Movement;
import com.cylatra.abdur.bridgepocket.object.Table;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pair tournaments: registration, the pair list, settings, the start, the movement view and the three hubs. */
@RunWith(RobolectricTestRunner.class)
public class PairJobsTest {

    /**
     * Runs every task queued on the main looper, where listener deliveries and posted UI work
     * wait.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a node with a single-value listener and returns its plain value, or null when the node
     * is absent or the read was cancelled.
     */
    static Object read(String path) {
        // A one-element array because the anonymous listener may only capture effectively final
        // locals.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // The delivery is queued, so without idle the result would still be null.
        idle();
        return value[0];
    }

    /**
     * Takes alternating path and value arguments and applies them all in one updateChildren call.
     * For example write("/a", 1, "/b", "x") sets both nodes together. An odd count throws on the
     * missing value, and a repeated path keeps its last value.
     */
    static void write(Object... pathsAndValues) {
        Map<String, Object> map = new HashMap<>();
        // The cast to String throws if a path slot holds another type.
        for (int i = 0; i < pathsAndValues.length; i += 2) map.put((String) pathsAndValues[i], pathsAndValues[i + 1]);
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        // Idle so that listeners of open screens have seen the write before the caller goes on.
        idle();
    }

    /** A signed-in account as SignInActivity registers it; returns its uid. */
    static String account(String name, String username) {
        // Signs out first so that the new account becomes the current user; the uid is read
        // straight after the call, without waiting on the returned task.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        // Callers add nanoTime to the username, so each address is new.
        auth.createUserWithEmailAndPassword(username + "@mail.test", "secret1");
        String uid = auth.getUid();
        // Besides the profile node, usernames/<username> maps the username to the uid, which is
        // the index username lookups search.
        write("/users/" + uid + "/userId", uid, "/users/" + uid + "/name", name, "/users/" + uid + "/username", username,
                "/users/" + uid + "/country", "Indonesia", "/users/" + uid + "/dateOfBirth", "1990/01/31", "/usernames/" + username, uid);
        return uid;
    }

    /** A pair tournament as CreateTournamentActivity writes it, directed by the signed-in user. */
    static void tournament(String t) {
        // The signed-in user is listed as director both under the tournament and in their own user
        // node.
        String uid = FirebaseAuth.getInstance().getUid();
        // The status "Preparing.." marks a tournament not started, and the stream flag is set on
        // both the tournament and the tournamentOnStream index.
        write("/tournaments/" + t + "/name", "Cup " + t, "/tournaments/" + t + "/date", "2024/05/01", "/tournaments/" + t + "/level", "Club",
                "/tournaments/" + t + "/category", "Pair Tournament", "/tournaments/" + t + "/from", "Open",
                "/tournaments/" + t + "/status", "Preparing..", "/tournaments/" + t + "/showOnStream", true,
                "/tournaments/" + t + "/directors/" + uid, "Dora", "/tournamentOnStream/" + t, true, "/users/" + uid + "/tournaments/" + t, "director");
    }

    /** Pairs as the director's add dialog writes them; their ids in order. */
    static List<String> pairs(String t, int count) {
        // Each pair gets a push key, and push keys sort by creation time, so the returned ids are
        // in the same order as the pairs' keys.
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String id = FirebaseDatabase.getInstance().getReference().child("pairs").child(t).push().getKey();
            // Names follow the index: pair i has North<i>, South<i> and Club<i>.
            write("/pairs/" + t + "/" + id + "/name1", "North" + i, "/pairs/" + t + "/" + id + "/name2", "South" + i, "/pairs/" + t + "/" + id + "/from", "Club" + i);
            ids.add(id);
        }
        return ids;
    }

    /** After PairStartTournamentActivity in Swiss mode: pairs numbered 1..n in order, round 1 tables (1,2), (3,4), ... */
    static List<String> swissStarted(String t, String scoring, int count) {
        // Seeds a Swiss tournament already in round 1 in one update. For 5 pairs the numbers are 1
        // to 5, number 6 is "bye", and round 1 has tables (1,2), (3,4) and (5,6), so pair 5 meets
        // the bye at table 3.
        List<String> ids = pairs(t, count);
        Map<String, Object> map = new HashMap<>();
        for (int i = 1; i <= count; i++) {
            // Numbering is stored both ways: on the pair and in the pairNum index, from number to
            // pair id.
            map.put("/pairs/" + t + "/" + ids.get(i - 1) + "/pairNum", i);
            map.put("/pairNum/" + t + "/" + i, ids.get(i - 1));
        }
        // An odd count adds a "bye" number so that every table seats two numbers.
        if (count % 2 == 1) map.put("/pairNum/" + t + "/" + (count + 1), "bye");
        // The condition 2k-1 <= count makes one table per two numbers: k runs 1..2 for 4 pairs and
        // 1..3 for 5.
        for (int k = 1; 2 * k - 1 <= count; k++) {
            // The same seats are written to the movement and to the live table node, which the
            // edit test then changes separately.
            for (String node : new String[]{"/movements/swiss_" + t + "/1/" + k, "/table/" + t + "/" + k}) {
                map.put(node + "/US", String.valueOf(2 * k - 1));
                map.put(node + "/TB", String.valueOf(2 * k));
            }
            // Every table plays boards 1 and 2 in round 1, matching boardPer "2".
            map.put("/movements/swiss_" + t + "/1/" + k + "/set", "1,2");
            map.put("/table/" + t + "/" + k + "/round", "1");
            map.put("/table/" + t + "/" + k + "/board", "1,2");
            map.put("/table/" + t + "/" + k + "/status", "running");
        }
        // Alternating key and value, all strings, so maxRound "3" and currentRound "1" are stored
        // as text.
        String[] fields = {"movement", "swiss_" + t, "scoring", scoring, "boardPer", "2", "status", "Round 1", "maxRound", "3", "currentRound", "1"};
        for (int i = 0; i < fields.length; i += 2) map.put("/tournaments/" + t + "/" + fields[i], fields[i + 1]);
        // Booleans and the number go in separately because the fields array holds only strings.
        map.put("/tournaments/" + t + "/showMP", true);
        map.put("/tournaments/" + t + "/showRank", true);
        map.put("/tournaments/" + t + "/dropAmount", 0);
        // The whole seed is one updateChildren call, followed by idle.
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        idle();
        return ids;
    }

    /** A 6-seat, 2-round, 3-set movement saved the way CreateMovementActivity saves it. */
    static void movement(String name) {
        // Builds the six-pair movement as Table objects. Row i goes to round i/3+1 and table
        // i%3+1; for example i=4 gives round 2, table 2: US 3 against TB 6, set 3, moving on to
        // US2 and TB3.
        Movement m = new Movement();
        String[][] rounds = {{"1", "2", "1", "US1", "TB2"}, {"3", "4", "2", "US2", "TB3"}, {"5", "6", "3", "US3", "TB1"},
                {"1", "4", "2", "US1", "TB2"}, {"3", "6", "3", "US2", "TB3"}, {"5", "2", "1", "US3", "TB1"}};
        for (int i = 0; i < rounds.length; i++) {
            Table table = new Table();
            table.setUS(rounds[i][0]);
            table.setTB(rounds[i][1]);
            table.setSet(rounds[i][2]);
            table.setNextUS(rounds[i][3]);
            table.setNextTB(rounds[i][4]);
            // computeIfAbsent creates each round's table map on its first table.
            m.getRoundList().computeIfAbsent(String.valueOf(i / 3 + 1), r -> new HashMap<>()).put(String.valueOf(i % 3 + 1), table);
        }
        // A copy of the round map with the round count "2" and set count "3" added beside the
        // rounds.
        Map<String, Object> movementMap = new HashMap<>(m.getRoundList());
        movementMap.put("round", "2");
        movementMap.put("sets", "3");
        // The movechoose/6/2/<name> index files the movement under 6 pairs and 2 rounds.
        write("/movements/" + name, movementMap, "/movechoose/6/2/" + name, true);
    }

    /**
     * Builds the activity through create, start and resume, then idles so its first database
     * snapshots are delivered.
     */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the RecyclerView with id rv in the given activity, dialog or view. The measure and
     * layout calls give it a 320 by 2000 frame, because without a layout pass it binds no rows and
     * findViewHolderForAdapterPosition returns null.
     */
    static RecyclerView list(Object on) {
        RecyclerView rv = root(on).findViewById(R.id.rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 320, 2000);
        return rv;
    }

    /** The view tree of an activity, a dialog or a view. */
    static View root(Object o) {
        // Other objects are cast to View, so anything that is not an Activity, Dialog or View
        // throws ClassCastException.
        return o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : o instanceof Dialog ? ((Dialog) o).getWindow().getDecorView() : (View) o;
    }

    static String text(Object on, int id) {
        // It throws if the id is absent or the view is not a TextView.
        return ((TextView) root(on).findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        // Robolectric's most recently created dialog, which may be a progress dialog rather than
        // the one wanted.
        return ShadowDialog.getLatestDialog();
    }

    /** The latest dialog showing the view (a progress dialog may have opened over it). */
    static Dialog dialog(int id) {
        // Scans the shown dialogs from newest to oldest.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).findViewById(id) != null) return shown.get(i);
        // Null when no shown dialog holds the view.
        return null;
    }

    /**
     * Sets the text of an EditText found in an activity, dialog or view, as typing would.
     */
    static void type(Object on, int id, String value) {
        ((EditText) root(on).findViewById(id)).setText(value);
    }

    /**
     * Casts a read node to a Map; a leaf value throws ClassCastException and an absent node gives
     * null.
     */
    static Map<?, ?> map(String path) {
        return (Map<?, ?>) read(path);
    }

    /**
     * The director starts a five-pair tournament with the six-pair library movement under IMP
     * scoring. The test then checks the numbering, the tournament fields and the boards of each
     * live table.
     */
    @Test
    public void directorStartsWithMovement() {
        account("Dora", "dora" + System.nanoTime());
        tournament("st1");
        // Five pairs with a six-pair movement: the spare number becomes the bye.
        List<String> ids = pairs("st1", 5);
        movement("mv6st1");
        PairStartTournamentActivity activity = open(PairStartTournamentActivity.class, new Intent().putExtra("ID", "st1"));
        assertEquals("5", text(activity, R.id.participant_count_tv));
        // The round spinner shows the movement's round count.
        assertEquals("2", ((Spinner) activity.findViewById(R.id.spinnerRound)).getSelectedItem());
        Spinner movements = activity.findViewById(R.id.spinnerMovement);
        // The movement is selected by matching its name in the spinner.
        for (int i = 0; i < movements.getCount(); i++) if ("mv6st1".equals(movements.getItemAtPosition(i))) movements.setSelection(i);
        idle();
        // Three boards per set: with 3 sets starting at board 1 the boards run 1 to 9.
        type(activity, R.id.etBoard, "3");
        idle();
        assertEquals("Board 1 - 9 x 1 sets", text(activity, R.id.tvPrepared));

        activity.findViewById(R.id.btnMovement).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairMovementActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("mv6st1", preview.getStringExtra("MOVEMENT"));
        assertEquals("2", preview.getStringExtra("MAX_ROUND"));
        // LOW is the lowest board, 1.
        assertEquals(1L, preview.getLongExtra("LOW", 0));

        activity.findViewById(R.id.rdBtnIMP).performClick();
        activity.findViewById(R.id.start_tour_btn).performClick();
        idle();
        // A successful start closes the screen.
        assertTrue(activity.isFinishing());
        Set<Object> numbered = new HashSet<>();
        // Each number 1..5 points to a pair whose own pairNum points back; a set is used because
        // the order of numbering is not checked.
        for (int n = 1; n <= 5; n++) {
            Object id = read("pairNum/st1/" + n);
            assertEquals((long) n, read("pairs/st1/" + id + "/pairNum"));
            numbered.add(id);
        }
        assertEquals(new HashSet<>(ids), numbered);
        // The sixth number is the bye.
        assertEquals("bye", read("pairNum/st1/6"));
        Map<?, ?> tour = map("tournaments/st1");
        assertEquals("mv6st1", tour.get("movement"));
        assertEquals("IMPs", tour.get("scoring"));
        assertEquals("3", tour.get("boardPer"));
        // lowestBoard is stored as a number, read back as Long.
        assertEquals(1L, tour.get("lowestBoard"));
        assertEquals("Round 1", tour.get("status"));
        assertEquals("2", tour.get("maxRound"));
        assertEquals("1", tour.get("currentRound"));
        // Table 2 is round 1, table 2 of the movement: US 3 against TB 4, set 2. With 3 boards per
        // set from board 1, set 2 is boards (2-1)*3+1 = 4 to 6.
        Map<?, ?> table2 = map("table/st1/2");
        assertEquals("3", table2.get("US"));
        assertEquals("4", table2.get("TB"));
        assertEquals("4,5,6", table2.get("board"));
        assertEquals("US2", table2.get("nextUS"));
        assertEquals("running", table2.get("status"));
        // Set 3 at table 3 gives boards 7 to 9.
        assertEquals("7,8,9", read("table/st1/3/board"));
    }

    /**
     * The first fragment whose "round" argument matches; a fragment without arguments would throw
     * here.
     */
    static Fragment page(PairMovementActivity activity, String round) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (round.equals(f.getArguments().getString("round"))) return f;
        return null;
    }

    /**
     * Clicks one button of the latest dialog, which must be an appcompat AlertDialog, then idles
     * so its action is written.
     */
    static void button(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    /**
     * Everyone can view the six-pair movement, and the director edits Swiss tables. Changes go to
     * the movement alone or to the live tables as well, depending on the confirmation.
     */
    @Test
    public void everyoneViewsMovementAndDirectorEditsSwissTables() {
        account("Dora", "dora" + System.nanoTime());
        tournament("mv1");
        movement("mv6mv1");
        // A player at current round 2, so the pager opens on the second tab.
        Intent player = new Intent().putExtra("ID", "mv1").putExtra("MOVEMENT", "mv6mv1").putExtra("SCORING", "Matchpoints")
                .putExtra("LOW", 1L).putExtra("BOARD", "3").putExtra("CURRENT_ROUND", "2").putExtra("MAX_ROUND", "2").putExtra("IS_ADMIN", false);
        PairMovementActivity view = open(PairMovementActivity.class, player);
        TabLayout tabs = view.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Round 2", tabs.getTabAt(1).getText().toString());
        assertEquals(1, ((ViewPager) view.findViewById(R.id.viewPager)).getCurrentItem());
        View round2 = page(view, "2").getView();
        // Without admin rights the round page hides its add fab.
        assertEquals(View.GONE, round2.findViewById(R.id.fab).getVisibility());
        View row = list(round2).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("4", text(row, R.id.tvEW));
        // Round 2, table 1 plays set 2; with 3 boards per set from board 1 that is boards 4 to 6.
        assertEquals("4 - 6", text(row, R.id.tvBoard));
        assertEquals("NS1", text(row, R.id.tvNextNS));

        // The same tournament is turned into a five-pair Swiss start in round 1.
        List<String> ids = swissStarted("mv1", "VPs", 5);
        Intent director = new Intent().putExtra("ID", "mv1").putExtra("MOVEMENT", "swiss_mv1").putExtra("SCORING", "VPs")
                .putExtra("LOW", 0L).putExtra("BOARD", "2").putExtra("CURRENT_ROUND", "1").putExtra("MAX_ROUND", "3").putExtra("IS_ADMIN", true);
        view = open(PairMovementActivity.class, director);
        // MAX_ROUND 3 gives three round tabs.
        assertEquals(3, ((TabLayout) view.findViewById(R.id.tabs)).getTabCount());
        View round1 = page(view, "1").getView();
        RecyclerView rv = list(round1);
        // Three tables: (1,2), (3,4) and pair 5 against the bye.
        assertEquals(3, rv.getAdapter().getItemCount());
        // The stored set "1,2" is shown as a board range.
        assertEquals("1 - 2", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvBoard));

        // edit table 1 in the movement only
        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Setting the first board to 5 with two boards per set gives "5,6".
        Dialog edit = dialog();
        type(edit, R.id.etSet, "5");
        edit.findViewById(R.id.btnAdd).performClick();
        // The negative answer keeps the change in the movement only: the live table still plays
        // 1,2.
        button(Dialog.BUTTON_NEGATIVE);
        assertEquals("5,6", read("movements/swiss_mv1/1/1/set"));
        assertEquals("1,2", read("table/mv1/1/board"));

        // delete the bye table, from the table phone too, then add it again
        list(round1).findViewHolderForAdapterPosition(2).itemView.performLongClick();
        // Delete removes table 3 from the movement and from the live tables, with no confirmation.
        dialog().findViewById(R.id.btnDelete).performClick();
        idle();
        assertNull(read("movements/swiss_mv1/1/3"));
        assertNull(read("table/mv1/3"));
        round1.findViewById(R.id.fab).performClick();
        Dialog add = dialog();
        // The add dialog offers the free table number 3.
        assertEquals("3", ((Spinner) add.findViewById(R.id.spinnerTable)).getSelectedItem());
        ((Spinner) add.findViewById(R.id.spinnerEW)).setSelection(1);
        // NS defaults to pair 5, the number left without a table; EW index 1 turns out to be the
        // bye number 6.
        assertEquals("5", ((Spinner) add.findViewById(R.id.spinnerNS)).getSelectedItem());
        type(add, R.id.etSet, "");                      // a cleared first board: -/+ ignored, Add refused
        // Both buttons are pressed on the empty field; the test expects Add to be refused
        // afterwards.
        add.findViewById(R.id.btnSetMin).performClick();
        add.findViewById(R.id.btnSetPlus).performClick();
        add.findViewById(R.id.btnAdd).performClick();
        assertEquals("Lowest board must be a number", ShadowToast.getTextOfLatestToast());
        // First board 1 with two boards per set gives "1,2".
        type(add, R.id.etSet, "1");
        add.findViewById(R.id.btnAdd).performClick();
        // The positive answer writes the table to the live tables as well.
        button(Dialog.BUTTON_POSITIVE);
        assertEquals("6", read("movements/swiss_mv1/1/3/TB"));
        Map<?, ?> table3 = map("table/mv1/3");
        assertEquals("5", table3.get("US"));
        assertEquals("1,2", table3.get("board"));
        assertEquals("running", table3.get("status"));
        // The pair at the bye is credited 12 VPs for round 1.
        assertEquals(12.0, ((Number) read("swissPairScores/mv1/" + ids.get(4) + "/1/vp")).doubleValue(), 0);
        // The table is added again, not twice: still three rows.
        assertEquals(3, list(round1).getAdapter().getItemCount());
        round1.findViewById(R.id.fab).performClick();   // every table set: Add refused
        dialog().findViewById(R.id.btnAdd).performClick();
        // With every number seated the dialog refuses to add a table.
        assertEquals("No Free Table", ShadowToast.getTextOfLatestToast());
    }

    /** Runs a toolbar item of the screen's menu as a tap would, android:onClick included. */
    static MenuBuilder menu(Activity activity) {
        // MenuBuilder is appcompat's menu class, usable without a toolbar; onCreateOptionsMenu
        // fills it from the screen's own menu.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Runs every item whose title matches, through performItemAction as a tap would; a title that
     * matches nothing does nothing.
     */
    static void tap(MenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) menu.performItemAction(menu.getItem(i), 0);
        idle();
    }

    /** Opens a screen, turns on its Auto Scroll, leaves it, and says whether the scroll timer still runs. */
    static boolean autoScrollOutlivesScreen(Class<? extends Activity> screen, Intent intent) throws InterruptedException {
        // Snapshots the live threads before turning Auto Scroll on, so that threads already
        // running, such as timers of earlier tests, are skipped.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        tap(menu(controller.get()), "Auto Scroll");
        // The full pause, stop and destroy sequence lets the screen stop its timer.
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a counter, so only new threads of
            // that kind are checked.
            if (before.contains(thread) || !thread.getName().startsWith("Timer-")) continue;
            // Each new timer thread gets up to two seconds to end; one still alive after that
            // counts as outliving the screen.
            thread.join(2000);
            if (thread.isAlive()) return true;
        }
        return false;
    }

    /**
     * The item count of the adapter, rows not laid out included.
     */
    static int rows(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    /**
     * Long-presses a row, then runs the listener of the popup it opened with the chosen item.
     */
    static void longPress(Activity activity, int position, int menuItem) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
        idle();
    }

    /**
     * The director adds, edits and deletes pairs, exports the list to Excel, imports a changed
     * copy, and checks the auto scroll timer. A player then sees the same list without the
     * director's actions.
     */
    @Test
    public void directorManagesPairsWithExcelAndPlayersOnlyView() throws Exception {
        String uid = account("Dora", "dora" + System.nanoTime());
        tournament("pl1");
        List<String> ids = pairs("pl1", 4);
        // The fourth pair is linked to the signed-in account, so its delete must clear the user's
        // link too.
        write("/pairs/pl1/" + ids.get(3) + "/user1", uid, "/users/" + uid + "/tournaments/pl1", ids.get(3));
        // The "/" in the name becomes "&" in the export file name.
        Intent intent = new Intent().putExtra("ID", "pl1").putExtra("NAME", "Cup pl1 A/B").putExtra("CALLER", "DIRECTOR");
        PairListActivity activity = open(PairListActivity.class, intent);
        assertEquals("Pairs (4)", activity.getTitle().toString());

        activity.findViewById(R.id.fab).performClick();
        Dialog add = dialog();
        // Before the start the number field is hidden, since pairs are not numbered yet.
        assertEquals(View.GONE, add.findViewById(R.id.etNum).getVisibility());
        type(add, R.id.etName1, "Ann");
        type(add, R.id.etName2, "Ben");
        add.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals("Pairs (5)", activity.getTitle().toString());

        longPress(activity, 0, R.id.menuEdit);
        Dialog edit = dialog();
        // The edit dialog is prefilled with the pair's current names.
        assertEquals("North1", text(edit, R.id.etName1));
        type(edit, R.id.etName1, "Nora");
        edit.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals("Nora", read("pairs/pl1/" + ids.get(0) + "/name1"));

        // Position 3 is the fourth seeded pair, the one linked to the account.
        longPress(activity, 3, R.id.menuDelete);
        button(Dialog.BUTTON_POSITIVE);
        assertNull(read("pairs/pl1/" + ids.get(3)));
        assertNull(read("users/" + uid + "/tournaments/pl1"));

        // export, change a name and add a row in the file, import it back
        MenuBuilder menu = menu(activity);
        // Import is offered to the director before the tournament starts.
        assertTrue(menu.findItem(R.id.menuUpload).isVisible());
        tap(menu, "Export Excel");
        // Exactly one file in the folder: the export just made.
        File[] files = new File(activity.getExternalFilesDir(null), "Bridge Pocket").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Cup pl1 A&B | Pairs | "));
        org.apache.poi.ss.usermodel.Workbook book = WorkbookFactory.create(files[0]);
        org.apache.poi.ss.usermodel.Sheet sheet = book.getSheet("Pairs");
        // Index 4 holds the first pair, so the pair rows start at index 4 and column 1 holds the
        // first name.
        assertEquals("Nora", sheet.getRow(4).getCell(1).getStringCellValue());
        // Column 4 of the next row holds that pair's id, which lets the import update the existing
        // pair.
        String changed = sheet.getRow(5).getCell(4).getStringCellValue();
        sheet.getRow(5).getCell(1).setCellValue("Changed");
        // After the four remaining pairs (indices 4 to 7), index 8 is a new row without an id, so
        // the import adds a pair.
        org.apache.poi.ss.usermodel.Row row = sheet.createRow(8);
        row.createCell(1).setCellValue("Cara");
        row.createCell(2).setCellValue("Dan");
        row.createCell(3).setCellValue(12);            // a number typed as the origin
        // The changed workbook is saved to the cache dir and handed back as a file Uri.
        File upload = new File(activity.getCacheDir(), "pairs.xls");
        try (FileOutputStream out = new FileOutputStream(upload)) {
            book.write(out);
        }
        tap(menu, "Import Excel");
        // Import starts a chooser for a result; receiveResult answers it as a file pick would.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(upload)));
        idle();
        assertEquals("Changed", read("pairs/pl1/" + changed + "/name1"));
        // Four pairs plus the imported row give five; the changed row updated a pair instead of
        // adding one.
        assertEquals("Pairs (5)", activity.getTitle().toString());
        boolean cara = false;
        // The numeric cell 12 is stored as the text "12".
        for (Object pair : map("pairs/pl1").values()) cara |= "Cara".equals(((Map<?, ?>) pair).get("name1")) && "12".equals(((Map<?, ?>) pair).get("from"));
        assertTrue(cara);
        // Destroying the list screen must stop its Auto Scroll timer.
        assertFalse(autoScrollOutlivesScreen(PairListActivity.class, intent));

        // a player sees the same list, without the director's actions
        PairListActivity player = open(PairListActivity.class, intent.putExtra("CALLER", "PAIR"));
        // The same intent object is reused, now with CALLER set to PAIR, which hides the fab.
        assertEquals(View.GONE, player.findViewById(R.id.fab).getVisibility());
        assertFalse(menu(player).findItem(R.id.menuUpload).isVisible());
        // The last popup is remembered; the long press must not open a new one.
        PopupMenu last = ShadowPopupMenu.getLatestPopupMenu();
        list(player).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals(last, ShadowPopupMenu.getLatestPopupMenu());
    }

    /**
     * The director starts five pairs in Swiss mode with three rounds under VP scoring. The pair
     * chosen to go first against the bye gets the last real number.
     */
    @Test
    public void directorStartsSwiss() {
        account("Dora", "dora" + System.nanoTime());
        tournament("sw1");
        List<String> ids = pairs("sw1", 5);
        PairStartTournamentActivity activity = open(PairStartTournamentActivity.class, new Intent().putExtra("ID", "sw1"));
        // Swiss mode hides the movement spinner.
        activity.findViewById(R.id.btn_swiss).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.spinnerMovement).getVisibility());
        // No library movement for 5 pairs: the round buttons still count.
        activity.findViewById(R.id.btnRoundPlus).performClick();
        // Plus then minus leaves the round count as it was.
        activity.findViewById(R.id.btnRoundMin).performClick();
        type(activity, R.id.etRound, "3");
        activity.findViewById(R.id.rdBtnVP).performClick();
        // VP scoring shows the drop spinner.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinnerDrop).getVisibility());
        Spinner byeFirst = activity.findViewById(R.id.spinnerByeFirst);
        assertEquals(View.VISIBLE, byeFirst.getVisibility());
        // Entry 3 of the bye list is the third seeded pair, which then gets number 5, the seat
        // against the bye at table 3.
        byeFirst.setSelection(3);
        activity.findViewById(R.id.start_tour_btn).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(ids.get(2), read("pairNum/sw1/5"));
        assertEquals("bye", read("pairNum/sw1/6"));
        Map<?, ?> tour = map("tournaments/sw1");
        assertEquals("swiss_sw1", tour.get("movement"));
        assertEquals("VPs", tour.get("scoring"));
        assertEquals("3", tour.get("maxRound"));
        // A Swiss start stores no lowest board.
        assertNull(tour.get("lowestBoard"));
        // Table 3 seats pair 5 against bye number 6, and there is no table 4.
        assertEquals("6", read("movements/swiss_sw1/1/3/TB"));
        assertNull(read("movements/swiss_sw1/1/4"));
        Map<?, ?> byeTable = map("table/sw1/3");
        assertEquals("5", byeTable.get("US"));
        assertEquals("6", byeTable.get("TB"));
        assertEquals("1,2", byeTable.get("board"));
        assertEquals("1,2", read("movements/swiss_sw1/1/1/set"));
        // The bye pair is credited 12 VPs for round 1.
        assertEquals(12.0, ((Number) read("swissPairScores/sw1/" + ids.get(2) + "/1/vp")).doubleValue(), 0);
    }

    /**
     * In a started Swiss tournament the director numbers late pairs, adjusts a round score, and
     * clones a pair into another tournament.
     */
    @Test
    public void directorNumbersLateSwissPairsAdjustsScoreAndClones() {
        account("Dora", "dora" + System.nanoTime());
        // pn2 is created first as the clone target, with the same director.
        tournament("pn2");
        List<String> ids = swissStarted("pn1", "VPs", 4);
        // Multi-path updates merge, so fields from swissStarted stay unless tournament writes the
        // same key, in which case the later value wins.
        tournament("pn1");
        // Round 1 score of the first pair: 9.5 VPs and 10 IMPs won.
        write("/swissPairScores/pn1/" + ids.get(0) + "/1/vp", 9.5, "/swissPairScores/pn1/" + ids.get(0) + "/1/impWe", 10);
        // The MOVEMENT extra marks the tournament as started: the fab is shown with a number
        // field, and import is hidden.
        Intent intent = new Intent().putExtra("ID", "pn1").putExtra("NAME", "Cup pn1").putExtra("CALLER", "DIRECTOR")
                .putExtra("MOVEMENT", "swiss_pn1").putExtra("MAX_ROUND", "3").putExtra("SCORING", "VPs");
        PairListActivity activity = open(PairListActivity.class, intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertFalse(menu(activity).findItem(R.id.menuUpload).isVisible());

        // a free number is taken as it is; a used one is swapped, its holder moving to the end
        String[][] late = {{"Late", "5"}, {"Later", "2"}};
        // The first pair takes the free number 5; the second asks for number 2, which is in use.
        for (String[] pair : late) {
            activity.findViewById(R.id.fab).performClick();
            Dialog add = dialog();
            // The number field proposes the row count plus one: 5 for the first add and 6 for the
            // second.
            assertEquals(String.valueOf(rows(activity) + 1), text(add, R.id.etNum));
            type(add, R.id.etName1, pair[0]);
            type(add, R.id.etNum, pair[1]);
            add.findViewById(R.id.btnAdd).performClick();
            idle();
        }
        // Confirms the swap for the used number.
        button(Dialog.BUTTON_POSITIVE);
        assertEquals("Later", read("pairs/pn1/" + read("pairNum/pn1/2") + "/name1"));
        assertEquals("Late", read("pairs/pn1/" + read("pairNum/pn1/5") + "/name1"));
        // The previous holder of number 2 moves to the end, number 6.
        assertEquals(ids.get(1), read("pairNum/pn1/6"));
        assertEquals(6L, read("pairs/pn1/" + ids.get(1) + "/pairNum"));

        longPress(activity, 0, R.id.menuAdjustScore);
        // Found by its field, because a progress dialog may have opened over the adjust dialog.
        Dialog adjust = dialog(R.id.etImpWe);
        assertEquals("10", text(adjust, R.id.etImpWe));
        // 15.678 is stored as 15.68, rounded to two decimals.
        type(adjust, R.id.etVP, "15.678");
        adjust.findViewById(R.id.btnAdjust).performClick();
        idle();
        assertEquals(15.68, ((Number) read("swissPairScores/pn1/" + ids.get(0) + "/1/vp")).doubleValue(), 0);

        longPress(activity, 0, R.id.menuClone);
        // The clone dialog is found by its tournament spinner.
        Dialog clone = dialog(R.id.spinTour);
        Spinner tours = clone.findViewById(R.id.spinTour);
        // The target is selected by matching the tournament id in the spinner.
        for (int i = 0; i < tours.getCount(); i++) if ("pn2".equals(tours.getItemAtPosition(i))) tours.setSelection(i);
        clone.findViewById(R.id.btnClone).performClick();
        idle();
        // The clone keeps the pair's id and names in the target tournament.
        assertEquals("North1", read("pairs/pn2/" + ids.get(0) + "/name1"));
    }

    /**
     * A player registers a pair by partner username, with refusals for bad names, or registers
     * with a partner given by name only.
     */
    @Test
    public void playerRegistersPairByPartnerUsernameOrName() {
        long n = System.nanoTime();
        // Each account call signs out the one before, so the last one made is the current user.
        String partner = account("Pat Partner", "pat" + n);
        String olga = account("Olga", "olga" + n);
        account("Dora", "dora" + n);
        tournament("jn1");
        pairs("jn1", 3);
        // This user already has a link to the tournament, so choosing them is refused.
        write("/users/" + olga + "/tournaments/jn1", "someId");
        String me = account("Mia Player", "mia" + n);
        PairJoinActivity activity = open(PairJoinActivity.class, new Intent().putExtra("ID", "jn1"));
        assertEquals("Cup jn1", text(activity, R.id.tvTourName));
        assertEquals("3", text(activity, R.id.tvParticipants));
        EditText username = activity.findViewById(R.id.etUsername);
        // Own username, an already joined user, an unknown name, and an underscore each give their
        // own error.
        String[][] refused = {{"mia" + n, "This is your Username"}, {"olga" + n, "User already Joined"},
                {"nobody" + n, "Username not found"}, {"pat_" + n, "Must not contain special character"}};
        for (String[] attempt : refused) {
            username.setText(attempt[0]);
            activity.findViewById(R.id.btnCheck).performClick();
            idle();
            assertEquals(attempt[1], username.getError().toString());
        }
        // Join before a successful check asks for Check first.
        activity.findViewById(R.id.btnJoin).performClick();
        assertEquals("Click Check", username.getError().toString());

        // The upper-case form matches the lower-case username, so the lookup is case-insensitive.
        username.setText("PAT" + n);
        activity.findViewById(R.id.btnCheck).performClick();
        idle();
        // The found partner is shown with their name.
        assertTrue(activity.findViewById(R.id.viewUser).isShown());
        assertEquals("Pat Partner", text(activity, R.id.tvName));
        // Checking one's own username after a partner was found drops that partner (Join would pair with oneself).
        username.setText("mia" + n);
        // Checking one's own name again is refused.
        activity.findViewById(R.id.btnCheck).performClick();
        idle();
        assertEquals("This is your Username", username.getError().toString());
        // The refusal also hides the partner found before.
        assertFalse(activity.findViewById(R.id.viewUser).isShown());
        username.setText("PAT" + n);
        activity.findViewById(R.id.btnCheck).performClick();
        idle();
        type(activity, R.id.etFrom, "Jakarta");
        // Join writes the pair and opens the player hub for it.
        activity.findViewById(R.id.btnJoin).performClick();
        idle();
        Intent hub = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairActivity.class.getName(), hub.getComponent().getClassName());
        String pairId = hub.getStringExtra("PAIR_ID");
        assertEquals("jn1", hub.getStringExtra("ID"));
        Map<?, ?> pair = map("pairs/jn1/" + pairId);
        assertEquals(me, pair.get("user1"));
        assertEquals("Mia Player", pair.get("name1"));
        assertEquals(partner, pair.get("user2"));
        assertEquals("Pat Partner", pair.get("name2"));
        assertEquals("Jakarta", pair.get("from"));
        // Both players' user nodes link to the new pair.
        assertEquals(pairId, read("users/" + me + "/tournaments/jn1"));
        assertEquals(pairId, read("users/" + partner + "/tournaments/jn1"));

        // a partner without an account: a name only
        String lou = account("Lou", "lou" + n);
        // A new screen with the next account signed in.
        activity = open(PairJoinActivity.class, new Intent().putExtra("ID", "jn1"));
        activity.findViewById(R.id.btnInputName).performClick();
        activity.findViewById(R.id.btnJoin).performClick();
        // In name mode the partner name is required.
        assertEquals("Required!", ((EditText) activity.findViewById(R.id.etName)).getError().toString());
        type(activity, R.id.etName, "Max Guest");
        activity.findViewById(R.id.btnJoin).performClick();
        idle();
        pair = map("pairs/jn1/" + read("users/" + lou + "/tournaments/jn1"));
        assertEquals("Max Guest", pair.get("name2"));
        // A partner given by name only has no account id.
        assertNull(pair.get("user2"));
        // Three seeded pairs and two joined ones make five.
        assertEquals("5", text(activity, R.id.tvParticipants));
    }

    /** A pair tournament started with a movement, as PairStartTournamentActivity leaves it; pairs numbered 1..n. */
    static List<String> started(String t, String scoring, int count) {
        // Numbers the pairs 1..n in both directions and writes the fields of a movement start. The
        // movement name "mv6"+t is only referred to, not written.
        List<String> ids = pairs(t, count);
        for (int i = 1; i <= count; i++)
            write("/pairs/" + t + "/" + ids.get(i - 1) + "/pairNum", i, "/pairNum/" + t + "/" + i, ids.get(i - 1));
        write("/tournaments/" + t + "/movement", "mv6" + t, "/tournaments/" + t + "/scoring", scoring, "/tournaments/" + t + "/boardPer", "2",
                "/tournaments/" + t + "/lowestBoard", 1, "/tournaments/" + t + "/status", "Round 1", "/tournaments/" + t + "/maxRound", "2",
                "/tournaments/" + t + "/currentRound", "1", "/tournaments/" + t + "/showMP", true, "/tournaments/" + t + "/showRank", true,
                "/tournaments/" + t + "/dropAmount", 0);
        return ids;
    }

    /** A board result as InputContractActivity stores it (NS view). */
    static void result(String t, String board, String usId, String tbId, int score) {
        // Stores one board result from the NS view, keyed by board and then NS pair id; the table
        // numbers are always "1" and "2", whatever pairs are given.
        String p = "/scores/" + t + "/" + board + "/" + usId + "/";
        write(p + "board", board, p + "usId", usId, p + "tbId", tbId, p + "usNum", "1", p + "tbNum", "2", p + "contract", "N 4S", p + "score", String.valueOf(score));
    }

    /**
     * The director turns off ranking and streaming in settings, then rescoring switches from
     * matchpoints to IMPs and recomputes every pair.
     */
    @Test
    public void directorSettingsSwitchesAndRescoring() {
        account("Dora", "dora" + System.nanoTime());
        tournament("se1");
        List<String> ids = started("se1", "Matchpoints", 4);
        // Board 1 is played at two tables: 420 for the first NS pair and -50 for the second.
        result("se1", "1", ids.get(0), ids.get(1), 420);
        result("se1", "1", ids.get(2), ids.get(3), -50);
        PairTourSettingActivity activity = open(PairTourSettingActivity.class, new Intent().putExtra("ID", "se1"));
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // showRank is on from the started seed.
        SwitchPreference showRank = settings.findPreference("showRank");
        assertTrue(showRank.isChecked());
        assertFalse(((SwitchPreference) settings.findPreference("miniBridge")).isChecked());
        showRank.performClick();
        settings.findPreference("showOnStream").performClick();
        idle();
        assertEquals(false, read("tournaments/se1/showRank"));
        assertEquals(false, read("tournaments/se1/showOnStream"));
        // Turning streaming off also removes the tournament from the stream index.
        assertNull(read("tournamentOnStream/se1"));

        settings.findPreference("tourRecalculateScore").performClick();
        Dialog scoring = dialog();
        ((Spinner) scoring.findViewById(R.id.spinScoring)).setSelection(1);
        scoring.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertEquals("IMPs", read("tournaments/se1/scoring"));
        // The two NS scores differ by 470 points, which the test expects to score 10 IMPs.
        assertEquals(10.0, ((Number) read("scores/se1/1/" + ids.get(0) + "/imp")).doubleValue(), 0);
        // The NS winner and the EW pair of the other table get +10, the other two -10. Ties share
        // a rank and the next rank is skipped, giving 1, 3, 3, 1.
        double[] imps = {10, -10, -10, 10};
        long[] ranks = {1, 3, 3, 1};
        for (int i = 0; i < 4; i++) {
            assertEquals(imps[i], ((Number) read("pairs/se1/" + ids.get(i) + "/IMP")).doubleValue(), 0);
            assertEquals(ranks[i], read("pairs/se1/" + ids.get(i) + "/rank"));
        }
        // Rescoring keeps the settings screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void directorDuplicatesRestartsAndDeletes() {
        // The director duplicates, restarts and deletes a started tournament, with a linked
        // player, a table device and QR code, and a co-director.
        String uid = account("Dora", "dora" + System.nanoTime());
        tournament("rs1");
        List<String> ids = started("rs1", "Matchpoints", 4);
        // A made-up player id, linked only through database nodes.
        String player = "playerOf" + ids.get(0);
        write("/pairs/rs1/" + ids.get(0) + "/user1", player, "/users/" + player + "/tournaments/rs1", ids.get(0),
                "/pairs/rs1/" + ids.get(0) + "/MP", 3, "/pairs/rs1/" + ids.get(0) + "/IMP", 2.5, "/pairs/rs1/" + ids.get(0) + "/percentage", 75.0,
                "/pairs/rs1/" + ids.get(0) + "/rank", 1, "/pairs/rs1/" + ids.get(0) + "/played/1", ids.get(0),
                "/table/rs1/1/US", "1", "/table/rs1/1/deviceId", "dev-rs1", "/table/rs1/1/tableQR", "qr-rs1",
                "/device/dev-rs1/tourId", "rs1", "/tableQR/qr-rs1/id", "qr-rs1", "/tableQR/qr-rs1/tourId", "rs1", "/tableQR/qr-rs1/tableNum", "1",
                "/tournaments/rs1/directors/coDirector", "Cody", "/users/coDirector/tournaments/rs1", "director");
        // A score, so that the copy of scores can be compared.
        result("rs1", "1", ids.get(0), ids.get(1), 420);
        PairTourSettingActivity activity = open(PairTourSettingActivity.class, new Intent().putExtra("ID", "rs1"));
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);

        // Duplicating takes the id "--dup--rs1", prefixes the name, makes the user director and
        // copies the scores.
        settings.findPreference("tourDuplicate").performClick();
        button(Dialog.BUTTON_POSITIVE);
        Intent copy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairDirectorActivity.class.getName(), copy.getComponent().getClassName());
        assertEquals("--dup--rs1", copy.getStringExtra("ID"));
        assertEquals("Duplicate of Cup rs1", read("tournaments/--dup--rs1/name"));
        assertEquals("director", read("users/" + uid + "/tournaments/--dup--rs1"));
        assertEquals(read("scores/rs1"), read("scores/--dup--rs1"));
        // A second duplicate takes the next free id and leaves the first one as it is.
        write("/tournaments/--dup--rs1/name", "Session 2");
        // The first id is taken, so the second copy gets "--dup2--rs1" and leaves the renamed
        // first copy alone.
        settings.findPreference("tourDuplicate").performClick();
        button(Dialog.BUTTON_POSITIVE);
        assertEquals("--dup2--rs1", shadowOf(activity).getNextStartedActivity().getStringExtra("ID"));
        assertEquals("Session 2", read("tournaments/--dup--rs1/name"));
        assertEquals("Duplicate of Cup rs1", read("tournaments/--dup2--rs1/name"));

        // Restart removes the device link and the QR's tournament link but keeps the QR id.
        settings.findPreference("tourRestart").performClick();
        button(Dialog.BUTTON_POSITIVE);
        assertNull(read("device/dev-rs1"));
        assertNull(read("tableQR/qr-rs1/tourId"));
        assertEquals("qr-rs1", read("tableQR/qr-rs1/id"));
        Map<?, ?> pair = map("pairs/rs1/" + ids.get(0));
        // Every result field and the number are cleared from the pair, while its names stay.
        for (String cleared : new String[]{"MP", "IMP", "percentage", "rank", "played", "pairNum"}) assertNull(cleared, pair.get(cleared));
        assertEquals("North1", pair.get("name1"));
        for (String gone : new String[]{"pairNum/rs1", "scores/rs1", "table/rs1", "tournaments/rs1/movement", "tournaments/rs1/scoring", "tournaments/rs1/currentRound"})
            assertNull(gone, read(gone));
        // The status goes back to not started.
        assertEquals("Preparing..", read("tournaments/rs1/status"));

        // Delete removes the tournament, its pairs, its stream entry and every user link, the
        // co-director's included; the duplicate stays.
        settings.findPreference("tourDelete").performClick();
        button(Dialog.BUTTON_POSITIVE);
        for (String gone : new String[]{"tournaments/rs1", "pairs/rs1", "tournamentOnStream/rs1", "users/" + player + "/tournaments/rs1",
                "users/" + uid + "/tournaments/rs1", "users/coDirector/tournaments/rs1"})
            assertNull(gone, read(gone));
        assertNotNull(read("tournaments/--dup--rs1"));
    }

    /**
     * Clicks the button and checks that the named screen was started. getNextStartedActivity takes
     * that intent off the queue, and it is null when nothing started, which makes the next line
     * throw.
     */
    static Intent next(Activity activity, int button, Class<?> screen) {
        activity.findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The director hub refuses a start below three pairs. It then opens each screen with the right
     * extras, posts an announcement, counts unread director calls and advances the round.
     */
    @Test
    public void directorHubStartsTournamentOpensScreensPostsAndCountsCalls() {
        account("Dora", "dora" + System.nanoTime());
        tournament("hd1");
        pairs("hd1", 2);
        PairDirectorActivity activity = open(PairDirectorActivity.class, new Intent().putExtra("ID", "hd1"));
        assertEquals("Cup hd1", activity.getTitle().toString());
        assertEquals("hd1", text(activity, R.id.tvTourId));
        assertEquals("2", text(activity, R.id.tvPairs));
        // Before the start the button reads Start Tournament and the score button is disabled.
        assertEquals("Start Tournament", text(activity, R.id.btnStart));
        assertFalse(activity.findViewById(R.id.btnScore).isEnabled());
        activity.findViewById(R.id.btnStart).performClick();
        assertEquals("Must add at least 3 pairs", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The pair count on the hub follows live as pairs are added: 2 + 2 = 4.
        pairs("hd1", 2);
        assertEquals("4", text(activity, R.id.tvPairs));
        assertEquals("hd1", next(activity, R.id.btnStart, PairStartTournamentActivity.class).getStringExtra("ID"));
        Intent list = next(activity, R.id.btnPairs, PairListActivity.class);
        assertEquals("Cup hd1", list.getStringExtra("NAME"));
        assertEquals("DIRECTOR", list.getStringExtra("CALLER"));
        assertEquals("hd1", next(activity, R.id.btnSetting, PairTourSettingActivity.class).getStringExtra("ID"));
        assertTrue(next(activity, R.id.btnDirectors, DirectorListActivity.class).getBooleanExtra("IS_ADMIN", false));

        activity.findViewById(R.id.btnAdd).performClick();
        Dialog post = dialog();
        type(post, R.id.etText, "Lunch at noon");
        post.findViewById(R.id.btnAdd).performClick();
        idle();
        // The post is stored under a generated key with its text.
        assertEquals("Lunch at noon", ((Map<?, ?>) map("tournamentAnnounce/hd1").values().iterator().next()).get("text"));
        assertEquals(1, list(activity).getAdapter().getItemCount());

        MenuBuilder menu = menu(activity);
        // The action view of the notification item shows the unread count.
        View call = menu.findItem(R.id.menuNotif).getActionView();
        // A push under the unread node adds one director call.
        FirebaseDatabase.getInstance().getReference("notifications/hd1/director/unread").push().child("title").setValue("Director Call");
        idle();
        assertEquals("1", text(call, R.id.tvCount));
        call.performClick();
        assertEquals(NotificationDirectorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // These writes mark the tournament as started, so the hub hides Start and shows Edit
        // Round.
        write("/tournaments/hd1/status", "Round 1", "/tournaments/hd1/movement", "mv6hd1", "/tournaments/hd1/scoring", "Matchpoints",
                "/tournaments/hd1/currentRound", "1", "/tournaments/hd1/maxRound", "2", "/tournaments/hd1/boardPer", "2", "/tournaments/hd1/lowestBoard", 1);
        assertEquals(View.GONE, activity.findViewById(R.id.btnStart).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEditRound).getVisibility());
        Intent score = next(activity, R.id.btnScore, PairScoreActivity.class);
        // The score screen is opened with "DIRECTOR" in place of a pair id.
        assertEquals("DIRECTOR", score.getStringExtra("PAIR_ID"));
        assertEquals("Matchpoints", score.getStringExtra("SCORING"));
        assertTrue(next(activity, R.id.btnMovement, PairMovementActivity.class).getBooleanExtra("IS_ADMIN", false));
        assertEquals("Cup hd1", next(activity, R.id.btnRank, PairRankActivity.class).getStringExtra("NAME"));
        activity.findViewById(R.id.btnEditRound).performClick();
        Dialog round = dialog();
        round.findViewById(R.id.btnCurrentRoundPlus).performClick();
        // Two presses from round 1, but maxRound is 2, so the round stops at 2.
        round.findViewById(R.id.btnCurrentRoundPlus).performClick();
        round.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("2", read("tournaments/hd1/currentRound"));
        // Saving the round also sets the status to "Round 2".
        assertEquals("Round 2", read("tournaments/hd1/status"));
    }

    /**
     * A player hub shows the rank after round 1, then the director starts round 2 of the Swiss
     * from that ranking.
     */
    @Test
    public void directorStartsNextSwissRoundFromRanking() {
        account("Dora", "dora" + System.nanoTime());
        tournament("nr1");
        List<String> ids = swissStarted("nr1", "VPs", 5);
        // Round 1 VPs of pairs 1 to 5; the IMPs lost are 20 minus the won side, e.g. 16 and 4.
        int[] vps = {16, 4, 13, 7, 12};
        for (int i = 0; i < 5; i++) {
            String p = "/swissPairScores/nr1/" + ids.get(i) + "/1/";
            write(p + "impWe", vps[i], p + "impThey", 20 - vps[i], p + "vp", vps[i]);
        }
        PairActivity player = open(PairActivity.class, new Intent().putExtra("ID", "nr1").putExtra("PAIR_ID", ids.get(2)));
        // Pair 3's 13 VPs are second after pair 1's 16, shown with two decimals.
        assertEquals("2", text(player, R.id.tvRank));
        assertEquals("13.00", text(player, R.id.tvScore));

        PairDirectorActivity activity = open(PairDirectorActivity.class, new Intent().putExtra("ID", "nr1"));
        assertEquals("Start Round 2", text(activity, R.id.btnStart));
        activity.findViewById(R.id.btnStart).performClick();
        Dialog swiss = dialog();
        // Round 1 used boards 1 and 2, so round 2 proposes board 3.
        assertEquals("3", text(swiss, R.id.etLowest));
        // The cbDenise box is hidden here.
        assertEquals(View.GONE, swiss.findViewById(R.id.cbDenise).getVisibility());
        // A cleared first-board field is refused instead of crashing when the round starts.
        EditText lowest = swiss.findViewById(R.id.etLowest);
        lowest.setText("");
        // The empty field is refused with an error on the field itself.
        swiss.findViewById(R.id.btnStart).performClick();
        assertEquals("Required", lowest.getError().toString());
        lowest.setText("3");
        swiss.findViewById(R.id.btnStart).performClick();
        // Confirms the new round.
        button(Dialog.BUTTON_POSITIVE);
        // ranked 1, 3, 5, 4, 2: no rematch, the bye goes to the lowest pair that has not had one
        String[][] tables = {{"1", "3"}, {"5", "4"}, {"2", "6"}};
        // Ranking 16, 13, 12, 7, 4 gives pairs 1, 3, 5, 4, 2. Pairs 1 and 3 and pairs 5 and 4 have
        // not met, and pair 2 gets bye 6 because pair 5 had the bye in round 1. Every table plays
        // boards 3 and 4.
        for (int k = 1; k <= 3; k++) {
            assertEquals(tables[k - 1][0], read("movements/swiss_nr1/2/" + k + "/US"));
            assertEquals(tables[k - 1][1], read("table/nr1/" + k + "/TB"));
            assertEquals("2", read("table/nr1/" + k + "/round"));
            assertEquals("3,4", read("table/nr1/" + k + "/board"));
        }
        assertEquals("2", read("tournaments/nr1/currentRound"));
        assertEquals("Round 2", read("tournaments/nr1/status"));
        // Pair 2 is credited 12 VPs for its round 2 bye.
        assertEquals(12.0, ((Number) read("swissPairScores/nr1/" + ids.get(1) + "/2/vp")).doubleValue(), 0);
        // The hub now offers the third round.
        assertEquals("Start Round 3", text(activity, R.id.btnStart));
    }

    /**
     * The player hub shows the pair's figures and opens its screens, with the camera permission
     * asked first. The spectator hub disables score and rank, opens rank once allowed, and neither
     * hub crashes on taps before data arrives.
     */
    @Test
    public void playerAndSpectatorHubs() {
        account("Dora", "dora" + System.nanoTime());
        tournament("hub1");
        List<String> ids = started("hub1", "Matchpoints", 4);
        // Pair 2 ranks first with 62.5%, shown as "62.50%".
        write("/pairs/hub1/" + ids.get(1) + "/rank", 1, "/pairs/hub1/" + ids.get(1) + "/percentage", 62.5);
        PairActivity activity = open(PairActivity.class, new Intent().putExtra("ID", "hub1").putExtra("PAIR_ID", ids.get(1)));
        assertEquals("Cup hub1", activity.getTitle().toString());
        assertEquals("North2", text(activity, R.id.tvName1));
        assertEquals("2", text(activity, R.id.tvPairNum));
        assertEquals("1", text(activity, R.id.tvRank));
        assertEquals("62.50%", text(activity, R.id.tvScore));
        assertEquals("2", text(activity, R.id.round_max));
        Intent list = next(activity, R.id.btnPairs, PairListActivity.class);
        assertEquals("PAIR", list.getStringExtra("CALLER"));
        assertEquals("Cup hub1", list.getStringExtra("NAME"));
        assertEquals(ids.get(1), next(activity, R.id.btnScore, PairScoreActivity.class).getStringExtra("PAIR_ID"));
        assertEquals("Cup hub1", next(activity, R.id.btnRank, PairRankActivity.class).getStringExtra("NAME"));
        activity.findViewById(R.id.fab).performClick();
        // Without camera permission the fab only asks for it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // With the permission granted the same fab opens the scanner.
        assertEquals("pairActivity", next(activity, R.id.fab, ScannerActivity.class).getStringExtra("CALLER"));
        write("/tournaments/hub1/showRank", false);
        // With ranking hidden, the rank shows "~" and the rank button is disabled.
        assertEquals("~", text(activity, R.id.tvRank));
        assertFalse(activity.findViewById(R.id.btnRank).isEnabled());

        PairKibitzerActivity spectator = open(PairKibitzerActivity.class, new Intent().putExtra("ID", "hub1"));
        assertEquals("4", text(spectator, R.id.tvPairs));
        assertEquals("1", text(spectator, R.id.tvRound));
        assertFalse(spectator.findViewById(R.id.btnScore).isEnabled());
        // Score and rank are disabled for a spectator while ranking is hidden.
        assertFalse(spectator.findViewById(R.id.btnRank).isEnabled());
        list = next(spectator, R.id.btnPairs, PairListActivity.class);
        assertEquals("KIBITZER", list.getStringExtra("CALLER"));
        assertEquals("Cup hub1", list.getStringExtra("NAME"));
        assertFalse(next(spectator, R.id.btnMovement, PairMovementActivity.class).getBooleanExtra("IS_ADMIN", true));
        write("/tournaments/hub1/showRank", true);
        // Once ranking is shown again the spectator can open the rank screen.
        assertEquals(PairRankActivity.class.getName(), next(spectator, R.id.btnRank, PairRankActivity.class).getComponent().getClassName());
        // Taps before the first snapshot arrives (create/start/resume do not run the queued deliveries) do not crash.
        PairKibitzerActivity early = Robolectric.buildActivity(PairKibitzerActivity.class, new Intent().putExtra("ID", "hub1")).create().start().resume().get();
        for (int id : new int[]{R.id.btnPairs, R.id.btnMovement, R.id.btnScore}) early.findViewById(id).performClick();
        PairDirectorActivity hub = Robolectric.buildActivity(PairDirectorActivity.class, new Intent().putExtra("ID", "hub1")).create().start().resume().get();
        for (int id : new int[]{R.id.btnStart, R.id.btnPairs, R.id.btnMovement, R.id.btnScore, R.id.btnTableMonitor, R.id.btnEditRound}) hub.findViewById(id).performClick();
        // Runs whatever the early taps queued, so a crash in that work still fails the test.
        idle();
    }

    /**
     * Nine pairs have no library movement, so the preview does nothing and the start is refused
     * without numbering any pair.
     */
    @Test
    public void startWithoutLibraryMovementIsRefused() {
        account("Dora", "dora" + System.nanoTime());
        tournament("nm1");
        pairs("nm1", 9);
        PairStartTournamentActivity activity = open(PairStartTournamentActivity.class, new Intent().putExtra("ID", "nm1"));
        assertEquals("9", text(activity, R.id.participant_count_tv));
        activity.findViewById(R.id.btnMovement).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.start_tour_btn).performClick();
        idle();
        assertEquals("No movement available", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // No number was written.
        assertNull(read("pairNum/nm1/1"));
    }

    /**
     * Editing a pair's number to the bye number swaps the two: the pair takes 6 and "bye" takes
     * the pair's old number, with no pair node named bye.
     */
    @Test
    public void directorMovesAPairOntoTheByeNumber() {
        account("Dora", "dora" + System.nanoTime());
        tournament("by1");
        List<String> ids = swissStarted("by1", "VPs", 5);
        PairListActivity activity = open(PairListActivity.class,
                new Intent().putExtra("ID", "by1").putExtra("NAME", "Cup by1").putExtra("CALLER", "DIRECTOR"));
        // Position 1 is one of the seeded pairs; the check below does not depend on which one.
        longPress(activity, 1, R.id.menuEdit);
        type(dialog(), R.id.etNum, "6");
        dialog().findViewById(R.id.btnAdd).performClick();
        idle();
        // Confirms the swap.
        button(Dialog.BUTTON_POSITIVE);
        // the pair takes 6 and the bye takes the pair's old number
        Object moved = read("pairNum/by1/6");
        assertTrue(ids.contains(moved));
        // The pair's old number is its index plus one, since pairs were numbered in seed order.
        assertEquals("bye", read("pairNum/by1/" + (ids.indexOf(moved) + 1)));
        assertNull(read("pairs/by1/bye"));
    }

    @Test
    public void directorAddsAPairOntoTheByeNumber() {
        // Adding a late pair on the bye number fills it directly, with no swap.
        account("Dora", "dora" + System.nanoTime());
        tournament("ab1");
        swissStarted("ab1", "VPs", 5);                 // pairNum/ab1/6 = "bye"
        PairListActivity activity = open(PairListActivity.class, new Intent().putExtra("ID", "ab1").putExtra("NAME", "Cup ab1")
                .putExtra("CALLER", "DIRECTOR").putExtra("MOVEMENT", "swiss_ab1"));
        activity.findViewById(R.id.fab).performClick();
        Dialog add = dialog();
        // Five pairs and the bye give 6 rows, so 6 is proposed.
        assertEquals("6", text(add, R.id.etNum));
        // A cleared number: +/- do nothing and Add is refused instead of crashing.
        type(add, R.id.etNum, "");
        add.findViewById(R.id.btnNumPlus).performClick();
        add.findViewById(R.id.btnNumMin).performClick();
        add.findViewById(R.id.btnAdd).performClick();
        idle();
        // The empty number is refused with a toast, and the field stays empty.
        assertEquals("Add Pair Failed", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(add, R.id.etNum));
        // The bye slot is free: the new pair fills it, with no swap and no "bye" pair node.
        type(add, R.id.etNum, "6");
        // The bye number 6 is now given with a name.
        type(add, R.id.etName1, "Late");
        add.findViewById(R.id.btnAdd).performClick();
        idle();
        Object id = read("pairNum/ab1/6");
        assertEquals("Late", read("pairs/ab1/" + id + "/name1"));
        // The new pair is written under 6 in both directions, and no pair node named bye appears.
        assertEquals(6L, read("pairs/ab1/" + id + "/pairNum"));
        assertNull(read("pairs/ab1/bye"));
    }
}
