/*
 * Shows the signed-in user's saved posts in a list and keeps that list live. onCreate sets up the
 * list view, then subscribes to the user's savedPosts node. Each time that node changes, every
 * per-post listener is dropped, postList is rebuilt as id-only Post shells, and one listener per
 * post under posts/<id> fills its shell in place. A post whose record is gone is taken off the
 * list, and its saved entry is deleted. onDestroy removes the saved-posts listener and all
 * per-post listeners.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.PostListAdapter;
import com.cylatra.abdur.bridgepocket.object.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostSavedActivity extends AppCompatActivity {

    private PostListAdapter adapter;
    private DatabaseReference databaseReference;
    /**
     * The adapter holds this same list object, so it is changed in place with clear, add and
     * remove and is never reassigned; a new list would leave the adapter showing the old one.
     */
    private final List<Post> postList = new ArrayList<>();
    private String userId;
    private ValueEventListener savedPostsListener;
    /**
     * Keyed by post id, with one listener per saved post, so removePostListeners can detach each
     * one from posts/<id>. Keys within one snapshot are unique, so one rebuild never overwrites an
     * entry.
     */
    private final Map<String, ValueEventListener> postListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_saved);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        userId = FirebaseAuth.getInstance().getUid();

        setRecyclerView();
        loadPosts();
    }

    private void setRecyclerView() {
        RecyclerView rv = findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout stacked from the end puts the last list item at the top. orderByValue
        // sorts ascending, so saved values 1, 5, 9 appear as 9, 5, 1.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        rv.setLayoutManager(layoutManager);
        adapter = new PostListAdapter(this, postList);
        rv.setAdapter(adapter);
    }

    private void loadPosts() {
        savedPostsListener = databaseReference.child("users").child(userId).child("savedPosts")
                .orderByValue()
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The previous snapshot's listeners are detached before new ones are
                        // added. Without this, each rebuild would stack another listener per post,
                        // and the map put would drop the handle of the older one.
                        removePostListeners();
                        postList.clear();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            Post thisPost = new Post();
                            thisPost.setId(child.getKey());
                            // loadPost only registers a listener, and the fields arrive later. The
                            // shell enters the list empty and is filled in place when its data
                            // comes.
                            loadPost(thisPost);
                            postList.add(thisPost);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    // A cancelled read is ignored, and the list keeps its last contents.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    private void loadPost(Post post) {
        postListeners.put(post.getId(), databaseReference.child("posts").child(post.getId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing record means the post no longer exists. Deleting the savedPosts entry
                // fires the outer listener again, which rebuilds the list without it.
                if (snapshot.getValue() == null) {
                    postList.remove(post);
                    adapter.notifyDataSetChanged();
                    databaseReference.child("users").child(userId).child("savedPosts")
                            .child(post.getId()).removeValue();
                } else {
                    // Fields are copied into the existing shell rather than replacing it, because
                    // postList and the adapter hold that object.
                    Post postResult = snapshot.getValue(Post.class);
                    post.setUserId(postResult.getUserId());
                    post.setLanguage(postResult.getLanguage());
                    post.setTimeMillis(postResult.getTimeMillis());
                    post.setText(postResult.getText());
                    post.setDistribution(postResult.getDistribution());
                    post.setBidding(postResult.getBidding());

                    List<String> images = new ArrayList<>();
                    for (DataSnapshot imageSnapshot : snapshot.child("images").getChildren()) {
                        images.add(imageSnapshot.getValue().toString());
                    }
                    // An empty images node leaves the post's images as they were, which is null
                    // for a fresh shell.
                    if (images.size() > 0) {
                        post.setImages(images);
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }));
    }

    private void removePostListeners() {
        for (Map.Entry<String, ValueEventListener> entry : postListeners.entrySet()) {
            // Each listener is removed from the same posts/<id> path it was added to.
            databaseReference.child("posts").child(entry.getKey()).removeEventListener(entry.getValue());
        }
        postListeners.clear();
    }

    @Override
    protected void onDestroy() {
        if (savedPostsListener != null) {
            // The query is rebuilt with the same path and orderByValue that the listener was added
            // on, so the removal matches it.
            databaseReference.child("users").child(userId).child("savedPosts")
                    .orderByValue()
                    .removeEventListener(savedPostsListener);
        }
        removePostListeners();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // android.R.id.home is the action-bar up arrow enabled in onCreate, and it acts as back
        // here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
