/*
 * Shared static helpers and Robolectric tests for team tournaments: adding, editing, deleting and
 * exporting teams, join requests and the director's decision on them, and tournament settings,
 * restart and delete. newUser, newTour and newTeam write database data in the shape the app's
 * screens write it; read fetches a value back through a one-shot listener; row, rowMenu, menu and
 * clickSetting drive views that Robolectric does not lay out or show by itself. Database callbacks
 * arrive through the main looper, so idle() must run after each write or click before anything is
 * asserted. The signed-in user matters: newUser leaves its new account as current user, and
 * newTour records the current uid as director.
 */
package com.cylatra.abdur.bridgepocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest {

    /**
     * Runs every task queued on the main looper, so pending database callbacks and posted UI work
     * finish before the caller goes on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value at a database path, read the way the app reads it. */
    static Object read(String path) {
        // A one-element array is used because the anonymous listener can only capture effectively
        // final locals; the listener fills slot 0.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // The listener fires during idle; a missing path, a cancelled read or a callback that
        // hasn't run all give null.
        idle();
        return value[0];
    }

    /** Writes a team tournament the way CreateTournamentActivity does; returns its id. */
    static String newTour(String status) {
        // nanoTime makes each tournament id unique, so tests don't read each other's data.
        String t = "T" + System.nanoTime();
        Map<String, Object> map = new HashMap<>();
        map.put("/tournaments/" + t + "/name", "Cup " + t);
        map.put("/tournaments/" + t + "/date", "2026/12/17");
        map.put("/tournaments/" + t + "/level", "Open");
        map.put("/tournaments/" + t + "/category", "Team");
        map.put("/tournaments/" + t + "/status", status);
        map.put("/tournaments/" + t + "/showOnStream", true);
        map.put("/tournamentOnStream/" + t, true);
        // Director entries are written only when a user is signed in; with nobody signed in the
        // tournament has no director.
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid != null) {
            map.put("/tournaments/" + t + "/directors/" + uid, "Dora Director");
            map.put("/users/" + uid + "/tournaments/" + t, "director");
        }
        // All absolute paths go in one multi-path update; the call isn't awaited, so callers idle
        // or read before checking.
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        return t;
    }

    /** Creates an account with its profile the way SignInActivity does; returns its uid. */
    static String newUser(String name, String username) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(username + "@mail.test", "secret1");
        // The uid is read right after the account call, so the profile is written under whichever
        // user is current at that moment.
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> map = new HashMap<>();
        map.put("/users/" + uid + "/userId", uid);
        map.put("/users/" + uid + "/name", name);
        map.put("/users/" + uid + "/username", username);
        map.put("/users/" + uid + "/country", "Netherlands");
        map.put("/users/" + uid + "/dateOfBirth", "1990/05/17");
        // The username index maps each username to its uid, which the join and official dialogs
        // look up.
        map.put("/usernames/" + username, uid);
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        return uid;
    }

    /** Writes a team the way TeamListActivity adds one; returns its id. */
    static String newTeam(String t, String name, String... players) {
        // push().getKey() makes a new unique key without writing anything there.
        String id = FirebaseDatabase.getInstance().getReference("teams/" + t).push().getKey();
        Map<String, Object> map = new HashMap<>();
        map.put("/teams/" + t + "/" + id + "/teamName", name);
        map.put("/teams/" + t + "/" + id + "/phone", "31 612345");
        // Players are stored under "player 0", "player 1" and so on in argument order, e.g.
        // ("Ann", "Abe") gives player 0 = Ann and player 1 = Abe.
        for (int i = 0; i < players.length; i++) map.put("/teams/" + t + "/" + id + "/players/player " + i, players[i]);
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        return id;
    }

    /** Long-presses a row of the list and picks an item of its pop-up menu. */
    static void rowMenu(RecyclerView rv, int i, int item) {
        // Lays out the list first, so child i exists before it is long-pressed.
        row(rv, i, R.id.tvTeamName);
        rv.getChildAt(i).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the pop-up's item listener directly with the chosen item instead of tapping the
        // shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static Intent intent(Class<?> screen, String t, boolean admin) {
        // NAME is "Cup " + t, the same name newTour stores, so screens that show or export the
        // name match the database.
        return new Intent().setClassName("com.cylatra.abdur.bridgepocket", screen.getName())
                .putExtra("ID", t).putExtra("NAME", "Cup " + t).putExtra("IS_ADMIN", admin);
    }

    static View view(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    static View row(RecyclerView rv, int i, int id) {
        // Robolectric runs no layout pass here, so the list is measured at 480 px wide and up to
        // 2000 px high and laid out; only rows that fit become children, and index i counts
        // laid-out children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 480, rv.getMeasuredHeight());
        return rv.getChildAt(i).findViewById(id);
    }

    /** The options menu as the action bar builds it. */
    static MenuBuilder menu(Activity activity) {
        // No action bar draws the menu here, so it is built directly; idle lets listeners that
        // fill menu items, such as the inbox count, run first.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        idle();
        return menu;
    }

    @Test
    public void directorAddsTeamsAndExportsThem() throws Exception {
        String t = newTour("Preparing..");
        // A "/" in the tournament name is written as "&" in the file name.
        TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class, intent(TeamListActivity.class, t, true).putExtra("NAME", "Cup " + t + " A/B")).setup().get();
        idle();
        String[] names = {"Delta", "Alpha", "Charlie", "Bravo"};
        for (String name : names) {
            // Each pass opens the add dialog, fills name, country code 62 and number "0812-345",
            // then adds two player rows with the dialog's fab.
            list.findViewById(R.id.fab).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) view(dialog, R.id.etTeam)).setText(name);
            ((CountryCodePicker) view(dialog, R.id.ccp)).setCountryForPhoneCode(62);
            ((EditText) view(dialog, R.id.etPhoneNumber)).setText("0812-345");
            view(dialog, R.id.fab).performClick();
            view(dialog, R.id.fab).performClick();
            RecyclerView rv = (RecyclerView) view(dialog, R.id.rvPlayers);
            ((EditText) row(rv, 0, R.id.etName)).setText(name + " One");
            ((EditText) row(rv, 1, R.id.etName)).setText(name + " Two");
            view(dialog, R.id.btnAdd).performClick();
            idle();
        }
        Map<?, ?> teams = (Map<?, ?>) read("teams/" + t);
        assertEquals(4, teams.size());
        Map<?, ?> delta = null;
        for (Object team : teams.values()) if ("Delta".equals(((Map<?, ?>) team).get("teamName"))) delta = (Map<?, ?>) team;
        // The phone is stored as the code, a space and the number without its dash or leading
        // zero: 62 and 0812-345 give "62 812345".
        assertEquals("62 812345", delta.get("phone"));
        assertEquals(Map.of("player 0", "Delta One", "player 1", "Delta Two"), delta.get("players"));
        assertEquals("Teams (4)", list.getTitle().toString());
        RecyclerView rv = list.findViewById(R.id.rv);
        // The list is sorted by name, so Alpha is row 0 though Delta was added first.
        assertEquals("Alpha", ((TextView) row(rv, 0, R.id.tvTeamName)).getText().toString());

        MenuBuilder menu = menu(list);
        // Item 1 of the options menu writes the spreadsheet export.
        menu.performItemAction(menu.getItem(1), 0);
        // The export lands under the app files directory in "Bridge Pocket"; the test takes the
        // first file there.
        File file = new File(list.getExternalFilesDir(null) + "/Bridge Pocket").listFiles()[0];
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertTrue(file.getName().startsWith("Cup " + t + " A&B | Teams | "));
        assertEquals("Cup " + t + " A/B", sheet.getCell(0, 0).getContents());
        // Cells are (column, row): row 0 holds the tournament name and teams start at row 4 in
        // name order, so Alpha is row 4 and Delta row 4 + 3 = 7; column 1 is the phone and column
        // 3 the second player.
        assertEquals("Alpha", sheet.getCell(0, 4).getContents());
        assertEquals("62 812345", sheet.getCell(1, 4).getContents());
        assertEquals("Alpha Two", sheet.getCell(3, 4).getContents());
        assertEquals("Delta", sheet.getCell(0, 7).getContents());
    }

    @Test
    public void directorEditsMessagesAndDeletesTeams() {
        String tag = "o" + System.nanoTime();
        // The director is created last, so the director is the signed-in user when newTour runs.
        String official = newUser("Olga Official", tag);
        newUser("Dora Director", "d" + tag);
        String t = newTour("Round 1");
        String alpha = newTeam(t, "Alpha", "Ann", "Abe", "Amy", "Art");
        String bravo = newTeam(t, "Bravo", "Ben", "Bob", "Bea", "Bill");
        newTeam(t, "Charlie", "Cat", "Cy", "Cal", "Cole");
        newTeam(t, "Delta", "Dan", "Dee", "Don", "Dot");
        // Bravo gets a score entry for Round 1, and later Bravo's delete is expected to leave the
        // team in place.
        FirebaseDatabase.getInstance().getReference("teamScore/" + t + "/" + bravo + "/Round 1/idTeamMatch").setValue("m1");
        TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class, intent(TeamListActivity.class, t, true)).setup().get();
        idle();
        RecyclerView rv = list.findViewById(R.id.rv);

        row(rv, 0, R.id.btnWa).performClick();
        // The chat link uses the stored phone "31 612345" with its space removed.
        assertEquals("https://wa.me/31612345", shadowOf(list).getNextStartedActivity().getDataString());

        rowMenu(rv, 0, R.id.menuEdit);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) row((RecyclerView) view(edit, R.id.rvPlayers), 1, R.id.etName)).setText("Abel");
        row((RecyclerView) view(edit, R.id.rvPlayers), 3, R.id.btnMinus).performClick();
        view(edit, R.id.fabOfficial).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) view(input, R.id.etUsername)).setText(tag.toUpperCase());
        view(input, R.id.btnCheck).performClick();
        idle();
        assertEquals("Olga Official", ((TextView) view(input, R.id.tvName)).getText().toString());
        view(input, R.id.btnAdd).performClick();
        assertEquals("Olga Official", ((TextView) row((RecyclerView) view(edit, R.id.rvOfficials), 0, R.id.tvName)).getText().toString());
        view(edit, R.id.btnAdd).performClick();
        idle();
        assertEquals(Map.of("player 0", "Ann", "player 1", "Abel", "player 2", "Amy"), read("teams/" + t + "/" + alpha + "/players"));
        assertEquals(Map.of(official, "Olga Official"), read("teams/" + t + "/" + alpha + "/officials"));
        // Adding an official also stores the team id under that user's tournaments.
        assertEquals(alpha, read("users/" + official + "/tournaments/" + t));

        rowMenu(rv, 1, R.id.menuDelete);
        // Bravo's delete shows a platform AlertDialog, found through ShadowAlertDialog; Alpha's
        // delete below shows an appcompat one, so it is found through ShadowDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the confirmed delete, Bravo is expected to still exist.
        assertEquals("Bravo", read("teams/" + t + "/" + bravo + "/teamName"));

        rowMenu(rv, 0, R.id.menuDelete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting Alpha removes the team and its official's link, and the title count drops from
        // 4 to 3.
        assertNull(read("teams/" + t + "/" + alpha));
        assertNull(read("users/" + official + "/tournaments/" + t));
        assertEquals("Teams (3)", list.getTitle().toString());
    }

    /** The titles of the in-app notifications a user received. */
    static java.util.List<Object> notes(String uid) {
        // Gives an empty list when the user has no notifications; titles come in the map's value
        // order.
        java.util.List<Object> titles = new java.util.ArrayList<>();
        Map<?, ?> all = (Map<?, ?>) read("notifications/" + uid);
        if (all != null) for (Object n : all.values()) titles.add(((Map<?, ?>) n).get("title"));
        return titles;
    }

    @Test
    public void teamAsksToJoinAndDirectorDecides() {
        String tag = "r" + System.nanoTime();
        // The director is created last, so the director is signed in when newTour runs.
        String mate = newUser("Mia Mate", "m" + tag);
        String official = newUser("Otto Official", "o" + tag);
        String refused = newUser("Rita Refused", "x" + tag);
        String director = newUser("Dora Director", "d" + tag);
        String t = newTour("Preparing..");
        newTeam(t, "Alpha", "Ann", "Abe", "Amy", "Art");
        newTeam(t, "Bravo", "Ben", "Bob", "Bea", "Bill");
        newTeam(t, "Charlie", "Cat", "Cy", "Cal", "Cole");
        // A second request, key q2 ("Foxtrot" with one player), is seeded so the director has two
        // to decide on.
        FirebaseDatabase.getInstance().getReference("teamsRequest/" + t + "/q2/teamName").setValue("Foxtrot");
        FirebaseDatabase.getInstance().getReference("teamsRequest/" + t + "/q2/players/" + refused).setValue("Rita Refused");

        // Signed out, the spectator screen shows 6 tiles, opens the team list without admin rights
        // and sends Register to sign-in.
        FirebaseAuth.getInstance().signOut();
        TeamKibitzerActivity kibitzer = Robolectric.buildActivity(TeamKibitzerActivity.class, new Intent().putExtra("ID", t)).setup().get();
        idle();
        assertEquals(6, ((android.widget.GridLayout) kibitzer.findViewById(R.id.gridLayout)).getChildCount());
        kibitzer.findViewById(R.id.btnTeams).performClick();
        assertEquals(false, shadowOf(kibitzer).getNextStartedActivity().getBooleanExtra("IS_ADMIN", true));
        kibitzer.findViewById(R.id.btnRegister).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(kibitzer).getNextStartedActivity().getComponent().getClassName());
        // newUser signs the captain in, so the next Register opens the join screen with the
        // kibitzer's intent.
        String captain = newUser("Cap Captain", "c" + tag);
        kibitzer.findViewById(R.id.btnRegister).performClick();
        TeamJoinActivity join = Robolectric.buildActivity(TeamJoinActivity.class, shadowOf(kibitzer).getNextStartedActivity()).setup().get();
        ((EditText) join.findViewById(R.id.etTeam)).setText("Echo");
        ((CountryCodePicker) join.findViewById(R.id.ccp)).setCountryForPhoneCode(62);
        ((EditText) join.findViewById(R.id.etPhoneNumber)).setText("0812-3456");
        // Each row is {username, name}: a null username means a typed guest name, and "official"
        // means the official button; "M" + tag is the mate's username "m" + tag in another case.
        String[][] members = {{"c" + tag, null}, {"M" + tag, null}, {null, "Guest One"}, {"o" + tag, "official"}, {null, "Guest Two"}};
        for (String[] member : members) {
            join.findViewById("official".equals(member[1]) ? R.id.fabOfficial : R.id.fab).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (member[0] == null) {
                view(dialog, R.id.btnInputName).performClick();
                ((EditText) view(dialog, R.id.etName)).setText(member[1]);
            } else {
                ((EditText) view(dialog, R.id.etUsername)).setText(member[0]);
                view(dialog, R.id.btnCheck).performClick();
                idle();
            }
            view(dialog, R.id.btnAdd).performClick();
            // After captain, mate and Guest One, three members, Register is refused because fewer
            // than 4 are listed.
            if (member[1] != null && member[1].equals("Guest One")) {
                join.findViewById(R.id.btnRegister).performClick();
                assertEquals("User must at least 4 users", ShadowToast.getTextOfLatestToast());
            }
        }
        join.findViewById(R.id.btnRegister).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Map<?, ?> requests = (Map<?, ?>) read("teamsRequest/" + t);
        String q1 = null;
        // The new request is the key that is not q2.
        for (Object key : requests.keySet()) if (!key.equals("q2")) q1 = (String) key;
        // Registered users are stored under their uid, guests under "player N" in order, and the
        // official under officials; 62 and 0812-3456 give "62 8123456".
        Map<String, Object> expected = Map.of("teamName", "Echo", "phone", "62 8123456",
                "players", Map.of(captain, "Cap Captain", mate, "Mia Mate", "player 0", "Guest One", "player 1", "Guest Two"),
                "officials", Map.of(official, "Otto Official"));
        assertEquals(expected, requests.get(q1));

        // The director signs in to decide on the requests.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("d" + tag + "@mail.test", "secret1");
        TeamListActivity list = Robolectric.buildActivity(TeamListActivity.class, intent(TeamListActivity.class, t, true)).setup().get();
        View inbox = menu(list).findItem(R.id.menuInbox).getActionView();
        // The inbox badge counts the two pending requests.
        assertEquals("2", ((TextView) inbox.findViewById(R.id.tvCount)).getText().toString());
        inbox.performClick();
        TeamRequestActivity decide = Robolectric.buildActivity(TeamRequestActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView rv = decide.findViewById(R.id.rv);
        assertEquals("Echo", ((TextView) row(rv, 0, R.id.tvTeamName)).getText().toString());
        // Accepting Echo copies the request to teams under the same key q1, links the mate and
        // official to it, and notifies the mate.
        row(rv, 0, R.id.btnAccept).performClick();
        idle();
        assertEquals(expected, read("teams/" + t + "/" + q1));
        assertEquals(q1, read("users/" + mate + "/tournaments/" + t));
        assertEquals(q1, read("users/" + official + "/tournaments/" + t));
        assertEquals(java.util.List.of("Tournament Join Approved"), notes(mate));

        assertEquals("Foxtrot", ((TextView) row(rv, 0, R.id.tvTeamName)).getText().toString());
        // Declining Foxtrot removes the last request, adds no team and notifies the refused user;
        // teams stay at 3 + 1 = 4 and the director's link is unchanged.
        row(rv, 0, R.id.btnDecline).performClick();
        idle();
        assertNull(read("teamsRequest/" + t));
        assertNull(read("teams/" + t + "/q2"));
        assertNull(read("users/" + refused + "/tournaments/" + t));
        assertEquals(java.util.List.of("Tournament Join Declined"), notes(refused));
        assertEquals(4, ((Map<?, ?>) read("teams/" + t)).size());
        assertEquals("director", read("users/" + director + "/tournaments/" + t));
    }

    /** Clicks the row of a settings screen that shows this title. */
    static void clickSetting(TeamTourSettingActivity screen, String title) {
        // Gets the preference list from the fragment in the settings container and lays it out;
        // only rows that fit in the 2000 px height can be matched.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.settings);
        RecyclerView rv = fragment.getListView();
        row(rv, 0, android.R.id.title);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(android.R.id.title);
            // Every laid-out row whose title matches is clicked, and idle lets the resulting
            // writes land.
            if (tv != null && tv.getText().toString().equals(title)) rv.getChildAt(i).performClick();
        }
        idle();
    }

    @Test
    public void directorSetsRestartsAndDeletesTournament() {
        String tag = "s" + System.nanoTime();
        String player = newUser("Sam Player", "p" + tag);
        String director = newUser("Dora Director", "d" + tag);
        String t = newTour("Round 2");
        String[] teams = {newTeam(t, "Alpha", "Ann"), newTeam(t, "Bravo", "Ben"), newTeam(t, "Charlie", "Cat"), newTeam(t, "Delta", "Dan")};
        Map<String, Object> map = new HashMap<>();
        map.put("/teams/" + t + "/" + teams[0] + "/players/" + player, "Sam Player");
        map.put("/users/" + player + "/tournaments/" + t, teams[0]);
        map.put("/tournaments/" + t + "/currentRound", "2");
        map.put("/tournaments/" + t + "/maxRound", "5");
        map.put("/tournaments/" + t + "/boardPer", "8");
        map.put("/tournamentTMs/" + t + "/Round 1/m1/table", "1");
        map.put("/teamScore/" + t + "/" + teams[0] + "/Round 1/vp", 12.5);
        FirebaseDatabase.getInstance().getReference().updateChildren(map);

        TeamTourSettingActivity setting = Robolectric.buildActivity(TeamTourSettingActivity.class, new Intent().putExtra("ID", t)).setup().get();
        idle();
        // Opening the settings screen is expected to store showCurrRoundImpVp as true, a value
        // newTour never writes.
        assertEquals(true, read("tournaments/" + t + "/showCurrRoundImpVp"));
        clickSetting(setting, "Butler");
        clickSetting(setting, "Show on stream");
        clickSetting(setting, "Show current round boards");
        // Switching Butler on also stores scoring "Butler" and showMP true; switching stream off
        // removes the tournamentOnStream entry.
        assertEquals(true, read("tournaments/" + t + "/activateButler"));
        assertEquals("Butler", read("tournaments/" + t + "/scoring"));
        assertEquals(true, read("tournaments/" + t + "/showMP"));
        assertEquals(false, read("tournaments/" + t + "/showOnStream"));
        assertNull(read("tournamentOnStream/" + t));
        assertEquals(false, read("tournaments/" + t + "/showCurrRoundBoards"));

        clickSetting(setting, "Restart tournament");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Restart finishes the screen, resets status to "Preparing..", and removes the current
        // round, match tables and scores, while all 4 teams stay.
        assertTrue(setting.isFinishing());
        assertEquals("Preparing..", read("tournaments/" + t + "/status"));
        assertNull(read("tournaments/" + t + "/currentRound"));
        assertNull(read("tournamentTMs/" + t));
        assertNull(read("teamScore/" + t));
        assertEquals(4, ((Map<?, ?>) read("teams/" + t)).size());

        // The restarted screen finished, so a new instance is built for the delete.
        setting = Robolectric.buildActivity(TeamTourSettingActivity.class, new Intent().putExtra("ID", t)).setup().get();
        idle();
        clickSetting(setting, "Delete tournament");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(setting.isFinishing());
        // Delete removes the tournament, its teams, and the tournament links of both the player
        // and the director.
        assertNull(read("tournaments/" + t));
        assertNull(read("teams/" + t));
        assertNull(read("users/" + player + "/tournaments/" + t));
        assertNull(read("users/" + director + "/tournaments/" + t));
    }

    @Test
    public void joinDialogDoesNotAddListedPlayerAgain() {
        String t = newTour("Preparing..");
        String tag = "k" + System.nanoTime();
        newUser("Mia Mate", "m" + tag);
        newUser("Cap Captain", "c" + tag);
        TeamJoinActivity join = Robolectric.buildActivity(TeamJoinActivity.class, new Intent().putExtra("ID", t)).setup().get();
        join.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) view(dialog, R.id.etUsername)).setText("m" + tag);
        view(dialog, R.id.btnCheck).performClick();
        idle();
        // Adds Mia as the first listed player.
        view(dialog, R.id.btnAdd).performClick();
        // a new dialog: a good check, then a check of Mia, who is already listed
        join.findViewById(R.id.fab).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // A good check of the captain comes first, then a check of Mia, who is already listed.
        for (String name : new String[] {"c" + tag, "m" + tag}) {
            ((EditText) view(dialog, R.id.etUsername)).setText(name);
            view(dialog, R.id.btnCheck).performClick();
            idle();
        }
        view(dialog, R.id.btnAdd).performClick();
        // After the second Add, the list still holds one row: neither Mia again nor the captain
        // from the earlier check is added.
        assertEquals(1, ((RecyclerView) join.findViewById(R.id.rvPlayers)).getAdapter().getItemCount());
    }
}
