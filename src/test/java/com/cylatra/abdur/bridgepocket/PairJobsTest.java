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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object read(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }

    static void write(Object... pathsAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pathsAndValues.length; i += 2) map.put((String) pathsAndValues[i], pathsAndValues[i + 1]);
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        idle();
    }

    /** A signed-in account as SignInActivity registers it; returns its uid. */
    static String account(String name, String username) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        auth.createUserWithEmailAndPassword(username + "@mail.test", "secret1");
        String uid = auth.getUid();
        write("/users/" + uid + "/userId", uid, "/users/" + uid + "/name", name, "/users/" + uid + "/username", username,
                "/users/" + uid + "/country", "Indonesia", "/users/" + uid + "/dateOfBirth", "1990/01/31", "/usernames/" + username, uid);
        return uid;
    }

    /** A pair tournament as CreateTournamentActivity writes it, directed by the signed-in user. */
    static void tournament(String t) {
        String uid = FirebaseAuth.getInstance().getUid();
        write("/tournaments/" + t + "/name", "Cup " + t, "/tournaments/" + t + "/date", "2024/05/01", "/tournaments/" + t + "/level", "Club",
                "/tournaments/" + t + "/category", "Pair Tournament", "/tournaments/" + t + "/from", "Open",
                "/tournaments/" + t + "/status", "Preparing..", "/tournaments/" + t + "/showOnStream", true,
                "/tournaments/" + t + "/directors/" + uid, "Dora", "/tournamentOnStream/" + t, true, "/users/" + uid + "/tournaments/" + t, "director");
    }

    /** Pairs as the director's add dialog writes them; their ids in order. */
    static List<String> pairs(String t, int count) {
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            String id = FirebaseDatabase.getInstance().getReference().child("pairs").child(t).push().getKey();
            write("/pairs/" + t + "/" + id + "/name1", "North" + i, "/pairs/" + t + "/" + id + "/name2", "South" + i, "/pairs/" + t + "/" + id + "/from", "Club" + i);
            ids.add(id);
        }
        return ids;
    }

    /** After PairStartTournamentActivity in Swiss mode: pairs numbered 1..n in order, round 1 tables (1,2), (3,4), ... */
    static List<String> swissStarted(String t, String scoring, int count) {
        List<String> ids = pairs(t, count);
        Map<String, Object> map = new HashMap<>();
        for (int i = 1; i <= count; i++) {
            map.put("/pairs/" + t + "/" + ids.get(i - 1) + "/pairNum", i);
            map.put("/pairNum/" + t + "/" + i, ids.get(i - 1));
        }
        if (count % 2 == 1) map.put("/pairNum/" + t + "/" + (count + 1), "bye");
        for (int k = 1; 2 * k - 1 <= count; k++) {
            for (String node : new String[]{"/movements/swiss_" + t + "/1/" + k, "/table/" + t + "/" + k}) {
                map.put(node + "/US", String.valueOf(2 * k - 1));
                map.put(node + "/TB", String.valueOf(2 * k));
            }
            map.put("/movements/swiss_" + t + "/1/" + k + "/set", "1,2");
            map.put("/table/" + t + "/" + k + "/round", "1");
            map.put("/table/" + t + "/" + k + "/board", "1,2");
            map.put("/table/" + t + "/" + k + "/status", "running");
        }
        String[] fields = {"movement", "swiss_" + t, "scoring", scoring, "boardPer", "2", "status", "Round 1", "maxRound", "3", "currentRound", "1"};
        for (int i = 0; i < fields.length; i += 2) map.put("/tournaments/" + t + "/" + fields[i], fields[i + 1]);
        map.put("/tournaments/" + t + "/showMP", true);
        map.put("/tournaments/" + t + "/showRank", true);
        map.put("/tournaments/" + t + "/dropAmount", 0);
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        idle();
        return ids;
    }

    /** A 6-seat, 2-round, 3-set movement saved the way CreateMovementActivity saves it. */
    static void movement(String name) {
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
            m.getRoundList().computeIfAbsent(String.valueOf(i / 3 + 1), r -> new HashMap<>()).put(String.valueOf(i % 3 + 1), table);
        }
        Map<String, Object> movementMap = new HashMap<>(m.getRoundList());
        movementMap.put("round", "2");
        movementMap.put("sets", "3");
        write("/movements/" + name, movementMap, "/movechoose/6/2/" + name, true);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static RecyclerView list(Object on) {
        RecyclerView rv = root(on).findViewById(R.id.rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 320, 2000);
        return rv;
    }

    /** The view tree of an activity, a dialog or a view. */
    static View root(Object o) {
        return o instanceof Activity ? ((Activity) o).getWindow().getDecorView() : o instanceof Dialog ? ((Dialog) o).getWindow().getDecorView() : (View) o;
    }

    static String text(Object on, int id) {
        return ((TextView) root(on).findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The latest dialog showing the view (a progress dialog may have opened over it). */
    static Dialog dialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).findViewById(id) != null) return shown.get(i);
        return null;
    }

    static void type(Object on, int id, String value) {
        ((EditText) root(on).findViewById(id)).setText(value);
    }

    static Map<?, ?> map(String path) {
        return (Map<?, ?>) read(path);
    }

    @Test
    public void directorStartsWithMovement() {
        account("Dora", "dora" + System.nanoTime());
        tournament("st1");
        List<String> ids = pairs("st1", 5);
        movement("mv6st1");
        PairStartTournamentActivity activity = open(PairStartTournamentActivity.class, new Intent().putExtra("ID", "st1"));
        assertEquals("5", text(activity, R.id.participant_count_tv));
        assertEquals("2", ((Spinner) activity.findViewById(R.id.spinnerRound)).getSelectedItem());
        Spinner movements = activity.findViewById(R.id.spinnerMovement);
        for (int i = 0; i < movements.getCount(); i++) if ("mv6st1".equals(movements.getItemAtPosition(i))) movements.setSelection(i);
        idle();
        type(activity, R.id.etBoard, "3");
        idle();
        assertEquals("Board 1 - 9 x 1 sets", text(activity, R.id.tvPrepared));

        activity.findViewById(R.id.btnMovement).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PairMovementActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("mv6st1", preview.getStringExtra("MOVEMENT"));
        assertEquals("2", preview.getStringExtra("MAX_ROUND"));
        assertEquals(1L, preview.getLongExtra("LOW", 0));

        activity.findViewById(R.id.rdBtnIMP).performClick();
        activity.findViewById(R.id.start_tour_btn).performClick();
        idle();
        assertTrue(activity.isFinishing());
        Set<Object> numbered = new HashSet<>();
        for (int n = 1; n <= 5; n++) {
            Object id = read("pairNum/st1/" + n);
            assertEquals((long) n, read("pairs/st1/" + id + "/pairNum"));
            numbered.add(id);
        }
        assertEquals(new HashSet<>(ids), numbered);
        assertEquals("bye", read("pairNum/st1/6"));
        Map<?, ?> tour = map("tournaments/st1");
        assertEquals("mv6st1", tour.get("movement"));
        assertEquals("IMPs", tour.get("scoring"));
        assertEquals("3", tour.get("boardPer"));
        assertEquals(1L, tour.get("lowestBoard"));
        assertEquals("Round 1", tour.get("status"));
        assertEquals("2", tour.get("maxRound"));
        assertEquals("1", tour.get("currentRound"));
        Map<?, ?> table2 = map("table/st1/2");
        assertEquals("3", table2.get("US"));
        assertEquals("4", table2.get("TB"));
        assertEquals("4,5,6", table2.get("board"));
        assertEquals("US2", table2.get("nextUS"));
        assertEquals("running", table2.get("status"));
        assertEquals("7,8,9", read("table/st1/3/board"));
    }

    static Fragment page(PairMovementActivity activity, String round) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (round.equals(f.getArguments().getString("round"))) return f;
        return null;
    }

    static void button(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void everyoneViewsMovementAndDirectorEditsSwissTables() {
        account("Dora", "dora" + System.nanoTime());
        tournament("mv1");
        movement("mv6mv1");
        Intent player = new Intent().putExtra("ID", "mv1").putExtra("MOVEMENT", "mv6mv1").putExtra("SCORING", "Matchpoints")
                .putExtra("LOW", 1L).putExtra("BOARD", "3").putExtra("CURRENT_ROUND", "2").putExtra("MAX_ROUND", "2").putExtra("IS_ADMIN", false);
        PairMovementActivity view = open(PairMovementActivity.class, player);
        TabLayout tabs = view.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Round 2", tabs.getTabAt(1).getText().toString());
        assertEquals(1, ((ViewPager) view.findViewById(R.id.viewPager)).getCurrentItem());
        View round2 = page(view, "2").getView();
        assertEquals(View.GONE, round2.findViewById(R.id.fab).getVisibility());
        View row = list(round2).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("4", text(row, R.id.tvEW));
        assertEquals("4 - 6", text(row, R.id.tvBoard));
        assertEquals("NS1", text(row, R.id.tvNextNS));

        List<String> ids = swissStarted("mv1", "VPs", 5);
        Intent director = new Intent().putExtra("ID", "mv1").putExtra("MOVEMENT", "swiss_mv1").putExtra("SCORING", "VPs")
                .putExtra("LOW", 0L).putExtra("BOARD", "2").putExtra("CURRENT_ROUND", "1").putExtra("MAX_ROUND", "3").putExtra("IS_ADMIN", true);
        view = open(PairMovementActivity.class, director);
        assertEquals(3, ((TabLayout) view.findViewById(R.id.tabs)).getTabCount());
        View round1 = page(view, "1").getView();
        RecyclerView rv = list(round1);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("1 - 2", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvBoard));

        // edit table 1 in the movement only
        rv.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Dialog edit = dialog();
        type(edit, R.id.etSet, "5");
        edit.findViewById(R.id.btnAdd).performClick();
        button(Dialog.BUTTON_NEGATIVE);
        assertEquals("5,6", read("movements/swiss_mv1/1/1/set"));
        assertEquals("1,2", read("table/mv1/1/board"));

        // delete the bye table, from the table phone too, then add it again
        list(round1).findViewHolderForAdapterPosition(2).itemView.performLongClick();
        dialog().findViewById(R.id.btnDelete).performClick();
        idle();
        assertNull(read("movements/swiss_mv1/1/3"));
        assertNull(read("table/mv1/3"));
        round1.findViewById(R.id.fab).performClick();
        Dialog add = dialog();
        assertEquals("3", ((Spinner) add.findViewById(R.id.spinnerTable)).getSelectedItem());
        ((Spinner) add.findViewById(R.id.spinnerEW)).setSelection(1);
        assertEquals("5", ((Spinner) add.findViewById(R.id.spinnerNS)).getSelectedItem());
        add.findViewById(R.id.btnAdd).performClick();
        button(Dialog.BUTTON_POSITIVE);
        assertEquals("6", read("movements/swiss_mv1/1/3/TB"));
        Map<?, ?> table3 = map("table/mv1/3");
        assertEquals("5", table3.get("US"));
        assertEquals("1,2", table3.get("board"));
        assertEquals("running", table3.get("status"));
        assertEquals(12.0, ((Number) read("swissPairScores/mv1/" + ids.get(4) + "/1/vp")).doubleValue(), 0);
        assertEquals(3, list(round1).getAdapter().getItemCount());
    }

    /** Runs a toolbar item of the screen's menu as a tap would, android:onClick included. */
    static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static void tap(MenuBuilder menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) menu.performItemAction(menu.getItem(i), 0);
        idle();
    }

    static int rows(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    static void longPress(Activity activity, int position, int menuItem) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
        idle();
    }

    @Test
    public void directorManagesPairsWithExcelAndPlayersOnlyView() throws Exception {
        String uid = account("Dora", "dora" + System.nanoTime());
        tournament("pl1");
        List<String> ids = pairs("pl1", 4);
        write("/pairs/pl1/" + ids.get(3) + "/user1", uid, "/users/" + uid + "/tournaments/pl1", ids.get(3));
        Intent intent = new Intent().putExtra("ID", "pl1").putExtra("NAME", "Cup pl1").putExtra("CALLER", "DIRECTOR");
        PairListActivity activity = open(PairListActivity.class, intent);
        assertEquals("Pairs (4)", activity.getTitle().toString());

        activity.findViewById(R.id.fab).performClick();
        Dialog add = dialog();
        assertEquals(View.GONE, add.findViewById(R.id.etNum).getVisibility());
        type(add, R.id.etName1, "Ann");
        type(add, R.id.etName2, "Ben");
        add.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals("Pairs (5)", activity.getTitle().toString());

        longPress(activity, 0, R.id.menuEdit);
        Dialog edit = dialog();
        assertEquals("North1", text(edit, R.id.etName1));
        type(edit, R.id.etName1, "Nora");
        edit.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals("Nora", read("pairs/pl1/" + ids.get(0) + "/name1"));

        longPress(activity, 3, R.id.menuDelete);
        button(Dialog.BUTTON_POSITIVE);
        assertNull(read("pairs/pl1/" + ids.get(3)));
        assertNull(read("users/" + uid + "/tournaments/pl1"));

        // export, change a name and add a row in the file, import it back
        MenuBuilder menu = menu(activity);
        assertTrue(menu.findItem(R.id.menuUpload).isVisible());
        tap(menu, "Export Excel");
        File[] files = new File(activity.getExternalFilesDir(null), "Bridge Pocket").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Cup pl1 | Pairs | "));
        org.apache.poi.ss.usermodel.Workbook book = WorkbookFactory.create(files[0]);
        org.apache.poi.ss.usermodel.Sheet sheet = book.getSheet("Pairs");
        assertEquals("Nora", sheet.getRow(4).getCell(1).getStringCellValue());
        String changed = sheet.getRow(5).getCell(4).getStringCellValue();
        sheet.getRow(5).getCell(1).setCellValue("Changed");
        org.apache.poi.ss.usermodel.Row row = sheet.createRow(8);
        row.createCell(1).setCellValue("Cara");
        row.createCell(2).setCellValue("Dan");
        File upload = new File(activity.getCacheDir(), "pairs.xls");
        try (FileOutputStream out = new FileOutputStream(upload)) {
            book.write(out);
        }
        tap(menu, "Import Excel");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(upload)));
        idle();
        assertEquals("Changed", read("pairs/pl1/" + changed + "/name1"));
        assertEquals("Pairs (5)", activity.getTitle().toString());
        boolean cara = false;
        for (Object pair : map("pairs/pl1").values()) cara |= "Cara".equals(((Map<?, ?>) pair).get("name1"));
        assertTrue(cara);

        // a player sees the same list, without the director's actions
        PairListActivity player = open(PairListActivity.class, intent.putExtra("CALLER", "PAIR"));
        assertEquals(View.GONE, player.findViewById(R.id.fab).getVisibility());
        assertFalse(menu(player).findItem(R.id.menuUpload).isVisible());
        PopupMenu last = ShadowPopupMenu.getLatestPopupMenu();
        list(player).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals(last, ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void directorStartsSwiss() {
        account("Dora", "dora" + System.nanoTime());
        tournament("sw1");
        List<String> ids = pairs("sw1", 5);
        PairStartTournamentActivity activity = open(PairStartTournamentActivity.class, new Intent().putExtra("ID", "sw1"));
        activity.findViewById(R.id.btn_swiss).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.spinnerMovement).getVisibility());
        type(activity, R.id.etRound, "3");
        activity.findViewById(R.id.rdBtnVP).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinnerDrop).getVisibility());
        Spinner byeFirst = activity.findViewById(R.id.spinnerByeFirst);
        assertEquals(View.VISIBLE, byeFirst.getVisibility());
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
        assertNull(tour.get("lowestBoard"));
        assertEquals("6", read("movements/swiss_sw1/1/3/TB"));
        assertNull(read("movements/swiss_sw1/1/4"));
        Map<?, ?> byeTable = map("table/sw1/3");
        assertEquals("5", byeTable.get("US"));
        assertEquals("6", byeTable.get("TB"));
        assertEquals("1,2", byeTable.get("board"));
        assertEquals("1,2", read("movements/swiss_sw1/1/1/set"));
        assertEquals(12.0, ((Number) read("swissPairScores/sw1/" + ids.get(2) + "/1/vp")).doubleValue(), 0);
    }

    @Test
    public void directorNumbersLateSwissPairsAdjustsScoreAndClones() {
        account("Dora", "dora" + System.nanoTime());
        tournament("pn2");
        List<String> ids = swissStarted("pn1", "VPs", 4);
        tournament("pn1");
        write("/swissPairScores/pn1/" + ids.get(0) + "/1/vp", 9.5, "/swissPairScores/pn1/" + ids.get(0) + "/1/impWe", 10);
        Intent intent = new Intent().putExtra("ID", "pn1").putExtra("NAME", "Cup pn1").putExtra("CALLER", "DIRECTOR")
                .putExtra("MOVEMENT", "swiss_pn1").putExtra("MAX_ROUND", "3").putExtra("SCORING", "VPs");
        PairListActivity activity = open(PairListActivity.class, intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        assertFalse(menu(activity).findItem(R.id.menuUpload).isVisible());

        // a free number is taken as it is; a used one is swapped, its holder moving to the end
        String[][] late = {{"Late", "5"}, {"Later", "2"}};
        for (String[] pair : late) {
            activity.findViewById(R.id.fab).performClick();
            Dialog add = dialog();
            assertEquals(String.valueOf(rows(activity) + 1), text(add, R.id.etNum));
            type(add, R.id.etName1, pair[0]);
            type(add, R.id.etNum, pair[1]);
            add.findViewById(R.id.btnAdd).performClick();
            idle();
        }
        button(Dialog.BUTTON_POSITIVE);
        assertEquals("Later", read("pairs/pn1/" + read("pairNum/pn1/2") + "/name1"));
        assertEquals("Late", read("pairs/pn1/" + read("pairNum/pn1/5") + "/name1"));
        assertEquals(ids.get(1), read("pairNum/pn1/6"));
        assertEquals(6L, read("pairs/pn1/" + ids.get(1) + "/pairNum"));

        longPress(activity, 0, R.id.menuAdjustScore);
        Dialog adjust = dialog(R.id.etImpWe);
        assertEquals("10", text(adjust, R.id.etImpWe));
        type(adjust, R.id.etVP, "15.678");
        adjust.findViewById(R.id.btnAdjust).performClick();
        idle();
        assertEquals(15.68, ((Number) read("swissPairScores/pn1/" + ids.get(0) + "/1/vp")).doubleValue(), 0);

        longPress(activity, 0, R.id.menuClone);
        Dialog clone = dialog(R.id.spinTour);
        Spinner tours = clone.findViewById(R.id.spinTour);
        for (int i = 0; i < tours.getCount(); i++) if ("pn2".equals(tours.getItemAtPosition(i))) tours.setSelection(i);
        clone.findViewById(R.id.btnClone).performClick();
        idle();
        assertEquals("North1", read("pairs/pn2/" + ids.get(0) + "/name1"));
    }
}
