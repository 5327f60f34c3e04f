/*
 * Robolectric tests that drive the tournament screens end to end against the Firebase database and
 * auth singletons, checking both what the UI shows and what ends up in the database. Static
 * helpers sign in a fresh account, seed tournament nodes with multi-path updates, open activities
 * with the ID and IS_ADMIN extras, and read values back through single-value listeners. Every
 * write, click or screen open is followed by idling the main looper, so database callbacks queued
 * on it run before the next assertion. tournament() and the role paths use the current uid, so a
 * sign-in must come before seeding, and the tests keep to distinct tournament ids.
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.fragment.TournamentFragment;
import com.cylatra.abdur.bridgepocket.fragment.TournamentJoinedFragment;
import com.cylatra.abdur.bridgepocket.fragment.TournamentStreamFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The main looper is idled by hand after each action, so work posted to it runs at a point the
 * test chooses rather than in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class TournamentJobsTest {

    static void idle() {
        // Runs every task already queued on the main looper, including database and auth callbacks
        // delivered there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background uploads and downloads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times, sleeping 25 ms each, for roughly five seconds in all, and idles
        // between polls so results posted back from upload, download or PDF-loading threads get
        // delivered; a condition still false afterwards fails the assertion below.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static Object read(String path) {
        // A one-element array holds the result because the anonymous listener can only capture an
        // effectively final local.
        Object[] value = new Object[1];
        // A single-value listener fires once with the current node, which is a Map for an object
        // node, a String or Long for a leaf, and null when the path has no data.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // The callback only runs once the looper is idled, so without this the method would return
        // null even for existing data.
        idle();
        return value[0];
    }

    /** Writes path/value pairs in one multi-path update, as the app does. */
    static void write(Object... pathsAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments must come in path/value pairs: an odd count throws on the missing value, and a
        // repeated path keeps only its last value. A null value deletes that path.
        for (int i = 0; i < pathsAndValues.length; i += 2) map.put((String) pathsAndValues[i], pathsAndValues[i + 1]);
        // One updateChildren call applies all paths together, so listeners see the seeded state in
        // one change rather than field by field.
        FirebaseDatabase.getInstance().getReference().updateChildren(map);
        idle();
    }

    /** A fresh signed-in account with a display name; returns its uid. */
    static String signIn(String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Signing out first makes the new account the current user, even when an earlier test left
        // someone signed in.
        auth.signOut();
        // Removing spaces and appending nanoTime gives a new email on every call, so account
        // creation never collides with an account made earlier in the run.
        auth.createUserWithEmailAndPassword(name.replace(" ", "") + System.nanoTime() + "@mail.test", "secret1");
        // getCurrentUser is used right after the create call, so the new account must already be
        // current by this point, or this line throws.
        auth.getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        idle();
        // Screens and seed helpers key director and role entries by this uid.
        return auth.getUid();
    }

    /** A tournament as CreateTournamentActivity writes it, with the signed-in user as director. */
    static void tournament(String id, String category) {
        // Call only after signIn: with no user the uid is null and the paths below would be
        // written under the literal segment "null".
        String uid = FirebaseAuth.getInstance().getUid();
        // Besides the tournament fields, this writes the reverse index under the user and the
        // stream flag. The status string is the one the join dialog treats as not yet started.
        write("/tournaments/" + id + "/name", "Cup " + id, "/tournaments/" + id + "/date", "2024/05/01 - 2024/05/02",
                "/tournaments/" + id + "/level", "Club", "/tournaments/" + id + "/category", category,
                "/tournaments/" + id + "/from", "Open", "/tournaments/" + id + "/status", "Preparing..",
                "/tournaments/" + id + "/lastUpdate", "2024/04/01 10:00", "/tournaments/" + id + "/showOnStream", true,
                "/tournaments/" + id + "/directors/" + uid, "Dora Director", "/tournamentOnStream/" + id, true,
                "/users/" + uid + "/tournaments/" + id, "director");
    }

    static <T extends Activity> T open(Class<T> screen, String tourId, boolean isAdmin) {
        // Every screen here reads the tournament id from ID and decides whether to show director
        // controls from IS_ADMIN.
        Intent intent = new Intent().putExtra("ID", tourId).putExtra("IS_ADMIN", isAdmin);
        // setup() takes the activity through create, start and resume, so its database listeners
        // are attached before the idle below delivers their data.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static View row(Activity activity, int recyclerId, int position) {
        RecyclerView rv = activity.findViewById(recyclerId);
        // Laying out the list creates its view holders. Only rows that fit in the 2000-pixel
        // height get one, and a missing position would make the lookup below null and throw.
        rv.measure(0, 0);
        rv.layout(0, 0, 320, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static int rows(Activity activity, int recyclerId) {
        // The adapter count needs no layout, so it reflects every row the screen has loaded,
        // visible or not.
        return ((RecyclerView) activity.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    static Dialog dialog() {
        // Returns the most recently shown dialog, so each call must come right after the click
        // that opens the wanted dialog.
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void directorEditsTournament() {
        signIn("Dora Director");
        tournament("edit1", "Pair Tournament");
        // IS_ADMIN true opens the screen as director. Its fields are expected to be filled from
        // the seeded tournament node.
        TournamentEditActivity activity = open(TournamentEditActivity.class, "edit1", true);
        assertEquals("Cup edit1", ((EditText) activity.findViewById(R.id.etTourName)).getText().toString());
        assertEquals("2024/05/01 - 2024/05/02", ((TextView) activity.findViewById(R.id.tvDate)).getText().toString());
        Spinner category = activity.findViewById(R.id.spinCategory);
        // A pair tournament offers a single category, so the spinner holds exactly one entry.
        assertEquals(1, category.getCount()); // a pair event stays a pair event

        ((EditText) activity.findViewById(R.id.etTourName)).setText("Spring Pairs");
        ((Spinner) activity.findViewById(R.id.spinParticipant)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinLevel)).setSelection(1);
        // Save writes the edited fields and a new lastUpdate, then finishes the activity.
        // Participant index 2 is stored as "Invitation", and level index 1 as "Regional".
        activity.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Spring Pairs", read("tournaments/edit1/name"));
        assertEquals("Invitation", read("tournaments/edit1/from"));
        assertEquals("Regional", read("tournaments/edit1/level"));
        // Only checks that the seeded timestamp was replaced, since the new value depends on the
        // clock.
        assertFalse("2024/04/01 10:00".equals(read("tournaments/edit1/lastUpdate")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scheduleDirectorAddsEditsDeletesAndPlayersOnlyView() {
        signIn("Dora Director");
        tournament("sched1", "Team Tournament");
        ScheduleActivity activity = open(ScheduleActivity.class, "sched1", true);
        // The floating button opens the add dialog shown by dialog() below.
        activity.findViewById(R.id.fab).performClick();
        Dialog add = dialog();
        // A schedule entry without a title is rejected, and the whole schedule node stays absent.
        add.findViewById(R.id.btnAdd).performClick(); // no title: nothing written
        assertNull(read("tournamentSchedule/sched1"));
        type(add, R.id.etTitle, "Round 1");
        type(add, R.id.etDescription, "Main hall");
        add.findViewById(R.id.btnAdd).performClick();
        idle();
        // The added entry shows up once idling has delivered the database change to the list
        // listener.
        assertEquals(1, rows(activity, R.id.rv));
        View row = row(activity, R.id.rv, 0);
        assertEquals("Round 1", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        // A long click by a director opens the same dialog in edit mode, where the delete button
        // is visible.
        row.performLongClick();
        Dialog edit = dialog();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btnDelete).getVisibility());
        type(edit, R.id.etTitle, "Round 1 (moved)");
        edit.findViewById(R.id.btnAdd).performClick();
        idle();
        // Entries sit under generated child keys, so the single entry is reached through values()
        // instead of a known key.
        Map<?, ?> entries = (Map<?, ?>) read("tournamentSchedule/sched1");
        assertEquals("Round 1 (moved)", ((Map<?, ?>) entries.values().iterator().next()).get("title"));

        // IS_ADMIN false hides the add button, and the long-click listener does not consume the
        // event, so performLongClick returns false.
        ScheduleActivity player = open(ScheduleActivity.class, "sched1", false);
        assertEquals(View.GONE, player.findViewById(R.id.fab).getVisibility());
        assertFalse(row(player, R.id.rv, 0).performLongClick());

        row(activity, R.id.rv, 0).performLongClick();
        dialog().findViewById(R.id.btnDelete).performClick();
        idle();
        // Deleting the only entry leaves the schedule node empty, which the database reports as
        // null.
        assertNull(read("tournamentSchedule/sched1"));
        assertEquals(0, rows(activity, R.id.rv));
    }

    @Test
    public void bulletinsLinkAndPdfOpenEditCloneDelete() throws Exception {
        String uid = signIn("Dora Director");
        tournament("bul1", "Pair Tournament");
        tournament("bul2", "Pair Tournament");
        BulletinActivity activity = open(BulletinActivity.class, "bul1", true);

        // a link
        activity.findViewById(R.id.fab).performClick();
        Dialog add = dialog();
        type(add, R.id.etTitle, "Conditions");
        // A bulletin needs either an uploaded file or a link, so a title alone writes nothing.
        add.findViewById(R.id.btnAdd).performClick(); // neither file nor link
        assertNull(read("tournamentBulletin/bul1"));
        type(add, R.id.etLink, "https://example.org/conditions");
        add.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals(1, rows(activity, R.id.rv));
        // Clicking a link bulletin starts WebViewActivity with the link in the LINK extra; the
        // next lines build that screen from the captured intent.
        row(activity, R.id.rv, 0).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/conditions", web.getStringExtra("LINK"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The web screen uses the bulletin title as its activity title and loads the link into its
        // WebView.
        assertEquals("Conditions", page.getTitle().toString());
        assertEquals("https://example.org/conditions", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // a PDF file, uploaded to storage
        File pdf = new File(activity.getCacheDir(), "draw.pdf");
        // PDFBox writes a real two-page document to the cache directory, so the viewer's page
        // count can be checked later.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.addPage(new PDPage());
            document.save(pdf);
        }
        activity.findViewById(R.id.fab).performClick();
        add = dialog();
        type(add, R.id.etTitle, "Draw");
        add.findViewById(R.id.btnUpload).performClick();
        // The upload button starts a file chooser for a result. receiveResult hands back the file
        // Uri as if a user picked it, and the dialog then shows the file name.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertEquals("draw.pdf", ((TextView) add.findViewById(R.id.tvChooseFile)).getText().toString());
        add.findViewById(R.id.btnAdd).performClick();
        // The file upload finishes off the main thread, so the test polls until a second row
        // appears instead of idling once.
        await(() -> rows(activity, R.id.rv) == 2);
        // Both bulletins share a date, so they are ordered by title: "Conditions" sorts before
        // "Draw", which puts the PDF at position 1.
        row(activity, R.id.rv, 1).performClick(); // same date: sorted by title, "Draw" second
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        PdfViewerActivity pdfScreen = Robolectric.buildActivity(PdfViewerActivity.class, viewer).setup().get();
        PDFView pdfView = pdfScreen.findViewById(R.id.pdfView);
        // The PDF view loads on its own thread; its page count is only meaningful after isLoaded
        // turns true.
        await(pdfView::isLoaded);
        assertEquals(2, pdfView.getPageCount());

        // edit the title
        row(activity, R.id.rv, 0).performLongClick();
        Dialog edit = dialog();
        // The edit dialog hides the link field, so editing here changes only the title.
        assertEquals(View.GONE, edit.findViewById(R.id.etLink).getVisibility());
        type(edit, R.id.etTitle, "Conditions v2");
        edit.findViewById(R.id.btnAdd).performClick();
        idle();
        assertEquals("Conditions v2", ((TextView) row(activity, R.id.rv, 0).findViewById(R.id.tvName)).getText().toString());

        // clone to the director's other tournament
        android.view.Menu menu = new PopupMenu(activity, activity.findViewById(R.id.rv)).getMenu();
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        idle();
        Dialog clone = dialog();
        Spinner tours = clone.findViewById(R.id.spinTour);
        // The clone spinner lists the ids of tournaments the user directs; the loop selects bul2
        // by value because the list order is not fixed here.
        for (int i = 0; i < tours.getCount(); i++) if ("bul2".equals(tours.getItemAtPosition(i))) tours.setSelection(i);
        clone.findViewById(R.id.btnClone).performClick();
        idle();
        // Cloning copies the whole bulletin node, so the target ends up equal to the source,
        // including the generated entry keys.
        assertEquals(read("tournamentBulletin/bul1"), read("tournamentBulletin/bul2"));

        // delete
        row(activity, R.id.rv, 0).performLongClick();
        dialog().findViewById(R.id.btnDelete).performClick();
        idle();
        // One of the two bulletins remains after deleting the row at position 0.
        assertEquals(1, ((Map<?, ?>) read("tournamentBulletin/bul1")).size());
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void adminRemovesDirector() {
        String uid = signIn("Dora Director");
        tournament("dir1", "Team Tournament");
        // Adds a second director together with the matching role entry, the same two paths that
        // removal is expected to clear.
        write("/tournaments/dir1/directors/bobuid", "Bob", "/users/bobuid/tournaments/dir1", "director");

        DirectorListActivity viewer = open(DirectorListActivity.class, "dir1", false);
        assertEquals(2, rows(viewer, R.id.rv));
        // Without admin rights both directors are listed, but a long click does nothing.
        assertFalse(row(viewer, R.id.rv, 0).performLongClick());

        DirectorListActivity activity = open(DirectorListActivity.class, "dir1", true);
        // The order of the two directors is not fixed, so the target row is found by its name.
        int bob = "Bob".equals(((TextView) row(activity, R.id.rv, 0).findViewById(R.id.tvName)).getText().toString()) ? 0 : 1;
        row(activity, R.id.rv, bob).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // For someone who is already a director, the popup hides the add-admin item and offers
        // removal.
        assertFalse(popup.getMenu().findItem(R.id.menuAddAdmin).isVisible());
        // The popup's listener is invoked directly with the remove item, standing in for a user
        // tap on it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuRemoveAdmin));
        idle();
        // Removal deletes both the tournament's director entry and the user's role entry, while
        // the signed-in director stays.
        assertNull(read("tournaments/dir1/directors/bobuid"));
        assertNull(read("users/bobuid/tournaments/dir1"));
        assertNotNull(read("tournaments/dir1/directors/" + uid));
        assertEquals(1, rows(activity, R.id.rv));
    }

    @Test
    public void tableCallReachesDirectorAndMovesToRead() {
        signIn("Dora Director");
        tournament("call1", "Pair Tournament");
        // as TableMainActivity.callDirector writes it
        Map<String, Object> call = new HashMap<>();
        call.put("title", "Director Call");
        call.put("description", "Table 3 calling director!");
        call.put("time", "2024/05/01 10:15");
        // push() creates a generated key under unread, matching how calls from a table arrive.
        FirebaseDatabase.getInstance().getReference().child("notifications").child("call1").child("director")
                .child("unread").push().updateChildren(call);

        NotificationDirectorActivity activity = open(NotificationDirectorActivity.class, "call1", true);
        assertEquals(1, rows(activity, R.id.rv));
        View row = row(activity, R.id.rv, 0);
        assertEquals("Table 3 calling director!", ((TextView) row.findViewById(R.id.description)).getText().toString());
        // Leaving the screen moves every unread call under read, so the unread node disappears.
        activity.onBackPressed();
        idle();
        assertNull(read("notifications/call1/director/unread"));
        Map<?, ?> read = (Map<?, ?>) read("notifications/call1/director/read");
        assertEquals("Director Call", ((Map<?, ?>) read.values().iterator().next()).get("title"));
        // A reopened screen still lists the call, so the list covers read calls as well.
        assertEquals(1, rows(open(NotificationDirectorActivity.class, "call1", true), R.id.rv));
    }

    static void press(Dialog dialog, int id) {
        // Clicks, then idles, so any database reads or writes the click triggers have completed
        // before the caller asserts.
        dialog.findViewById(id).performClick();
        idle();
    }

    static CharSequence error(Dialog dialog, int id) {
        // Returns the error set on the field, or null when validation passed.
        return ((EditText) dialog.findViewById(id)).getError();
    }

    /**
     * Condenses the next started intent into one comparable string: the short class name, which
     * starts with "." for classes in the app package, then the ID extra, then PAIR_ID or TEAM_ID
     * when present. A missing ID shows as "null", as in ".SignInActivity null", and no started
     * intent gives null.
     */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getStringExtra("ID")
                + (intent.hasExtra("PAIR_ID") ? " " + intent.getStringExtra("PAIR_ID") : "")
                + (intent.hasExtra("TEAM_ID") ? " " + intent.getStringExtra("TEAM_ID") : "");
    }

    /** MainActivity with the tournaments tab selected; returns its TournamentFragment. */
    static TournamentFragment tournamentsTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.navTournament);
        // Selecting the bottom navigation item swaps the tournaments fragment into mainContainer;
        // idling lets that transaction and its data loading finish.
        idle();
        return (TournamentFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    @Test
    public void createTournamentFromTheTournamentsTab() {
        // Starting signed out checks that creating a tournament first sends the user to sign in.
        FirebaseAuth.getInstance().signOut();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TournamentFragment tab = tournamentsTab(main);
        tab.getView().findViewById(R.id.fab).performClick();
        press(dialog(), R.id.btnCreate);
        assertEquals(".SignInActivity null", next(main));

        String uid = signIn("Dora Director");
        tab.getView().findViewById(R.id.fab).performClick();
        press(dialog(), R.id.btnCreate);
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateTournamentActivity.class.getName(), create.getComponent().getClassName());

        CreateTournamentActivity activity = Robolectric.buildActivity(CreateTournamentActivity.class, create).setup().get();
        EditText id = activity.findViewById(R.id.etTourId);
        id.setText("Spring-1");
        activity.findViewById(R.id.btnCreate).performClick();
        // Validation marks both fields in one pass: the hyphen is refused in the id, and the empty
        // name gets "Required.".
        assertEquals("Must not contain special character", id.getError().toString());
        assertEquals("Required.", ((EditText) activity.findViewById(R.id.etTourName)).getError().toString());
        id.setText("Spring1");
        ((EditText) activity.findViewById(R.id.etTourName)).setText("Spring Pairs");
        activity.findViewById(R.id.btnCreate).performClick();
        idle();
        // The id is stored in lower case, so "Spring1" becomes spring1. A pair tournament opens
        // the pair director screen with that id.
        assertEquals(".PairDirectorActivity spring1", next(activity));
        assertEquals("Spring Pairs", read("tournaments/spring1/name"));
        assertEquals("Preparing..", read("tournaments/spring1/status"));
        assertEquals("Dora Director", read("tournaments/spring1/directors/" + uid));
        assertEquals(true, read("tournamentOnStream/spring1"));
        assertEquals("director", read("users/" + uid + "/tournaments/spring1"));

        // Built without an intent, since creating needs no extras.
        CreateTournamentActivity again = Robolectric.buildActivity(CreateTournamentActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.etTourId)).setText("spring1");
        ((EditText) again.findViewById(R.id.etTourName)).setText("Other");
        again.findViewById(R.id.btnCreate).performClick();
        idle();
        // The existence check is a database read, so the error appears only after idling.
        assertEquals("Id Exists", ((EditText) again.findViewById(R.id.etTourId)).getError().toString());
        ((EditText) again.findViewById(R.id.etTourId)).setText("teams1");
        ((Spinner) again.findViewById(R.id.spinCategory)).setSelection(1);
        again.findViewById(R.id.btnCreate).performClick();
        idle();
        assertEquals(".TeamDirectorActivity teams1", next(again));
    }

    /** The row of the tournament named "Cup <id>" in a tournament list. */
    static View find(RecyclerView rv, String id) {
        // A 40000-pixel height gives every row of a long list a view holder, unlike row(), so rows
        // seeded by any test in the run can be searched.
        rv.measure(0, 0);
        rv.layout(0, 0, 320, 40000);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // Rows are matched by the "Cup <id>" name that tournament() writes. If none matches,
            // the AssertionError below fails the test.
            if (("Cup " + id).equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + id);
    }

    static RecyclerView page(TournamentFragment tab, Class<?> pageClass, int recyclerId) {
        // Each tab page is a child fragment of the tournaments fragment; the page is picked by its
        // class, not by position.
        for (Fragment page : tab.getChildFragmentManager().getFragments())
            if (pageClass.isInstance(page)) return page.getView().findViewById(recyclerId);
        throw new AssertionError("no page " + pageClass);
    }

    @Test
    public void browseTournamentsOpensTheScreenOfTheUsersRole() {
        String uid = signIn("Pat Player");
        // The signed-in user creates all six, so each starts with the director role before the
        // next write changes some of them.
        for (String id : new String[]{"brpd", "brpp", "brpk"}) tournament(id, "Pair Tournament");
        for (String id : new String[]{"brtd", "brtt", "brtk"}) tournament(id, "Team Tournament");
        // Roles after this write: brpd and brtd stay director, brpp has pair id pair7, brtt has
        // team id team3, and brpk and brtk have their role deleted by the null values, which makes
        // them kibitzer tournaments.
        write("/users/" + uid + "/tournaments/brpp", "pair7", "/users/" + uid + "/tournaments/brtt", "team3",
                "/users/" + uid + "/tournaments/brpk", null, "/users/" + uid + "/tournaments/brtk", null,
                "/tournaments/brpd/from", "Club members", "/urlLink/tournamentUserGuide", "https://help.test/guide");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TournamentFragment tab = tournamentsTab(main);
        TabLayout tabs = tab.getView().findViewById(R.id.tabs);
        assertEquals("Stream", tabs.getTabAt(0).getText().toString());
        assertEquals("Joined", tabs.getTabAt(1).getText().toString());
        // Joined lists only tournaments with a role entry: six created, minus the two whose role
        // was removed, gives 4.
        assertEquals(4, page(tab, TournamentJoinedFragment.class, R.id.rvTournament).getAdapter().getItemCount());
        RecyclerView stream = page(tab, TournamentStreamFragment.class, R.id.rv);
        // The stream row shows the from field, here overwritten to check that the value is read
        // from the node.
        assertEquals("Club members", ((TextView) find(stream, "brpd").findViewById(R.id.tvFrom)).getText().toString());
        find(stream, "brpd").performClick();
        assertEquals(".PairDirectorActivity brpd", next(main));
        find(stream, "brpp").performClick();
        assertEquals(".PairActivity brpp pair7", next(main));
        find(stream, "brpk").performClick();
        assertEquals(".PairKibitzerActivity brpk", next(main));
        find(stream, "brtd").performClick();
        assertEquals(".TeamDirectorActivity brtd", next(main));
        find(stream, "brtt").performClick();
        // A space is appended on both sides, so this compares the summary ".TeamActivity brtt
        // team3".
        assertEquals(".TeamActivity brtt team3 ", next(main) + " ");
        find(stream, "brtk").performClick();
        assertEquals(".TeamKibitzerActivity brtk", next(main));

        Toolbar toolbar = tab.getView().findViewById(R.id.toolbar);
        // Help opens the guide address stored in the database, read at the time of the click.
        toolbar.getMenu().performIdentifierAction(R.id.menuHelp, 0);
        idle();
        assertEquals("https://help.test/guide", shadowOf(main).getNextStartedActivity().getDataString());
        toolbar.getMenu().performIdentifierAction(R.id.menuArchive, 0);
        Intent archive = shadowOf(main).getNextStartedActivity();
        // The archive screen is built from the intent the menu started and opens tournaments by
        // the same role rules.
        TournamentArchivedActivity archived = Robolectric.buildActivity(TournamentArchivedActivity.class, archive).setup().get();
        idle();
        find(archived.findViewById(R.id.rvTournament), "brtt").performClick();
        assertEquals(".TeamActivity brtt team3", next(archived));
    }

    @Test
    public void joinTournamentById() {
        signIn("Dora Director");
        tournament("jpair", "Pair Tournament");
        tournament("jteam", "Team Tournament");
        tournament("jlate", "Pair Tournament");
        // Any status other than the seeded one counts as started, so joining this tournament is
        // refused.
        write("/tournaments/jlate/status", "Round 2");
        signIn("Pat Player");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TournamentFragment tab = tournamentsTab(main);
        tab.getView().findViewById(R.id.fab).performClick();
        Dialog join = dialog();
        // Validation runs in order: empty, then special characters, then existence, then whether
        // the tournament has started.
        press(join, R.id.btnRegister);
        assertEquals("Required", error(join, R.id.etId).toString());
        type(join, R.id.etId, "j pair");
        press(join, R.id.btnRegister);
        assertEquals("Must not contain special character", error(join, R.id.etId).toString());
        type(join, R.id.etId, "nosuchcup");
        press(join, R.id.btnRegister);
        assertEquals("Tournament not found", error(join, R.id.etId).toString());
        type(join, R.id.etId, "jlate");
        press(join, R.id.btnRegister);
        assertEquals("Tournament Already Started", error(join, R.id.etId).toString());
        // Surrounding spaces are trimmed and the id is lower-cased before lookup, so " JPair "
        // finds jpair; success opens the pair join screen and closes the dialog.
        type(join, R.id.etId, " JPair ");
        press(join, R.id.btnRegister);
        assertEquals(".PairJoinActivity jpair", next(main));
        assertFalse(join.isShowing());

        tab.getView().findViewById(R.id.fab).performClick();
        join = dialog();
        type(join, R.id.etId, "jteam");
        press(join, R.id.btnRegister);
        // Joining a team tournament by id opens the kibitzer screen for it.
        assertEquals(".TeamKibitzerActivity jteam", next(main));

        // Giving the user a pair role makes a second join attempt fail with the already-joined
        // error.
        write("/users/" + FirebaseAuth.getInstance().getUid() + "/tournaments/jpair", "pair1");
        tab.getView().findViewById(R.id.fab).performClick();
        join = dialog();
        type(join, R.id.etId, "jpair");
        press(join, R.id.btnRegister);
        assertEquals("You're already Joined", error(join, R.id.etId).toString());

        FirebaseAuth.getInstance().signOut();
        // The check for a signed-in user happens when the button is pressed, so signing out while
        // the dialog is open leads to sign-in.
        press(join, R.id.btnRegister);
        assertEquals(".SignInActivity null", next(main));
    }

    /** A started pair tournament with two pairs and one board played, as the pair screens write it. */
    static void playedPairTournament(String id, String movement, String p1, String p2) {
        tournament(id, "Pair Tournament");
        // Pairs are numbered 1 and 2, with a reverse index from number to pair id, and round 1
        // holds one score keyed by p1 that names both sides by id and by number.
        write("/tournaments/" + id + "/movement", movement, "/tournaments/" + id + "/maxRound", "3",
                "/tournaments/" + id + "/scoring", "Matchpoints", "/tournaments/" + id + "/status", "Round 1",
                "/pairs/" + id + "/" + p1 + "/name1", "Ann", "/pairs/" + id + "/" + p1 + "/pairNum", 1,
                "/pairs/" + id + "/" + p2 + "/name1", "Bea", "/pairs/" + id + "/" + p2 + "/pairNum", 2,
                "/pairNum/" + id + "/1", p1, "/pairNum/" + id + "/2", p2,
                "/scores/" + id + "/1/" + p1 + "/usId", p1, "/scores/" + id + "/1/" + p1 + "/tbId", p2,
                "/scores/" + id + "/1/" + p1 + "/usNum", "1", "/scores/" + id + "/1/" + p1 + "/tbNum", "2",
                "/scores/" + id + "/1/" + p1 + "/board", "1", "/scores/" + id + "/1/" + p1 + "/score", "420");
    }

    static void addToMerge(Dialog merge, String id) {
        // Each tournament is added through its own input dialog, which requires Check to succeed
        // before Add accepts it.
        press(merge, R.id.fabTournament);
        Dialog input = dialog();
        type(input, R.id.etTourId, id);
        press(input, R.id.btnCheck);
        press(input, R.id.btnAdd);
    }

    @Test
    public void mergePairTournaments() {
        String uid = signIn("Dora Director");
        playedPairTournament("mga", "Howell 4", "pa1", "pa2");
        playedPairTournament("mgb", "Howell 4", "pb1", "pb2");
        playedPairTournament("mgs", "swiss_mgs", "ps1", "ps2");
        tournament("mgt", "Team Tournament");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TournamentFragment tab = tournamentsTab(main);
        tab.getView().findViewById(R.id.fab).performClick();
        press(dialog(), R.id.btnMerge);
        Dialog merge = dialog();
        type(merge, R.id.etTourId, "mgab");
        // Merging with no tournaments in the list must write nothing.
        press(merge, R.id.btnMerge); // nothing added yet: crashed here
        assertNull(read("tournaments/mgab"));

        press(merge, R.id.fabTournament);
        Dialog input = dialog();
        press(input, R.id.btnAdd);
        // Add on an empty field reports the id as required before any check.
        assertEquals("Required!", error(input, R.id.etTourId).toString());
        type(input, R.id.etTourId, "mg.a");
        press(input, R.id.btnCheck); // crashed here
        assertEquals("Must not contain special character", error(input, R.id.etTourId).toString());
        type(input, R.id.etTourId, "mgs");
        press(input, R.id.btnCheck);
        // A tournament is refused when its movement value is the swiss-style one seeded here, and
        // team tournaments are refused too, so only plain pair tournaments can be merged.
        assertEquals("This feature is not compatible with swiss tournament", error(input, R.id.etTourId).toString());
        type(input, R.id.etTourId, "mgt");
        press(input, R.id.btnCheck);
        assertEquals("This feature just compatible with pair tournament", error(input, R.id.etTourId).toString());
        type(input, R.id.etTourId, "nosuchcup");
        press(input, R.id.btnCheck);
        assertEquals("Tournament not found", error(input, R.id.etTourId).toString());
        press(input, R.id.btnAdd);
        // Add after a failed check is refused until a check succeeds.
        assertEquals("Click Check", error(input, R.id.etTourId).toString());
        input.dismiss();

        addToMerge(merge, "mga");
        addToMerge(merge, "mgb");
        assertEquals(2, ((RecyclerView) merge.findViewById(R.id.rvTournaments)).getAdapter().getItemCount());
        type(merge, R.id.etTourId, "mga");
        press(merge, R.id.btnMerge);
        // An existing target id is rejected, and the existing tournament is left untouched.
        assertEquals("Id Exists", error(merge, R.id.etTourId).toString());
        assertEquals("Cup mga", read("tournaments/mga/name"));
        type(merge, R.id.etTourId, "mgab");
        type(merge, R.id.etTourName, "Both Sections");
        press(merge, R.id.btnMerge);
        assertEquals(".PairDirectorActivity mgab", next(main));
        assertEquals("Both Sections", read("tournaments/mgab/name"));
        // The merged tournament gets a generated movement named after its id. That movement's
        // round count comes from the sources' maxRound, "3".
        assertEquals("merge_mgab", read("tournaments/mgab/movement"));
        assertEquals("Open", read("tournaments/mgab/from"));
        assertEquals("3", read("movements/merge_mgab/round"));
        // The second tournament's pairs are numbered after the first's two pairs: pb2 goes from 2
        // to 2 + 2 = 4, and the number stored in its pair node is read back as a Long.
        assertEquals("pb2", read("pairNum/mgab/4"));
        assertEquals(4L, read("pairs/mgab/pb2/pairNum"));
        // Score rows are renumbered the same way, so pb1's usNum goes from "1" to "3".
        assertEquals("3", read("scores/mgab/1/pb1/usNum"));
        assertEquals("director", read("users/" + uid + "/tournaments/mgab"));
    }

    @Test
    public void announcementsDirectorPostsEditsDeletesPlayersRead() {
        signIn("Dora Director");
        tournament("ann1", "Pair Tournament");
        // The director screen shows the announcement controls although IS_ADMIN is false here.
        PairDirectorActivity director = open(PairDirectorActivity.class, "ann1", false);
        director.findViewById(R.id.btnAdd).performClick();
        Dialog add = dialog();
        type(add, R.id.etText, "Lunch at noon");
        press(add, R.id.btnAdd);
        assertEquals(1, rows(director, R.id.rv));
        row(director, R.id.rv, 0).performLongClick();
        Dialog edit = dialog();
        type(edit, R.id.etText, "Lunch at one");
        press(edit, R.id.btnAdd);
        // Editing in place changes the row's text without adding a second row.
        assertEquals("Lunch at one", ((TextView) row(director, R.id.rv, 0).findViewById(R.id.tvText)).getText().toString());

        PairKibitzerActivity viewer = open(PairKibitzerActivity.class, "ann1", false);
        assertEquals(1, rows(viewer, R.id.rv));
        // The kibitzer screen lists the same announcement but does not act on a long click.
        assertFalse(row(viewer, R.id.rv, 0).performLongClick());

        row(director, R.id.rv, 0).performLongClick();
        press(dialog(), R.id.btnDelete);
        // Deleting the last announcement empties the node, which reads back as null.
        assertNull(read("tournamentAnnounce/ann1"));
        assertEquals(0, rows(director, R.id.rv));
    }

    @Test
    public void playerWithNoDirectedTournamentClonesNothing() {
        signIn("Dora Director");
        tournament("bul3", "Team Tournament");
        // The second account directs no tournament, so the clone spinner below has nothing to
        // offer.
        signIn("Pat Player");
        BulletinActivity activity = open(BulletinActivity.class, "bul3", false);
        android.view.Menu menu = new PopupMenu(activity, activity.findViewById(R.id.rv)).getMenu();
        activity.onCreateOptionsMenu(menu);
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        idle();
        Dialog clone = dialog();
        assertEquals(0, ((Spinner) clone.findViewById(R.id.spinTour)).getCount());
        // With no selection, Clone leaves the dialog open and copies nothing.
        press(clone, R.id.btnClone); // crashed here
        assertTrue(clone.isShowing());
    }

    @Test
    public void editDatesKeepTheirDayWestOfUtc() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // New York lies west of UTC, so a UTC-midnight selection falls on the evening of the
        // previous local day, which is the case this test covers.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
        try {
            signIn("Dora Director");
            tournament("tz1", "Pair Tournament");
            TournamentEditActivity activity = open(TournamentEditActivity.class, "tz1", true);
            TextView date = activity.findViewById(R.id.tvDate);
            date.performClick();
            idle();
            // Reopening the picker and confirming the stored range must show the same two days
            // again.
            press(dialog(), R.id.confirm_button); // stored range confirmed as it is
            assertEquals("2024/05/01 - 2024/05/02", date.getText().toString());
            // The selection is set as UTC-midnight epoch milliseconds, the form a Material date
            // range picker produces.
            activity.selectionDates = new androidx.core.util.Pair<>(utc(2024, 5, 10), utc(2024, 5, 12)); // user picks 10-12 May
            date.performClick();
            idle();
            press(dialog(), R.id.confirm_button);
            assertEquals("2024/05/10 - 2024/05/12", date.getText().toString());
        } finally {
            // The JVM default zone is process-wide, so it is restored even when an assertion
            // fails.
            java.util.TimeZone.setDefault(zone);
        }
    }

    static long utc(int year, int month, int day) {
        // Midnight at the start of the given day in UTC, as epoch milliseconds; month is 1-based,
        // so 5 means May.
        return java.time.LocalDate.of(year, month, day).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    @Test
    public void oldDirectorCallIsLongAgo() {
        signIn("Dora Director");
        // The nanoTime suffix gives an id that no other test writes, so this screen shows a single
        // call.
        String tour = "old" + System.nanoTime();
        tournament(tour, "Pair Tournament");
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        Map<String, Object> call = new HashMap<>();
        call.put("title", "Director Call");
        call.put("description", "Table 1 calling director!");
        // The time uses the same pattern as the call in the table-call test, here one year before
        // now by the device calendar.
        call.put("time", new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(yearAgo.getTime()));
        FirebaseDatabase.getInstance().getReference().child("notifications").child(tour).child("director")
                .child("unread").push().updateChildren(call);
        NotificationDirectorActivity activity = open(NotificationDirectorActivity.class, tour, true);
        // Calls old enough are shown with the text "long ago" instead of a relative time.
        assertEquals("long ago", ((TextView) row(activity, R.id.rv, 0).findViewById(R.id.tvTime)).getText().toString());
    }
}
