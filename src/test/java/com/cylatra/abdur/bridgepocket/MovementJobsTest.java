/*
 * Tests the movement library and the movement editor, using PairJobsTest's static helpers for
 * database access, lists and dialogs. page turns a tab pager to a title and finds the matching
 * fragment's view by an argument, and row finds a list row by its name text. The browse test seeds
 * a six-pair movement through PairJobsTest.movement and a four-pair one by raw paths, then checks
 * the library tabs and the rounds viewer. The create test builds a two-round movement in the
 * editor and checks the saved nodes, and the last test checks that a movement without a name is
 * not saved.
 */
package com.cylatra.abdur.bridgepocket;

import static com.cylatra.abdur.bridgepocket.PairJobsTest.dialog;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.idle;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.list;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.open;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.read;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.text;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.type;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The movement library: browsing movements by pair count and creating one. */
@RunWith(RobolectricTestRunner.class)
public class MovementJobsTest {

    /** Turns the pager to the tab with this title and returns that page's view. */
    static View page(FragmentActivity activity, String title, String argKey, String arg) {
        // Selects the tab whose text equals title; when several match the last wins, and when none
        // match the pager stays where it is.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(i);
        // Idle so that the fragment for the newly selected page has been created.
        idle();
        // The page is found by its argument rather than by position in the fragment list; it gives
        // null when no fragment has the argument or when its view is not created.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getArguments() != null && arg.equals(f.getArguments().getString(argKey))) return f.getView();
        // Null tells the caller that no page held that argument.
        return null;
    }

