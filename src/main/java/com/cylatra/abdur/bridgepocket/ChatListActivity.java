package com.cylatra.abdur.bridgepocket;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.object.ChatDialog;
import com.cylatra.abdur.bridgepocket.object.Message;
import com.cylatra.abdur.bridgepocket.object.MessageAuthor;
import com.cylatra.abdur.bridgepocket.object.User;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the signed-in user's chats. Each chat is filled in by a chain of listeners: message count,
 * then the chat node, then the last message and the other members.
 */
public class ChatListActivity extends AppCompatActivity implements View.OnClickListener{
    private DatabaseReference databaseReference;
    private DialogsListAdapter<IDialog<IMessage>> adapter;
    private FloatingActionButton fab;

    private List<IDialog<IMessage>> dialogs = new ArrayList<>();

    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        userId = FirebaseAuth.getInstance().getUid();

        setViews();
        loadUserChats();
    }

    private void setViews(){
        DialogsList dialogsList = findViewById(R.id.dialogsList);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        ImageLoader imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                // A null URL shows the default account icon instead of calling Glide.
                if(url == null){
                    imageView.setImageResource(R.drawable.ic_baseline_account_circle_24);
                }else{
                    Glide.with(ChatListActivity.this).load(url).into(imageView);
                }
            }
        };

        adapter = new DialogsListAdapter<>(imageLoader);
        adapter.setOnDialogClickListener(new DialogsListAdapter.OnDialogClickListener<IDialog<IMessage>>() {
            @Override
            public void onDialogClick(IDialog<IMessage> dialog) {
                Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
                intent.putExtra("ID", dialog.getId());
                intent.putExtra("NAME", dialog.getDialogName());
                // The extra must be Serializable, so getUsers() has to be an ArrayList at runtime;
                // any other List type makes this cast throw ClassCastException.
                intent.putExtra("USERS", (ArrayList)dialog.getUsers());

                startActivity(intent);
            }
        });
        adapter.setOnDialogViewLongClickListener(new DialogsListAdapter.OnDialogViewLongClickListener<IDialog<IMessage>>() {
            @Override
            public void onDialogViewLongClick(View view, IDialog<IMessage> dialog) {
                PopupMenu popupMenu = new PopupMenu(ChatListActivity.this, view);
                popupMenu.inflate(R.menu.list_chat);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        if(id == R.id.menuDelete){
                            new AlertDialog.Builder(ChatListActivity.this)
                                    .setTitle("Delete this chat?")
                                    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // This only removes the link under userChats/<userId>.
                                            // The chats and chatMessages nodes for this id stay as
                                            // they are, and other members keep the chat.
                                            adapter.deleteById(dialog.getId());
                                            databaseReference.child("userChats").child(userId).child(dialog.getId()).removeValue();
                                        }
                                    }).create().show();
                            return true;
                        }else if(id == R.id.menuMarkRead){
                            return true;
                        }
                        // Returning false leaves any other menu item unhandled here.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        adapter.setItems(dialogs);
        dialogsList.setAdapter(adapter);
    }

    private void loadUserChats(){
        // This fires on every change under userChats/<userId>, and each run rebuilds every
        // ChatDialog from scratch.
        databaseReference.child("userChats").child(userId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Clearing first lets removed chats drop out of the list.
                dialogs.clear();
                for(DataSnapshot snapshot1 : snapshot.getChildren()){
                    ChatDialog chatDialog = new ChatDialog();
                    chatDialog.setId(snapshot1.getKey());
                    // The dialog is added with only its id set. Count, last message and users
                    // arrive later through the listeners.
                    loadMessagesCount(chatDialog);
                    dialogs.add(chatDialog);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadMessagesCount(ChatDialog chatDialog){
        databaseReference.child("chatMessages").child(chatDialog.getId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // getChildrenCount() returns a long, and here it is narrowed to int.
                int messageCount = (int)snapshot.getChildrenCount();
                // Each change in the message count calls loadChat again with the new count.
                loadChat(chatDialog, messageCount);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadChat(ChatDialog chatDialog, int messageCount){
        databaseReference.child("chats").child(chatDialog.getId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.child("lastMessage").getValue() != null){
                    String messageId = snapshot.child("lastMessage").getValue(String.class);
                    // Only fetch the message when the lastMessage id differs from the one already
                    // held, so repeated updates with the same id make no extra read.
                    if(chatDialog.getLastMessage() == null || !chatDialog.getLastMessage().getId().equals(messageId)){
                        loadLastMessage(chatDialog, messageId);
                    }
                }

                if(snapshot.child("readCount").child(userId).getValue() != null){
                    // readCount is read through toString(), so a stored number or a numeric string
                    // both parse. Example: 12 messages and readCount 9 give 3 unread.
                    int readCount = Integer.parseInt(snapshot.child("readCount").child(userId).getValue().toString());
                    // There is no clamp here: a readCount above messageCount gives a negative
                    // value.
                    int unreadCount = messageCount - readCount;
                    chatDialog.setUnreadCount(unreadCount);
                }

                // Every member except the current user is loaded, so a one-to-one chat adds just
                // the other person.
                for(DataSnapshot snapshot1 : snapshot.child("users").getChildren()){
                    if(!snapshot1.getKey().equals(userId)){
                        loadUser(chatDialog, snapshot1.getKey());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadLastMessage(ChatDialog chatDialog, String messageId){
        // This is a one-time read per message id. A later lastMessage change reaches here again
        // through loadChat.
        databaseReference.child("chatMessages").child(chatDialog.getId()).child(messageId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.d("DB", messageId);
                // The author carries only the sender id. The name is empty and the avatar is null.
                MessageAuthor author = new MessageAuthor(snapshot.child("sender").getValue(String.class), "", null, true);
                // When timeMillis is absent, the date defaults to the time of loading.
                Date date = new Date();
                if(snapshot.child("timeMillis").exists()){
                    date.setTime(snapshot.child("timeMillis").getValue(Long.class));
                }
                Message message = new Message(snapshot.getKey(), author, snapshot.child("message").getValue(String.class), date);
                String type = snapshot.child("type").getValue(String.class);
                // Image messages keep their URL in the text. The deletion placeholder text is not
                // treated as a URL.
                if(type != null && type.equals("image") && !message.getText().equals("This message was deleted")){
                    Message.Image image = new Message.Image(message.getText());
                    message.setImage(image);
                }

                chatDialog.setLastMessage(message);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadUser(ChatDialog chatDialog, String uid){
        databaseReference.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                chatDialog.addUser(user);
                // This is the only callback that refreshes the list. Last message and unread count
                // set earlier show up on the next refresh.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        if(view == fab){
            Intent intent = new Intent(this, ChatNewActivity.class);
            startActivity(intent);
        }
    }
}
