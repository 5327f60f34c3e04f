/*
 * Drives the convention screens in Robolectric and checks the Firebase Realtime Database paths
 * their actions write. Each test signs up an account with signUp, builds an activity, clicks views
 * or dialog buttons, and then drains the main looper with idle so that queued callbacks have run.
 * It then fetches stored values with read, which goes through a one-shot listener. Convention and
 * group ids carry System.nanoTime() so that data left by earlier tests under the same parent paths
 * is not picked up. The tests cover the convention list (sign-in gate, create, rename, join,
 * leave), the bid tree editor and its PDF, follower promotion, and membership links whose
 * convention has no data.
 */
package com.cylatra.abdur.bridgepocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConventionJobsTest {

    /**
     * Root reference shared by read, signUp and the tests; every path given to child is taken from
     * the database root.
     */
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    /**
     * Runs the tasks queued on the main looper; the tests call it after each action so that posted
     * work, such as listener deliveries and adapter updates, has happened before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a single-value listener, idles, and returns whatever the listener captured: a Map,
     * String, Long, Boolean and so on, or null when the node is absent or the read was cancelled.
     */
    private Object read(String path) {
        // A one-element array lets the anonymous listener hand its result out, because a local
        // captured by an inner class must be effectively final.
        Object[] value = new Object[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue turns the snapshot into plain Java objects; an absent node gives null,
                // which the assertNull checks rely on.
                value[0] = snapshot.getValue();
            }

            // A cancelled read leaves value[0] null, so it looks the same to callers as a missing
            // node.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Without this idle the listener has not yet fired, and the method would return null even
        // for existing data.
        idle();
        return value[0];
    }

    /**
     * Signs out first so that createUserWithEmailAndPassword makes a new current user, then writes
     * the users/<uid> profile node and returns the uid. The uid is read straight after the call,
     * without waiting on the returned task.
     */
    private String signUp(String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        // The nanoTime suffix gives each call a new address, e.g. Owner<nanos>@mail.com, so
        // repeated sign-ups never hit an existing account.
        auth.createUserWithEmailAndPassword(name + System.nanoTime() + "@mail.com", "secret1");
        Map<String, Object> user = new HashMap<>();
        user.put("userId", auth.getUid());
        user.put("name", name);
        // The username is the name in lower case, e.g. "Owner" gives "owner".
        user.put("username", name.toLowerCase());
        db.child("users").child(auth.getUid()).setValue(user);
        return auth.getUid();
    }

    /**
     * Idles first so pending adapter changes are bound, then returns the laid-out child at that
     * index; getChildAt counts only attached views, so it gives null for a position that is not on
     * screen.
     */
    private static View row(Activity activity, int rvId, int position) {
        idle();
        return ((RecyclerView) activity.findViewById(rvId)).getChildAt(position);
    }

    /**
     * Reads the text of a TextView found inside a row or other view; it throws if the id is
     * missing or is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Fills an EditText of a dialog, as typing would, before its button is clicked.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Follows one convention from the sign-in gate through creation, rename, opening its tree, a
     * second user joining by id, and that user leaving again.
     */
    @Test
    public void createEditJoinAndLeaveConventions() {
        // Signed out, the screen asks for a sign-in; back from it, the list loads.
        FirebaseAuth.getInstance().signOut();
        // The controller is kept so the same activity can be paused and resumed after signing in.
        ActivityController<ConventionActivity> controller = Robolectric.buildActivity(ConventionActivity.class).setup();
        ConventionActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewLoginFirst).getVisibility());
        activity.findViewById(R.id.btnLogin).performClick();
        // Only the start of SignInActivity is checked; the account is then made directly with
        // signUp instead of through that screen.
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String owner = signUp("Owner");
        // The id is lower case; it is typed upper case with spaces around it, and the stored path
        // uses this lower-case form, so the create dialog is expected to trim and lower-case the
        // id.
        String id = "sys" + System.nanoTime();
        // The pause and resume give the screen a resume with a user now signed in; the next
        // assertion expects the login prompt gone afterwards.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.viewLoginFirst).getVisibility());
        // The fab first opens a chooser dialog; its create button opens the create dialog, which
        // then becomes the latest dialog.
        activity.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCreate).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        type(create, R.id.etId, " " + id.toUpperCase() + " ");
        type(create, R.id.etName, "Acol");
        type(create, R.id.etDesc, "Weak no trump");
        create.findViewById(R.id.btnAdd).performClick();
        idle();
        // The creator is stored as owner, is listed as an admin follower, and gets an owner link
        // under their own user node.
        assertEquals("Acol", read("conventions/" + id + "/name"));
        assertEquals(owner, read("conventions/" + id + "/owner"));
        assertEquals("admin", read("conventions/" + id + "/follower/" + owner));
        assertEquals("owner", read("users/" + owner + "/conventions/" + id));
        // With one convention in the list, the walkthrough hint is expected to be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tvWalkthrough).getVisibility());

        // The admin renames it from the row's long press.
        row(activity, R.id.rv, 0).findViewById(R.id.container).performLongClick();
        // For an admin the long press opens the edit dialog, prefilled, so only the name needs
        // retyping.
        Dialog edit = ShadowDialog.getLatestDialog();
        type(edit, R.id.etName, "Acol 2");
        edit.findViewById(R.id.btnAdd).performClick();
        idle();
        // The row is fetched again after idle because the adapter rebinds it with the new name.
        assertEquals("Acol 2", text(row(activity, R.id.rv, 0), R.id.tvName));

        // A tap opens the tree with a fresh root group.
        row(activity, R.id.rv, 0).findViewById(R.id.container).performClick();
        // The tap starts the detail screen; its LINK extra must equal the stored link, whatever
        // value the create step gave it.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConventionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(read("conventions/" + id + "/link"), detail.getStringExtra("LINK"));
        // The creator opened the convention, so the detail screen is told to allow editing.
        assertTrue(detail.getBooleanExtra("IS_ADMIN", false));

        // Another user joins it by id as a follower, can't edit it, and leaves it.
        String other = signUp("Other");
        // A new activity is built because the signed-in user changed; the old one still holds the
        // owner's list.
        activity = Robolectric.buildActivity(ConventionActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.fab).performClick();
        Dialog join = ShadowDialog.getLatestDialog();
        // "no-such" holds a hyphen, so it is refused with the special-character error before any
        // lookup is made.
        type(join, R.id.etId, "no-such");
        join.findViewById(R.id.btnAdd).performClick();
        assertEquals("Must not contain special character", ((EditText) join.findViewById(R.id.etId)).getError().toString());
        // The plain lower-case id matches the stored convention and joins it.
        type(join, R.id.etId, id);
        join.findViewById(R.id.btnAdd).performClick();
        idle();
        // Joining writes the follower role on both sides: under the user and under the convention.
        assertEquals("follower", read("users/" + other + "/conventions/" + id));
        assertEquals("follower", read("conventions/" + id + "/follower/" + other));
        // The joined convention is the other user's only one, so it sits at position 0.
        row(activity, R.id.rv, 0).findViewById(R.id.container).performLongClick();
        Dialog leave = ShadowDialog.getLatestDialog();
        // A follower's dialog hides the save button, so the follower cannot rename the convention.
        assertEquals(View.GONE, leave.findViewById(R.id.btnAdd).getVisibility());
        // For a follower the delete button leaves the convention; an AlertDialog then asks for
        // confirmation.
        leave.findViewById(R.id.btnDelete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idle after the positive button so the removals have been written before reading.
        idle();
        // Leaving removes both follower links but keeps the convention and its name.
        assertNull(read("users/" + other + "/conventions/" + id));
        assertNull(read("conventions/" + id + "/follower/" + other));
        assertEquals("Acol 2", read("conventions/" + id + "/name"));
    }

    /**
     * Opens the add dialog through the fab, fills bid and meaning, and submits. A refused dialog
     * stays the latest one, which lets the caller read the EditText error afterwards.
     */
    private void addBid(Activity activity, String bid, String desc) {
        activity.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.etName, bid);
        type(dialog, R.id.etDesc, desc);
        dialog.findViewById(R.id.btnAdd).performClick();
        idle();
    }

    /**
     * Builds a bid tree under a fresh root group, checks bid order and validation, walks into a
     * bid and back, renames and deletes one, then opens the follower screen and exports the whole
     * tree as a PDF.
     */
    @Test
    public void bidTreeEditWalkAndPdf() throws Exception {
        signUp("Admin");
        // push().getKey() makes a unique child key on the client without writing anything; it is
        // used as the LINK of the root group.
        String root = db.child("group_contracts").push().getKey();
        // The extras mirror those the list screen sends; IS_ADMIN true shows the editing fab.
        Intent intent = new Intent().putExtra("ID", "tree" + System.nanoTime()).putExtra("LINK", root)
                .putExtra("NAME", "Precision 2/1").putExtra("IS_ADMIN", true);
        ConventionDetailActivity activity = Robolectric.buildActivity(ConventionDetailActivity.class, intent).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        // "1 nt" is stored under 1NT, so the dialog removes spaces and upper-cases the bid.
        addBid(activity, "1 nt", "15-17");
        addBid(activity, "1c", "16+");
        assertEquals("15-17", read("group_contracts/" + root + "/1NT/desc"));
        // Bids are listed in bidding order; a bad or taken bid is refused.
        assertEquals("1C", text(row(activity, R.id.rvContract, 0), R.id.tvName));
        // "1N" is refused because a bid must end in C, D, H, S or NT.
        addBid(activity, "1N", "x");
        assertEquals("Must following with C/D/H/S/NT", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etName)).getError().toString());
        // A bid that already exists at this level is refused.
        addBid(activity, "1C", "x");
        assertEquals("Already Exists", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etName)).getError().toString());
        // The refused dialog is closed so it does not stay on screen under the next one.
        ShadowDialog.getLatestDialog().dismiss();

        // Walk down 1NT, add a reply there, and climb back up.
        row(activity, R.id.rvContract, 1).performClick();
        // Tapping 1NT (at position 1, after 1C) puts it into the breadcrumb list and shows its
        // still empty list of replies.
        assertEquals("1NT", text(row(activity, R.id.rvBid, 0), R.id.text));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvContract)).getAdapter().getItemCount());
        // 2C is written under 1NT, not under the root group.
        addBid(activity, "2c", "Stayman");
        // A change at the root while inside 1NT leaves 1NT's list alone.
        db.child("group_contracts").child(root).child("1C").child("desc").setValue("16+ any");
        // The root change is delivered here; the child list must still show only 2C.
        idle();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvContract)).getAdapter().getItemCount());
        // Back climbs one level: the breadcrumb empties and the root bids come back, 1NT again
        // second.
        activity.onBackPressed();
        idle();
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvBid)).getAdapter().getItemCount());
        assertEquals("1NT", text(row(activity, R.id.rvContract, 1), R.id.tvName));

        // Rename 1C to 1D with a new meaning, then delete it.
        row(activity, R.id.rvContract, 0).performLongClick();
        // The long press on 1C opens its edit dialog.
        Dialog edit = ShadowDialog.getLatestDialog();
        // Renaming to "1d" moves the node: 1C is removed and 1D is written with the new meaning.
        type(edit, R.id.etName, "1d");
        type(edit, R.id.etDesc, "Nebulous");
        edit.findViewById(R.id.btnAdd).performClick();
        idle();
        assertNull(read("group_contracts/" + root + "/1C"));
        assertEquals("Nebulous", read("group_contracts/" + root + "/1D/desc"));
        // 1D still sorts before 1NT, so it is at position 0 for the delete.
        row(activity, R.id.rvContract, 0).performLongClick();
        // Delete asks for confirmation; the positive button of that AlertDialog removes the node.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("group_contracts/" + root + "/1D"));

        // The follower screen gets the same extras; the PDF holds the whole tree.
        shadowOf(activity).clickMenuItem(R.id.menuFollower);
        // The follower screen gets the admin flag as well.
        Intent followers = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConventionFollowerActivity.class.getName(), followers.getComponent().getClassName());
        assertTrue(followers.getBooleanExtra("IS_ADMIN", false));
        // The download item writes the PDF into the app's external files dir.
        shadowOf(activity).clickMenuItem(R.id.menuDownload);
        // Moves the main looper clock 11 seconds on, so work posted with a delay inside that span
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The "/" of the name appears as "&" in the file name, so "Precision 2/1" starts as
        // "Precision 2&1 | "; filtering on the prefix ignores files of other tests.
        File[] files = new File(activity.getExternalFilesDir(null), "Bridge Pocket").listFiles((d, n) -> n.startsWith("Precision 2&1 | "));
        assertEquals(1, files.length);
        try (PDDocument pdf = PDDocument.load(files[0])) {
            String body = new PDFTextStripper().getText(pdf);
            // The PDF holds nested bids as "bid : meaning", including 2C under 1NT; the deleted 1D
            // is absent.
            assertTrue(body, body.contains("1NT : 15-17") && body.contains("2C : Stayman"));
            assertFalse(body.contains("1D"));
        }
    }

    /**
     * Checks that an admin promotes a follower from the popup menu and demotes them again, with
     * both the user link and the convention link following, and that the list empties once the
     * follower node is removed.
     */
    @Test
    public void adminPromotesAndDemotesAFollower() {
        // The second signUp leaves the admin as the current user; the first user only becomes a
        // follower.
        String follower = signUp("Zed");
        String admin = signUp("Amy");
        String id = "fol" + System.nanoTime();
        // Roles are written only under the convention; the user links are checked after promotion.
        db.child("conventions").child(id).child("follower").child(admin).setValue("admin");
        db.child("conventions").child(id).child("follower").child(follower).setValue("follower");
        Intent intent = new Intent().putExtra("ID", id).putExtra("IS_ADMIN", true);
        ConventionFollowerActivity activity = Robolectric.buildActivity(ConventionFollowerActivity.class, intent).setup().get();
        // The admin is listed first, shown as name with username in parentheses.
        assertEquals("Amy (amy)", text(row(activity, R.id.rv, 0), R.id.tvName));
        View zed = row(activity, R.id.rv, 1);
        // A plain follower's row hides the admin badge.
        assertEquals(View.GONE, zed.findViewById(R.id.tvAdmin).getVisibility());

        // The long press opens a PopupMenu; for a plain follower the remove-admin item is hidden.
        zed.performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem add = popup.getMenu().findItem(R.id.menuAddAdmin);
        assertFalse(popup.getMenu().findItem(R.id.menuRemoveAdmin).isVisible());
        // The item listener is called directly through the shadow, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(add);
        idle();
        // Promotion writes admin on both sides.
        assertEquals("admin", read("users/" + follower + "/conventions/" + id));
        assertEquals("admin", read("conventions/" + id + "/follower/" + follower));
        // The row is fetched again so the rebound view shows the badge.
        assertEquals(View.VISIBLE, row(activity, R.id.rv, 1).findViewById(R.id.tvAdmin).getVisibility());

        row(activity, R.id.rv, 1).performLongClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        // Demotion writes follower back on both sides.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuRemoveAdmin));
        idle();
        assertEquals("follower", read("conventions/" + id + "/follower/" + follower));
        assertEquals("follower", read("users/" + follower + "/conventions/" + id));
        // Once every follower is gone, no stale rows stay.
        db.child("conventions").child(id).child("follower").removeValue();
        // Removing the whole follower node is delivered to the screen here.
        idle();
        // No rows remain, so rows from the earlier snapshot are not left behind.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv)).getChildCount());
    }

    @Test
    public void membershipWithoutDataKeepsAdminFlagsInLine() {
        // Checks that a membership link whose convention has no data does not shift the role flags
        // onto the next row.
        String uid = signUp("Fay");
        // Both ids share n, so "a"+n sorts before "b"+n.
        long n = System.nanoTime();
        // An owner link to a convention with no data, sorted before a follower link.
        db.child("users").child(uid).child("conventions").child("a" + n).setValue("owner");
        // Only the "b" convention gets data; the "a" link has none.
        db.child("users").child(uid).child("conventions").child("b" + n).setValue("follower");
        db.child("conventions").child("b" + n).child("name").setValue("Acol");
        ConventionActivity activity = Robolectric.buildActivity(ConventionActivity.class).setup().get();
        // Row 0 is expected to be the follower convention, and its dialog must hide save, so the
        // owner role of the "a" link was not applied to it.
        row(activity, R.id.rv, 0).findViewById(R.id.container).performLongClick();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnAdd).getVisibility());
    }
}
