/*
 * Shows one tournament's pairs from Firebase Realtime Database as a live list, and lets the user
 * add a pair through a dialog, optionally with a pair number. loadPairs listens on pairs/<tourId>
 * sorted by pairNum and rebuilds the shared pairList in place. For each pair with a team,
 * loadTeamName then swaps its "from" text for the team name. showDialogAdd stores its input views
 * in fields that addToDatabase reads later. When a number is given, getPairFromNum checks the
 * pairNum/<tourId> index, so the add can either take a free number or swap numbers with the pair
 * that holds it. The pair listener is added in onResume and removed in onPause; the connection
 * listener lives from onCreate to onDestroy.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.ProgressDialog;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.PairListAdapter;
import com.cylatra.abdur.bridgepocket.object.ObjectCallback;
import com.cylatra.abdur.bridgepocket.object.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class TeamButlerPairActivity extends AppCompatActivity {
    /**
     * Both come from intent extras; tourId keys every database path used here, and a movement name
     * containing "swiss" changes how numbering is offered.
     */
    private String tourId,movement;
    /**
     * Final and shared with the adapter, so updates clear and refill this same list rather than
     * replacing it.
     */
    private final List<Pair> pairList = new ArrayList<>();
    private PairListAdapter adapter;
    private DatabaseReference databaseReference;
    /**
     * Kept so onPause and onDestroy can remove exactly the listeners that were added.
     */
    private ValueEventListener pairListener, connectedListener;
    /**
     * Set by showDialogAdd and read by addToDatabase, so an add needs the dialog to have been
     * built first.
     */
    private EditText etName1,etName2,etFrom,etNum;
    private AlertDialog dialogAdd;
    /**
     * Null means auto-scroll is off; callAutoScroll switches between the two states.
     */
    private Timer autoScrollTimer;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_butler_pair);

        // requireNonNull throws at once if the theme supplies no action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        tourId = getIntent().getStringExtra("ID");
        movement = getIntent().getStringExtra("MOVEMENT");

        //floating action button
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> showDialogAdd());

        // Runs after the extras are read, because the adapter is built with tourId and movement.
        setRecyclerView();
        checkConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adds a fresh listener on every resume; onPause removes it, so listeners do not pile up.
        loadPairs();
    }

    public void setRecyclerView() {
        //recycler view setting
        recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);
        // Overrides smoothScrollToPosition so every smooth scroll, including the auto-scroll, uses
        // the slower scroller below.
        linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                // Keeps a reference to this layout manager so the scroller can ask it for the
                // scroll direction.
                LinearLayoutManager linearLayoutManager = this;
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    private static final float MILLISECONDS_PER_INCH = 2000f; //bigger = slower

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return linearLayoutManager.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Turns milliseconds per inch into milliseconds per pixel. At 480 dpi,
                        // 2000 / 480 ≈ 4.17 ms per pixel, about eighty times slower than the default
                        // 25 ms per inch.
                        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                    }
                };

                // Starting the scroller directly bypasses the default speed; the State argument is
                // not used.
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);

            }
        };
        recyclerView.setLayoutManager(linearLayoutManager);

        // Set PairListAdapter as the adapter for RecyclerView.
        adapter = new PairListAdapter(pairList, this, tourId, movement);
        recyclerView.setAdapter(adapter);
    }

    public void loadPairs(){
        pairListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The count comes from the raw children, so it also includes entries skipped below
                // as unreadable.
                setTitle("Pairs (" + snapshot.getChildrenCount() + ")");
                // Each event carries the whole node, so the list is rebuilt from scratch rather
                // than merged.
                pairList.clear();

                for (DataSnapshot pairSnapshot : snapshot.getChildren()) {
                    Pair pair = pairSnapshot.getValue(Pair.class);
                    if(pair == null)
                        continue;

                    // The push key is not part of the stored value, so it is copied onto the
                    // object for later use.
                    pair.setPairId(pairSnapshot.getKey());
                    // The team lookup is asynchronous; its result arrives after the pair has been
                    // added below, and then updates the row.
                    loadTeamName(pair);
                    pairList.add(pair);
                    adapter.notifyDataSetChanged();
                }
                // Only admins get the add button toggled. It is hidden once the first pair, which
                // is the lowest by pairNum, has a nonzero number and the movement is not swiss.
                // Otherwise it is shown, as for an empty list or an unnumbered first pair.
                if(getIntent().getBooleanExtra("IS_ADMIN", false)) {
                    if (!pairList.isEmpty() && pairList.get(0).getPairNum() != 0 && (movement== null || !movement.toLowerCase(Locale.ROOT).contains("swiss")))
                        fab.setVisibility(View.GONE);
                    else
                        fab.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        };

        //Load pairs
        DatabaseReference pairsGPRef = databaseReference.child("pairs").child(tourId);
        // Keeps this node's local copy current even while no listener is attached.
        pairsGPRef.keepSynced(true);
        // Sorting by pairNum makes the first child the lowest number, which the admin check above
        // relies on.
        pairsGPRef.orderByChild("pairNum").addValueEventListener(pairListener);
    }

    /**
     * Reads teams/<tourId>/<teamId>/teamName once. Pairs without a team, or teams without a name,
     * keep the "from" text they were stored with.
     */
    private void loadTeamName(Pair pair) {
        if(pair.getTeamId() == null)
            return;

        databaseReference.child("teams").child(tourId).child(pair.getTeamId()).child("teamName").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String teamName = dataSnapshot.getValue(String.class);
                if(teamName == null)
                    return;

                pair.setFrom(teamName);
                // Refreshes only this pair's row, found by its position in the current list.
                adapter.notifyItemChanged(pairList.indexOf(pair));
                databaseReference.child("teams").child(tourId).child(pair.getTeamId()).child("teamName").removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * Each call toggles auto-scroll. The first starts a check at once and then every 2000 ms, and
     * sets the cancel icon. The next call stops it and restores the original icon.
     */
    public void callAutoScroll(MenuItem item){

        if(autoScrollTimer == null){
            autoScrollTimer  = new Timer();
            autoScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Every 2 seconds, a fully visible first item sends the list to the end and a
                    // fully visible last item sends it back to the top. When neither is fully
                    // visible, a scroll is still under way and nothing happens. The timer runs on
                    // its own thread, so the list is read and scrolled on the UI thread.
                    runOnUiThread(() -> {
                        if(linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0){
                            // A fresh State is passed only to satisfy the signature; the
                            // overridden method ignores it.
                            linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), adapter.getItemCount() - 1);
                        }else if(linearLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1){
                            linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), 0);
                        }
                    });
                }
            }, 0, 2000);
            item.setIcon(R.drawable.ic_baseline_cancel_24);
        }else{
            // A cancelled Timer cannot be scheduled again, so the field is nulled and the next
            // start creates a new one.
            autoScrollTimer.cancel();
            autoScrollTimer.purge();
            autoScrollTimer  = null;
            item.setIcon(R.drawable.ic_baseline_height_24);
        }

    }

    /**
     * Inflates a new view on each call and repoints the input fields at it, so addToDatabase
     * always reads the dialog shown last.
     */
    public void showDialogAdd(){
        AlertDialog.Builder builderExp = new AlertDialog.Builder(this);

        dialogAdd = builderExp.create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogAddView = inflater.inflate(R.layout.dialog_add_pair, null);

        TextView tvNum = dialogAddView.findViewById(R.id.tvNum);
        etNum = dialogAddView.findViewById(R.id.etNum);
        Button btnNumPlus = dialogAddView.findViewById(R.id.btnNumPlus);
        Button btnNumMin = dialogAddView.findViewById(R.id.btnNumMin);
        etName1 = dialogAddView.findViewById(R.id.etName1);
        etName2 = dialogAddView.findViewById(R.id.etName2);
        etFrom = dialogAddView.findViewById(R.id.etFrom);
        Button btnAdd = dialogAddView.findViewById(R.id.btnAdd);

        // The number controls are shown only for a swiss movement whose list already has a
        // numbered first pair. They are prefilled with the next number, for example 9 when there
        // are 8 pairs; otherwise they keep the layout's own visibility.
        if(pairList.size() > 0 && pairList.get(0).getPairNum() > 0 && movement.toLowerCase(Locale.ROOT).contains("swiss")){
            tvNum.setVisibility(View.VISIBLE);
            etNum.setVisibility(View.VISIBLE);
            btnNumPlus.setVisibility(View.VISIBLE);
            btnNumMin.setVisibility(View.VISIBLE);
            etNum.setText(String.valueOf(pairList.size() + 1));
        }

        btnNumPlus.setOnClickListener(view12 -> {
            // An empty field is ignored so parsing cannot fail; plus has no upper limit, while
            // minus stops at 1.
            if(etNum.getText().toString().trim().isEmpty()) return;
            int value = Integer.parseInt(etNum.getText().toString());
            etNum.setText(String.valueOf(value+1));
        });

        btnNumMin.setOnClickListener(view1 -> {
            if(etNum.getText().toString().trim().isEmpty()) return;
            int value = Integer.parseInt(etNum.getText().toString());
            if(value > 1)
                etNum.setText(String.valueOf(value-1));
        });

        btnAdd.setOnClickListener(v -> addToDatabase());

        dialogAdd.setView(dialogAddView);
        dialogAdd.show();
    }

    /**
     * Builds one multi-path update for the new pair, so all its paths are written together by a
     * single updateChildren call.
     */
    public void addToDatabase(){
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage("Adding Pair");
        dialog.show();

        // push() makes the key on the device, before anything is written.
        String pairId = databaseReference.child("pairs").child(tourId).push().getKey();
        if(pairId == null){
            Toast.makeText(this, "Failed to generate pair ID", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return;
        }

        String name1 = etName1.getText().toString().trim();
        String name2 = etName2.getText().toString().trim();
        String from = etFrom.getText().toString().trim();

        Map<String, Object> updatedData = new HashMap<>();
        updatedData.put("/pairs/" + tourId + "/" + pairId + "/name1", name1);
        updatedData.put("/pairs/" + tourId + "/" + pairId + "/name2", name2);
        updatedData.put("/pairs/" + tourId + "/" + pairId + "/from", from);

        // A visible number field means the pair must also get a pairNum and an entry in the
        // pairNum/<tourId> index.
        if(etNum.getVisibility() == View.VISIBLE){
            // The field holds digits only, so an empty one is the only value that cannot be read.
            if(etNum.getText().toString().trim().isEmpty()){
                dialog.dismiss();
                Toast.makeText(this, "Add Pair Failed", Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.setMessage("Checking Pair Number");
            long num = Long.parseLong(etNum.getText().toString().trim());
            // This is the number the displaced pair gets if the user agrees to swap.
            int orgNum = pairList.size() + 1;
            // The callback receives the id of the pair that already holds num, or null if the
            // number is free.
            getPairFromNum(num, dialog, pairIdCurrentPos -> {
                if(pairIdCurrentPos != null){
                    dialog.dismiss();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("Swap Pair Number?")
                            .setMessage("This pair number is used by other pair. Do you want to set this pair number and other pair number will be " + orgNum + "?")
                            .setNegativeButton("CANCEL", (dialogInterface, i) -> dialogInterface.cancel())
                            .setPositiveButton("SWAP", (dialogInterface, i) -> {
                                dialog.setMessage("Adding Pair");
                                // The progress dialog was dismissed before the prompt was shown,
                                // so it is shown again for the write.
                                dialog.show();
                                // Example: with 8 pairs and 3 chosen while pair X holds it, the
                                // new pair gets 3 and X gets 9. The index then maps 3 to the new
                                // pair and 9 to X, all in one update.
                                updatedData.put("/pairs/" + tourId + "/" + pairId + "/pairNum", num);
                                updatedData.put("/pairNum/" + tourId + "/" + num, pairId);
                                updatedData.put("/pairs/" + tourId + "/" + pairIdCurrentPos + "/pairNum", orgNum);
                                updatedData.put("/pairNum/" + tourId + "/" + orgNum, pairIdCurrentPos);

                                databaseReference.updateChildren(updatedData).addOnCompleteListener(task -> {
                                    dialog.dismiss();
                                    if(task.isSuccessful()){
                                        // The add dialog closes only on success, so a failed write
                                        // leaves the input available to retry.
                                        dialogAdd.dismiss();
                                        Toast.makeText(this, "Add Pair and Swapping Number Successful", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(this, "Add Pair and Swapping Number Failed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            })
                            .create().show();
                }else{
                    dialog.setMessage("Adding Pair");
                    // The number is free, so the pair and its index entry are written together.
                    updatedData.put("/pairs/" + tourId + "/" + pairId + "/pairNum", num);
                    updatedData.put("/pairNum/" + tourId + "/" + num, pairId);
                    databaseReference.updateChildren(updatedData).addOnCompleteListener(task -> {
                        dialog.dismiss();
                        if(task.isSuccessful()){
                            dialogAdd.dismiss();
                            Toast.makeText(this, "Add Pair Successful", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(this, "Add Pair Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });


        }else{
            // Without a number, the pair is written with no pairNum and no index entry.
            databaseReference.updateChildren(updatedData).addOnCompleteListener(task -> {
                dialog.dismiss();
                if(task.isSuccessful()){
                    dialogAdd.dismiss();
                    Toast.makeText(this, "Add Pair Successful", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "Add Pair Failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reads pairNum/<tourId>/<num> through a transaction that writes nothing back. onComplete then
     * gets the current value, and the pair id stored there, or null, goes to the callback.
     */
    private void getPairFromNum(long num, ProgressDialog dialog, ObjectCallback<String> callback) {
        databaseReference.child("pairNum").child(tourId).child(String.valueOf(num)).runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {

                // Leave the value unchanged and report transaction success
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean committed,
                                   @Nullable DataSnapshot dataSnapshot) {
                // A failed read ends the add here, so no number is written unchecked.
                if(databaseError != null || dataSnapshot == null){
                    dialog.dismiss();
                    Toast.makeText(TeamButlerPairActivity.this, "Add Pair Failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                callback.onCallback(dataSnapshot.getValue(String.class));
            }
        });
    }

    /**
     * .info/connected reports whether this client is connected to the database; the tvCheckUpdate
     * view is shown while it is not.
     */
    public void checkConnection(){
        connectedListener = FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing or null value counts as not connected.
                boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                View tvUpdateRB = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    tvUpdateRB.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    tvUpdateRB.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_team_butler_pair, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow closes this activity; the item still goes to the superclass afterwards.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The query is built the same way as in loadPairs, so the removal targets the query the
        // listener was added to.
        if(pairListener != null)
            databaseReference.child("pairs").child(tourId).orderByChild("pairNum").removeEventListener(pairListener);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so it no longer posts scroll work after the activity is gone.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
        }
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        super.onDestroy();
    }
}
