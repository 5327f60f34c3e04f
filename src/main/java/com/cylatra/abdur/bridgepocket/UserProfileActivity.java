/*
 * Shows another user's profile, chosen by the ID intent extra, and lets the signed-in viewer
 * follow, chat with, block, unblock or report that user. onCreate attaches lasting listeners for
 * the profile, the follower and following counts, and the user's post list. When someone is signed
 * in, the viewer's blocked post keys are read once first so that those posts are skipped. Each
 * listed post gets its own listener in postListeners, and these are replaced whenever the list
 * changes. onResume sets userId and attaches the follow and block status listeners, and onPause
 * detaches them.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.PostListAdapter;
import com.cylatra.abdur.bridgepocket.object.NotifSender;
import com.cylatra.abdur.bridgepocket.object.Post;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProfileActivity extends AppCompatActivity implements View.OnClickListener {

    // Database
    private DatabaseReference databaseReference;

    // View
    private ImageView imgProfile, btnChat, btnShare;
    private TextView tvName, tvUsername, tvBio, tvPosts, tvFollowers, tvFollowing;
    private Button btnFollow, btnUnblock;
    private View viewBlock;

    // Post
    private PostListAdapter adapter;
    /**
     * Shared with the adapter; its entries start as id-only placeholders that loadPost fills in as
     * each post's data arrives.
     */
    private final List<Post> postList = new ArrayList<>();

    // User
    private String userId;
    /**
     * Key of the profile being shown, from the ID extra; userId is the signed-in viewer instead
     * and is set only in onResume.
     */
    private String userVisitedId;

    /**
     * Kept so onPause can detach them; null means the listener is not attached.
     */
    private ValueEventListener followingStatusListener, blockingStatusListener;
    /**
     * Post key to the listener on that post's node, so loadPosts can detach every one of them
     * before rebuilding the list.
     */
    private final Map<String, ValueEventListener> postListeners = new HashMap<>();

    // Firebase authentication
    private FirebaseAuth auth;

    /**
     * Post keys read once from the viewer's userBlockedPosts node; posts with these keys are left
     * out of postList.
     */
    private List<String> blockedPostList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        userVisitedId = getIntent().getStringExtra("ID");

        auth = FirebaseAuth.getInstance();

        setViews();

        // The adapter must exist before any load starts, because the per-post callbacks call
        // notifyDataSetChanged on it.
        setRecyclerView();

        loadUser();
        loadFollowersCount();
        loadFollowingCount();

        // For a signed-in viewer, loadPosts is started from inside the blocked-posts callback, so
        // the filter is filled before the first pass over the posts.
        if (auth.getCurrentUser() != null) {
            loadUserBlockedPosts();
        } else {
            loadPosts();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (auth.getCurrentUser() != null) {
            // userId is refreshed on every resume, so the status listeners and the click handlers
            // use the account that is signed in now.
            userId = auth.getUid();
            loadFollowingStatus();
            loadBlockingStatus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The same paths are rebuilt to remove each listener, and the fields are reset to null so
        // the next onResume attaches fresh listeners.
        if (followingStatusListener != null) {
            databaseReference.child("following").child(userId).child(userVisitedId).removeEventListener(followingStatusListener);
            followingStatusListener = null;
        }
        if (blockingStatusListener != null) {
            databaseReference.child("userBlocking").child(userId).child(userVisitedId).removeEventListener(blockingStatusListener);
            blockingStatusListener = null;
        }
    }

    private void setViews() {
        imgProfile = findViewById(R.id.imgProfile);
        tvName = findViewById(R.id.tvName);
        tvUsername = findViewById(R.id.tvUsername);
        tvBio = findViewById(R.id.tvBio);
        tvPosts = findViewById(R.id.tvPost);
        tvFollowers = findViewById(R.id.tvFollower);
        tvFollowing = findViewById(R.id.tvFollowing);
        btnFollow = findViewById(R.id.btnFollow);
        btnChat = findViewById(R.id.btnChat);
        btnShare = findViewById(R.id.btnShare);
        btnUnblock = findViewById(R.id.btnUnblock);
        viewBlock = findViewById(R.id.viewBlock);

        btnFollow.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnChat.setOnClickListener(this);
        btnUnblock.setOnClickListener(this);

        tvFollowers.setOnClickListener(this);
        tvFollowing.setOnClickListener(this);
    }

    private void loadUser() {
        // A lasting listener, so edits to the profile update the screen; a missing user node gives
        // null, and the views are left as they are.
        databaseReference.child("users").child(userVisitedId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                if (user == null) {
                    return;
                }

                tvName.setText(user.getName());
                tvUsername.setText("@" + user.getUsername());
                setTitle(user.getUsername());

                String bio = user.getBio();
                if (bio != null) {
                    tvBio.setText(user.getBio());
                } else {
                    tvBio.setText("");
                }

                // With no photo the default account icon is shown; otherwise Glide loads the photo
                // value into the image.
                String photo = user.getPhoto();
                if (photo == null) {
                    imgProfile.setImageResource(R.drawable.ic_baseline_account_circle_24);
                } else {
                    Glide.with(UserProfileActivity.this)
                            .load(photo)
                            .into(imgProfile);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void setRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout shows the last entry of postList first.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PostListAdapter(this, postList);
        recyclerView.setAdapter(adapter);
    }

    private void loadUserBlockedPosts() {
        // Without a uid there is nothing to filter, so posts load straight away.
        if (auth.getUid() == null) {
            loadPosts();
            return;
        }

        // Read once, so posts blocked later in this session are not filtered until the screen is
        // created again.
        databaseReference.child("userBlockedPosts").child(auth.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                blockedPostList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    blockedPostList.add(snapshot.getKey());
                }

                loadPosts();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void loadPosts() {
        // orderByValue makes the children arrive sorted by their stored values, and postList is
        // built in that order.
        databaseReference.child("users").child(userVisitedId).child("posts").orderByValue().addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The count is taken before filtering, so blocked posts are still counted.
                String posts = String.valueOf(dataSnapshot.getChildrenCount());
                tvPosts.setText(posts);
                // Each list change detaches every per-post listener before the new ones are added;
                // otherwise repeated changes would stack duplicate listeners.
                for (Map.Entry<String, ValueEventListener> entry : postListeners.entrySet()) {
                    databaseReference.child("posts").child(entry.getKey()).removeEventListener(entry.getValue());
                }
                postListeners.clear();
                postList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    if (blockedPostList.contains(snapshot.getKey())) {
                        continue;
                    }

                    // An id-only placeholder is added at once, and its fields stay empty until
                    // loadPost's callback fills them.
                    Post newPost = new Post();
                    newPost.setId(snapshot.getKey());
                    loadPost(newPost);
                    postList.add(newPost);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void loadPost(@NonNull Post post) {
        // addValueEventListener returns the listener it was given, and that return value is stored
        // under the post key for later removal.
        postListeners.put(post.getId(), databaseReference.child("posts").child(post.getId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Post dataPost = snapshot.getValue(Post.class);
                // A deleted or missing post leaves its placeholder holding only its id.
                if (dataPost == null) {
                    return;
                }
                post.setUserId(dataPost.getUserId());
                post.setLanguage(dataPost.getLanguage());
                post.setTimeMillis(dataPost.getTimeMillis());
                post.setText(dataPost.getText());
                post.setDistribution(dataPost.getDistribution());
                post.setBidding(dataPost.getBidding());
                List<String> loadedImages = new ArrayList<>();
                for (DataSnapshot imageSnapshot : snapshot.child("images").getChildren()) {
                    String currentImage = imageSnapshot.getValue().toString();
                    loadedImages.add(currentImage);
                }
                // The images list is replaced only when at least one image child exists.
                if (loadedImages.size() > 0) {
                    post.setImages(loadedImages);
                }
                // The whole list is redrawn on each update of a single post.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        }));
    }

    private void loadFollowingStatus() {
        // An entry at following/viewer/visited means the viewer already follows this user; the
        // button text set here is read back by onClick to choose the action.
        followingStatusListener = databaseReference.child("following").child(userId).child(userVisitedId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    btnFollow.setText("Follow");
                    btnFollow.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    btnFollow.setTextColor(getResources().getColor(R.color.white));
                } else {
                    btnFollow.setText("Unfollow");
                    btnFollow.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey_100)));
                    btnFollow.setTextColor(getResources().getColor(R.color.black));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void loadBlockingStatus() {
        blockingStatusListener = databaseReference.child("userBlocking").child(userId).child(userVisitedId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Any value at userBlocking/viewer/visited shows the block overlay, and its
                // absence hides it.
                if (snapshot.getValue() == null) {
                    viewBlock.setVisibility(View.GONE);
                } else {
                    viewBlock.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void loadFollowersCount() {
        // The follower count is the number of children under followers/visited.
        databaseReference.child("followers").child(userVisitedId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String followers = String.valueOf(dataSnapshot.getChildrenCount());
                tvFollowers.setText(followers);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void loadFollowingCount() {
        databaseReference.child("following").child(userVisitedId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String following = String.valueOf(dataSnapshot.getChildrenCount());
                tvFollowing.setText(following);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == btnFollow) {
            // Following needs an account, so a signed-out viewer is sent to sign in instead.
            if (auth.getCurrentUser() == null) {
                startActivity(new Intent(this, SignInActivity.class));
                return;
            }

            // The button text is the follow state: Follow writes the mirrored pair of following
            // and followers entries and sends a notification, and anything else asks for
            // confirmation before removing both entries.
            if (btnFollow.getText().equals("Follow")) {
                databaseReference.child("following").child(userId).child(userVisitedId).setValue(true);
                databaseReference.child("followers").child(userVisitedId).child(userId).setValue(true);

                NotifSender notifSender = new NotifSender();
                notifSender.sendNotification(userId, userVisitedId, "following",
                        "Following You", auth.getCurrentUser().getDisplayName() + " just following you", userId);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Unfollow User")
                        .setMessage("Are you sure you want to unfollow this user?")
                        .setPositiveButton("Unfollow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                databaseReference.child("following").child(userId).child(userVisitedId).removeValue();
                                databaseReference.child("followers").child(userVisitedId).child(userId).removeValue();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        } else if (view == btnChat) {
            if (auth.getCurrentUser() == null) {
                startActivity(new Intent(this, SignInActivity.class));
                return;
            }

            // push() makes a new unique key on the device, so each tap starts a new chat id for
            // ChatActivity.
            String chatId = databaseReference.child("chats").push().getKey();
            User userA = new User();
            userA.setUserId(userId);
            User userB = new User();
            userB.setUserId(userVisitedId);

            // Both users are passed as one list extra, each User carrying only its id.
            ArrayList<User> dataUsers = new ArrayList<>();
            dataUsers.add(userA);
            dataUsers.add(userB);

            Intent intent = new Intent(UserProfileActivity.this, ChatActivity.class);
            intent.putExtra("ID", chatId);
            intent.putExtra("NAME", tvName.getText());
            intent.putExtra("USERS", dataUsers);
            startActivity(intent);
        } else if (view == tvFollowers) {
            Intent intent = new Intent(UserProfileActivity.this, FollowersActivity.class);
            intent.putExtra("ID", userVisitedId);
            startActivity(intent);
        } else if (view == tvFollowing) {
            Intent intent = new Intent(UserProfileActivity.this, FollowingActivity.class);
            intent.putExtra("ID", userVisitedId);
            startActivity(intent);
        } else if (view == btnUnblock) {
            // Setting null deletes both mirrored block entries, and the block status listener then
            // hides the overlay.
            databaseReference.child("userBlocking").child(userId).child(userVisitedId).setValue(null);
            databaseReference.child("userBlocker").child(userVisitedId).child(userId).setValue(null);
        }
    }

    /**
     * Shows a report form in a dialog whose two fields must both be non-blank. A valid submit
     * shows a confirmation, and its OK also dismisses the form dialog.
     */
    public void reportAccount(MenuItem item) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_report, null);
        EditText etTitle = view.findViewById(R.id.etTitle);
        EditText etDesc = view.findViewById(R.id.etDesc);
        Button btnReport = view.findViewById(R.id.btnReport);

        btnReport.setOnClickListener(view1 -> {
            String title = etTitle.getText().toString().trim();
            String desc = etDesc.getText().toString().trim();

            if (title.equals("")) {
                etTitle.setError("Required");
                return;
            }

            if (desc.equals("")) {
                etDesc.setError("Required");
                return;
            }

            AlertDialog.Builder reportNotif = new AlertDialog.Builder(this);
            reportNotif.setTitle("Your report has been sent!");
            reportNotif.setPositiveButton("OK", (dialog1, which) -> dialog.dismiss());
            reportNotif.create().show();
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Blocking needs an account. It writes the mirrored pair userBlocking/viewer/visited and
     * userBlocker/visited/viewer, and the block status listener then shows the overlay.
     */
    public void blockAccount(MenuItem item) {
        if (auth.getCurrentUser() == null) {
            startActivity(new Intent(this, SignInActivity.class));
            return;
        }
        databaseReference.child("userBlocking").child(userId).child(userVisitedId).setValue(true);
        databaseReference.child("userBlocker").child(userVisitedId).child(userId).setValue(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_profile_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch(item.getItemId()) {
            // The action bar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
