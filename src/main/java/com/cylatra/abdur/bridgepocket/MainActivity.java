package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.adapter.PostHomeAdapter;
import com.cylatra.abdur.bridgepocket.fragment.PostFollowingFragment;
import com.cylatra.abdur.bridgepocket.fragment.PostTrendingFragment;
import com.cylatra.abdur.bridgepocket.fragment.NotificationFragment;
import com.cylatra.abdur.bridgepocket.fragment.SearchFragment;
import com.cylatra.abdur.bridgepocket.object.Post;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It hosts the top-level screens one at a time under a bottom navigation and keeps
 * the signed-in user subscribed to the topics of their tournaments.
 */
public class MainActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    private final List<String> tournamentList = new ArrayList<>();
    private DatabaseReference tournamentRef;
    private ValueEventListener tournamentListener;
    private final List<Post> homePostList = new ArrayList<>();
    private PostHomeAdapter homeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        setHomeFeed();
        ((Toolbar) findViewById(R.id.toolbar)).inflateMenu(R.menu.toolbar_main);

        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        // Home, tapped again, comes back from Trending or Following to the home feed.
        bottomNav.setOnItemReselectedListener(item -> showTab(item.getItemId()));
        showTab(bottomNav.getSelectedItemId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header greets the user who may have signed in meanwhile.
        homeAdapter.notifyItemChanged(0);
        loadTournamentList();
    }

    /** The chats action of the home toolbar: the user's chats, or sign-in first. */
    public void openChats(MenuItem item) {
        boolean signedIn = FirebaseAuth.getInstance().getCurrentUser() != null;
        startActivity(new Intent(this, signedIn ? ChatListActivity.class : SignInActivity.class));
    }

    /** Ids of the tournaments of the signed-in user (keys of users/<uid>/tournaments). */
    public List<String> getTournamentList() {
        return tournamentList;
    }

    private void showTab(int itemId) {
        Fragment fragment = createTab(itemId);
        findViewById(R.id.homeView).setVisibility(fragment == null ? View.VISIBLE : View.GONE);
        View container = findViewById(R.id.mainContainer);
        container.setVisibility(fragment == null ? View.GONE : View.VISIBLE);
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, fragment).commit();
        } else if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
    }

    /** The fragment of a tab; null for the home tab, whose feed is part of this screen. */
    private Fragment createTab(int itemId) {
        if (itemId == R.id.menuTrending) return new PostTrendingFragment();
        if (itemId == R.id.menuFollowing) return new PostFollowingFragment();
        if (itemId == R.id.navSearch) return new SearchFragment();
        if (itemId == R.id.navNotification) return new NotificationFragment();
        return null;
    }

    /** Trending and Following, from the home toolbar, shown in place of the home feed. */
    public void showFeed(MenuItem item) {
        showTab(item.getItemId());
    }

    // The home feed: the header, then the trending posts (ids in the order of their trending
    // value; PostHomeAdapter loads each post).
    private void setHomeFeed() {
        ((Toolbar) findViewById(R.id.toolbar)).inflateMenu(R.menu.toolbar_home);
        RecyclerView rv = findViewById(R.id.rv);
        homeAdapter = new PostHomeAdapter(this, homePostList);
        rv.setAdapter(homeAdapter);

        databaseReference.child("trending").orderByValue().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                homePostList.clear();
                for (DataSnapshot data : snapshot.getChildren()) {
                    Post post = new Post();
                    post.setId(data.getKey());
                    homePostList.add(post);
                }
                homeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    // Keeps the signed-in user's tournament ids, each subscribed as a messaging topic
    // (ProfileFragment unsubscribes them on sign-out).
    private void loadTournamentList() {
        String uid = FirebaseAuth.getInstance().getUid();
        if (tournamentRef != null) {
            tournamentRef.removeEventListener(tournamentListener);
            tournamentRef = null;
        }
        tournamentList.clear();
        if (uid == null) {
            return;
        }
        tournamentRef = databaseReference.child("users").child(uid).child("tournaments");
        tournamentListener = tournamentRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                tournamentList.clear();
                for (DataSnapshot data : snapshot.getChildren()) {
                    tournamentList.add(data.getKey());
                    FirebaseMessaging.getInstance().subscribeToTopic(data.getKey());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }
}
