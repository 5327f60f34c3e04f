/*
 * Robolectric tests drive the post screens (home feed, Following and Trending tabs, writing,
 * editing, viewing and saved posts) against Firebase auth and the database, then read the database
 * back to check what each tap wrote. Every helper shares the one root reference DB. signIn leaves
 * the new account signed in, so later screens and writes act as that user until another sign-in or
 * sign-out. Listener callbacks and view work wait on the main looper, so each write, read or click
 * is followed by idle() before anything is asserted. await covers values that arrive from
 * background threads.
 */
package com.cylatra.abdur.bridgepocket;

import static org.junit.Assert.assertEquals;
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cylatra.abdur.bridgepocket.object.Post;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The 3000dp-tall screen lets a list lay out many rows at once; rows() counts only attached
 * children, so a short screen would count fewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class PostJobsTest {

    /**
     * Root of the default database, built once when the class loads and used by every helper and
     * test for seeding and reading back.
     */
    private static final DatabaseReference DB = FirebaseDatabase.getInstance().getReference();

    /**
     * Runs every task queued on the main looper. Database callbacks and posted view updates only
     * take effect once this runs.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A one-element array lets the anonymous listener hand its result out. The result is null when
     * the path holds nothing, when the read is cancelled, or when the callback has not run by the
     * time idle() returns. Objects come back as Maps, so callers cast to Map<?, ?> and read child
     * keys.
     */
    static Object read(String path) {
        Object[] value = new Object[1];
        DB.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { value[0] = snapshot.getValue(); }
            // A cancelled read leaves value[0] null, so callers see it as an absent value.
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return value[0];
    }

    /** Waits for work of a background thread (language identification, storage) to reach the database. */
    static Object await(String path) throws InterruptedException {
        // Tries up to 100 times, 100 ms apart (about 10 s). Each read also idles the looper. The
        // final read is returned and may still be null if nothing arrived.
        for (int i = 0; i < 100 && read(path) == null; i++) Thread.sleep(100);
        return read(path);
    }

    /** Signs a new user in and writes the profile the sign-in screen writes; returns the uid. */
    static String signIn(String name) {
        // The nanoTime suffix keeps email and username unique across calls and runs, e.g. "Alice"
        // becomes "alice" plus the current nanoTime, then "@mail.com".
        String key = name.toLowerCase() + System.nanoTime();
        // The returned task is not waited on; the next line reads the current uid straight away.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(key + "@mail.com", "secret1");
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("userId", uid);
        user.put("name", name);
        user.put("username", key);
        // setValue replaces the whole users/uid node with these three fields.
        DB.child("users").child(uid).setValue(user);
        return uid;
    }

    /** Writes a post the way PostCreateActivity does; returns its id. */
    static String writePost(String uid, String text, long timeMillis) {
        // push() makes a new unique child key on the client; only the key is used here.
        String id = DB.child("posts").push().getKey();
        Map<String, Object> post = new HashMap<>();
        post.put("userId", uid);
        post.put("timeMillis", timeMillis);
        post.put("text", text);
        DB.child("posts").child(id).setValue(post);
        // The users/uid/posts index maps post id to time. Tests read this index to find ids of
        // posts written through the UI.
        DB.child("users").child(uid).child("posts").child(id).setValue(timeMillis);
        return id;
    }

    /** The list position of the post row that shows the given text, scrolled to (the feeds hold every test's posts); -1 if none. */
    static int position(RecyclerView rv, String text) {
        // Lets pending feed callbacks fill the adapter before its count is read.
        idle();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            // Scrolling then idling makes the row at p bound, so its holder can be found; an
            // unbound row gives a null holder and is skipped.
            rv.scrollToPosition(p);
            idle();
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(p);
            TextView tv = holder == null ? null : holder.itemView.findViewById(R.id.tvText);
            if (tv != null && text.equals(tv.getText().toString())) return p;
        }
        return -1;
    }

    /** The post row of a list that shows the given text. */
    static View row(RecyclerView rv, String text) {
        int p = position(rv, text);
        // position() leaves the list scrolled to p, so the holder there is bound when this looks
        // it up again.
        return p < 0 ? null : rv.findViewHolderForAdapterPosition(p).itemView;
    }

    /** Writes a post as the home header's post box does: PostCreateActivity, text only. */
    static void postFromHome(String text) {
        // No OPEN extra, so the create screen starts without the bidding, deal or photo pickers
        // that other tests open.
        PostCreateActivity create = Robolectric.buildActivity(PostCreateActivity.class, new Intent()).setup().get();
        ((EditText) create.findViewById(R.id.etPost)).setText(text);
        shadowOf(create).clickMenuItem(R.id.menuPost);
        idle();
    }

    static int rows(RecyclerView rv) {
        idle();
        int n = 0;
        // Counts attached children that have a tvText view, i.e. post rows currently laid out. The
        // adapter count is not used, and children without tvText are not counted.
        for (int i = 0; i < rv.getChildCount(); i++) if (rv.getChildAt(i).findViewById(R.id.tvText) != null) n++;
        return n;
    }

    static void choose(int menuId) {
        // Uses the most recently shown popup menu and calls its item listener directly with the
        // chosen item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuId));
        idle();
    }

    @Test
    public void homeFeedShowsTrendingPostsWithTheirActions() {
        String author = signIn("Alice");
        // 7200000 ms is two hours, which the row shows as "2 hours ago".
        String first = writePost(author, "Alice opens 1NT", System.currentTimeMillis() - 7200000L);
        String me = signIn("Bob");
        // Both posts belong to Alice's uid; Bob, signed in last, is only the viewer, hence the
        // greeting "Hi, Bob".
        writePost(author, "Bob overcalls", System.currentTimeMillis());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = main.findViewById(R.id.rv);
        idle();
        assertEquals("Hi, Bob", ((TextView) main.findViewById(R.id.tvGreet)).getText().toString());
        assertNotNull(row(rv, "Bob overcalls"));
        View post = row(rv, "Alice opens 1NT");
        assertNotNull(post);
        assertTrue(((TextView) post.findViewById(R.id.tvUsername)).getText().toString().endsWith("2 hours ago"));

        // header shortcuts
        main.findViewById(R.id.menuBid).performClick();
        assertEquals(BiddingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.menuConvention).performClick();
        assertEquals(ConventionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btnCardDistribution).performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(PostCreateActivity.class.getName(), create.getComponent().getClassName());
        // The default 3 differs from the expected 1, so this checks that the extra was really set
        // to 1.
        assertEquals(1, create.getIntExtra("OPEN", 3));

        // like, bookmark, author
        post.findViewById(R.id.btnLike).performClick();
        assertEquals(true, read("posts/" + first + "/likes/" + me));
        post.findViewById(R.id.btnSave).performClick();
        // The bookmark's stored value must be within 60000 ms of two hours ago, i.e. the post's
        // own timeMillis, not the time of the tap.
        assertEquals(System.currentTimeMillis() - 7200000L, (long) read("users/" + me + "/savedPosts/" + first), 60000);
        post.findViewById(R.id.tvName).performClick();
        assertEquals(author, shadowOf(main).getNextStartedActivity().getStringExtra("ID"));

        // comment, then reply to it, in the comments sheet
        post.findViewById(R.id.btnComment).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.etComment)).setText("Nice hand");
        sheet.findViewById(R.id.btnSend).performClick();
        Map<?, ?> comments = (Map<?, ?>) read("postComments/" + first);
        // This post is new to this test, so its comment node holds just the one comment sent
        // above.
        String commentId = (String) comments.keySet().iterator().next();
        assertEquals("Nice hand", ((Map<?, ?>) comments.get(commentId)).get("text"));
        RecyclerView commentRv = sheet.findViewById(R.id.rv);
        idle();
        // Tapping Reply on the first comment row makes the next send go under
        // commentReplies/commentId, not postComments.
        commentRv.getChildAt(0).findViewById(R.id.btnReply).performClick();
        ((EditText) sheet.findViewById(R.id.etComment)).setText("Thanks");
        sheet.findViewById(R.id.btnSend).performClick();
        Map<?, ?> replies = (Map<?, ?>) read("commentReplies/" + commentId);
        assertEquals("Thanks", ((Map<?, ?>) replies.values().iterator().next()).get("text"));

        // block another's post
        post.findViewById(R.id.btnMore).performClick();
        choose(R.id.menuBlockPost);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(read("userBlockedPosts/" + me + "/" + first));
        assertNull(row(rv, "Alice opens 1NT"));
    }

    @Test
    public void postsReachTheHomeFeedTrendingAndFollowers() {
        // Each account's email is kept so the test can switch back to it later with
        // signInWithEmailAndPassword and the shared password "secret1".
        String carol = signIn("Carol");
        String carolMail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        signIn("Dave");
        String daveMail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        // Dave follows Carol and writes one post; then Carol writes two
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("ID", carol)).setup().get();
        idle();
        // Dave, signed in at this point, follows Carol from her profile; he then posts once, and
        // Carol posts twice after the switch.
        profile.findViewById(R.id.btnFollow).performClick();
        postFromHome("Dave doubles");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(carolMail, "secret1");
        postFromHome("Carol leads a spade");
        postFromHome("Carol ducks");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(daveMail, "secret1");

        // the home feed: the newest first
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        idle();
        RecyclerView home = main.findViewById(R.id.rv);
        String[] newest = {"Carol ducks", "Carol leads a spade", "Dave doubles"};
        int ducks = position(home, newest[0]), leads = position(home, newest[1]), doubles = position(home, newest[2]);
        // The strict order means newest first. Position 0 is excluded, so the newest post is not
        // expected at adapter index 0. The message shows all three positions when the check fails.
        assertTrue(ducks + " " + leads + " " + doubles, 0 < ducks && ducks < leads && leads < doubles);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menuFollowing, 0);
        idle();
        // Switching to Following hides the home view; the tab's list is then found inside
        // mainContainer.
        assertEquals(View.GONE, main.findViewById(R.id.homeView).getVisibility());
        RecyclerView following = main.findViewById(R.id.mainContainer).findViewById(R.id.rv);
        // Exactly two rows: only Carol's posts, not Dave's own.
        assertEquals(2, rows(following));
        assertNotNull(row(following, "Carol leads a spade"));
        assertNotNull(row(following, "Carol ducks"));
        // back on the screen as another account, whose feed is empty: Dave's feed goes
        signIn("Erin");
        // Erin is now signed in. Pausing and resuming the same screen must reload the Following
        // list for her, and she follows no one.
        screen.pause().resume();
        assertEquals(0, rows(following));

        toolbar.getMenu().performIdentifierAction(R.id.menuTrending, 0);
        idle();
        RecyclerView trending = main.findViewById(R.id.mainContainer).findViewById(R.id.rv);
        // Trending shows every one of the three posts, whatever the follow state.
        for (String text : newest) assertNotNull(row(trending, text));

        // signed out: Following asks to sign in first, and so does writing a post
        FirebaseAuth.getInstance().signOut();
        MainActivity out = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        out.findViewById(R.id.etPost).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        ((Toolbar) out.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuFollowing, 0);
        idle();
        assertEquals(View.VISIBLE, out.findViewById(R.id.viewLoginFirst).getVisibility());
        out.findViewById(R.id.btnLogin).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkAndPhotosOfAPostOpenTheirViewers() {
        String me = signIn("Erin");
        writePost(me, "See http://127.0.0.1:9/board", System.currentTimeMillis());
        String photos = writePost(me, "Two photos", System.currentTimeMillis());
        // Images are seeded as children "0" and "1", which the database treats as a two-item list.
        DB.child("posts").child(photos).child("images").child("0").setValue("http://127.0.0.1:9/a.jpg");
        DB.child("posts").child(photos).child("images").child("1").setValue("http://127.0.0.1:9/b.jpg");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = main.findViewById(R.id.rv);
        View linkRow = row(rv, "See http://127.0.0.1:9/board");
        linkRow.findViewById(R.id.richLinkView).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/board", web.getStringExtra("LINK"));

        View photoRow = row(rv, "Two photos");
        // The page label reads current page over total, here page one of two.
        assertEquals("1/2", ((TextView) photoRow.findViewById(R.id.tvPage)).getText().toString());
        ViewPager pager = photoRow.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        // Tapping the first photo page must open a dialog viewer.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void writeAPostWithAnAuctionOrPhotos() throws Exception {
        String me = signIn("Fred");
        PostCreateActivity create = Robolectric.buildActivity(PostCreateActivity.class,
                new Intent().putExtra("OPEN", 0)).setup().get();
        Intent toBidding = shadowOf(create).getNextStartedActivityForResult().intent;
        PostBiddingActivity bidding = Robolectric.buildActivity(PostBiddingActivity.class, toBidding).setup().get();
        bidding.findViewById(R.id.tvE).performClick();
        bidding.findViewById(R.id.btn1).performClick();
        bidding.findViewById(R.id.btnH).performClick();
        bidding.findViewById(R.id.btnPass).performClick();
        shadowOf(bidding).clickMenuItem(R.id.menuDone);
        // Passes the picker's result back by hand, as the activity stack would; the bidding view
        // then becomes visible.
        shadowOf(create).receiveResult(toBidding, Activity.RESULT_OK, shadowOf(bidding).getResultIntent());
        assertEquals(View.VISIBLE, create.findViewById(R.id.vBidding).getVisibility());
        ((EditText) create.findViewById(R.id.etPost)).setText("What would you bid with this hand after partner opens one heart?");
        shadowOf(create).clickMenuItem(R.id.menuPost);
        // Posting finishes the create screen.
        assertTrue(create.isFinishing());

        Map<?, ?> posts = (Map<?, ?>) read("users/" + me + "/posts");
        // Fred's index holds only this post, so its first key is the new post's id.
        String id = (String) posts.keySet().iterator().next();
        // The taps above must be stored as this exact bidding string.
        assertEquals("No All|,,1H,P", read("posts/" + id + "/bidding"));
        // The language field is filled by a background job, so this polls with await instead of a
        // single read.
        assertEquals("en", await("posts/" + id + "/language"));

        PostCreateActivity withPhotos = Robolectric.buildActivity(PostCreateActivity.class,
                new Intent().putExtra("OPEN", 2)).setup().get();
        Intent picker = shadowOf(withPhotos).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File photo = new File(withPhotos.getCacheDir(), "deal.jpg");
        // Writes a small file into the cache and returns its file URI as the picker's result.
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[]{1, 2, 3}); }
        shadowOf(withPhotos).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, withPhotos.findViewById(R.id.viewPager).getVisibility());
        shadowOf(withPhotos).clickMenuItem(R.id.menuPost);
        Map<?, ?> mine = (Map<?, ?>) read("users/" + me + "/posts");
        String photoPost = null;
        // Fred now has two posts; the key that is not the first post's id is the photo post.
        for (Object key : mine.keySet()) if (!key.equals(id)) photoPost = (String) key;
        // Once the background upload has finished, the first image URL must point at the local
        // address.
        assertTrue(((String) await("posts/" + photoPost + "/images/0")).startsWith("http://127.0.0.1"));
    }

    @Test
    public void dealAHandForAPostAndReopenIt() {
        String me = signIn("Fay");
        PostCreateActivity create = Robolectric.buildActivity(PostCreateActivity.class,
                new Intent().putExtra("OPEN", 1)).setup().get();
        Intent toDeal = shadowOf(create).getNextStartedActivityForResult().intent;
        PostDistributionActivity deal = Robolectric.buildActivity(PostDistributionActivity.class, toDeal).setup().get();
        deal.findViewById(R.id.linearN).performClick();
        deal.findViewById(R.id.hK).performClick();
        deal.findViewById(R.id.sA).performClick();
        // A card, once dealt, is hidden from the keyboard.
        assertEquals(View.INVISIBLE, deal.findViewById(R.id.sA).getVisibility());
        shadowOf(deal).clickMenuItem(R.id.menuDone);
        shadowOf(create).receiveResult(toDeal, Activity.RESULT_OK, shadowOf(deal).getResultIntent());
        // North's spade line shows the dealt ace followed by a space.
        assertEquals("A ", ((TextView) create.findViewById(R.id.tvNorthS)).getText().toString());

        // reopened, the keyboard no longer offers the cards already dealt
        create.findViewById(R.id.vDistribution).performClick();
        Intent again = shadowOf(create).getNextStartedActivityForResult().intent;
        PostDistributionActivity reopened = Robolectric.buildActivity(PostDistributionActivity.class, again).setup().get();
        // The reopened picker gets the current deal, so the ace stays hidden while the spade king
        // is still offered.
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.sA).getVisibility());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.sK).getVisibility());

        shadowOf(create).clickMenuItem(R.id.menuPost);
        String id = (String) ((Map<?, ?>) read("users/" + me + "/posts")).keySet().iterator().next();
        // The stored deal holds both cards in one hand; the three other hands between the "|"
        // marks are blank.
        assertEquals("sA,hK| | | ", read("posts/" + id + "/distribution"));
    }

    @Test
    public void openOnePostFromANotification() {
        String me = signIn("Gina");
        // The fixed time 1000 ms puts this post at the very start of the epoch; the test looks it
        // up by id, not by feed order.
        String id = writePost(me, "Gina's squeeze", 1000L);
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class,
                new Intent().putExtra("TITLE", "Liked Your Post").putExtra("POST_ID", id)).setup().get();
        RecyclerView rv = view.findViewById(R.id.rv);
        assertEquals("Liked Your Post", view.getTitle().toString());
        row(rv, "Gina's squeeze").findViewById(R.id.btnLike).performClick();
        assertEquals(true, read("posts/" + id + "/likes/" + me));
        // A like must not add rows: the screen still shows only the one post.
        assertEquals(1, rows(rv));
        row(rv, "Gina's squeeze").findViewById(R.id.btnShare).performClick();
        // Sharing opens the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(view).getNextStartedActivity().getAction());
    }

    @Test
    public void editOnesPostFromItsMenuAndSave() {
        String me = signIn("Hank");
        String id = writePost(me, "Hank's auction", 1000L);
        // Seeded directly so the edit screen has a bidding to load.
        DB.child("posts").child(id).child("bidding").setValue("N-S|,1H,P");
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class,
                new Intent().putExtra("POST_ID", id)).setup().get();
        RecyclerView rv = view.findViewById(R.id.rv);
        row(rv, "Hank's auction").findViewById(R.id.btnMore).performClick();
        choose(R.id.menuEdit);
        Intent toEdit = shadowOf(view).getNextStartedActivity();

        PostEditActivity edit = Robolectric.buildActivity(PostEditActivity.class, toEdit).setup().get();
        idle();
        assertEquals("Hank's auction", ((EditText) edit.findViewById(R.id.etPost)).getText().toString());
        edit.findViewById(R.id.vBidding).performClick();
        ArrayList<String> bid = shadowOf(edit).getNextStartedActivityForResult().intent.getStringArrayListExtra("BID");
        // The bidding list passed to the picker is the text after "|" split at commas: ",1H,P"
        // gives "", "1H", "P".
        assertEquals(List.of("", "1H", "P"), bid);
        ((EditText) edit.findViewById(R.id.etPost)).setText("Hank's better auction");
        shadowOf(edit).clickMenuItem(R.id.menuSave);
        assertEquals("Hank's better auction", read("posts/" + id + "/text"));
        // Saving changed the text only; the bidding must stay as stored.
        assertEquals("N-S|,1H,P", read("posts/" + id + "/bidding"));

        // the owner deletes it
        row(rv, "Hank's better auction").findViewById(R.id.btnMore).performClick();
        choose(R.id.menuDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting removes both the post and its entry in the owner's index.
        assertNull(read("posts/" + id));
        assertNull(read("users/" + me + "/posts/" + id));
    }

    @Test
    public void savedPostsListsTheBookmarks() {
        String me = signIn("Ivy");
        String a = writePost(me, "Ivy's endplay", 1000L);
        String b = writePost(me, "Ivy's coup", 2000L);
        writePost(me, "Ivy's lead", 3000L);
        // Only the first two posts are bookmarked, so the third must not appear in the list.
        DB.child("users").child(me).child("savedPosts").child(a).setValue(1000L);
        DB.child("users").child(me).child("savedPosts").child(b).setValue(2000L);

        PostSavedActivity saved = Robolectric.buildActivity(PostSavedActivity.class).setup().get();
        RecyclerView rv = saved.findViewById(R.id.rv);
        assertNotNull(row(rv, "Ivy's endplay"));
        assertNotNull(row(rv, "Ivy's coup"));
        assertNull(row(rv, "Ivy's lead"));
        assertEquals(2, rows(rv));
    }

    @Test
    public void newPhotosReplaceTheStoredOnesWhenEditing() throws Exception {
        String me = signIn("Kim");
        String id = writePost(me, "Kim's two boards", 1000L);
        DB.child("posts").child(id).child("images").child("0").setValue("http://127.0.0.1:9/a.jpg");
        DB.child("posts").child(id).child("images").child("1").setValue("http://127.0.0.1:9/b.jpg");
        // A Post object is passed as the POST extra, with the same text and images as the seeded
        // node.
        Post post = new Post();
        post.setId(id);
        post.setUserId(me);
        post.setText("Kim's two boards");
        post.setImages(List.of("http://127.0.0.1:9/a.jpg", "http://127.0.0.1:9/b.jpg"));
        PostEditActivity edit = Robolectric.buildActivity(PostEditActivity.class,
                new Intent().putExtra("POST", post)).setup().get();

        // Picking a photo while editing replaces the stored photos: after saving, slot 0 holds the
        // new upload and slot 1 is gone.
        edit.findViewById(R.id.btnPhoto).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        File photo = new File(edit.getCacheDir(), "new.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(new byte[]{4, 5, 6}); }
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(edit).clickMenuItem(R.id.menuSave);

        // Uploads run in the background, so this waits until images/0 holds the new file's URL.
        assertTrue(((String) await("posts/" + id + "/images/0")).contains("new.jpg"));
        assertNull(read("posts/" + id + "/images/1"));
    }

    @Test
    public void aCommentOnAnotherPostIsNotFiledAsAnEarlierReply() {
        String me = signIn("Jo");
        writePost(me, "Jo leads a trump", System.currentTimeMillis());
        String second = writePost(me, "Jo ruffs", System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rv = main.findViewById(R.id.rv);

        row(rv, "Jo leads a trump").findViewById(R.id.btnComment).performClick();
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.etComment)).setText("Why trump?");
        sheet.findViewById(R.id.btnSend).performClick();
        idle();
        ((RecyclerView) sheet.findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.btnReply).performClick();
        sheet.findViewById(R.id.btnClose).performClick();

        row(rv, "Jo ruffs").findViewById(R.id.btnComment).performClick();
        idle();
        Dialog other = ShadowDialog.getLatestDialog();
        ((EditText) other.findViewById(R.id.etComment)).setText("Nice ruff");
        // The armed reply must not carry over: a comment sent from the second post's sheet must
        // land in that post's comments.
        other.findViewById(R.id.btnSend).performClick();
        Map<?, ?> comments = (Map<?, ?>) read("postComments/" + second);
        assertNotNull(comments);
        assertEquals("Nice ruff", ((Map<?, ?>) comments.values().iterator().next()).get("text"));
    }
}
