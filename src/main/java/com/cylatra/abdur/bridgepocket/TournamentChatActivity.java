package com.cylatra.abdur.bridgepocket;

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
 * Chat for one tournament. Messages live under chatMessages/<tourId>, and the user's read count is
 * stored under tournamentChat/<tourId>/readedCount/<uid>. Unread messages are loaded first under
 * an "Unread Messages" header, and older history follows in pages of 20.
 */
public class TournamentChatActivity extends AppCompatActivity implements
        MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnLoadMoreListener,
        MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageInput.TypingListener,
        DateFormatter.Formatter {

    /**
     * onActivityResult matches this request code against the image picker's result.
     */
    private final int REQUEST_IMAGE = 0;

    private DatabaseReference databaseReference;
    private FirebaseAuth auth;

    protected ImageLoader imageLoader;
    protected MessagesListAdapter<Message> messagesAdapter;

    private String tourId, userId;

    private int selectionCount;
    private Date unreadDate;
    private ProgressDialog progressDialog;
    private Menu menu;

    private MessagesList messagesListView;
    private List<Message> messageList = new ArrayList<>();
    /**
     * messageCount is the number of messages in the chat and messageReadCount how many this user
     * has seen; their difference is the unread count. The 20 is replaced once the count listener
     * fires.
     */
    private int messageCount = 20, messageReadCount;
    private ValueEventListener listenerCountMessage;
    /**
     * Each sender keeps one colour for the life of this activity.
     */
    private Map<String, Integer> colorMap = new HashMap<>();
    /**
     * This gives the custom text view holders the message list and the activity.
     */
    private Map<String, Object> payloadMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_chat);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        tourId = getIntent().getStringExtra("ID");
        setTitle(getIntent().getStringExtra("NAME"));
        userId = auth.getUid();

        setViews();
    }

    private void setViews() {
        messagesListView = findViewById(R.id.messagesList);

        MessageInput input = findViewById(R.id.input);
        input.setInputListener(this);
        input.setTypingListener(this);
        input.setAttachmentsListener(this);

        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                Glide.with(TournamentChatActivity.this).load(url).into(imageView);

                // The viewer takes an array, so the single URL is wrapped in one.
                String[] image = {url};
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new StfalconImageViewer.Builder<>(
                                TournamentChatActivity.this,
                                image,
                                new com.stfalcon.imageviewer.loader.ImageLoader<String>() {
                                    @Override
                                    public void loadImage(ImageView imageView, String image) {
                                        Glide.with(TournamentChatActivity.this).load(image).into(imageView);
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
        // Both counts go up together so the user's own message is never counted as unread. For
        // example, with 30 sent and 30 read, both become 31; the count listener then sees 31
        // children, the stored read count is 31, and nothing unread is loaded.
        messageReadCount = ++messageCount;
        databaseReference.child("tournamentChat").child(tourId).child("readedCount").child(userId).setValue(messageCount);

        // The push key becomes the message id in both the database and the adapter.
        String id = databaseReference.child("chatMessages").child(tourId).push().getKey();

        Map<String, Object> messageValues = new HashMap<>();
        messageValues.put("sender", userId);
        messageValues.put("timeMillis", new Date().getTime());
        messageValues.put("message", input.toString());
        messageValues.put("type", "text");
        databaseReference.child("chatMessages").child(tourId).child(id).updateChildren(messageValues);

        MessageAuthor author = new MessageAuthor(userId, "", null, true);

        Message message = new Message(id, author, input.toString(), new Date());
        // The message is shown right away without waiting for the write to finish.
        messageList.add(0, message);
        messagesAdapter.addToStart(message, true);
        return true;
    }

    @Override
    public void onAddAttachments() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    private void initAdapter() {
        payloadMap.put("MESSAGE_LIST", messageList);
        payloadMap.put("CONTEXT", TournamentChatActivity.this);

        MessageHolders messageHolders = new MessageHolders();
        messageHolders.setIncomingTextConfig(IncomingTextViewHolder.class, R.layout.list_incoming_text, payloadMap);
        messageHolders.setIncomingImageConfig(IncomingImageViewHolder.class, R.layout.list_incoming_image);
        messageHolders.setOutcomingTextConfig(OutcomingTextViewHolder.class, R.layout.list_outcoming_text, payloadMap);

        // Passing userId as the sender id lets the adapter tell outgoing messages from incoming
        // ones.
        messagesAdapter = new MessagesListAdapter<>(userId, messageHolders, imageLoader);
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
     * This is a persistent listener: each change to the chat reloads the count, rereads the read
     * count and then calls onLoadMore. It is added in onResume and removed in onPause.
     */
    private void loadMessagesCount() {
        listenerCountMessage = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                messageCount = (int) dataSnapshot.getChildrenCount();
                loadUserReadCount();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.w("LOAD MESSAGES", "Unable to read message count.", databaseError.toException());
                Toast.makeText(TournamentChatActivity.this, "Unable to load messages", Toast.LENGTH_SHORT).show();
            }
        };

        databaseReference.child("chatMessages").child(tourId).addValueEventListener(listenerCountMessage);
    }

    private void loadUserReadCount() {
        databaseReference.child("tournamentChat").child(tourId).child("readedCount").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // With no stored read count, everything counts as read, so the latest page loads
                // with no unread header.
                if (dataSnapshot.getValue() != null)
                    messageReadCount = Integer.parseInt(dataSnapshot.getValue().toString());
                else
                    messageReadCount = messageCount;

                onLoadMore(0, messageList.size());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void loadUnreadMessages() {
        // limitToLast(count) fetches only the unread tail. For example, with 50 messages and 45
        // read, the last 5 are fetched.
        int count = messageCount - messageReadCount;
        databaseReference.child("chatMessages").child(tourId).orderByChild("timeMillis").limitToLast(count).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // "first" marks that these messages are filling an empty list, in which case the
                // oldest unread message sets unreadDate.
                boolean first = false;

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // An earlier read still in flight may have added it already.
                    if (isLoaded(data.getKey()))
                        continue;
                    MessageAuthor author = new MessageAuthor(data.child("sender").getValue().toString(), "", null, true);
                    Date date = new Date();
                    date.setTime(Long.parseLong(data.child("timeMillis").getValue().toString()));
                    Message message = new Message(data.getKey(), author, data.child("message").getValue().toString(), date);

                    if (data.child("type").getValue().toString().equals("image") && !message.getText().equals("This message was deleted"))
                        message.setImage(new Message.Image(message.getText()));

                    if (colorMap.containsKey(author.getId()))
                        message.setUserColor(colorMap.get(author.getId()));
                    else {
                        int color = generateRandomColour();
                        message.setUserColor(color);
                        colorMap.put(author.getId(), color);
                    }

                    loadUser(message);

                    // Results arrive oldest first, so inserting at index 0 keeps messageList
                    // newest first, matching the adapter order.
                    messageList.add(0, message);
                    if (messageList.size() == 1) {
                        unreadDate = message.getCreatedAt();
                        first = true;
                    }
                    messagesAdapter.addToStart(message, false);
                }

                // The view scrolls to the oldest unread message on first load, or when it is
                // already at the newest end.
                if (first || messagesListView.getLayoutManager().computeVerticalScrollOffset(new RecyclerView.State()) == 0)
                    messagesListView.getLayoutManager().scrollToPosition(count - 1);

                // All unread messages are now marked read, both locally and in the database.
                messageReadCount = messageCount;

                databaseReference.child("tournamentChat").child(tourId).child("readedCount").child(userId).setValue(messageCount);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private boolean isLoaded(String messageId) {
        for (Message message : messageList) {
            if (message.getId().equals(messageId))
                return true;
        }
        return false;
    }

    private void loadUser(final Message message) {
        databaseReference.child("users").child(message.getUser().getId()).child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The sender's name arrives later, so the whole list is redrawn once for each
                // reply.
                if (dataSnapshot.getValue() != null) {
                    message.getUser().setName(dataSnapshot.getValue().toString());
                    messagesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        Log.i("TAG", "onLoadMore: " + page + " " + totalItemsCount);
        // Unread messages take priority over paging through history; paging stops once every
        // message is loaded.
        if (messageCount - messageReadCount > 0)
            loadUnreadMessages();
        else if (messageList.size() < messageCount)
            loadMessages();
    }

    protected void loadMessages() {
        Query messageQuery;
        // The first page is the newest 20 messages.
        if (messageList.isEmpty())
            messageQuery = databaseReference.child("chatMessages").child(tourId).orderByChild("timeMillis").limitToLast(20);
        else {
            Message message = messageList.get(messageList.size() - 1);
            // endAt with (timeMillis, key) is inclusive, so the oldest message already shown comes
            // back as the last result and is dropped below. Each later page therefore adds at most
            // 19 messages.
            messageQuery = databaseReference.child("chatMessages").child(tourId).orderByChild("timeMillis").endAt(message.getCreatedAt().getTime(), message.getId()).limitToLast(20);
        }

        messageQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<Message> oldMsgList = new ArrayList<>();

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    MessageAuthor author = new MessageAuthor(data.child("sender").getValue().toString(), "", null, true);
                    Date date = new Date();
                    date.setTime(Long.parseLong(data.child("timeMillis").getValue().toString()));
                    Message message = new Message(data.getKey(), author, data.child("message").getValue().toString(), date);

                    if (data.child("type").getValue().toString().equals("image") && !message.getText().equals("This message was deleted"))
                        message.setImage(new Message.Image(message.getText()));

                    if (colorMap.containsKey(author.getId()))
                        message.setUserColor(colorMap.get(author.getId()));
                    else {
                        int color = generateRandomColour();
                        message.setUserColor(color);
                        colorMap.put(author.getId(), color);
                    }

                    loadUser(message);

                    oldMsgList.add(message);
                }

                // The query returns oldest first; reversing it gives newest first, matching
                // messageList and addToEnd.
                Collections.reverse(oldMsgList);

                // This drops the message repeated by the inclusive endAt.
                if (!messageList.isEmpty())
                    oldMsgList.remove(0);

                messageList.addAll(oldMsgList);
                messagesAdapter.addToEnd(oldMsgList, false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("UPLOAD IMAGE", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        // The dialog is shown before the result is checked; each failure branch below dismisses
        // it.
        progressDialog = new ProgressDialog(TournamentChatActivity.this);
        progressDialog.setMessage("Uploading Image");
        progressDialog.setCancelable(false);
        progressDialog.show();

        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    final Uri uri = data.getData();
                    Log.d("UPLOADING", "Uri: " + uri.toString());

                    // The key is reserved before uploading so the storage path and the message
                    // node share one id.
                    String id = databaseReference.child("chatMessages").child(tourId).push().getKey();

                    StorageReference storageRef = FirebaseStorage.getInstance().getReference(userId).child(id).child(uri.getLastPathSegment());
                    putImageInStorage(storageRef, uri, id);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(TournamentChatActivity.this, "Upload Failed", Toast.LENGTH_SHORT).show();
                    Log.w("WRITE FAILED", "Unable to write message to database.");
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(TournamentChatActivity.this, "Upload Failed", Toast.LENGTH_SHORT).show();
                Log.w("UPLOAD FAILED", "result code != RESULT_OK");
            }
        }
    }

    private void putImageInStorage(StorageReference storageReference, Uri uri, String id) {
        // Listeners registered with an Activity are removed when that activity stops.
        storageReference.putFile(uri).addOnCompleteListener(TournamentChatActivity.this, new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if (task.isSuccessful()) {
                    // The download URL is stored as the message text with type "image"; the
                    // loaders turn it back into a Message.Image.
                    task.getResult().getMetadata().getReference().getDownloadUrl().addOnCompleteListener(TournamentChatActivity.this, new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                String downloadUrl = task.getResult().toString();
                                Map<String, Object> messageValues = new HashMap<>();
                                messageValues.put("sender", userId);
                                messageValues.put("timeMillis", new Date().getTime());
                                messageValues.put("message", downloadUrl);
                                messageValues.put("type", "image");
                                // Nothing is added to the adapter here. The count listener sees
                                // the new child with the read count unchanged, so the message
                                // comes in through loadUnreadMessages.
                                databaseReference.child("chatMessages").child(tourId).child(id).updateChildren(messageValues);
                                progressDialog.dismiss();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(TournamentChatActivity.this, "Upload Failed", Toast.LENGTH_SHORT).show();
                                Log.w("WRITE FAILED", "Unable to write message to database.");
                            }
                        }
                    });
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(TournamentChatActivity.this, "Upload Failed", Toast.LENGTH_SHORT).show();
                    Log.w("UPLOAD IMAGE FAILED", "Image upload task was not successful.", task.getException());
                }
            }
        });
    }

    /**
     * The user's own messages are soft-deleted: the text is replaced with the marker both in the
     * database and locally, and the marker also stops them loading as images. Other people's
     * messages are only removed from the local adapter.
     */
    private void deleteSelectedMessages() {

        for (Message message : messagesAdapter.getSelectedMessages()) {
            if (message.getUser().getId().equals(userId)) {
                databaseReference.child("chatMessages").child(tourId).child(message.getId()).child("message").setValue("This message was deleted");
                message.setText("This message was deleted");
                messagesAdapter.update(message);
            } else {
                messagesAdapter.delete(message);
            }
        }
        messagesAdapter.unselectAllItems();
    }

    @Override
    public void onSelectionChanged(int count) {
        this.selectionCount = count;
        // Delete and copy are shown only while at least one message is selected.
        menu.findItem(R.id.action_delete).setVisible(count > 0);
        menu.findItem(R.id.action_copy).setVisible(count > 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu has to be assigned before onSelectionChanged below uses it.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.toolbar_chat, menu);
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
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first clears any selection and only closes the screen once nothing is selected.
        if (selectionCount == 0) {
            super.onBackPressed();
        } else {
            messagesAdapter.unselectAllItems();
        }
    }

    @Override
    public String format(Date date) {
        // Dates equal to or later than unreadDate get the "Unread Messages" header; all others get
        // Today, Yesterday or the full date.
        if (!date.equals(unreadDate) && (unreadDate == null || !date.after(unreadDate))) {
            if (DateFormatter.isToday(date)) {
                return "Today";
            } else if (DateFormatter.isYesterday(date)) {
                return "Yesterday";
            } else {
                return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
            }
        } else {
            return "Unread Messages";
        }
    }

    private MessagesListAdapter.Formatter<Message> getMessageStringFormatter() {
        return new MessagesListAdapter.Formatter<Message>() {
            @Override
            public String format(Message message) {
                String createdAt = new SimpleDateFormat("MMM d, EEE 'at' h:mm a",
                        Locale.getDefault()).format(message.getCreatedAt());

                String text = message.getText();
                if (text == null) text = "[attachment]";

                return String.format(Locale.getDefault(), "%s: %s (%s)",
                        message.getUser().getName(), text, createdAt);
            }
        };
    }

    /**
     * Each channel falls in 50..199 (nextInt(150) gives 0..149, plus 50), and alpha is fully
     * opaque.
     */
    public final int generateRandomColour() {
        final Random random = new Random();
        final int range = 150;
        final int offset = 50;
        return Color.argb(255, random.nextInt(range) + offset, random.nextInt(range) + offset, random.nextInt(range) + offset);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count listener is registered on each resume and removed in onPause, so it is never
        // attached twice.
        loadMessagesCount();
    }

    @Override
    protected void onPause() {
        if (listenerCountMessage != null)
            databaseReference.child("chatMessages").child(tourId).removeEventListener(listenerCountMessage);
        super.onPause();
    }
}
