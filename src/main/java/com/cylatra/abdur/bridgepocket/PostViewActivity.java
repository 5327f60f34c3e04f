/*
 * Shows the single post named by the POST_ID extra in a list, under the title from the TITLE
 * extra. onCreate builds an id-only Post and attaches a live listener on posts/<id>. Each answer
 * copies the record into that Post and adds it to the list the first time. If the record is
 * missing, the post is taken off the list and out of the current user's savedPosts. Every listener
 * added by loadPost is stored with its reference so onDestroy can detach it.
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

public class PostViewActivity extends AppCompatActivity {

    private PostListAdapter adapter;
    private DatabaseReference databaseReference;
    private final List<Post> postList = new ArrayList<>();
    /**
     * Keyed by listener object and valued by the reference it was added on, so onDestroy removes
     * each listener from the right path. Loading the same post twice keeps two entries, because
     * the keys are distinct listeners.
     */
    private final Map<ValueEventListener, DatabaseReference> postListeners = new HashMap<>();
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("TITLE"));

        databaseReference = FirebaseDatabase.getInstance().getReference();
        userId = FirebaseAuth.getInstance().getUid();

        String postId = getIntent().getStringExtra("POST_ID");

        setRecyclerView();
        // The list starts empty, and the post is only added once its data has arrived in loadPost.
        postList.clear();
        Post post = new Post();
        post.setId(postId);
        loadPost(post);
    }

    private void setRecyclerView() {
        RecyclerView rv = findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        rv.setLayoutManager(layoutManager);
        adapter = new PostListAdapter(this, postList);
        rv.setAdapter(adapter);
    }

    /**
     * Rebuilds postList from the user's saved post ids, adding id-only shells and loading each one
     * through loadPost.
     */
    private void loadPosts() {
        databaseReference.child("users").child(userId).child("savedPosts")
                .orderByValue()
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The adapter is not notified here; each loadPost answer notifies it when
                        // that post's data arrives.
                        postList.clear();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            Post thisPost = new Post();
                            thisPost.setId(child.getKey());
                            loadPost(thisPost);
                            // Because this shell is already in the list, the contains check in
                            // loadPost finds it and does not add it a second time.
                            postList.add(thisPost);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    private void loadPost(Post post) {
        DatabaseReference postRef = databaseReference.child("posts").child(post.getId());
        // addValueEventListener returns the listener it was given, so the map key is the same
        // object that is later passed to removeEventListener.
        postListeners.put(postRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    // In the single-post path the post was never added, so the remove changes
                    // nothing. The savedPosts entry for this id is still deleted for the current
                    // user.
                    postList.remove(post);
                    adapter.notifyDataSetChanged();
                    databaseReference.child("users").child(userId).child("savedPosts")
                            .child(post.getId()).removeValue();
                } else {
                    // The record is copied into the same Post object so that later contains and
                    // remove calls match it.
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
                    if (images.size() > 0) {
                        post.setImages(images);
                    }

                    // The post joins the list only after its fields are filled, and once only:
                    // the listener answers again on every change to the post. The saved list
                    // works the other way and adds id-only shells first.
                    if (!postList.contains(post)) postList.add(post);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        }), postRef);
    }

    @Override
    protected void onDestroy() {
        // Each value is the reference its key listener was added on.
        for (Map.Entry<ValueEventListener, DatabaseReference> entry : postListeners.entrySet()) {
            entry.getValue().removeEventListener(entry.getKey());
        }
        postListeners.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
