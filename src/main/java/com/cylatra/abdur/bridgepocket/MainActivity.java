package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.adapter.PostHomeAdapter;
import com.cylatra.abdur.bridgepocket.fragment.PostFollowingFragment;
import com.cylatra.abdur.bridgepocket.fragment.PostTrendingFragment;
import com.cylatra.abdur.bridgepocket.fragment.NotificationFragment;
import com.cylatra.abdur.bridgepocket.fragment.ProfileFragment;
import com.cylatra.abdur.bridgepocket.fragment.SearchFragment;
import com.cylatra.abdur.bridgepocket.fragment.TournamentFragment;
import com.cylatra.abdur.bridgepocket.object.Device;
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
 * the signed-in user subscribed to the topics of their tournaments, and opens the table screen once
 * this phone is bound to a table (/device/<ANDROID_ID>).
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_CAMERA = 101;

    private DatabaseReference databaseReference;
    private final List<String> tournamentList = new ArrayList<>();
    private DatabaseReference tournamentRef;
    private ValueEventListener tournamentListener;
    private DatabaseReference deviceRef;
    private ValueEventListener deviceListener;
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
        checkDeviceConnection();
    }

    @Override
    protected void onPause() {
        // Only the screen in front reacts to a binding (DeviceIdActivity does it for its own).
        if (deviceRef != null) {
            deviceRef.removeEventListener(deviceListener);
        }
        super.onPause();
    }

    // A table sticker's QR binds this phone to the sticker's table (ScannerActivity writes
    // /device/<ANDROID_ID>); the listener of checkDeviceConnection then opens the table screen.
    public void scanTableQR(MenuItem item) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        Intent intent = new Intent(this, ScannerActivity.class);
        intent.putExtra("CALLER", "mainActivity");
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scanTableQR(null);
        }
    }

    // Opens the table screen of the tournament and table that this phone is bound to.
    private void checkDeviceConnection() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            return;
        }
        deviceRef = databaseReference.child("device").child(deviceId);
        deviceListener = deviceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Device device = snapshot.getValue(Device.class);
                if (device == null || device.getTourId() == null) {
                    return;
                }
                databaseReference.child("tournaments").child(device.getTourId()).child("category")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                String category = snapshot.getValue(String.class);
                                if (category == null) {
                                    return;
                                }
                                Intent intent = new Intent(MainActivity.this, category.toLowerCase().contains("pair")
                                        ? TablePreActivity.class : TeamTablePreActivity.class);
                                intent.putExtra("ID", device.getTourId());
                                intent.putExtra("TABLE_NUM", device.getTableNum());
                                startActivity(intent);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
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
        if (fragment == null) {
            // The header greets whoever is signed in now (a sign-out in Profile included).
            homeAdapter.notifyItemChanged(0);
        }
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
        if (itemId == R.id.navTournament) return new TournamentFragment();
        if (itemId == R.id.navSearch) return new SearchFragment();
        if (itemId == R.id.navNotification) return new NotificationFragment();
        if (itemId == R.id.navProfile) return new ProfileFragment();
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
