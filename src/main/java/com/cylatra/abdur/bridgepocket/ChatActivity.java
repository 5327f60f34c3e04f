/*
 * Shows one chat conversation stored in Firebase Realtime Database, using ChatKit views for the
 * message list and the input box. On resume, a value listener on the chat's message node keeps
 * messageCount current. Each change re-reads this user's stored read count and calls onLoadMore,
 * which fetches either the unread tail or the next page of older messages. messageList mirrors the
 * adapter, with the newest message at index 0 and the oldest at the end, and the two are always
 * extended together. Text messages are written straight to the database; images go to Firebase
 * Storage first and become a message only once their download URL is known.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.cylatra.abdur.bridgepocket.adapter.IncomingImageViewHolder;
import com.cylatra.abdur.bridgepocket.adapter.IncomingTextViewHolder;
import com.cylatra.abdur.bridgepocket.adapter.OutcomingTextViewHolder;
import com.cylatra.abdur.bridgepocket.object.Message;
import com.cylatra.abdur.bridgepocket.object.MessageAuthor;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Acts as its own listener for ChatKit selection, paging, text input, attachment and typing
 * events, and also supplies the date header text.
 */
public class ChatActivity extends AppCompatActivity
        implements MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnLoadMoreListener,
        MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageInput.TypingListener,
        DateFormatter.Formatter {

    /**
     * Request code sent with the image picker intent and checked again in onActivityResult.
     */
    private final int REQUEST_IMAGE = 0;
    private String chatId;
    private String userId;
    private MessagesList messagesListView;
    /**
     * Local copy of the loaded messages, newest first. isLoaded and loadMessages rely on this
     * order, and the same list object reaches the view holders through payloadMap.
     */
    private List<Message> messageList = new ArrayList<>();
    protected MessagesListAdapter<Message> messagesAdapter;
    protected ImageLoader imageLoader;
    private DatabaseReference databaseReference;
    private FirebaseAuth auth;
    private int selectionCount;
    private Menu menu;
    private ArrayList<? extends IUser> users;
    /**
     * Total number of messages in the chat. The starting 20 is replaced as soon as the count
     * listener delivers its first snapshot.
     */
    private int messageCount = 20;
    /**
     * How many messages this user has seen, as stored under chats/{chatId}/readCount/{userId}.
     * messageCount minus this value is the unread count.
     */
    private int messageReadCount;
    /**
     * Creation time of the oldest unread message. It is set only when the unread batch fills an
     * empty list, and format labels this date and every later one as unread.
     */
    private Date unreadDate;
    /**
     * Kept so that onPause can detach the exact listener that onResume attached.
     */
    private ValueEventListener listenerCountMessage;
    /**
     * Colour per sender, picked at random once and reused for that sender's later messages while
     * this activity instance lives.
     */
    private Map<String, Integer> colorMap = new HashMap<>();
    private Map<String, Object> payloadMap = new HashMap<>();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The up arrow shown here is handled as finish() in onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();
        // The ID, NAME and USERS extras come from the starting intent, and chatId keys every
        // database path below.
        chatId = getIntent().getStringExtra("ID");
        this.setTitle(getIntent().getStringExtra("NAME"));
        users = getIntent().getParcelableArrayListExtra("USERS");
        // The signed-in user's ID is the sender on every write and the key of this user's read
        // count.
        userId = auth.getUid();
        setViews();
    }

    private void setViews() {
        messagesListView = findViewById(R.id.messagesList);
        MessageInput messageInput = findViewById(R.id.input);
        messageInput.setInputListener(this);
        messageInput.setTypingListener(this);
        messageInput.setAttachmentsListener(this);
        // Loads each message image with Glide and sets a tap handler that opens that single URL in
        // a full-screen viewer.
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                Glide.with(ChatActivity.this).load(url).into(imageView);
                String[] image = {url};
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new StfalconImageViewer.Builder<>(ChatActivity.this, image,
                                new com.stfalcon.imageviewer.loader.ImageLoader<String>() {
                                    @Override
                                    public void loadImage(ImageView imageView, String url) {
                                        Glide.with(ChatActivity.this).load(url).into(imageView);
                                    }
                                })
                                .show();
                    }
                });
            }
        };
        initAdapter();
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // The sent message counts as read before it is written. When the count listener then fires
        // for it, messageCount equals messageReadCount, so onLoadMore does not fetch it again. For
        // example, 20 read of 20 becomes 21 read of 21.
        messageReadCount = ++messageCount;
        databaseReference.child("chats").child(chatId).child("readCount")
                .child(userId).setValue(messageCount);
        // push() creates the key locally, so one key names the message node, the lastMessage
        // pointer and the local Message object.
        String messageKey = databaseReference.child("chatMessages").child(chatId)
                .push().getKey();
        Map<String, Object> message = new HashMap<>();
        message.put("sender", userId);
        message.put("timeMillis", new Date().getTime());
        message.put("message", input.toString());
        message.put("type", "text");
        databaseReference.child("chatMessages").child(chatId).child(messageKey)
                .setValue(message);
        // lastMessage holds the key of the newest text message sent from this screen.
        databaseReference.child("chats").child(chatId)
                .child("lastMessage").setValue(messageKey);
        MessageAuthor sender = new MessageAuthor(userId, "", null, true);
        Message inputMessage = new Message(messageKey, sender, input.toString(), new Date());
        // The local copy goes to index 0 of both the list and the adapter, keeping newest-first
        // order.
        messageList.add(0, inputMessage);
        messagesAdapter.addToStart(inputMessage, true);
        // Marks the chat as belonging to every participant passed in the intent, on both the
        // per-user index and the chat's own users node.
        for (IUser user : users) {
            databaseReference.child("userChats").child(user.getId())
                    .child(chatId).setValue(true);
            databaseReference.child("chats").child(chatId).child("users")
                    .child(user.getId()).setValue(true);
        }
        // Returning true tells MessageInput that the text was accepted.
        return true;
    }

    @Override
    public void onAddAttachments() {
        // Opens the system document picker for any openable image; the result returns to
        // onActivityResult under REQUEST_IMAGE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    private void initAdapter() {
        // The incoming and outgoing text holders receive this map, which gives them the live
        // message list and this activity.
        payloadMap.put("MESSAGE_LIST", messageList);
        payloadMap.put("CONTEXT", this);
        MessageHolders holders = new MessageHolders();
        holders.setIncomingTextConfig(IncomingTextViewHolder.class,
                R.layout.list_incoming_text, payloadMap);
        // The incoming image holder is configured without the payload map.
        holders.setIncomingImageConfig(IncomingImageViewHolder.class,
                R.layout.list_incoming_image);
        holders.setOutcomingTextConfig(OutcomingTextViewHolder.class,
                R.layout.list_outcoming_text, payloadMap);
        // userId is the sender ID that ChatKit compares against to place each message on the
        // outgoing or incoming side.
        messagesAdapter = new MessagesListAdapter<>(userId, holders, imageLoader);
        // Selection drives the delete and copy menu items, paging calls onLoadMore, and date
        // headers come from format below.
        messagesAdapter.enableSelectionMode(this);
        messagesAdapter.setLoadMoreListener(this);
        messagesAdapter.setDateHeadersFormatter(this);
        messagesListView.setAdapter(messagesAdapter);
    }

    @Override
    public void onStartTyping() {
        Log.v("Typing listener", "Start typing");
    }

    @Override
    public void onStopTyping() {
        Log.v("Typing listener", "Stop typing");
    }

    /**
     * Attaches a persistent listener to the chat's messages. It fires once with the current data
     * and then on every change, including messages this user sends, and each firing re-reads the
     * read count.
     */
    private void loadMessagesCount() {
        listenerCountMessage = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The number of children under chatMessages/{chatId} is the total message count.
                messageCount = (int) dataSnapshot.getChildrenCount();
                loadUserReadCount();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On failure the counts stay as they were and nothing new is loaded.
                Log.w("LOAD MESSAGES", "Unable to read message count.", databaseError.toException());
                Toast.makeText(ChatActivity.this, "Unable to load messages", Toast.LENGTH_SHORT).show();
            }
        };
        databaseReference.child("chatMessages").child(chatId)
                .addValueEventListener(listenerCountMessage);
    }

    /**
     * Reads this user's stored read count once, then hands control to onLoadMore to decide what to
     * fetch.
     */
    private void loadUserReadCount() {
        databaseReference.child("chats").child(chatId).child("readCount")
                .child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    messageReadCount = Integer.parseInt(dataSnapshot.getValue().toString());
                } else {
                    // With no stored count, everything counts as read, so the unread count is zero
                    // and onLoadMore pages normal history instead.
                    messageReadCount = messageCount;
                }
                // Page 0 and the list size are passed only to fit onLoadMore's signature;
                // onLoadMore uses them for nothing but its log line.
                onLoadMore(0, messageList.size());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Fetches the newest unreadCount messages ordered by timeMillis and prepends them. For
     * example, with 30 messages and 25 read, the last 5 arrive in ascending time order and each
     * goes to index 0, so the newest ends up first.
     */
    private void loadUnreadMessages() {
        int unreadCount = messageCount - messageReadCount;
        databaseReference.child("chatMessages").child(chatId)
                .orderByChild("timeMillis").limitToLast(unreadCount)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Set when these unread messages are the first entries in the list, so the
                        // view moves to them.
                        boolean shouldScrollAfterGettingUnreadMessage = false;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            // An earlier read still in flight may have added it already.
                            if (isLoaded(snapshot.getKey())) {
                                continue;
                            }
                            // Each entry is read as having sender, timeMillis, message and type
                            // children.
                            MessageAuthor author = new MessageAuthor(snapshot.child("sender")
                                    .getValue().toString(), "", null, true);
                            Date date = new Date();
                            date.setTime(Long.parseLong(snapshot.child("timeMillis")
                                    .getValue().toString()));
                            Message message = new Message(snapshot.getKey(),
                                    author, snapshot.child("message").getValue().toString(),
                                    date);
                            // Image entries keep their URL in the message field. A deleted image
                            // holds the deletion text instead, so it is shown as plain text.
                            if (snapshot.child("type").getValue().toString()
                                    .equals("image") &&
                                    !message.getText().equals("This message was deleted")) {
                                message.setImage(new Message.Image(message.getText()));
                            }
                            if (colorMap.containsKey(author.getId())) {
                                message.setUserColor(colorMap.get(author.getId()));
                            } else {
                                int colour = generateRandomColour();
                                message.setUserColor(colour);
                                colorMap.put(author.getId(), colour);
                            }
                            // The sender's name is filled in asynchronously, and loadUser
                            // refreshes the adapter when the name arrives.
                            loadUser(message);
                            messageList.add(0, message);
                            // This is true only when the list was empty before this batch, so
                            // unreadDate marks the oldest unread message on a fresh view.
                            if (messageList.size() == 1) {
                                unreadDate = message.getCreatedAt();
                                shouldScrollAfterGettingUnreadMessage = true;
                            }
                            messagesAdapter.addToStart(message, false);
                        }

                        // Scrolls when the list started empty or the view is still at offset 0.
                        // Because index 0 is the newest message, position unreadCount - 1 is the
                        // oldest message of this batch.
                        if (shouldScrollAfterGettingUnreadMessage || messagesListView.getLayoutManager()
                                .computeVerticalScrollOffset(new RecyclerView.State()) == 0) {
                            messagesListView.getLayoutManager().scrollToPosition(unreadCount - 1);
                        }

                        // Everything fetched now counts as read, and the new total is saved so the
                        // next visit starts from here.
                        messageReadCount = messageCount;
                        databaseReference.child("chats").child(chatId).child("readCount")
                                .child(userId).setValue(messageCount);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Linear scan of the local list by message ID, used to skip entries that are already present.
     */
    private boolean isLoaded(String messageId) {
        for (Message message : messageList) {
            if (message.getId().equals(messageId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads users/{id}/name once and stores it on the message's author. A missing name leaves the
     * empty name set at construction.
     */
    private void loadUser(Message message) {
        databaseReference.child("users").child(message.getUser().getId())
                .child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    message.getUser().setName(dataSnapshot.getValue().toString());
                    // Refreshes the whole list, because this author's name may appear on any row.
                    messagesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Called by the adapter when the user scrolls toward older messages, and by loadUserReadCount
     * after each count change. Unread messages take priority; otherwise older history is paged
     * only while fewer messages are held than exist.
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        Log.i("TAG", "onLoadMore: " + page + " " + totalItemsCount);
        // For example, with messageCount 45, messageReadCount 45 and 20 loaded, unread is 0 and 20
        // < 45, so loadMessages runs.
        int unreadCount = messageCount - messageReadCount;
        if (unreadCount > 0) {
            loadUnreadMessages();
        } else if (messageList.size() < messageCount) {
            loadMessages();
        }
    }

    /**
     * Pages through history 20 messages at a time by timeMillis. An empty list starts from the
     * newest 20; otherwise the query ends at the oldest loaded message, with its key breaking ties
     * between equal timestamps.
     */
    protected void loadMessages() {
        Query query;
        if (messageList.isEmpty()) {
            query = databaseReference.child("chatMessages").child(chatId).
                    orderByChild("timeMillis").limitToLast(20);
        } else {
            // This is the oldest loaded message, since the list is ordered newest first.
            Message lastMessage = messageList.get(messageList.size() - 1);
            query = databaseReference.child("chatMessages").child(chatId).
                    orderByChild("timeMillis").endAt(lastMessage.getCreatedAt().getTime(),
                            lastMessage.getId()).limitToLast(20);
        }
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<Message> nextMessageList = new ArrayList<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    MessageAuthor author = new MessageAuthor(snapshot.child("sender")
                            .getValue().toString(), "", null, true);
                    Date date = new Date();
                    date.setTime(Long.parseLong(snapshot.child("timeMillis")
                            .getValue().toString()));
                    Message message = new Message(snapshot.getKey(),
                            author, snapshot.child("message").getValue().toString(),
                            date);
                    if (snapshot.child("type").getValue().toString()
                            .equals("image") &&
                            !message.getText().equals("This message was deleted")) {
                        message.setImage(new Message.Image(message.getText()));
                    }
                    if (colorMap.containsKey(author.getId())) {
                        message.setUserColor(colorMap.get(author.getId()));
                    } else {
                        int colour = generateRandomColour();
                        message.setUserColor(colour);
                        colorMap.put(author.getId(), colour);
                    }
                    loadUser(message);
                    nextMessageList.add(message);
                }
                // Query results come oldest first; reversing them gives the newest-first order
                // that the list and addToEnd expect.
                Collections.reverse(nextMessageList);
                // endAt is inclusive, so the first entry repeats the oldest message already loaded
                if (!messageList.isEmpty()) {
                    // For example, with 45 messages and 20 loaded, the page returns 20 entries and
                    // 19 new ones remain after this removal.
                    nextMessageList.remove(0);
                }
                // The list and the adapter receive the same batch, so their positions stay
                // aligned.
                messageList.addAll(nextMessageList);
                messagesAdapter.addToEnd(nextMessageList, false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Handles the picker result. A chosen image is uploaded under a freshly pushed message key; a
     * cancelled or empty result closes the dialog and shows an error toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d("UPLOAD IMAGE", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // The dialog is shown before the checks. Each failure branch below and each completion
        // path in putImageInStorage dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading Image");
        progressDialog.setCancelable(false);
        progressDialog.show();

        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    final Uri uri = data.getData();
                    Log.d("UPLOADING", "Uri: " + uri.toString());

                    // The message key is reserved before the upload so the storage path and the
                    // later database entry share it.
                    String messageId = databaseReference.child("chatMessages").child(chatId).push().getKey();
                    // The storage path is {userId}/{messageId}/{last segment of the picked URI}.
                    StorageReference storageReference = FirebaseStorage.getInstance().getReference(userId).child(messageId).child(uri.getLastPathSegment());

                    putImageInStorage(storageReference, uri, messageId);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Upload Failed", Toast.LENGTH_SHORT).show();
                    Log.w("WRITE FAILED", "Unable to write message to database.");
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, "Upload Failed", Toast.LENGTH_SHORT).show();
                Log.w("UPLOAD FAILED", "result code != RESULT_OK");
            }
        }
    }

    /**
     * Two chained asynchronous steps: upload the file, then request its download URL. Only when
     * both succeed is the message written, with the URL as its text and type image. Both callbacks
     * are bound to this activity's lifecycle.
     */
    private void putImageInStorage(StorageReference storageReference, Uri uri, final String msgId) {
        storageReference.putFile(uri).addOnCompleteListener(ChatActivity.this,
                new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                        if (task.isSuccessful()) {
                            task.getResult().getMetadata().getReference().getDownloadUrl()
                                    .addOnCompleteListener(ChatActivity.this, new OnCompleteListener<Uri>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Uri> task) {
                                            if (task.isSuccessful()) {
                                                Map<String, Object> message = new HashMap<>();
                                                message.put("sender", userId);
                                                message.put("timeMillis", new Date().getTime());
                                                message.put("message", task.getResult().toString());
                                                message.put("type", "image");
                                                // updateChildren writes into the key reserved
                                                // earlier. readCount is not raised here, so the
                                                // count listener treats the new entry as unread and
                                                // loadUnreadMessages adds it to the list.
                                                databaseReference.child("chatMessages").child(chatId)
                                                        .child(msgId).updateChildren(message);
                                                progressDialog.dismiss();
                                            } else {
                                                progressDialog.dismiss();
                                                Toast.makeText(ChatActivity.this, "Upload Failed", Toast.LENGTH_SHORT).show();
                                                Log.w("WRITE FAILED", "Unable to write message to database.");
                                            }
                                        }
                                    });
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(ChatActivity.this, "Upload Failed", Toast.LENGTH_SHORT).show();
                            Log.w("UPLOAD IMAGE FAILED", "Image upload task was not successful.",
                                    task.getException());
                        }
                    }
                });
    }

    /**
     * Own messages are soft-deleted: their database text becomes the deletion text for every
     * reader, and the row is updated in place. Other people's messages are only removed from the
     * adapter, and their database entries are left as they are.
     */
    private void deleteSelectedMessages() {
        for (Message message : messagesAdapter.getSelectedMessages()) {
            if (message.getUser().getId().equals(userId)) {
                databaseReference.child("chatMessages").child(chatId).child(message.getId())
                        .child("message").setValue("This message was deleted");
                message.setText("This message was deleted");
                messagesAdapter.update(message);
            } else {
                messagesAdapter.delete(message);
            }
        }
        messagesAdapter.unselectAllItems();
    }

    /**
     * selectionCount is also read by onBackPressed. The delete and copy items are visible only
     * while at least one message is selected.
     */
    @Override
    public void onSelectionChanged(int count) {
        this.selectionCount = count;
        menu.findItem(R.id.action_delete).setVisible(count > 0);
        menu.findItem(R.id.action_copy).setVisible(count > 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This menu reference is what onSelectionChanged uses to show and hide the selection
        // items.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.toolbar_chat, menu);
        // Hides the selection actions at the start, since nothing is selected yet.
        onSelectionChanged(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete:
                deleteSelectedMessages();
                break;
            case R.id.action_copy:
                messagesAdapter.copySelectedMessagesText(this, getMessageStringFormatter(), true);
                Toast.makeText(this, "Message copied", Toast.LENGTH_SHORT).show();
                break;
        }
        // Returns true for every item, including items not matched above.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back clears an active selection first and leaves the screen only when nothing is
        // selected.
        if (selectionCount == 0) {
            super.onBackPressed();
        } else {
            messagesAdapter.unselectAllItems();
        }
    }

    /**
     * Date header text: the unread date and anything after it read Unread Messages, then Today,
     * Yesterday, or a day-month-year string. equals with a null unreadDate is false, so with no
     * unread batch only the date branches apply.
     */
    @Override
    public String format(Date date) {
        if (date.equals(unreadDate) || (unreadDate != null && date.after(unreadDate))) {
            return "Unread Messages";
        } else if (DateFormatter.isToday(date)) {
            return "Today";
        } else if (DateFormatter.isYesterday(date)) {
            return "Yesterday";
        } else {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }

    /**
     * Builds one line per copied message, containing the sender's name, the text and the send time
     * in the device locale.
     */
    private MessagesListAdapter.Formatter<Message> getMessageStringFormatter() {
        return new MessagesListAdapter.Formatter<Message>() {
            @Override
            public String format(Message message) {
                String createdAt = new SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault())
                        .format(message.getCreatedAt());

                String text = message.getText();
                if (text == null) text = "[attachment]";

                return String.format(Locale.getDefault(), "%s: %s (%s)",
                        message.getUser().getName(), text, createdAt);
            }
        };
    }

    /**
     * Each channel falls between 50 and 199, because nextInt(150) yields 0 to 149. This keeps the
     * fully opaque colours away from both black and white.
     */
    public final int generateRandomColour() {
        Random random = new Random();
        return Color.argb(255, random.nextInt(150) + 50, random.nextInt(150) + 50,
                random.nextInt(150) + 50);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count listener is attached on every resume. Because it fires at once with current
        // data, it also triggers the first load.
        loadMessagesCount();
    }

    @Override
    protected void onPause() {
        // Detaching stops counts and loads from running while the screen is not in front; onResume
        // then adds a fresh listener.
        if (listenerCountMessage != null) {
            databaseReference.child("chatMessages").child(chatId).removeEventListener(listenerCountMessage);
        }
        super.onPause();
    }
}
