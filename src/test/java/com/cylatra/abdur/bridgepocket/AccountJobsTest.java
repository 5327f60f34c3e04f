/*
 * Robolectric tests that drive the account and social screens through their views: registering and
 * signing in, username rules, user search, following, blocking and reporting, notifications,
 * profile editing, device and table QR codes, and a profile whose data is removed. Each test
 * builds activities, clicks or types into their views, then idles the main looper so queued
 * callbacks run before it asserts on views, started intents or values read back from the Firebase
 * database. All tests share one Firebase auth session: newUser signs out, creates an account and
 * leaves it signed in, so later steps act as whoever was created or signed in last. Each test tags
 * usernames and keys with System.nanoTime so repeated runs against the same database get fresh
 * names.
 */
package com.cylatra.abdur.bridgepocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.object.Device;
import com.cylatra.abdur.bridgepocket.object.NotifSender;
import com.cylatra.abdur.bridgepocket.object.User;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Runs every task queued on the main looper; callbacks posted there, such as database
     * listeners, fire only when this is called.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value at a database path, read the way the app reads it. */
    static Object read(String path) {
        // A one-element array lets the anonymous listener hand the value out, since an inner class
        // can only capture effectively final locals.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // The listener fires only when the looper is idled; if the read has not delivered by then,
        // or is cancelled, the slot stays null and null is returned.
        idle();
        return value[0];
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills SignInActivity's new-account form and presses Create Account; returns the screen. */
    static SignInActivity register(String email, String name, String username) {
        // setup() runs create, start and resume, so the views and their listeners exist before the
        // clicks.
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        // btnRegister is pressed once here, before the fields are filled, and again at the end to
        // submit the form.
        activity.findViewById(R.id.btnRegister).performClick();
        type(activity, R.id.etEmail, email);
        // Every account gets the same password; signIn depends on that.
        type(activity, R.id.etPassword, "secret1");
        type(activity, R.id.etName, name);
        type(activity, R.id.etUsername, username);
        ((CountryCodePicker) activity.findViewById(R.id.ccp)).setCountryForNameCode("NL");
        activity.findViewById(R.id.tvDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so month 4 is May, which the tests expect back
        // as month 05 in dateOfBirth.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.findViewById(R.id.btnRegister).performClick();
        // Lets the registration's auth and database callbacks run, so on return the account exists
        // and a successful screen is finishing.
        idle();
        return activity;
    }

    /** Signs out and creates a fresh account with its profile; returns its uid. */
    static String newUser(String name, String username) {
        // Signing out first means the uid read afterwards can only be the account register just
        // created, which stays signed in.
        FirebaseAuth.getInstance().signOut();
        register(username + "@mail.test", name, username);
        return FirebaseAuth.getInstance().getUid();
    }

    /** Idles the main looper until work on other threads (uploads, QR drawing) is done. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about ten seconds, idling between checks so
        // main-thread callbacks of the background work can run; on timeout it returns quietly and
        // the caller's assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void write(String path, Object value) {
        // The write is not awaited; the idle after it lets listeners on the path react before the
        // caller asserts.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** A post written the way PostCreateActivity writes it. */
    static void writePost(String uid, String text) {
        // push() generates a new unique key without writing anything.
        String postId = FirebaseDatabase.getInstance().getReference("posts").push().getKey();
        Map<String, Object> post = new HashMap<>();
        post.put("userId", uid);
        post.put("timeMillis", System.currentTimeMillis());
        post.put("text", text);
        // The post body goes under posts and its timeMillis is also indexed under the author's
        // users/uid/posts; the profile tests count and list posts through both, and deleting both
        // drops the shown count to 0.
        write("posts/" + postId, post);
        write("users/" + uid + "/posts/" + postId, post.get("timeMillis"));
    }

    static void signIn(String username) {
        // Does not wait for the result; callers idle afterwards, directly or through the next
        // helper.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(username + "@mail.test", "secret1");
    }

    /** Lays out a list and taps its row at the adapter position. */
    static void tapRow(RecyclerView rv, int position) {
        // RecyclerView binds view holders only after measure and layout, so without this
        // findViewHolderForAdapterPosition returns null; 1080 by 4000 px gives room for the rows
        // tapped here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        // A position outside the laid-out rows yields null and a NullPointerException here.
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The texts of a list's rows, once laid out. */
    static String rowTexts(RecyclerView rv) {
        // Two idle-and-layout passes let adapter changes posted during the first layout show in
        // the second; the 20000 px height keeps every row on screen so all are bound.
        for (int i = 0; i < 2; i++) {
            idle();
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 20000);
        }
        StringBuilder texts = new StringBuilder();
        collect(rv, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Depth-first walk appending each TextView's text followed by '|', so callers test with
        // contains; EditText and Button extend TextView, so their text is included too.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                collect(((android.view.ViewGroup) view).getChildAt(i), texts);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searches the whole decor view, so ids in the action bar are found as well as content
        // views.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** MainActivity with the given bottom tab selected; returns the tab's fragment. */
    static Fragment openTab(int navId) {
        // A new MainActivity on each call; the returned fragment is whatever fills mainContainer
        // once the tab change has been idled through.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(navId);
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    @Test
    public void createAccountThenSignIn() {
        FirebaseAuth.getInstance().signOut();
        // The nanoTime tag keeps the email and username unique per run.
        String tag = "u" + System.nanoTime();
        // The username is typed upper-cased, yet the stored username and the usernames key are the
        // lower-case tag, e.g. "U123" is saved as "u123".
        SignInActivity activity = register(tag + "@mail.test", "Ann Lee", tag.toUpperCase());

        assertTrue(activity.isFinishing());
        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals("Ann Lee", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        assertEquals(uid, read("users/" + uid + "/userId"));
        assertEquals("Ann Lee", read("users/" + uid + "/name"));
        assertEquals(tag, read("users/" + uid + "/username"));
        assertEquals("Netherlands", read("users/" + uid + "/country"));
        assertEquals("1990/05/17", read("users/" + uid + "/dateOfBirth"));
        // usernames maps each username to its owner's uid.
        assertEquals(uid, read("usernames/" + tag));

        FirebaseAuth.getInstance().signOut();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.etEmail, tag + "@mail.test");
        // A wrong password must leave nobody signed in and the screen open.
        type(signIn, R.id.etPassword, "wrong");
        signIn.findViewById(R.id.btnSignIn).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(signIn.isFinishing());

        type(signIn, R.id.etPassword, "secret1");
        signIn.findViewById(R.id.btnSignIn).performClick();
        idle();
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void usernameTakenOrInvalidIsRefused() {
        String tag = "t" + System.nanoTime();
        String first = newUser("First", tag);
        FirebaseAuth.getInstance().signOut();

        // Same username, new email: the form must put an error on the username field, create no
        // auth user and leave the index pointing at the first uid.
        SignInActivity taken = register("x" + tag + "@mail.test", "Second", tag);
        assertNotNull(((TextView) taken.findViewById(R.id.etUsername)).getError());
        assertFalse(taken.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(first, read("usernames/" + tag));

        // A space and '!' make the username invalid; no account is created.
        SignInActivity invalid = register("y" + tag + "@mail.test", "Third", "bad name!");
        assertNotNull(((TextView) invalid.findViewById(R.id.etUsername)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void searchUsersByUsername() {
        String tag = "s" + System.nanoTime();
        // Of the four accounts three start with the tag; tag+"me" is created last and so is the
        // searcher.
        newUser("Bob", tag + "bob");
        String bea = newUser("Bea", tag + "bea");
        newUser("Other", "o" + tag);
        newUser("Me", tag + "me");

        Fragment search = openTab(R.id.navSearch);
        Toolbar toolbar = search.getView().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery("@" + tag, false);
        idle();

        RecyclerView rv = search.getView().findViewById(R.id.rv);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Row 0 is the tag+"bea" account, ahead of tag+"bob".
        tapRow(rv, 0);
        Intent profile = shadowOf(search.getActivity()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bea, profile.getStringExtra("ID"));

        ChatNewActivity chatNew = Robolectric.buildActivity(ChatNewActivity.class).setup().get();
        Toolbar bar = chatNew.findViewById(androidx.appcompat.R.id.action_bar);
        ((SearchView) bar.getMenu().findItem(R.id.search).getActionView()).setQuery(tag + "b", false);
        idle();
        tapRow(chatNew.findViewById(R.id.rv), 0);
        Intent chat = shadowOf(chatNew).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertNotNull(chat.getStringExtra("ID"));
        assertEquals("Bea", chat.getStringExtra("NAME"));
        List<User> users = (List<User>) chat.getSerializableExtra("USERS");
        assertEquals(FirebaseAuth.getInstance().getUid(), users.get(0).getId());
        assertEquals(bea, users.get(1).getId());
    }

    @Test
    public void followBlockAndChatFromAnotherProfile() {
        String tag = "p" + System.nanoTime();
        String them = newUser("Tom Them", tag + "them");
        writePost(them, "first");
        writePost(them, "second");
        // Created last, this account stays signed in, so the rest of the test views the other
        // profile as "me".
        String me = newUser("Mia Me", tag + "me");

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("ID", them)).setup().get();
        idle();
        assertEquals("Tom Them", text(profile, R.id.tvName));
        assertEquals("@" + tag + "them", text(profile, R.id.tvUsername));
        // tvPost counts the two writePost entries.
        assertEquals("2", text(profile, R.id.tvPost));
        String shown = rowTexts(profile.findViewById(R.id.rv));
        assertTrue(shown, shown.contains("first") && shown.contains("second"));

        // Following writes both directions, following/me/them and followers/them/me, raises the
        // follower count, relabels the button and stores a notification for the followed user.
        profile.findViewById(R.id.btnFollow).performClick();
        idle();
        assertEquals(true, read("following/" + me + "/" + them));
        assertEquals(true, read("followers/" + them + "/" + me));
        assertEquals("1", text(profile, R.id.tvFollower));
        assertEquals("Unfollow", text(profile, R.id.btnFollow));
        // Takes the first notification under the followed user's node and expects it to be the
        // follow.
        Map<?, ?> notif = (Map<?, ?>) ((Map<?, ?>) read("notifications/" + them)).values().iterator().next();
        assertEquals("following", notif.get("type"));
        assertEquals(me, notif.get("link"));
        assertEquals("Mia Me just following you", notif.get("description"));

        // Pressing Unfollow asks for confirmation; only the dialog's positive button removes the
        // follower entry.
        profile.findViewById(R.id.btnFollow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("followers/" + them + "/" + me));
        assertEquals("Follow", text(profile, R.id.btnFollow));

        MenuBuilder menu = (MenuBuilder) ((Toolbar) profile.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // Menu item 1 blocks: it writes userBlocker/them/me and shows viewBlock; btnUnblock then
        // clears userBlocking/me/them and hides it.
        menu.performItemAction(menu.getItem(1), 0);
        idle();
        assertEquals(true, read("userBlocker/" + them + "/" + me));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.viewBlock).getVisibility());
        profile.findViewById(R.id.btnUnblock).performClick();
        idle();
        assertNull(read("userBlocking/" + me + "/" + them));
        assertEquals(View.GONE, profile.findViewById(R.id.viewBlock).getVisibility());

        profile.findViewById(R.id.btnChat).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertNotNull(chat.getStringExtra("ID"));
        assertEquals("Tom Them", chat.getStringExtra("NAME"));
        List<User> users = (List<User>) chat.getSerializableExtra("USERS");
        assertEquals(me, users.get(0).getId());
        assertEquals(them, users.get(1).getId());

        // Menu item 0 opens the report dialog; Report with an empty title sets an error on
        // etTitle, and with title and description filled shows the sent confirmation.
        menu.performItemAction(menu.getItem(0), 0);
        View report = ShadowDialog.getLatestDialog().findViewById(R.id.btnReport);
        report.performClick();
        assertNotNull(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etTitle)).getError());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etTitle)).setText("Spam");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etDesc)).setText("Posts ads");
        report.performClick();
        assertEquals("Your report has been sent!", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void followersAndFollowingLists() {
        String tag = "f" + System.nanoTime();
        String star = newUser("Star", tag + "star");
        String[] fans = {newUser("Fan One", tag + "fan1"), newUser("Fan Two", tag + "fan2")};
        for (String fan : fans) {
            // signIn takes usernames, so each fan's uid is mapped back to its fan1 or fan2 suffix
            // by its place in fans.
            signIn(tag + (fan.equals(fans[0]) ? "fan1" : "fan2"));
            UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                    new Intent().putExtra("ID", star)).setup().get();
            idle();
            profile.findViewById(R.id.btnFollow).performClick();
            idle();
        }

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("ID", star)).setup().get();
        idle();
        assertEquals("2", text(profile, R.id.tvFollower));
        profile.findViewById(R.id.tvFollower).performClick();
        Intent followers = shadowOf(profile).getNextStartedActivity();
        assertEquals(FollowersActivity.class.getName(), followers.getComponent().getClassName());
        FollowersActivity list = Robolectric.buildActivity(FollowersActivity.class, followers).setup().get();
        idle();
        RecyclerView rv = list.findViewById(R.id.rv);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Row order is not asserted, so row 1 may open either fan's profile.
        tapRow(rv, 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("ID").equals(fans[0]) || next.getStringExtra("ID").equals(fans[1]));

        FollowingActivity following = Robolectric.buildActivity(FollowingActivity.class,
                new Intent().putExtra("ID", fans[0])).setup().get();
        idle();
        assertEquals(1, ((RecyclerView) following.findViewById(R.id.rv)).getAdapter().getItemCount());
        assertEquals("Following", following.getTitle().toString());
    }

    @Test
    public void notificationsOpenWhatTheyPointAt() {
        String tag = "n" + System.nanoTime();
        String me = newUser("Me", tag + "me");
        String fan = newUser("Fan", tag + "fan");
        // The last argument is what each row later opens: a uid for the following type, a post id
        // for the like post type.
        new NotifSender().sendNotification(fan, me, "following", "Following You", "Fan just following you", fan);
        new NotifSender().sendNotification(fan, me, "like post", "Post Liked", "Fan likes your post", "P" + tag);
        idle();
        // Switch back to the receiver before opening the notifications tab.
        signIn(tag + "me");

        Fragment notifications = openTab(R.id.navNotification);
        RecyclerView rv = notifications.getView().findViewById(R.id.rv);
        // Rows appear in the order sent: row 0 the follow, row 1 the like.
        assertEquals(2, rv.getAdapter().getItemCount());
        tapRow(rv, 0);
        Intent user = shadowOf(notifications.getActivity()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(fan, user.getStringExtra("ID"));
        // Both were sent moments ago, so the time column reads "now".
        assertEquals("now", text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.tvTime));
        tapRow(rv, 1);
        Intent post = shadowOf(notifications.getActivity()).getNextStartedActivity();
        assertEquals(PostViewActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("P" + tag, post.getStringExtra("POST_ID"));
    }

    @Test
    public void editProfileKeepsUsernamesInStep() {
        String tag = "e" + System.nanoTime();
        // Occupies tag+"taken" so the first save is refused.
        newUser("Other", tag + "taken");
        String me = newUser("Old Name", tag + "old");

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        idle();
        assertEquals("Old Name", text(edit, R.id.etName));
        // The form is prefilled from what register stored, including the date and the NL country
        // code.
        assertEquals("1990/05/17", text(edit, R.id.tvDate));
        assertEquals("NL", ((CountryCodePicker) edit.findViewById(R.id.ccp)).getSelectedCountryNameCode());

        type(edit, R.id.etUsername, tag + "taken");
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        assertNotNull(((TextView) edit.findViewById(R.id.etUsername)).getError());
        assertFalse(edit.isFinishing());

        type(edit, R.id.etName, "New Name");
        type(edit, R.id.etUsername, tag + "new");
        ((CountryCodePicker) edit.findViewById(R.id.ccp)).setCountryForNameCode("BE");
        // A successful save moves the usernames entry: the new key points to the uid, the old key
        // is removed, and the auth display name takes the new name.
        edit.findViewById(R.id.btnSave).performClick();
        idle();
        assertTrue(edit.isFinishing());
        assertEquals("New Name", read("users/" + me + "/name"));
        assertEquals(tag + "new", read("users/" + me + "/username"));
        assertEquals("Belgium", read("users/" + me + "/country"));
        assertEquals(me, read("usernames/" + tag + "new"));
        assertNull(read("usernames/" + tag + "old"));
        assertEquals("New Name", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void myProfileShowsAndEdits() throws Exception {
        String tag = "m" + System.nanoTime();
        String me = newUser("Pat", tag + "pat");
        writePost(me, "one");
        writePost(me, "two");
        // Two follower entries written directly; their keys need not be real accounts for the
        // count to read 2.
        write("followers/" + me + "/a" + tag, true);
        write("followers/" + me + "/b" + tag, true);

        Fragment profile = openTab(R.id.navProfile);
        View view = profile.getView();
        idle();
        assertEquals("Pat", text(view, R.id.tvName));
        assertEquals("@" + tag + "pat", text(view, R.id.tvUsername));
        assertEquals("2", text(view, R.id.tvPost));
        assertEquals("2", text(view, R.id.tvFollower));
        assertEquals("0", text(view, R.id.tvFollowing));
        String shown = rowTexts(view.findViewById(R.id.rv));
        assertTrue(shown, shown.contains("one") && shown.contains("two"));

        // Tapping the bio opens a dialog whose Save writes users/uid/bio and updates the shown
        // text.
        view.findViewById(R.id.tvBio).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etBio)).setText("Bridge fan");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Bridge fan", read("users/" + me + "/bio"));
        assertEquals("Bridge fan", text(view, R.id.tvBio));

        File photo = new File(profile.getContext().getCacheDir(), "face" + tag + ".png");
        // Three arbitrary bytes suffice: the test checks the stored photo URL, not the image.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        view.findViewById(R.id.btnChangePhoto).performClick();
        ShadowActivity main = shadowOf(profile.getActivity());
        // The photo button launches ACTION_OPEN_DOCUMENT for a result; receiveResult delivers the
        // file's uri back to the screen.
        Intent pick = main.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        main.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The upload finishes off the main thread, so await polls until a photo URL is stored; the
        // URL is percent-encoded, hence the decode before matching uid/profile/face+tag.
        await(() -> read("users/" + me + "/photo") != null);
        assertTrue(URLDecoder.decode((String) read("users/" + me + "/photo"), "UTF-8").contains(me + "/profile/face" + tag));

        // Each pair is a view id and an index into screens; indices 1 and 2, the follower and
        // following counts, must also pass the profile's uid as ID.
        int[][] opens = {{R.id.btnEditProfile, 0}, {R.id.tvFollower, 1}, {R.id.tvFollowing, 2}, {R.id.btnBookmark, 3}};
        Class<?>[] screens = {EditProfileActivity.class, FollowersActivity.class, FollowingActivity.class, PostSavedActivity.class};
        for (int[] open : opens) {
            view.findViewById(open[0]).performClick();
            Intent next = main.getNextStartedActivity();
            assertEquals(screens[open[1]].getName(), next.getComponent().getClassName());
            if (open[1] == 1 || open[1] == 2) assertEquals(me, next.getStringExtra("ID"));
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Signing out from the toolbar shows viewLoginFirst over the profile.
        toolbar.getMenu().performIdentifierAction(R.id.menuSignOut, 0);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, view.findViewById(R.id.viewLoginFirst).getVisibility());
        // signed out, the sign-in view covers the profile: a tap where Edit Profile was opens nothing
        View edit = view.findViewById(R.id.btnEditProfile);
        // A real touch at the centre of btnEditProfile travels through the view hierarchy, so a
        // covering view can catch it, whereas performClick would skip that.
        int[] at = new int[2];
        edit.getLocationInWindow(at);
        // A zero width would put the touch point on no part of the button.
        assertTrue(edit.getWidth() > 0);
        // Cleared first so any intent seen afterwards can only come from the touch.
        main.clearNextStartedActivities();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // DOWN then UP at one point, both with zero times, form a tap.
            profile.getActivity().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + edit.getWidth() / 2f, at[1] + edit.getHeight() / 2f, 0));
        }
        idle();
        assertNull(main.getNextStartedActivity());
        view.findViewById(R.id.btnLogin).performClick();
        assertEquals(SignInActivity.class.getName(), main.getNextStartedActivity().getComponent().getClassName());
        // and the home header greets nobody by name any more
        Activity home = profile.getActivity();
        ((BottomNavigationView) home.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.navHome);
        idle();
        // After sign-out the home header shows the generic greeting instead of a name.
        assertEquals("Welcome to Bridge Pocket", ((TextView) home.findViewById(R.id.tvGreet)).getText().toString());
    }

    @Test
    public void deviceQrAndTableQrStickers() throws Exception {
        String tag = "q" + System.nanoTime();
        newUser("Dir", tag + "dir");
        Fragment profile = openTab(R.id.navProfile);
        Toolbar toolbar = profile.getView().findViewById(R.id.toolbar);
        ShadowActivity main = shadowOf(profile.getActivity());

        // The share-device item opens DeviceIdActivity.
        toolbar.getMenu().performIdentifierAction(R.id.menuShareDevice, 0);
        Intent share = main.getNextStartedActivity();
        assertEquals(DeviceIdActivity.class.getName(), share.getComponent().getClassName());
        // ANDROID_ID is set before the activity is built so the QR it draws encodes this id.
        Settings.Secure.putString(profile.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "dev" + tag);
        DeviceIdActivity device = Robolectric.buildActivity(DeviceIdActivity.class, share).setup().get();
        // btnSave turns visible once the QR is drawn in the background; await polls for it.
        await(() -> device.findViewById(R.id.btnSave).getVisibility() == View.VISIBLE);
        Bitmap qr = ((BitmapDrawable) ((ImageView) device.findViewById(R.id.imgQR)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing decodes the bitmap's pixels; the text must start with the device id followed by
        // '/'.
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(decoded, decoded.startsWith("dev" + tag + "/"));

        write("tournaments/t" + tag + "/category", "Pair Matchpoint");
        // Binding this device to table 4 of a tournament in the database makes the open
        // DeviceIdActivity launch TablePreActivity with ID and TABLE_NUM.
        write("device/dev" + tag, new Device("dev" + tag, "Phone", "t" + tag, "4"));
        Intent table = shadowOf(device).getNextStartedActivity();
        assertEquals(TablePreActivity.class.getName(), table.getComponent().getClassName());
        assertEquals("t" + tag, table.getStringExtra("ID"));
        assertEquals("4", table.getStringExtra("TABLE_NUM"));

        Context app = profile.getContext().getApplicationContext();
        ShadowEnvironment.addExternalDir("sdcard");
        // With an external dir and the default app-op mode, storage access is not granted, so the
        // first Create goes to the all-files-access settings screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(92, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        toolbar.getMenu().performIdentifierAction(R.id.menuCreateTableQR, 0);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.etNumberOfTables)).setText("");
        dialog.findViewById(R.id.btnTablePlus).performClick();
        assertEquals("1", text(dialog, R.id.etNumberOfTables));
        dialog.findViewById(R.id.btnTablePlus).performClick();
        dialog.findViewById(R.id.btnTableMin).performClick();
        dialog.findViewById(R.id.btnTablePlus).performClick();
        assertEquals("2", text(dialog, R.id.etNumberOfTables));
        dialog.findViewById(R.id.btnCreate).performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, main.getNextStartedActivity().getAction());

        // tableQR is shared by every run, so the count before is kept and the check is on an
        // increase of 2.
        Map<?, ?> before = (Map<?, ?>) read("tableQR");
        int count = before == null ? 0 : before.size();
        shadowOf(profile.getActivity().getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowContentResolver gallery = shadowOf(app.getContentResolver());
        // Inserted images get ids 1 and 2, and each such uri gets a registered stream that
        // captures the bytes written.
        gallery.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream[] images = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        for (int i = 0; i < 2; i++) gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1), images[i]);
        dialog.findViewById(R.id.btnCreate).performClick();
        // Saving finishes in the background; await waits for the toast reporting how many were
        // saved.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("2 QR Saved, check your Gallery", ShadowToast.getTextOfLatestToast());
        assertEquals(count + 2, ((Map<?, ?>) read("tableQR")).size());
        assertTrue(images[0].size() > 0 && images[1].size() > 0);
    }

    @Test
    public void profileSurvivesSignedOutBlockAndRemovedData() {
        String tag = "r" + System.nanoTime();
        String them = newUser("Tom Gone", tag + "gone");
        writePost(them, "bye");
        FirebaseAuth.getInstance().signOut();
        // Opened while signed out.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("ID", them)).setup().get();
        idle();

        MenuBuilder menu = (MenuBuilder) ((Toolbar) profile.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        // Blocking while signed out sends the user to SignInActivity instead.
        menu.performItemAction(menu.getItem(1), 0);
        assertEquals(SignInActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // The key of the one post is read from the user's index, then both copies are deleted, and
        // the shown count must drop to 0.
        String post = ((Map<?, ?>) read("users/" + them + "/posts")).keySet().iterator().next().toString();
        write("users/" + them + "/posts/" + post, null);
        write("posts/" + post, null);
        assertEquals("0", text(profile, R.id.tvPost));
        // Deleting the whole user node must not finish the profile screen.
        write("users/" + them, null);
        assertFalse(profile.isFinishing());
    }
}
