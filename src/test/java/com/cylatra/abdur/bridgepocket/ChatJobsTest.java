/*
 * Robolectric tests of the chat screens against the Firebase database, built on
 * TournamentJobsTest's signIn, write, read, idle and await helpers. Static helpers seed users and
 * time-ordered messages, find views, lay lists out in full and send through the ChatKit input, and
 * each test then drives a screen and checks both the views and the stored data. The tests cover
 * starting, opening and deleting a chat from the main screen, read counts and image sending in a
 * private chat, paging, copying and deleting in a tournament chat, routing of push notifications,
 * and chats whose sender has no account. Ids are suffixed with System.nanoTime so tests don't
 * share data.
 */
package com.cylatra.abdur.bridgepocket;

import static com.cylatra.abdur.bridgepocket.TournamentJobsTest.await;
import static com.cylatra.abdur.bridgepocket.TournamentJobsTest.idle;
import static com.cylatra.abdur.bridgepocket.TournamentJobsTest.read;
import static com.cylatra.abdur.bridgepocket.TournamentJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.object.FirebaseMessagingService;
import com.cylatra.abdur.bridgepocket.object.User;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /** A fresh signed-in user with the profile the sign-in screen writes. */
    static User user(String name) {
        // signIn returns the new uid; write takes path and value pairs, so one call stores all
        // three profile fields.
        String uid = TournamentJobsTest.signIn(name);
        // The username is the lowercased uid, which is what the search in
        // myChatsStartsListsOpensAndDeletesChats types after "@".
        write("/users/" + uid + "/userId", uid, "/users/" + uid + "/name", name, "/users/" + uid + "/username", uid.toLowerCase());
        // The returned User is built locally with only the id and name set, for use in intent
        // extras and comparisons.
        User user = new User();
        user.setUserId(uid);
        user.setName(name);
        return user;
    }

    /** Messages "<prefix>0".. from sender under chatMessages/chat, a second apart, as the chat screens write them; returns the last key. */
    static String messages(String chat, String sender, String prefix, int count) {
        // Starting count seconds back makes the last message land near the present, with times
        // rising 1000 ms per message: for count 3 they are now-3000, now-2000 and now-1000.
        long start = System.currentTimeMillis() - count * 1000L;
        String key = null;
        for (int i = 0; i < count; i++) {
            // push() makes a new key on the client, and the message fields are then written under
            // that key.
            key = FirebaseDatabase.getInstance().getReference("chatMessages/" + chat).push().getKey();
            write("/chatMessages/" + chat + "/" + key + "/sender", sender, "/chatMessages/" + chat + "/" + key + "/timeMillis", start + i * 1000L,
                    "/chatMessages/" + chat + "/" + key + "/message", prefix + i, "/chatMessages/" + chat + "/" + key + "/type", "text");
        }
        // The last key is what callers store as a chat's lastMessage; with a count of 0 it is
        // null.
        return key;
    }

    /**
     * Depth-first search that returns the root itself when it matches, otherwise the first match
     * in preorder, or null if none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts shown under a view, joined with "|". */
    static String texts(View view) {
        // A TextView ends the recursion and returns its text even when empty; the removeIf below
        // drops such empties so they add no separators, e.g. a row of name, last message and
        // unread count gives "Bob List|re 1|2".
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts.add(texts(((ViewGroup) view).getChildAt(i)));
        texts.removeIf(String::isEmpty);
        return String.join("|", texts);
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the recorded intent, so each call checks the next screen
        // in launch order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent that was started, so it sees the same extras,
        // and idle lets its database listeners deliver before the caller asserts.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void myChatsStartsListsOpensAndDeletesChats() {
        // Ann signs in after Bob, and the later steps act for Ann: the delete below removes only
        // her link to the chat.
        User bob = user("Bob List");
        String ann = user("Ann List").getUserId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuChats, 0);
        ChatListActivity chats = next(main, ChatListActivity.class);
        chats.findViewById(R.id.fab).performClick();
        ChatNewActivity search = next(chats, ChatNewActivity.class);
        find(search.getWindow().getDecorView(), SearchView.class).setQuery("@" + bob.getUserId().toLowerCase(), false);
        idle();
        list(search, R.id.rv).getChildAt(0).performClick();
        // Built through a controller rather than next() so the chat can be paused further down.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(search).getNextStartedActivity()).setup();
        idle();
        send(chat.get(), "hello");
        send(chat.get(), "there");
        assertEquals(2, shown(chat.get()));
        String id = chat.get().getIntent().getStringExtra("ID");
        // The chat is paused before Bob's two replies are written, and the list row then shows 2
        // beside the last reply.
        chat.pause();
        // The key of Bob's last reply becomes lastMessage, which the list row shows as "re 1".
        write("/chats/" + id + "/lastMessage", messages(id, bob.getUserId(), "re ", 2));

        RecyclerView list = list(chats, R.id.dialogsList);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bob List|re 1|2", texts(list.getChildAt(0)));
        list.getChildAt(0).performClick();
        Intent open = shadowOf(chats).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("ID"));
        assertEquals("Bob List", open.getStringExtra("NAME"));
        // USERS holds a serializable list of User; its first entry is the other member, Bob.
        assertEquals(bob.getUserId(), ((List<User>) open.getSerializableExtra("USERS")).get(0).getUserId());

        list.getChildAt(0).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the delete item, then the confirmation
        // dialog's positive button is pressed.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuDelete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting removes only the current user's userChats entry; Bob's stays true and the list
        // empties.
        assertNull(read("userChats/" + ann + "/" + id));
        assertEquals(true, read("userChats/" + bob.getUserId() + "/" + id));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    /** The list laid out tall enough to show every row. */
    static RecyclerView list(Activity activity, int id) {
        // idle first so pending data reaches the adapter; measure with zero specs is UNSPECIFIED,
        // and a 20000 px tall layout makes the RecyclerView bind a child for every item, so
        // getChildAt can reach any row.
        idle();
        RecyclerView rv = activity.findViewById(id);
        rv.measure(0, 0);
        rv.layout(0, 0, 320, 20000);
        return rv;
    }

    /** Messages shown (rows other than date headers). */
    static int shown(Activity activity) {
        // Items whose view type is negative are counted as date headers and skipped; the rest are
        // counted as messages.
        MessagesListAdapter<?> adapter = (MessagesListAdapter<?>) ((RecyclerView) activity.findViewById(R.id.messagesList)).getAdapter();
        int n = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) if (adapter.getItemViewType(i) >= 0) n++;
        return n;
    }

    static View row(Activity activity, String text) {
        // Matches the exact text of a row's messageText among the bound children, and fails the
        // test with an AssertionError when no row has it.
        RecyclerView rv = list(activity, R.id.messagesList);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.messageText);
            if (tv != null && tv.getText().toString().equals(text)) return rv.getChildAt(i);
        }
        throw new AssertionError("no message " + text);
    }

    static void send(Activity activity, String text) {
        MessageInput input = activity.findViewById(R.id.input);
        input.getInputEditText().setText(text);
        // Clicking the input's button sends the text; idle lets the write and the listener's
        // update reach the list.
        input.getButton().performClick();
        idle();
    }

    /** The stored message of chat whose field has the value, or null. */
    static Map<?, ?> message(String chat, String field, String value) {
        // Reads every stored message of the chat as a map keyed by message key and returns the
        // first one met whose field equals value; calling equals on value means a missing field
        // just fails to match.
        for (Object m : ((Map<?, ?>) read("chatMessages/" + chat)).values()) if (value.equals(((Map<?, ?>) m).get(field))) return (Map<?, ?>) m;
        return null;
    }

    @Test
    public void privateChatSendsTextAndImageAndCountsReads() throws Exception {
        User bob = user("Bob Chat");
        User ann = user("Ann Chat");
        String chat = "chat" + System.nanoTime();
        messages(chat, bob.getUserId(), "hi ", 3);
        // Ann's read count starts at 1 while three messages exist.
        write("/chats/" + chat + "/readCount/" + ann.getUserId(), 1);
        Intent intent = new Intent().putExtra("ID", chat).putExtra("NAME", "Bob Chat")
                .putExtra("USERS", new ArrayList<>(Arrays.asList(ann, bob)));
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();

        assertEquals(3, shown(activity));
        // Opening the chat raises Ann's read count to the number of messages, 3, and each send
        // below raises it again, to 5.
        assertEquals(3L, read("chats/" + chat + "/readCount/" + ann.getUserId()));
        send(activity, "hello");
        send(activity, "again");
        assertEquals(5, shown(activity));
        assertEquals(5L, read("chats/" + chat + "/readCount/" + ann.getUserId()));
        // Sending links the chat to Bob under userChats and lists Ann among the chat's users.
        assertEquals(true, read("userChats/" + bob.getUserId() + "/" + chat));
        assertEquals(true, read("chats/" + chat + "/users/" + ann.getUserId()));
        // lastMessage holds the key of the newest message, whose text is "again".
        assertEquals("again", read("chatMessages/" + chat + "/" + read("chats/" + chat + "/lastMessage") + "/message"));

        // A three-byte file in the cache stands as the picked picture.
        File picture = new File(activity.getCacheDir(), "pic.png");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ((MessageInput) activity.findViewById(R.id.input)).getChildAt(0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker's result is handed back with the file's Uri, as the system would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload finishes asynchronously, so await polls until the image appears as the sixth
        // message.
        await(() -> shown(activity) == 6);
        // The stored image message holds a URL on the local host instead of text.
        assertTrue(((String) message(chat, "type", "image").get("message")).startsWith("http://127.0.0.1"));
        assertEquals(6L, read("chats/" + chat + "/readCount/" + ann.getUserId()));
    }

    @Test
    public void tournamentChatPagesSelectsCopiesAndDeletes() {
        User bob = user("Bob Tour");
        String ann = user("Ann Tour").getUserId();
        String tour = "tchat" + System.nanoTime();
        // 25 messages, more than the 20 the screen loads first.
        messages(tour, bob.getUserId(), "msg ", 25);
        Intent intent = new Intent().putExtra("ID", tour).putExtra("NAME", "Cup");
        TournamentChatActivity activity = Robolectric.buildActivity(TournamentChatActivity.class, intent).setup().get();
        idle();
        assertEquals("Cup", activity.getTitle().toString());
        assertEquals(20, shown(activity));
        // Laying out the whole list makes the screen load the five older messages, giving 25.
        list(activity, R.id.messagesList);
        idle();
        assertEquals(25, shown(activity));

        send(activity, "thanks");
        // Tournament chats keep the read count under tournamentChat/.../readedCount; Ann's reaches
        // 26 after her own message.
        assertEquals(26L, read("tournamentChat/" + tour + "/readedCount/" + ann));
        // A long press starts selection and a plain click adds a second message; copy joins them
        // one per line, each as "sender: text (", in list order.
        row(activity, "msg 23").performLongClick();
        row(activity, "msg 24").performClick();
        shadowOf(activity).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String[] copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString().split("\n");
        // The first line is passed as the failure message so a mismatch shows what was copied.
        assertTrue(copied[0], copied[0].startsWith("Bob Tour: msg 23 ("));
        assertTrue(copied[1].startsWith("Bob Tour: msg 24 ("));

        row(activity, "msg 21").performLongClick();
        // With a selection open, back clears it instead of closing the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(activity.messagesAdapter.getSelectedMessages().isEmpty());
        // Ann's own "thanks" and Bob's "msg 22" are selected together before deleting.
        row(activity, "thanks").performLongClick();
        row(activity, "msg 22").performClick();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        idle();
        // Ann's message is replaced in storage by a placeholder sent by her, while Bob's msg 22
        // stays stored as text.
        assertEquals(ann, message(tour, "message", "This message was deleted").get("sender"));
        // Of 26 messages 25 remain shown: the placeholder stays in the list and Bob's msg 22 drops
        // out of this screen only.
        assertEquals(25, shown(activity));
        row(activity, "This message was deleted");
        assertEquals("text", message(tour, "message", "msg 22").get("type"));
    }

    @Test
    public void tournamentChatPushOpensTheReceiversScreen() {
        String pete = user("Pete Push").getUserId();
        String dora = user("Dora Push").getUserId();
        // A pair event id and a team event id derived from it.
        String pairs = "push" + System.nanoTime(), teams = pairs + "t";
        TournamentJobsTest.tournament(pairs, "Pair Tournament");
        TournamentJobsTest.tournament(teams, "Team Tournament");
        // Pete belongs to the team event as team7; Dora, signed in last, is the current user.
        write("/users/" + pete + "/tournaments/" + teams, "team7");
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // Dora, the director, taps a team member's image: her director screen, with his name.
        service.onMessageReceived(new RemoteMessage.Builder("/topics/" + teams).addData("tourId", teams).addData("messageId", "m1")
                .addData("sender", pete).addData("message", "http://127.0.0.1/p.png").addData("type", "image").build());
        idle();
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Image messages show as "name : Send an image" rather than the URL.
        assertEquals("Pete Push : Send an image", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // For the director the tap opens TeamDirectorActivity with the event id.
        assertEquals(TeamDirectorActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(teams, tap.getStringExtra("ID"));

        // Mia, a player of the pair event, taps the director's message: her pair's screen.
        String mia = user("Mia Push").getUserId();
        write("/users/" + mia + "/tournaments/" + pairs, "pair3");
        service.onMessageReceived(new RemoteMessage.Builder("/topics/" + pairs).addData("tourId", pairs).addData("messageId", "m2")
                .addData("sender", dora).addData("message", "Round 2 starts").addData("type", "text").build());
        idle();
        // The new notification replaces the earlier one: the manager still holds one.
        assertEquals(1, shadowOf(manager).size());
        notification = shadowOf(manager).getNotification(0);
        assertEquals("Cup " + pairs, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dora Push : Round 2 starts", notification.extras.getString(Notification.EXTRA_TEXT));
        tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PairActivity.class.getName(), tap.getComponent().getClassName());
        // PAIR_ID comes from Mia's entry under users/.../tournaments for the event.
        assertEquals("pair3", tap.getStringExtra("PAIR_ID"));
        assertEquals(pairs, tap.getStringExtra("ID"));

        // Before Mia taps, the director of another pair event writes: the tap opens that event.
        String other = pairs + "b";
        TournamentJobsTest.tournament(other, "Pair Tournament");
        write("/users/" + mia + "/tournaments/" + other, "pair5");
        service.onMessageReceived(new RemoteMessage.Builder("/topics/" + other).addData("tourId", other).addData("messageId", "m3")
                .addData("sender", dora).addData("message", "Table 2 please").addData("type", "text").build());
        idle();
        // The latest message, from the other event, again replaces the notification, and its tap
        // now carries that event and pair5.
        tap = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("pair5", tap.getStringExtra("PAIR_ID"));
        assertEquals(other, tap.getStringExtra("ID"));

        // A message about a deleted event shows nothing.
        service.onMessageReceived(new RemoteMessage.Builder("/topics/gone").addData("tourId", "gone" + pairs).addData("messageId", "m4")
                .addData("sender", dora).addData("message", "Bye").addData("type", "text").build());
        idle();
        // The earlier notification stays unchanged, so nothing new was posted.
        assertEquals("Dora Push : Table 2 please", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void chatWithARemovedAccountStillOpens() {
        User ann = user("Ann Gone");
        String chat = "gone" + System.nanoTime();
        // The sender id has no profile under /users.
        messages(chat, "removed" + System.nanoTime(), "old ", 2);
        Intent intent = new Intent().putExtra("ID", chat).putExtra("NAME", "Gone")
                .putExtra("USERS", new ArrayList<>(Arrays.asList(ann)));
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        idle();
        // Both messages still show although their sender's profile cannot be loaded.
        assertEquals(2, shown(activity));
    }

    @Test
    public void tournamentChatWithARemovedAccountStillOpens() {
        user("Ann Gone Tour");
        String tour = "tgone" + System.nanoTime();
        // Messages from a sender with no profile, in a tournament chat.
        messages(tour, "removed" + System.nanoTime(), "old ", 2);
        Intent intent = new Intent().putExtra("ID", tour).putExtra("NAME", "Cup");
        TournamentChatActivity activity = Robolectric.buildActivity(TournamentChatActivity.class, intent).setup().get();
        idle();
        assertEquals(2, shown(activity));
    }
}
