/*
 * Runs a live user search: as the user types in the toolbar's SearchView, the text, with every "@"
 * removed, becomes a prefix query on the username field under "users". The matching users, except
 * the signed-in one, fill a RecyclerView. Only one database listener is attached at a time,
 * because each new query first detaches the previous one through removeSearchListener, and empty
 * text detaches it and clears the list. The views are built in onCreateView before any text can
 * arrive, which matters because the query callbacks use the adapter.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.adapter.UserListAdapter;
import com.cylatra.abdur.bridgepocket.object.User;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

    private DatabaseReference databaseReference;
    private FirebaseAuth auth;

    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, so the adapter
     * keeps seeing the same list object.
     */
    private List<User> userList = new ArrayList<>();
    private UserListAdapter adapter;
    /**
     * The active query and its listener are kept together so the listener can be detached from the
     * same query it was added to. searchQuery is null whenever nothing is attached.
     */
    private Query searchQuery;
    private ValueEventListener searchListener;

    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts into options-menu callbacks, although the search menu itself is inflated straight
        // into the layout's toolbar in setToolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        setToolbar(view);
        setRecyclerView(view);
        return view;
    }

    private void setToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.toolbar_search);
        Menu menu = toolbar.getMenu();

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) (searchMenuItem).getActionView();
        // Links the SearchView to the host activity's searchable configuration, which is looked up
        // by the activity's component name.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Keeps the search field expanded instead of collapsing it to an icon. The max width lets
        // it span the whole toolbar.
        searchView.setIconifiedByDefault(false);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                String username = query;
                // Strips every "@", so "@ali" and "ali" both search for "ali". A query of only "@"
                // becomes empty and takes the clearing branch.
                if (username.contains("@")) {
                    username = username.replaceAll("@", "");
                }
                if (!username.equals("")) {
                    loadUsername(username);
                } else {
                    removeSearchListener();
                    userList.clear();
                    adapter.notifyDataSetChanged();
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                String username = newText;
                if (username.contains("@")) {
                    username = username.replaceAll("@", "");
                }
                if (!username.equals("")) {
                    loadUsername(username);
                } else {
                    removeSearchListener();
                    userList.clear();
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });
    }

    private void setRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new UserListAdapter(getActivity(), userList);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Does nothing when nothing is attached. Resetting searchQuery afterwards means a second call
     * won't try to remove the same listener again.
     */
    private void removeSearchListener() {
        if (searchQuery != null) {
            searchQuery.removeEventListener(searchListener);
            searchQuery = null;
        }
    }

    private void loadUsername(String username) {
        removeSearchListener();
        searchQuery = databaseReference.child("users").orderByChild("username")
                .startAt(username).endAt(username + "\uf8ff");
        searchListener = searchQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Each change delivers the whole result set, so the list is rebuilt from
                        // scratch.
                        userList.clear();
                        for (DataSnapshot user : dataSnapshot.getChildren()){
                            User u = user.getValue(User.class);
                            // The own-user skip applies only when someone is signed in. With no
                            // current user, every match is listed.
                            if (auth.getCurrentUser() != null
                                    && u.getUserId().equals(auth.getUid())) {
                                // remove own user from the list of users
                            } else {
                                userList.add(u);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) { }
                });
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops result callbacks from reaching the adapter after the view is gone.
        removeSearchListener();
        super.onDestroyView();
    }
}
