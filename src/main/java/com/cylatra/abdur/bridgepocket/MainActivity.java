package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        BottomNavigationView bottomNav = findViewById(R.id.bottomNav);
        bottomNav.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        showTab(bottomNav.getSelectedItemId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTournamentList();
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
        return null;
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
