/*
 * Shows the conventions the signed-in user belongs to and lets them create a new convention or
 * join one by its ID. onResume attaches live listeners for connection state and for the user's
 * membership map under users/<uid>/conventions; onPause detaches all three listeners. Each
 * membership change fills userConventionsList and isAdminList as parallel lists and then
 * reattaches a listener on the whole "conventions" node, which builds the displayed list from
 * those IDs. The add and create dialogs share etId, and both call isExist. isExist runs a
 * transaction on conventions/<id> to learn whether the ID is taken, then writes the matching role
 * entries under the user and under the convention.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.ConventionListAdapter;
import com.cylatra.abdur.bridgepocket.object.Convention;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public class ConventionActivity extends AppCompatActivity implements View.OnClickListener {
    private FirebaseAuth auth;
    private DatabaseReference databaseReference;
    private FloatingActionButton fab;

    private View viewLoginFirst;
    private Button btnLogin;

    /**
     * Bound to whichever dialog was inflated last; isExist reads them, so they are only valid
     * after showDialogAdd or showDialogNew.
     */
    private EditText etId, etName, etDesc;

    /**
     * Convention IDs the user belongs to, index-aligned with isAdminList, whose entry is true
     * where the stored role is "owner" or "admin".
     */
    private List<String> userConventionsList;
    private List<Convention> mConventionList;

    private AlertDialog dialogNew, dialogAdd;
    private RecyclerView mRecyclerView;
    private ConventionListAdapter mAdapter;
    private List<Boolean> isAdminList = new ArrayList<>();
    /**
     * Set inside the transaction when the ID already exists, then read in onComplete to choose the
     * join role.
     */
    private String owner;

    /**
     * Kept so onPause can detach each one from the reference it was added to.
     */
    private ValueEventListener connectedListener, userConventionsListener, conventionsListener;
    private DatabaseReference userConventionsRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convention);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        mConventionList = new ArrayList<>();
        userConventionsList = new ArrayList<>();

        setViews();
        setRecyclerView();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, balancing the removals in onPause.
        super.onResume();
        if(auth.getCurrentUser() != null){
            viewLoginFirst.setVisibility(View.GONE);
            checkConnection();
            loadUserConventions();
        }else{
            // Without a signed-in user only the sign-in prompt shows, the fab is hidden and no
            // listeners are attached.
            viewLoginFirst.setVisibility(View.VISIBLE);
            fab.hide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
            // Each listener is nulled after removal so the next onResume starts from a clean
            // state.
            connectedListener = null;
        }
        if (userConventionsListener != null) {
            userConventionsRef.removeEventListener(userConventionsListener);
            userConventionsListener = null;
        }
        if (conventionsListener != null) {
            databaseReference.child("conventions").removeEventListener(conventionsListener);
            conventionsListener = null;
        }
    }

    private void setViews() {
        viewLoginFirst = findViewById(R.id.viewLoginFirst);

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
    }

    public void setRecyclerView() {
        mRecyclerView = findViewById(R.id.rv);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // With reverse layout the last list entry is drawn at the top, and stacking from the end
        // anchors the items to the bottom of the view.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void checkConnection(){
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // The listener is stored so onPause can remove it from ".info/connected".
        connectedListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // ".info/connected" is Firebase's client connection flag. The fab shows only while
                // online, so the dialogs that rely on a transaction are offered only then.
                boolean connected = snapshot.getValue(Boolean.class);
                View view = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    view.setVisibility(View.GONE);
                    fab.show();
                    Log.d("TAG", "connected");
                } else {
                    view.setVisibility(View.VISIBLE);
                    fab.hide();
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    public void loadUserConventions() {
        userConventionsRef = databaseReference.child("users")
                .child(auth.getUid())
                .child("conventions");
        userConventionsListener = userConventionsRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // Both lists are cleared and refilled together so their indexes stay
                        // aligned.
                        userConventionsList.clear();
                        isAdminList.clear();
                        for (DataSnapshot snapshot1 : snapshot.getChildren()) {
                            userConventionsList.add(snapshot1.getKey());
                            // The role is compared as text; any value other than "owner" or
                            // "admin", such as "follower", yields false.
                            isAdminList.add(snapshot1.getValue().toString().equals("owner") || snapshot1.getValue().toString().equals("admin"));
                        }
                        if(userConventionsList.size() != 0){
                            // The walkthrough hint is hidden once the user has at least one
                            // convention.
                            findViewById(R.id.tvWalkthrough).setVisibility(View.GONE);
                        }
                        // Each membership change reattaches the conventions listener so it filters
                        // by the new ID list.
                        loadConvention();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    public void loadConvention() {
        // The old listener is removed first so only one stays on "conventions"; otherwise every
        // membership change would add another.
        if (conventionsListener != null) {
            databaseReference.child("conventions").removeEventListener(conventionsListener);
        }
        conventionsListener = databaseReference.child("conventions").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                mConventionList.clear();
                List<Boolean> adminList = new ArrayList<>();
                // Only member IDs are looked up in the full snapshot, and IDs with no convention
                // node are skipped. adminList grows only for kept IDs, so it stays aligned with
                // mConventionList: memberships [a, b, c] with roles [true, false, true] and b
                // missing give list [a, c] with [true, true].
                for (String conventionId : userConventionsList) {
                    Convention convention = dataSnapshot.child(conventionId).getValue(Convention.class);
                    if (convention != null) {
                        convention.setId(conventionId);
                        mConventionList.add(convention);
                        adminList.add(isAdminList.get(userConventionsList.indexOf(conventionId)));
                    }
                }
                // A fresh adapter is built on every update.
                mAdapter = new ConventionListAdapter(ConventionActivity.this, mConventionList, adminList);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void showDialogNew() {
        // isExist tells the dialogs apart by whether dialogAdd is showing; this dialog is opened
        // from dialogAdd after that one is dismissed.
        dialogNew = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_input_id_name_desc, null);

        etId = view.findViewById(R.id.etId);
        etName = view.findViewById(R.id.etName);
        etDesc = view.findViewById(R.id.etDesc);

        Button btnAdd = view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isExist();
            }
        });

        dialogNew.setView(view);
        dialogNew.show();
    }

    public void showDialogAdd() {
        dialogAdd = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_add_convention, null);

        // Rebinds etId to this dialog's field; etName and etDesc are not bound here.
        etId = view.findViewById(R.id.etId);

        Button btnAdd = view.findViewById(R.id.btnAdd);
        Button btnCreate = view.findViewById(R.id.btnCreate);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isExist();
            }
        });
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first makes dialogAdd.isShowing() false, so isExist treats a free ID
                // as one to create.
                dialogAdd.dismiss();
                showDialogNew();
            }
        });

        dialogAdd.setView(view);
        dialogAdd.show();
    }

    public void isExist(){
        // Normalised before checks and paths, so "  MyCon " becomes "mycon".
        final String conId = etId.getText().toString().trim().toLowerCase();

        if(conId.equals("")){
            etId.setError("Required");
        }else if(Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE).matcher(conId).find()){
            etId.setError("Must not contain special character");
        }else{
            etId.setError(null);
            // The transaction works as an existence check. An empty node commits unchanged, so
            // nothing is written. An existing node records its owner and aborts. doTransaction may
            // run more than once, so owner reflects the last run.
            databaseReference.child("conventions").child(conId).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if(mutableData.getValue() == null){
                        return Transaction.success(mutableData);
                    }else{
                        // With no owner child, owner falls back to the current uid, so the join
                        // path then writes owner roles.
                        owner = mutableData.child("owner").getValue() != null ? mutableData.child("owner").getValue().toString() : auth.getUid();
                        return Transaction.abort();
                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // On a database error the message shows on the field and nothing is written.
                    if (databaseError != null) {
                        Log.w("TAG", "Transaction failed: " + databaseError.getMessage());
                        etId.setError(databaseError.getMessage());
                        return;
                    }
                    // Committed means no convention had this ID.
                    if(committed){//New ID
                        if (dialogAdd.isShowing()){
                            // From the add dialog a free ID means there is nothing to join.
                            etId.setError("Not Found");
                        }else{
                            // Creation writes the convention fields, an "owner" role in the user's
                            // map and an "admin" entry under follower. These are three separate
                            // writes, not one atomic update.
                            Map<String, Object> conData = new HashMap<>();
                            conData.put("name", etName.getText().toString());
                            conData.put("desc", etDesc.getText().toString());
                            conData.put("owner", auth.getUid());

                            databaseReference.child("conventions").child(conId).updateChildren(conData);
                            databaseReference.child("users")
                                    .child(Objects.requireNonNull(auth.getUid()))
                                    .child("conventions")
                                    .child(conId)
                                    .setValue("owner");
                            databaseReference.child("conventions")
                                    .child(conId)
                                    .child("follower")
                                    .child(auth.getUid())
                                    .setValue("admin");
                            // Only reached after a successful check, so a rejected ID keeps the
                            // dialog open for correction.
                            dialogNew.dismiss();
                        }
                    }else{
                        // Aborted means the ID exists; from the add dialog this joins it. The
                        // owner gets back owner/admin roles, anyone else is recorded as follower
                        // on both sides.
                        if(dialogAdd.isShowing()){//exist id
                            if(owner.equals(auth.getUid())){
                                databaseReference.child("users")
                                        .child(Objects.requireNonNull(auth.getUid()))
                                        .child("conventions")
                                        .child(conId)
                                        .setValue("owner");
                                databaseReference.child("conventions")
                                        .child(conId)
                                        .child("follower")
                                        .child(auth.getUid())
                                        .setValue("admin");
                            }else{
                                databaseReference.child("users")
                                        .child(Objects.requireNonNull(auth.getUid()))
                                        .child("conventions")
                                        .child(conId)
                                        .setValue("follower");
                                databaseReference.child("conventions")
                                        .child(conId)
                                        .child("follower")
                                        .child(auth.getUid())
                                        .setValue("follower");
                            }
                            dialogAdd.dismiss();
                        }else{
                            // From the create dialog an existing ID cannot be taken again.
                            etId.setError("Already Exist");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this listener, so clicks are told apart by view identity.
        if (view == fab) {
            showDialogAdd();
        }else if(view == btnLogin){
            Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
        }
    }
}
