/*
 * Shows the bulletins of one tournament as a sorted list, where the tournament id and name come
 * from the launching intent and a realtime database listener keeps the list current. Users flagged
 * as admin by an intent extra get a button that opens an add dialog. A bulletin either points to a
 * file picked through the system chooser and uploaded to storage, or to a typed link. Saving
 * writes a new child under the tournament and stamps its last-update time. A menu action copies
 * all listed bulletins into another tournament where the user is director, and the two listeners
 * attached in onCreate are detached in onDestroy.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.cylatra.abdur.bridgepocket.adapter.BulletinAdapter;
import com.cylatra.abdur.bridgepocket.object.Bulletin;
import com.cylatra.abdur.bridgepocket.object.FileUtils;
import com.cylatra.abdur.bridgepocket.object.ObjectCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class BulletinActivity extends AppCompatActivity {
    /**
     * Shared by reference with the adapter, so it is refilled in place rather than replaced. The
     * clone action also reads it as the set of bulletins to copy.
     */
    private List<Bulletin> list = new ArrayList<>();
    private BulletinAdapter adapter;

    private DatabaseReference databaseReference;
    private StorageReference storageRef;
    /**
     * Both listeners are kept in fields so onDestroy can detach them from the same paths they were
     * attached to.
     */
    private ValueEventListener bulletinListener;
    private ValueEventListener connectionListener;
    private FirebaseAuth auth;

    private FloatingActionButton fab;
    private AlertDialog alertDialog;
    /**
     * Content URI of the picked file, set in onActivityResult and read by uploadFile.
     */
    private Uri uriFile;
    /**
     * Views of the most recently inflated add dialog; onActivityResult writes the chosen file's
     * name into tvFile, and the add button later reads that text to choose between upload and
     * link.
     */
    private ImageView imgUpload;
    private TextView tvFile;

    private String tourId;
    private String tourName;
    /**
     * Shared by the upload and link paths so writeToDatabase can dismiss whichever one was shown
     * last.
     */
    private ProgressDialog progressDialog;
    /**
     * Passed to the chooser and matched again in onActivityResult.
     */
    private final int PICK_FILE_REQ_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulletin);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        auth = FirebaseAuth.getInstance();
        databaseReference = FirebaseDatabase.getInstance().getReference();
        storageRef = FirebaseStorage.getInstance().getReference();
        // tourId keys every database path and the storage folder used below.
        tourId = getIntent().getStringExtra("ID");
        tourName = getIntent().getStringExtra("NAME");

        // The adapter is built before the bulletin listener is attached, because that listener's
        // callback notifies it.
        setViews();
        setRecyclerView();
        loadBulletin();
        checkConnection();
    }

    public void setViews() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(v -> showDialogAdd());

        // The button becomes visible only when IS_ADMIN is true; otherwise it keeps the visibility
        // given by the layout.
        if (getIntent().getBooleanExtra("IS_ADMIN", false)) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    public void setRecyclerView() {
        RecyclerView rv = findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BulletinAdapter(this, list);
        rv.setAdapter(adapter);
    }

    public void loadBulletin() {
        bulletinListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each change delivers the whole child set, so the list is rebuilt from scratch
                // rather than patched.
                list.clear();
                for (DataSnapshot item: dataSnapshot.getChildren()) {
                    Bulletin bulletin = item.getValue(Bulletin.class);
                    // The database key is kept as the id so cloning can write each bulletin under
                    // the same key in the target tournament.
                    bulletin.setId(item.getKey());
                    list.add(bulletin);
                }
                // Dates are zero-padded text, so string order is date order: month 09 sorts before
                // 10. On equal dates, titles decide, so Round 1 comes before Round 2.
                Collections.sort(list, (o1, o2) -> {
                    if (o1.getDate().compareTo(o2.getDate()) == 0) return o1.getTitle().compareTo(o2.getTitle());
                    else return o1.getDate().compareTo(o2.getDate());
                });
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // Listens on tournamentBulletin/<tourId>, the same path writeToDatabase pushes into, so
        // new bulletins appear through this callback rather than by a local insert.
        databaseReference.child("tournamentBulletin").child(tourId).addValueEventListener(bulletinListener);
    }

    public void showDialogAdd() {
        // A new dialog is made on every open, and the field is replaced so writeToDatabase
        // dismisses the current one.
        alertDialog = new AlertDialog.Builder(this).create();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_bulletin, null);
        LinearLayout btnDate = dialogView.findViewById(R.id.btnDate);
        TextView tvDate = dialogView.findViewById(R.id.tvDate);
        EditText etTitle = dialogView.findViewById(R.id.etTitle);
        Button btnAdd = dialogView.findViewById(R.id.btnAdd);
        LinearLayout btnUpload = dialogView.findViewById(R.id.btnUpload);
        tvFile = dialogView.findViewById(R.id.tvChooseFile);
        imgUpload = dialogView.findViewById(R.id.imgUpload);
        EditText etLink = dialogView.findViewById(R.id.etLink);

        // One calendar is captured by the picker lambda, so reopening the picker starts from the
        // last chosen day.
        Calendar calendar = Calendar.getInstance();
        // The saved date is this text, and the same pattern is what makes the string sort above
        // chronological.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        // Initialization
        tvDate.setText(sdf.format(calendar.getTime()));

        btnDate.setOnClickListener(v -> {
            DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                tvDate.setText(sdf.format(calendar.getTime()));
            };
            // Calendar and DatePickerDialog both count months from zero, so the month passes
            // through unchanged.
            new DatePickerDialog(BulletinActivity.this, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
        });

        btnUpload.setOnClickListener(v -> chooseFile(PICK_FILE_REQ_CODE));
        btnAdd.setOnClickListener(v -> {
            String title, link, date, fileName;
            boolean flag = true;

            title = etTitle.getText().toString().trim();
            link = etLink.getText().toString().trim();
            date = tvDate.getText().toString();
            // The file label doubles as state: if it still shows the choose_file text, no file has
            // been picked.
            fileName = tvFile.getText().toString();
            if (title.equals("")) {
                flag = false;
                etTitle.setError(getResources().getString(R.string.required));
            }
            // At least one of file or link is required; when both are missing, both fields are
            // flagged.
            if (fileName.equals(getResources().getString(R.string.choose_file)) && link.equals("")) {
                flag = false;
                tvFile.setError(getResources().getString(R.string.required));
                etLink.setError(getResources().getString(R.string.required));
            }

            if (flag) {
                // A picked file takes priority, and any typed link is then ignored.
                if (!fileName.equals(getResources().getString(R.string.choose_file))) {
                    uploadFile(title, date);
                }
                else if (!link.equals("")) {
                    // The link path shows its own progress dialog because writeToDatabase
                    // dismisses progressDialog when the write completes.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setTitle(R.string.saving);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    writeToDatabase(title, date, link);
                }
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    private void uploadFile(String title, String date) {
        // The object is named by the displayed file name inside a folder named by tourId, so two
        // uploads with the same name in one tournament target the same path.
        String fileName = tvFile.getText().toString();
        StorageReference bulletinRef = storageRef.child(tourId).child(fileName);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.upload_file);
        progressDialog.setCancelable(false);
        progressDialog.show();

        bulletinRef.putFile(uriFile)
                .addOnProgressListener(taskSnapshot -> {
                    // The percentage is transferred over total bytes, so 512 of 2048 bytes shows
                    // as 25.00%.
                    double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                    String message = String.format(Locale.getDefault(), "%s (%.2f%%)", fileName, progress);
                    progressDialog.setMessage(message);
                })
                .addOnSuccessListener(taskSnapshot -> bulletinRef.getDownloadUrl().addOnSuccessListener(uri -> {
                    progressDialog.setMessage("Finishing..");
                    writeToDatabase(title, date, uri.toString());
                }).addOnFailureListener(e -> {
                    Toast.makeText(this, "Failed uploading file", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                })).addOnFailureListener(exception -> {
            Toast.makeText(this, "Failed uploading file", Toast.LENGTH_LONG).show();
            tvFile.setError(getResources().getString(R.string.upload_failed));
            progressDialog.dismiss();
        });
    }

    private void writeToDatabase(String title, String date, String link) {
        Map<String, Object> child = new HashMap<>();
        child.put("title", title);
        child.put("date", date);
        child.put("url", link);

        // push() creates a unique key for each new bulletin, so adds never overwrite one another.
        databaseReference.child("tournamentBulletin").child(tourId).push().setValue(child)
                .addOnCompleteListener(task -> {
                    // An unsuccessful task leaves the message and dismissal to the failure
                    // listener below, and lastUpdate is written only after a successful save.
                    if (!task.isSuccessful()) return;
                    lastUpdate();
                    progressDialog.dismiss();
                    alertDialog.dismiss();
                }).addOnFailureListener(e -> {
            Toast.makeText(this, "Add Bulletin Failed", Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        });
    }

    private void chooseFile(int REQ_CODE) {
        String[] mimeTypes = {"application/pdf"};

        // The wildcard type with EXTRA_MIME_TYPES limits the choice to PDFs in pickers that honour
        // that extra.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        startActivityForResult(
                Intent.createChooser(i, "Choose a file"), REQ_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns here and leaves any earlier file choice in place.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case PICK_FILE_REQ_CODE:
                uriFile = data.getData();
                String uriString;
                try {
                    // A failing path lookup is turned into a string starting with Error instead of
                    // propagating.
                    uriString = FileUtils.getPath(this, uriFile);
                } catch (Exception e) {
                    uriString = "Error: " + e.toString();
                }
                if (!uriString.equals("") && !uriString.startsWith("Error")) {
                    String[] split = uriString.split("/");
                    String fileName = split[split.length - 1];
                }

                // The URI's last path segment becomes the label, and uploadFile later uses that
                // label as the storage object name.
                tvFile.setText(uriFile.getLastPathSegment());
                imgUpload.setVisibility(View.GONE);
                break;
        }
    }

    public void lastUpdate() {
        // Minute-precision timestamp stored at tournaments/<tourId>/lastUpdate after each
        // successful add.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        Date date = new Date();
        String dateNow = dateFormat.format(date);

        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(dateNow);
    }

    public void checkConnection() {
        connectionListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // .info/connected is the database client's own connection flag, true while it is
                // connected to the server.
                boolean connected = snapshot.getValue(Boolean.class);
                // tvCheckUpdate is shown only while offline.
                View view = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    view.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    view.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        };
        FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(connectionListener);
    }

    public void cloneToOtherTournament(MenuItem menuItem) {
        // This local dialog shadows the field, so opening the clone dialog does not replace the
        // add dialog that writeToDatabase dismisses.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_clone_by_tour, null);
        Spinner spinner = dialogView.findViewById(R.id.spinTour);
        Button btnClone = dialogView.findViewById(R.id.btnClone);

        // One loading dialog serves both the tournament load and the later clone write.
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("Load Tournaments");
        loadingDialog.show();

        // The clone button is only wired once the tournament list has loaded. An empty list has
        // no selection, so the button then does nothing.
        loadUserTournaments(items -> {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            loadingDialog.dismiss();

            btnClone.setOnClickListener(v -> {
                if (spinner.getSelectedItemPosition() < 0) return;
                loadingDialog.setMessage("Cloning Bulletins");
                loadingDialog.show();

                // The items are tournament keys, so the selected entry is used directly as the
                // target tournament id.
                String receiverTourId = items.get(spinner.getSelectedItemPosition());
                Map<String, Object> child = new HashMap<>();

                // Each bulletin becomes three absolute paths under the target with its original
                // key. For example, key K into tournament T writes /tournamentBulletin/T/K/date,
                // /title and /url. Repeating the clone overwrites those same entries and leaves
                // the target's other bulletins untouched.
                for (Bulletin item: list) {
                    String key = "/tournamentBulletin/" + receiverTourId + "/" + item.getId();
                    child.put(key + "/date", item.getDate());
                    child.put(key + "/title", item.getTitle());
                    child.put(key + "/url", item.getUrl());
                }

                // A multi-path updateChildren applies all these paths together or none of them.
                databaseReference.updateChildren(child).addOnCompleteListener(task -> {
                    // The loading dialog closes on both outcomes, but the clone dialog stays open
                    // after a failure so the user can try again.
                    loadingDialog.dismiss();
                    if (task.isSuccessful()) {
                        alertDialog.dismiss();
                        Toast.makeText(this, "Cloning Bulletin Successful", Toast.LENGTH_SHORT).show();
                    }
                    else Toast.makeText(this, "Cloning Bulletin Failed", Toast.LENGTH_SHORT).show();
                });
            });
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Keeps the keys under users/<uid>/tournaments whose value equals director, ignoring case. On
     * cancellation the callback receives an empty list, so the caller still dismisses its loading
     * dialog.
     */
    private void loadUserTournaments(ObjectCallback<List<String>> callback) {
        databaseReference.child("users").child(auth.getUid()).child("tournaments")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        List<String> items = new ArrayList<>();
                        String text;
                        for (DataSnapshot item: dataSnapshot.getChildren()) {
                            text = item.getValue(String.class);
                            if (text != null && text.toLowerCase(Locale.ROOT).equals("director"))
                                items.add(item.getKey());
                        }
                        callback.onCallback(items);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        callback.onCallback(new ArrayList<>());
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp(){
        // The toolbar up arrow acts the same as the back button.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_clone_to_other, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches both listeners so they stop firing into this activity once it is destroyed.
        databaseReference.child("tournamentBulletin").child(tourId).removeEventListener(bulletinListener);
        FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
    }
}
