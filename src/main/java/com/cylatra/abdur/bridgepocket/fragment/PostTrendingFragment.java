/*
 * Lists the posts named under the trending node, read once each time the view is created. Each
 * child key becomes a Post holding only that id, in the ascending value order that orderByValue
 * returns. The adapter is then told the list changed.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.PostListAdapter;
import com.cylatra.abdur.bridgepocket.object.Post;

import java.util.ArrayList;
import java.util.List;

public class PostTrendingFragment extends Fragment {

    private DatabaseReference databaseReference;
    /**
     * Given to the adapter in setRecyclerView and refilled by loadPosts.
     */
    private List<Post> postList = new ArrayList<>();
    private PostListAdapter adapter;

    public PostTrendingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post_trending, container, false);
        databaseReference = FirebaseDatabase.getInstance().getReference();

        setRecyclerView(view);
        // Called after setRecyclerView, because its callback notifies the adapter created there.
        loadPosts();

        return view;
    }

    private void setRecyclerView(View view) {
        RecyclerView rv = view.findViewById(R.id.rv);
        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        rv.setLayoutManager(llm);

        adapter = new PostListAdapter(getActivity(), postList);
        rv.setAdapter(adapter);
    }

    public void loadPosts() {
        DatabaseReference sortedPost = databaseReference.child("trending");
        // keepSynced(true) keeps the trending node cached locally and updated even when no
        // listener is attached, so later reads can be served from that cache.
        sortedPost.keepSynced(true);
        sortedPost.orderByValue().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Clearing first means a repeated load replaces the entries instead of appending
                // duplicates.
                postList.clear();

                Post post;
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    post = new Post();
                    // Only the key is set here; no other post fields are read in this fragment.
                    post.setId(dataSnapshot.getKey());
                    postList.add(post);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

}
