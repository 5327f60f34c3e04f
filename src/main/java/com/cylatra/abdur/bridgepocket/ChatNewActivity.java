/*
 * Lets the signed-in user search other users by username prefix and shows the matches in a list.
 * The toolbar SearchView sends each text change or submit to loadUsername, after removing any "@".
 * loadUsername replaces any earlier live query on "users" with a new one. That query's results
 * refill the shared userList and refresh the adapter. Only one query listener is attached at a
 * time; removeSearchListener detaches it when the input is empty and in onDestroy.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.UserListAdapter;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.ArrayList;
import java.util.List;

public class ChatNewActivity extends AppCompatActivity {
    private DatabaseReference databaseReference;
    /**
     * The adapter holds this same list object, so it is cleared and refilled in place, and
     * notifyDataSetChanged must follow each change.
     */
    private List<User> userList = new ArrayList<>();
    private UserListAdapter adapter;
    /**
     * The attached query and its listener are kept so the next search or onDestroy can detach
     * them; searchQuery is null when no search is active.
     */
    private Query searchQuery;
    private ValueEventListener searchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        setRecyclerView();
    }

    private void setRecyclerView(){
        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new UserListAdapter(this, userList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called before each new query so an older prefix's listener cannot keep overwriting the list
     * with stale results; does nothing when no query is attached.
     */
    private void removeSearchListener() {
        if (searchQuery != null) {
            searchQuery.removeEventListener(searchListener);
            searchQuery = null;
        }
    }

    private void loadUsername(String username) {
        removeSearchListener();
        // Prefix match done as a range: usernames ordered from the text up to the text followed by
        // U+F8FF, which sorts after most characters, so "ab" returns "abdur" and "abby" but not
        // "ac".
        searchQuery = databaseReference.child("users").orderByChild("username").startAt(username).endAt(username + "\uf8ff");
        searchListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Each callback carries the whole current result set, so the list is
                        // rebuilt from scratch rather than merged.
                        userList.clear();
                        for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                            User user = dataSnapshot1.getValue(User.class);
                            // Leaves the signed-in user's own record out of the results.
                            if(user.getUserId().equals(FirebaseAuth.getInstance().getUid())){
                                continue;
                            }
                            userList.add(user);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                };
        // A value listener stays live, so later changes to matching users refresh the list until
        // it is removed.
        searchQuery.addValueEventListener(searchListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Shows the field expanded instead of as an icon; the max width lets it fill the toolbar.
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // "@" is stripped so "@abdur" searches for "abdur"; input of just "@" becomes
                // empty and takes the clearing branch.
                String search = query;
                if (search.contains("@")) {
                    search = search.replaceAll("@", "");
                }
                if(!search.equals("")){
                    loadUsername(search);
                }else{
                    // Empty query detaches the listener and empties the list, so no old results
                    // stay on screen.
                    removeSearchListener();
                    userList.clear();
                    adapter.notifyDataSetChanged();
                }
                // Returning false lets the SearchView also run its own default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Same handling as submit, so results update on every keystroke.
                String search = newText;
                if (search.contains("@")) {
                    search = search.replaceAll("@", "");
                }
                if(!search.equals("")){
                    loadUsername(search);
                }else{
                    removeSearchListener();
                    userList.clear();
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops query callbacks from updating this activity's adapter after it is
        // destroyed.
        removeSearchListener();
        super.onDestroy();
    }
}