    /**
     * Scans the laid-out list for the row whose tvName equals name; it gives null when none match.
     */
    static View row(View page, String name) {
        RecyclerView rv = list(page);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // findViewHolderForAdapterPosition gives null for an unbound position, which would
            // throw here; list lays the RecyclerView out tall enough first.
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(text(row, R.id.tvName))) return row;
        }
        return null;
    }

    @Test
    public void browseMovementsByPairCount() {
        // The nanoTime suffixes keep these names apart from movements saved by other tests.
        String six = "mv6br" + System.nanoTime(), four = "mv4br" + System.nanoTime();
        PairJobsTest.movement(six);
        // A one-round, one-table, one-set movement for four pairs. movechoose/4/1/<name> files it
        // under 4 pairs and 1 round, which puts it on the "4 Pairs" tab.
        write("/movements/" + four + "/1/1/US", "1", "/movements/" + four + "/1/1/TB", "2", "/movements/" + four + "/1/1/set", "1",
                "/movements/" + four + "/pairs", "4", "/movements/" + four + "/round", "1", "/movements/" + four + "/sets", "1",
                "/movechoose/4/1/" + four, true);
        // Without admin rights the fab for creating movements is hidden.
        MovementListActivity library = open(MovementListActivity.class, new Intent().putExtra("IS_ADMIN", false));
        assertEquals(View.GONE, library.findViewById(R.id.fab).getVisibility());
        // The description is built from the round and sets fields: 1 round and 1 set give "1
        // Rounds | 1 Sets".
        assertEquals("1 Rounds | 1 Sets", text(row(page(library, "4 Pairs", "pager", "4"), four), R.id.tvDesc));
        View row = row(page(library, "6 Pairs", "pager", "6"), six);
        // The six-pair movement has round "2" and sets "3".
        assertEquals("2 Rounds | 3 Sets", text(row, R.id.tvDesc));

        row.performClick();
        Intent rounds = shadowOf(library).getNextStartedActivity();
        assertEquals(PairMovementActivity.class.getName(), rounds.getComponent().getClassName());
        // The started intent is opened as a real activity to inspect the rounds viewer.
        PairMovementActivity view = open(PairMovementActivity.class, rounds);
        assertEquals(2, ((TabLayout) view.findViewById(R.id.tabs)).getTabCount());
        // Round 1, table 1 of the six-pair movement is US 1 against TB 2, moving on as US1; the
        // next NS is shown as "NS1".
        View table1 = list(PairJobsTest.page(view, "1").getView()).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2", text(table1, R.id.tvEW));
        assertEquals("NS1", text(table1, R.id.tvNextNS));
    }

    /** Adds a table in the round editor: NS pair 1, EW pair 2, at table 1. */
    static void addTable(View round) {
        // The fab opens the add-table dialog; EW index 1 is chosen and the other fields keep their
        // defaults, which the saved data below shows to be NS 1 at table 1.
        round.findViewById(R.id.fab).performClick();
        Dialog add = dialog();
        ((Spinner) add.findViewById(R.id.spinnerEW)).setSelection(1);
        add.findViewById(R.id.btnAdd).performClick();
        idle();
    }

    @Test
    public void adminCreatesMovement() {
        // An admin sees the fab, and it starts the editor.
        MovementListActivity library = open(MovementListActivity.class, new Intent().putExtra("IS_ADMIN", true));
        library.findViewById(R.id.fab).performClick();
        Intent start = shadowOf(library).getNextStartedActivity();
        CreateMovementActivity creator = open(CreateMovementActivity.class, start);
        // A unique name, so the saved paths below belong to this test only.
        String name = "made" + System.nanoTime();
        type(creator, R.id.etMovementName, name);
        type(creator, R.id.etRounds, "");               // a cleared count: - puts back 1
        // The minus button on the cleared field puts back 1, the lowest round count.
        creator.findViewById(R.id.btnRoundsMin).performClick();
        assertEquals("1", text(creator, R.id.etRounds));
        // Rounds go from 1 to 2, and sets from their default to 2, as the saved sets node shows.
        creator.findViewById(R.id.btnRoundsPlus).performClick();
        creator.findViewById(R.id.btnSetsPlus).performClick();

        View round1 = page(creator, "Round 1", "round", "1");
        // Three tabs: the Setting page plus one page per round.
        assertEquals(3, ((TabLayout) creator.findViewById(R.id.tabs)).getTabCount());
        round1.findViewById(R.id.fab).performClick();
        // The set field of the add dialog is emptied first, like the rounds field above.
        type(dialog(), R.id.etSet, "");                 // a cleared set: - puts back 1
        dialog().findViewById(R.id.btnSetMin).performClick();
        assertEquals("1", text(dialog(), R.id.etSet));
        // Dismissing leaves round 1 without a table, so addTable starts from a fresh dialog.
        dialog().dismiss();
        addTable(round1);
        // Round 1's table points on to NS1 because round 2 has a table with NS pair 1.
        assertEquals("NS1", text(list(round1).findViewHolderForAdapterPosition(0).itemView, R.id.tvNextNS));
        View round2 = page(creator, "Round 2", "round", "2");
        addTable(round2);
        // Round 2 is the last round, so there is no next seat and the text is empty.
        assertEquals("", text(list(round2).findViewHolderForAdapterPosition(0).itemView, R.id.tvNextNS));

        // The editor is put back on its Setting page before saving.
        page(creator, "Setting", "round", "0");
        shadowOf(creator).clickMenuItem(R.id.menuSave);
        idle();
        // The toast confirms the save; the paths below mirror the editor's rounds and tables.
        assertEquals("Create Movement Success", ShadowToast.getTextOfLatestToast());
        assertEquals("1", read("movements/" + name + "/1/1/US"));
        assertEquals("2", read("movements/" + name + "/2/1/TB"));
        // The next-seat label of round 1 is stored as "TB1", the seat EW pair 2 takes at table 1
        // in round 2.
        assertEquals("TB1", read("movements/" + name + "/1/1/nextTB"));
        // The saved pair count is "4" for this one-table-per-round movement.
        assertEquals("4", read("movements/" + name + "/pairs"));
        assertEquals("2", read("movements/" + name + "/sets"));
        // The movement is filed under 4 pairs and 2 rounds, as the library tabs read it.
        assertEquals(true, read("movechoose/4/2/" + name));
    }

    /**
     * Checks that saving a movement without a name shows an alert and stores nothing.
     */
    @Test
    public void movementWithoutNameIsNotSaved() {
        // the screen is turned first, so the system recreates its pages
        CreateMovementActivity creator = Robolectric.buildActivity(CreateMovementActivity.class, new Intent()).setup().recreate().get();
        // recreate() after setup destroys and rebuilds the activity, so the round pages used here
        // are the ones the system restored.
        addTable(page(creator, "Round 1", "round", "1"));
        shadowOf(creator).clickMenuItem(R.id.menuSave);
        idle();
        // The refusal comes as a dialog message; no success toast appears.
        assertEquals("Please input movement's name", text(dialog(), android.R.id.message));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
