/*
 * Lets a signed-in user fill in a tournament form, reserve the tournament id in the database and
 * then write the full tournament record before opening a director screen. Tapping create stores
 * the trimmed, lowercased id in the id field, and validateForm checks it. A non-cancelable
 * progress dialog then appears and checkTournament runs a transaction on /tournaments/<id>. Only a
 * committed transaction leads to createTournament, which sends one multi-path update. Each
 * completion branch dismisses the dialog. Tapping the date text opens a range picker, and the text
 * it writes into tvDate is saved verbatim as the tournament date.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Form for creating a tournament. The tournament id must be unused, which is checked and reserved
 * by a transaction before the rest of the data is written.
 */
public class CreateTournamentActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Start and end of the chosen range as yyyy/MM/dd strings. Only their combination in tvDate is
     * persisted.
     */
    String startDateStr,endDateStr;
    /**
     * Last picker selection as UTC milliseconds. It is null until the first pick, so the picker
     * first opens with nothing preselected.
     */
    Pair<Long,Long> selectionDates;


    private FirebaseAuth auth;
    private DatabaseReference databaseReference;

    private Button createButton;
    private ProgressDialog progressDialog;

    private EditText etId,etName;
    private TextView tvDate;
    private Spinner levelSpinner,categorySpinner,participantSpinner;
    /**
     * Normalized id, set in onClick before validateForm, which dereferences it, and read again by
     * checkTournament to build the reserved path.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tournament);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();

        setViews();
    }


    public void setViews(){
        createButton = findViewById(R.id.btnCreate);
        etId = findViewById(R.id.etTourId);
        etName = findViewById(R.id.etTourName);
        tvDate = findViewById(R.id.tvDate);
        levelSpinner = findViewById(R.id.spinLevel);
        categorySpinner = findViewById(R.id.spinCategory);
        participantSpinner = findViewById(R.id.spinParticipant);

        createButton.setOnClickListener(this);
        tvDate.setOnClickListener(this);

        //get current date
        Date dateNow = new Date ();
        // The Date getters return years since 1900 and a zero-based month, hence +1900 and +1.
        // Start and end are both today, so the default range is a single day.
        startDateStr = String.format(Locale.getDefault(),"%d/%02d/%02d", dateNow.getYear() + 1900, dateNow.getMonth() + 1, dateNow.getDate());
        endDateStr = String.format(Locale.getDefault(),"%d/%02d/%02d", dateNow.getYear() + 1900, dateNow.getMonth() + 1, dateNow.getDate());
        tvDate.setText(startDateStr + " - " + endDateStr);

        //set adapter for spinner
        ArrayAdapter<CharSequence> levelAdapter = ArrayAdapter.createFromResource(this,R.array.level_array,
                android.R.layout.simple_spinner_item);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelAdapter);

        ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this,R.array.category_array,
                android.R.layout.simple_spinner_item);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);

        ArrayAdapter<CharSequence> participantAdapter = ArrayAdapter.createFromResource(this,R.array.participant_array,
                android.R.layout.simple_spinner_item);
        participantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        participantSpinner.setAdapter(participantAdapter);

    }

    public boolean validateForm(){
        boolean valid = true;
        // find() succeeds on any character outside a–z and 0–9, ignoring case. For example,
        // "club-1" or "my club" counts as having a special character because of the hyphen or
        // space.
        boolean hasSpecialChar = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE).matcher(id).find();

        // The empty check comes first because an empty id has no special character and would
        // otherwise pass.
        if(id.equals("")){
            etId.setError("Required");
            valid = false;
        }else if(!hasSpecialChar){
            etId.setError(null);
            // This only reflects the id. The name check below can still set valid to false.
            valid = true;
        }else{
            etId.setError("Must not contain special character");
            valid = false;
        }

        if(etName.getText().toString().trim().equals("")){//validate name
            etName.setError("Required.");
            valid = false;
        }else{
            etName.setError(null);
        }

        return valid;
    }

    public void checkTournament(){

        // Transaction on /tournaments/<id>. It commits only when that node is absent, and
        // committing writes the initial status so the id is reserved.
        final DatabaseReference checkId = databaseReference.child("tournaments")
                .child(id);
        checkId.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                // Firebase may call this first with locally cached data, where null can just mean
                // "not loaded yet", and rerun it with the server value. So abort is decided on the
                // value the server actually holds.
                if (mutableData.getValue() == null){
                    // Only status is written here to claim the node. The remaining fields are
                    // added by createTournament.
                    mutableData.child("status").setValue("Preparing..");
                    return Transaction.success(mutableData);
                }else{
                    return Transaction.abort();
                }
            }

            @Override
            public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {
                // committed is false on abort and also when the transaction fails with databaseError;
                // only the abort shows "Id Exists".
                if (databaseError != null) {
                    Toast.makeText(CreateTournamentActivity.this,"Failed to Create Tournament",Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                } else if (committed) {
                    // The progress dialog stays up here. createTournament's completion listener
                    // dismisses it.
                    createTournament();
                }else{
                    etId.setError("Id Exists");
                    progressDialog.dismiss();
                }
            }
        });
    }

    public void createTournament(){
        //Tournament Info
        String idStr = etId.getText().toString().trim().toLowerCase();
        String nameStr = etName.getText().toString().trim();
        String dateStr = tvDate.getText().toString().trim();
        String levelStr = levelSpinner.getSelectedItem().toString();
        String categoryStr = categorySpinner.getSelectedItem().toString();
        String participantStr = participantSpinner.getSelectedItem().toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm",Locale.getDefault());
        String lastStr = simpleDateFormat.format(new Date());
        // This needs a signed-in user. getCurrentUser() on the next line is dereferenced without a
        // null check.
        String uid = auth.getUid();
        String displayName = auth.getCurrentUser().getDisplayName();

        //mapping info
        Map<String,Object> map = new HashMap<>();
        // Keys are absolute paths from the root, so updateChildren applies all of these locations
        // in one atomic multi-location write. Status repeats the value the transaction already
        // set.
        map.put("/tournaments/" + idStr + "/name",nameStr);
        map.put("/tournaments/" + idStr + "/date",dateStr);
        map.put("/tournaments/" + idStr + "/level",levelStr);
        map.put("/tournaments/" + idStr + "/category",categoryStr);
        map.put("/tournaments/" + idStr + "/from",participantStr);
        map.put("/tournaments/" + idStr + "/lastUpdate",lastStr);
        map.put("/tournaments/" + idStr + "/status","Preparing..");
        // Directors are keyed by uid with the display name as value, so the creator becomes the
        // first director.
        map.put("/tournaments/" + idStr + "/directors/" + uid,displayName );
        map.put("/tournaments/" + idStr + "/showOnStream",true);
        // Stream index at the root that mirrors showOnStream, letting a reader list streamed
        // tournaments without loading every tournament.
        map.put("/tournamentOnStream/" + idStr,true);

        // Reverse index from the user to their tournaments, with the role as value.
        map.put("/users/" + uid + "/tournaments/" + idStr,"director");

        databaseReference.updateChildren(map).addOnCompleteListener(task -> {
            // Dismissed before branching so the dialog closes on both success and failure.
            progressDialog.dismiss();
            if (task.isSuccessful()){
                Toast.makeText(CreateTournamentActivity.this,"Tournament Created",Toast.LENGTH_SHORT).show();
                Intent intent;

                // Case-sensitive match on the spinner text from category_array. Any category
                // without "Pair" opens the team screen.
                if (categoryStr.contains("Pair")){
                    intent = new Intent(CreateTournamentActivity.this,PairDirectorActivity.class);
                }else{
                    intent = new Intent(CreateTournamentActivity.this,TeamDirectorActivity.class);
                }

                // The id is passed under "ID" in the same lowercased form used for the database
                // keys.
                intent.putExtra("ID",idStr);
                startActivity(intent);
                finish();
            }else{
                Toast.makeText(CreateTournamentActivity.this,"Failed to Create Tournament",Toast.LENGTH_SHORT).show();
            }
        });

    }


    @Override
    public void onClick(View view) {

        // Identity comparison against the stored views routes both registered clicks through this
        // one handler.
        if (view == createButton){
            id = etId.getText().toString().trim().toLowerCase();
            if (validateForm()) {

                progressDialog = new ProgressDialog(CreateTournamentActivity.this);
                progressDialog.setMessage("Creating Tournament");
                // Not cancelable, so the form cannot be resubmitted while the transaction or
                // update is pending.
                progressDialog.setCancelable(false);
                progressDialog.show();

                checkTournament();
            }
        }

        if(view == tvDate){
            showDatePicker();
        }

    }

    public void showDatePicker(){

        MaterialDatePicker.Builder<Pair<Long,Long>> builder =  MaterialDatePicker.Builder.dateRangePicker();
        CalendarConstraints.Builder constraintsBuilder = new CalendarConstraints.Builder();

        // An empty constraints object puts no bounds on which dates can be picked.
        builder.setCalendarConstraints(constraintsBuilder.build());
        // Reopening the picker shows the previously chosen range.
        if(selectionDates != null)
            builder.setSelection(selectionDates);

        final MaterialDatePicker materialDatePicker = builder.build();
        materialDatePicker.show(getSupportFragmentManager(), materialDatePicker.getTag());

        materialDatePicker.addOnPositiveButtonClickListener(
                (MaterialPickerOnPositiveButtonClickListener<Pair<Long,Long>>) selection -> {
                    Date date1 = new Date (selection.first);
                    Date date2 = new Date (selection.second);
                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                    // The range picker returns UTC-midnight milliseconds, so formatting in UTC
                    // keeps the picked day. In a UTC−5 zone the same instant would format as 19:00
                    // on the previous day.
                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    startDateStr = utcFormat.format(date1);
                    endDateStr = utcFormat.format(date2);

                    // Remembered so showDatePicker can preselect this range next time.
                    selectionDates = selection;

                    tvDate.setText(startDateStr + " - " + endDateStr);
                    materialDatePicker.dismiss();

                });
    }

}
