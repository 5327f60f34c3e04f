/*
 * Shows the signed-in user's feed of posts. When nobody is signed in, it shows a prompt whose
 * button opens SignInActivity. Each onResume reads feed/userId once in value order and adds a Post
 * holding only its id for each entry. loadPost then attaches a live listener on posts/id that
 * fills in the fields, or drops the post if it has been deleted. postListeners tracks those
 * listeners by post id so they can be detached before each new feed load and when the view is
 * destroyed.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.SignInActivity;
import com.cylatra.abdur.bridgepocket.adapter.PostListAdapter;
import com.cylatra.abdur.bridgepocket.object.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostFollowingFragment extends Fragment {

    private DatabaseReference databaseReference;
    private FirebaseAuth auth;
    private List<Post> postList = new ArrayList<>();
    private PostListAdapter adapter;
    /**
     * Holds one listener per post id, attached by loadPost. removePostListeners detaches each
     * listener from posts/id and empties the map.
     */
    private final Map<String, ValueEventListener> postListeners = new HashMap<>();

    private String userId;

    private View viewLoginFirst;

    public PostFollowingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_following, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        setViews(view);
        setRecyclerView(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs on every resume, so returning from SignInActivity after signing in shows
        // the feed without recreating the fragment.
        if (auth.getCurrentUser() == null) {
            viewLoginFirst.setVisibility(View.VISIBLE);
        } else {
            viewLoginFirst.setVisibility(View.GONE);
            userId = auth.getUid();
            loadPosts();
        }
    }

    private void setViews(View view) {
        viewLoginFirst = view.findViewById(R.id.viewLoginFirst);

        Button btnLogin = view.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SignInActivity.class));
            }
        });
    }

    private void setRecyclerView(View view) {
        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // With a reversed layout the last list item is drawn at the top. Since the feed is read in
        // ascending value order, the entry with the highest value appears first.
        llm.setReverseLayout(true);
        llm.setStackFromEnd(true);
        rv.setLayoutManager(llm);

        adapter = new PostListAdapter(getActivity(), postList);
        rv.setAdapter(adapter);
    }

    public void loadPosts() {
        // A single read, so new feed entries appear only on the next resume.
        databaseReference.child("feed").child(userId).orderByValue().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Listeners from the previous load are detached before the list is rebuilt.
                // Otherwise their callbacks would keep updating Post objects that are no longer in
                // the list.
                removePostListeners();
                postList.clear();

                Post post;
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    post = new Post();
                    post.setId(dataSnapshot.getKey());
                    // The post is added holding only its id. loadPost fills in the fields later,
                    // and the adapter is notified again from there.
                    loadPost(post);
                    postList.add(post);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void loadPost(Post post) {
        postListeners.put(post.getId(), databaseReference.child("posts").child(post.getId()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() == null) {
                    // The post no longer exists, so drop it from the list and the feed
                    postList.remove(post);
                    adapter.notifyDataSetChanged();
                    // Deleting the feed entry means later feed loads no longer create an item for
                    // this id.
                    databaseReference.child("feed").child(userId).child(post.getId()).removeValue();

                } else {
                    // Fields are copied into the Post object already in postList rather than
                    // swapping in fetchPost, so the instance the adapter is showing stays the
                    // same.
                    Post fetchPost = snapshot.getValue(Post.class);
                    post.setUserId(fetchPost.getUserId());
                    post.setLanguage(fetchPost.getLanguage());
                    post.setTimeMillis(fetchPost.getTimeMillis());
                    post.setText(fetchPost.getText());
                    post.setDistribution(fetchPost.getDistribution());
                    post.setBidding(fetchPost.getBidding());

                    List<String> imageList = new ArrayList<>();
                    for (DataSnapshot imageSnapshot : snapshot.child("images").getChildren()) {
                        imageList.add(imageSnapshot.getValue().toString());
                    }
                    // A post with an empty images node skips setImages.
                    if (imageList.size() > 0) post.setImages(imageList);

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        }));
    }

    private void removePostListeners() {
        for (Map.Entry<String, ValueEventListener> entry : postListeners.entrySet()) {
            databaseReference.child("posts").child(entry.getKey()).removeEventListener(entry.getValue());
        }
        postListeners.clear();
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops per-post callbacks from reaching the adapter after the view is
        // gone.
        removePostListeners();
        super.onDestroyView();
    }

}
