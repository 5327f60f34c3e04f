/*
 * Lets the user browse a bidding-convention tree stored in Firebase under "group_contracts", one
 * group of bids at a time. bidList is the trail of chosen bids. Each entry's parent is the group
 * it was picked from, and its link is the group beneath it. Taps, Back and the home menu trim or
 * extend the trail, set idGroup and call loadContract, which moves the single live listener to
 * that group. Admins who are online can add a bid to the current group. The download menu reads
 * the whole tree from idRoot and writes it to a PDF.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Header;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.cylatra.abdur.bridgepocket.adapter.BidConventionAdapter;
import com.cylatra.abdur.bridgepocket.adapter.ContractNodeAdapter;
import com.cylatra.abdur.bridgepocket.object.Contract;
import com.cylatra.abdur.bridgepocket.object.TreeNode;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConventionDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bids of the group being shown; each loadContract snapshot clears and refills it, sorted by
     * Contract's natural order. The adapter holds this same list, so it must be changed in place,
     * never replaced.
     */
    private final List<Contract> contractList = new ArrayList<>();
    /**
     * Trail of picked bids, shown in a 4-column grid; each entry's parent is the id of the group
     * it was picked from, which Back and Home use to return.
     */
    private final List<Contract> bidList = new ArrayList<>();

    private FloatingActionButton fab;
    private EditText etName, etDesc;
    /**
     * Holds the add-bid dialog so isExist can dismiss it once the new bid is written.
     */
    private AlertDialog dialogBuilder;

    private DatabaseReference databaseReference;
    private ContractNodeAdapter contractNodeAdapter;
    private BidConventionAdapter bidAdapter;
    /**
     * idRoot is the convention's top group, taken from the "LINK" extra; idGroup is the group
     * currently listed and the one new bids are written into.
     */
    private String idRoot, idGroup;
    private boolean isAdmin;
    /**
     * Kept with their listeners so loadContract and onDestroy can detach exactly the listener they
     * added.
     */
    private DatabaseReference connectedRef, contractRef;
    private ValueEventListener connectionListener, contractListener;
    /**
     * Runs the delayed PDF write; onDestroy clears its queue so a pending save does not run after
     * the activity is gone.
     */
    private final Handler handler = new Handler();

    /**
     * Tapping a bid in the group list descends into it; the row view's tag must be its ViewHolder,
     * or the cast fails.
     */
    private final View.OnClickListener onContractClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder) v.getTag();
            int pos = vh.getAdapterPosition();
            Contract contract = contractList.get(pos);
            // if there is no bid or bid on new group, add to bid list
            if (bidList.size() <= 0 || !contract.getParent().equals(bidList.get(bidList.size() - 1).getParent())) {
                // Example: the trail is [1C] picked from root R and the list shows 1C's group G;
                // tapping 1H (parent G, not R) appends it and switches to 1H's link. A second tap
                // on a bid whose parent equals the last entry's parent is ignored.
                bidList.add(contract);
                bidAdapter.notifyDataSetChanged();
                idGroup = contract.getLink();
                loadContract();
            }
        }
    };

    /**
     * Tapping trail entry pos keeps entries 0..pos and shows the group under it. Example: [1C, 1H,
     * 2S], tap pos 1 → subList(2, 3) cleared → [1C, 1H], idGroup = 1H's link.
     */
    private View.OnClickListener onBidClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RecyclerView.ViewHolder vh = (RecyclerView.ViewHolder) v.getTag();
            int pos = vh.getAdapterPosition();
            Contract contract = bidList.get(pos);
            if (bidList.size() > pos + 1)
                bidList.subList(pos + 1, bidList.size()).clear();
            bidAdapter.notifyDataSetChanged();
            idGroup = contract.getLink();
            loadContract();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convention_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
        // The "NAME" extra is also used for the PDF header and file name.
        getSupportActionBar().setTitle(getIntent().getStringExtra("NAME"));

        databaseReference = FirebaseDatabase.getInstance().getReference();
        idRoot = getIntent().getStringExtra("LINK");
        idGroup = idRoot;
        // This flag only decides whether the add button may appear; the connection listener
        // applies it.
        isAdmin = getIntent().getBooleanExtra("IS_ADMIN", false);
        // setRecyclerView must run before loadContract so the adapters exist, and setViews before
        // checkConnection because the listener touches fab.
        setRecyclerView();
        setViews();
        checkConnection();
        loadContract();
    }

    public void setViews() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void setRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rvContract);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        contractNodeAdapter = new ContractNodeAdapter(this, contractList);
        recyclerView.setAdapter(contractNodeAdapter);
        contractNodeAdapter.setOnItemClickListener(onContractClick);

        RecyclerView recyclerView1 = findViewById(R.id.rvBid);
        recyclerView1.setHasFixedSize(true);
        recyclerView1.setLayoutManager(new GridLayoutManager(this, 4));
        bidAdapter = new BidConventionAdapter(this, bidList);
        recyclerView1.setAdapter(bidAdapter);
        bidAdapter.setOnItemClickListener(onBidClick);
    }

    /**
     * Listens to Firebase's ".info/connected" flag. While offline it shows the tvCheckUpdate guide
     * and hides the add button. When online it hides the guide and shows the button to admins
     * only.
     */
    public void checkConnection() {
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                View guide = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    guide.setVisibility(View.GONE);
                    if (isAdmin) {
                        fab.setVisibility(View.VISIBLE);
                    }
                    Log.d("TAG", "connected");
                } else {
                    guide.setVisibility(View.VISIBLE);
                    fab.setVisibility(View.GONE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    // Recursively builds the convention tree below the given group id
    private void loadContract(final TreeNode node, final String id) {
        // A null link ends the branch. Each level is a one-shot asynchronous read, so this returns
        // before any children are added, and nothing here signals when the whole tree is done.
        if (id == null) return;
        databaseReference.child("group_contracts").child(id).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String label = "?";
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            Contract bid = ds.getValue(Contract.class);
                            if (bid != null) {
                                bid.setName(ds.getKey());
                                // Node label is "<bid> : <desc>", e.g. "1C : <desc>"; label starts
                                // as "?" but is only used after being set here.
                                label = ds.getKey() + " : " + bid.getDesc();
                                TreeNode node1 = new TreeNode(label, new ArrayList<>());
                                node.addChildren(node1);
                                loadContract(node1, bid.getLink());
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Moves the live listener to the current idGroup, detaching the previous one first so only one
     * group ever feeds contractList. Every change to that group rebuilds the list.
     */
    public void loadContract() {
        if (contractListener != null) contractRef.removeEventListener(contractListener);
        // Captured as a final copy so each entry gets the group it was actually read from as
        // parent, even if idGroup changes before a later snapshot arrives.
        final String group = idGroup;
        contractRef = databaseReference.child("group_contracts").child(group);
        contractListener = contractRef.addValueEventListener(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        contractList.clear();
                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            Contract convention = ds.getValue(Contract.class);
                            if (convention != null) {
                                convention.setName(ds.getKey());
                                // The parent set here is what onContractClick compares and what
                                // Back and Home return to.
                                convention.setParent(group);
                                contractList.add(convention);
                            }
                        }
                        Collections.sort(contractList);
                        contractNodeAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Builds a fresh add-bid dialog each time and repoints etName and etDesc at its fields. Add
     * runs isValid, and isExist only if it passes.
     */
    public void showDialog() {
        dialogBuilder = new AlertDialog.Builder(this).create();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_input_contract, null);
        etName = dialogView.findViewById(R.id.etName);
        etDesc = dialogView.findViewById(R.id.etDesc);
        Button btnAdd = dialogView.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(v -> {
            if (isValid())
                isExist();
        });
        dialogBuilder.setView(dialogView);
        dialogBuilder.show();

    }

    /**
     * Claims the bid name in the current group with a transaction that commits only while that
     * node is empty; an abort means the name is taken and is shown as an error. On commit it
     * writes the description and a new link id, giving the bid an empty child group.
     */
    public void isExist() {
        databaseReference.child("group_contracts").child(idGroup).child(etName.getText().toString()).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    // Committing the unchanged null value writes nothing; the node is created by
                    // the writes in onComplete.
                    return Transaction.success(mutableData);
                }
                return Transaction.abort();
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed,
                                   DataSnapshot dataSnapshot) {
                if (committed) {
                    // Complete
                    Map<String, Object> groupUpdate = new HashMap<>();
                    groupUpdate.put("desc", etDesc.getText().toString());
                    databaseReference.child("group_contracts").child(idGroup).child(etName.getText().toString()).updateChildren(groupUpdate);

                    // push().getKey() makes a unique id on the client without writing anything; it
                    // becomes the id of the new bid's child group.
                    String groupId = databaseReference.push().getKey();
                    databaseReference.child("group_contracts").child(idGroup).child(etName.getText().toString()).child("link").setValue(groupId);
                    dialogBuilder.dismiss();
                } else {
                    etName.setError("Already Exists");
                }
            }
        });


    }

    /**
     * Uppercases the name and strips spaces, writing the result back so the stored key is
     * normalized ("1 nt" → "1NT"). Accepts level 1-7 followed by C, D, H, S or NT, "P" or "PASS",
     * and "X" or "XX". Examples: "8C" fails on the first character; "1N" fails because N is not a
     * suit; "PAS" is rejected.
     */
    public boolean isValid() {
        String bid = etName.getText().toString().toUpperCase().replaceAll(" ", "");
        etName.setText(bid);
        if (bid.equals("")) {
            etName.setError("Required!");
            return false;
        }

        if (bid.charAt(0) == '1' || bid.charAt(0) == '2' || bid.charAt(0) == '3' || bid.charAt(0) == '4' || bid.charAt(0) == '5' || bid.charAt(0) == '6' || bid.charAt(0) == '7') {
            if (bid.length() == 2) {
                if (bid.charAt(1) != 'C' && bid.charAt(1) != 'D' && bid.charAt(1) != 'H' && bid.charAt(1) != 'S') {
                    etName.setError("Must following with C/D/H/S/NT");
                    return false;
                }
            } else if (bid.length() == 3) {
                if (bid.charAt(1) != 'N' || bid.charAt(2) != 'T') {
                    etName.setError("Must following with C/D/H/S/NT");
                    return false;
                }
            } else {
                etName.setError("Must following with C/D/H/S/NT");
                return false;
            }
        } else if (bid.charAt(0) == 'P') {
            if (!(bid.length() == 1 || bid.equals("PASS"))) {
                etName.setError("Do you mean Pass?");
                return false;
            }
        } else if (bid.charAt(0) == 'X') {
            if (!(bid.length() == 1 || bid.equals("XX"))) {
                etName.setError("Do you mean XX?");
                return false;
            }
        } else {
            etName.setError("Must start with 1-7 or Pass, X, XX");
            return false;
        }


        return true;
    }

    /**
     * Starts the recursive read from idRoot into an empty root node and shows a progress dialog.
     * After a fixed 10-second delay it writes whatever the tree holds at that moment; branches
     * read later are not in the file.
     */
    private void loadAllContract() {
        TreeNode treeNode = new TreeNode("", new ArrayList<>());
        loadContract(treeNode, idRoot);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Downloading Convention");
        progressDialog.show();

        handler.postDelayed(() -> savePDF(treeNode.toString(), progressDialog), 10000);
    }

    /**
     * Writes "<NAME> | yyyyMMdd_HHmmss.pdf", with any "/" in the name written as "&", into the
     * app's external "Bridge Pocket" folder and registers it with DownloadManager with a
     * notification. The progress dialog is dismissed on both success and failure.
     */
    private void savePDF(final String body, ProgressDialog progressDialog) {
        com.lowagie.text.Document mDoc = new com.lowagie.text.Document();
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(System.currentTimeMillis());
        // String.valueOf turns a missing name into "null", and "/" is swapped because it would act
        // as a path separator: "2/1 GF" gives "2&1 GF | <timestamp>.pdf".
        String conventionName = String.valueOf(getIntent().getStringExtra("NAME")).replace("/", "&") + " | ";
        String fileName = conventionName + timestamp + ".pdf";
        File downloadFolder = new File(getApplicationContext().getExternalFilesDir(null) + "/Bridge Pocket");
        // If the folder is missing and cannot be made, the FileOutputStream below throws and the
        // failure dialog reports it.
        downloadFolder.mkdirs();

        File file = new File(downloadFolder, fileName);
        final Font font = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // The writer must be attached before open() so the document's content goes to fos.
            PdfWriter.getInstance(mDoc, fos);
            mDoc.open();
            mDoc.addAuthor("Bridge Pocket");
            mDoc.add(new Header(getIntent().getStringExtra("NAME"), ""));
            mDoc.add(new Paragraph(body));
            mDoc.close();
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // Registers the finished file with the system Downloads list, using the file name as
            // both title and description, and shows a notification.
            manager.addCompletedDownload(file.getName(), file.getName(),
                    true, "application/pdf", file.getAbsolutePath(), file.length(), true);

            new AlertDialog.Builder(ConventionDetailActivity.this)
                    .setTitle("Save Completed")
                    .setMessage("Your convention saved to " + file.getAbsolutePath())
                    .setNeutralButton("OK", (dialog, which) -> dialog.dismiss())
                    .show();
        } catch (Exception e) {
            // Each close has its own try so a failure closing the document still lets the stream
            // be closed.
            try {
                if (mDoc.isOpen()) mDoc.close();
            } catch (Exception ignored) {
            }
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
            new AlertDialog.Builder(ConventionDetailActivity.this)
                    .setTitle("Save Failed")
                    .setMessage("Your convention failed to saved | " + e.getMessage())
                    .setNeutralButton("OK", (dialog, which) -> dialog.dismiss())
                    .show();
        }

        progressDialog.dismiss();

    }


    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Both listeners are live ones and would otherwise keep firing into this activity after it
        // is destroyed.
        if (connectionListener != null) connectedRef.removeEventListener(connectionListener);
        if (contractListener != null) contractRef.removeEventListener(contractListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == fab) {
            showDialog();
        }
    }

    /**
     * Back pops the last trail entry and returns to the group it was picked from; with an empty
     * trail the activity closes as usual.
     */
    @Override
    public void onBackPressed() {
        if (!bidList.isEmpty()) {
            idGroup = bidList.get(bidList.size() - 1).getParent();
            bidList.remove(bidList.size() - 1);
            bidAdapter.notifyDataSetChanged();
            loadContract();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_convention, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuHome) {
            if (!bidList.isEmpty()) {
                // The first entry's parent is the group the trail started from, so Home goes there
                // and clears the whole trail.
                idGroup = bidList.get(0).getParent();
                bidList.clear();
                bidAdapter.notifyDataSetChanged();
                loadContract();
            }
        } else if (item.getItemId() == R.id.menuFollower) {
            // Reuses this activity's intent, so the follower screen gets the same extras.
            startActivity(getIntent().setClass(this, ConventionFollowerActivity.class));
        } else if (item.getItemId() == R.id.menuDownload) {
            // Permission requests are asynchronous; loadAllContract starts at once whatever the
            // answer, writing into the app's own external files folder.
            askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
            loadAllContract();
        }
        return super.onOptionsItemSelected(item);
    }

    private void askForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

}
