/*
 * Edits one tournament record in the Firebase Realtime Database, found under the tournaments node
 * by the ID extra of the launching intent. onCreate sets up the views and spinners, and then
 * loadTournament reads the record once to fill the form. That fill includes a date text shaped as
 * start - end and a picker selection kept in selectionDates. Tapping the date text opens a range
 * picker that rewrites both of these. Tapping save checks the name, merges the edited fields into
 * the record, stamps lastUpdate and closes the screen.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.object.Tournament;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TournamentEditActivity extends AppCompatActivity implements View.OnClickListener {

    private DatabaseReference databaseReference;

    private ProgressDialog progressDialog;

    /**
     * Key of the tournament under the tournaments node, taken from the intent's ID extra;
     * loadTournament reads from it and lastUpdate writes the timestamp under it.
     */
    private String tourId;

    private Button btnSave;
    private TextView tvDate;
    private EditText etId, etName;
    private Spinner levelSpinner, categorySpinner, participantSpinner;
    /**
     * Built from array resources in setViews; their getPosition matches the stored level and
     * participant strings to spinner positions.
     */
    private ArrayAdapter<CharSequence> levelAdapter, partAdapter;
    /**
     * Created only after the record loads, because its entries depend on the stored category.
     */
    private ArrayAdapter<String> catAdapter;
    /**
     * The two halves of the date text, each formatted yyyy/MM/dd; set both by the load and by the
     * picker.
     */
    String startDateStr, endDateStr;

    /**
     * Start and end as epoch milliseconds at UTC midnight; while it is null the picker opens with
     * no preset range.
     */
    Pair<Long, Long> selectionDates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        tourId = getIntent().getStringExtra("ID");

        // setViews must run first because the load callback writes into etId, tvDate and the
        // adapters created there.
        setViews();
        loadTournament();
    }

    public void setViews() {
        btnSave = findViewById(R.id.btnSave);
        etId = findViewById(R.id.etTourId);
        etName = findViewById(R.id.etTourName);
        tvDate = findViewById(R.id.tvDate);
        levelSpinner = findViewById(R.id.spinLevel);
        categorySpinner = findViewById(R.id.spinCategory);
        participantSpinner = findViewById(R.id.spinParticipant);

        // The ID field is only displayed, but saveTournament still reads its text to build the
        // write path.
        etId.setEnabled(false);

        btnSave.setOnClickListener(this);
        tvDate.setOnClickListener(this);

        levelAdapter = ArrayAdapter.createFromResource(this, R.array.level_array, android.R.layout.simple_spinner_item);
        levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(levelAdapter);

        partAdapter = ArrayAdapter.createFromResource(this, R.array.participant_array, android.R.layout.simple_spinner_item);
        partAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        participantSpinner.setAdapter(partAdapter);
    }

    public void loadTournament() {
        // This listener fires once, so later changes at this node do not refill the form
        // over fields the user has already edited.
        databaseReference.child("tournaments").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Tournament tour = snapshot.getValue(Tournament.class);
                if (tour != null) {
                    etId.setText(tourId);
                    etName.setText(tour.getName());

                    // A value with both dates splits into two parts on the separator; a value
                    // holding a single date gives one part, and the end string stays empty.
                    String[] splitDate = tour.getDate().split(" - ");
                    Date date;
                    SimpleDateFormat str = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                    try {
                        date = str.parse(splitDate[0]);
                        // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and
                        // +1; %02d pads, so a month stored as 5 is shown as 05.
                        startDateStr = String.format(Locale.getDefault(), "%d/%02d/%02d", date.getYear() + 1900, date.getMonth() + 1, date.getDate());
                        endDateStr = "";

                        // Stays null when there is no second part, and that null later makes the
                        // selection reuse the start.
                        Date date1 = null;
                        if (splitDate.length > 1) {
                            date1 = str.parse(splitDate[1]);
                            endDateStr = String.format(Locale.getDefault(), "%d/%02d/%02d", date1.getYear() + 1900, date1.getMonth() + 1, date1.getDate());
                        }

                        // When there is no end date the text still ends in " - ", which is the
                        // same shape saveTournament writes back.
                        tvDate.setText(startDateStr + " - " + endDateStr);
                        // The picker works in UTC days, so the selection is each date's UTC
                        // midnight; a missing end date reuses the start date.
                        SimpleDateFormat utc = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                        long start = utc.parse(splitDate[0]).getTime();
                        selectionDates = new Pair<>(start, date1 == null ? start : utc.parse(splitDate[1]).getTime());
                    } catch (ParseException e) {
                        // A parse failure is only logged; the spinner selections below still run.
                        e.printStackTrace();
                    }

                    levelSpinner.setSelection(levelAdapter.getPosition(tour.getLevel()));

                    // The category spinner lists only the same family as the stored category: if
                    // that contains Team, only entries containing Team are offered, otherwise only
                    // entries containing Pair.
                    String[] categories = getResources().getStringArray(R.array.category_array);

                    List<String> list = new ArrayList<>();
                    for (String category : categories) {
                        if (category.contains(tour.getCategory().contains("Team") ? "Team" : "Pair")) {
                            list.add(category);
                        }
                    }

                    catAdapter = new ArrayAdapter<>(TournamentEditActivity.this, android.R.layout.simple_spinner_item, list);
                    catAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    categorySpinner.setAdapter(catAdapter);
                    categorySpinner.setSelection(catAdapter.getPosition(tour.getCategory()));

                    participantSpinner.setSelection(partAdapter.getPosition(tour.getFrom()));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    /**
     * Only the name is checked; blank or whitespace-only text puts an error on the field and
     * returns false, otherwise any earlier error is cleared.
     */
    public boolean validateForm() {
        boolean valid = true;

        String tournamentName = etName.getText().toString().trim();
        if (tournamentName.equals("")) {
            etName.setError("Required.");
            valid = false;
        } else {
            etName.setError(null);
        }

        return valid;
    }

    /**
     * Merges five fields into the tournament node with updateChildren, so children that are not in
     * the map keep their values. The write is not awaited: the toast, lastUpdate and finish follow
     * at once.
     */
    public void saveTournament() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Saving Tournament");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The path key is the ID field's text, trimmed and lowercased.
        String id = etId.getText().toString().trim().toLowerCase();
        String name = etName.getText().toString().trim();
        // The date is saved exactly as displayed, start - end, which is the shape loadTournament
        // splits.
        String date = tvDate.getText().toString().trim();
        String level = levelSpinner.getSelectedItem().toString();
        String category = categorySpinner.getSelectedItem().toString();
        String participant = participantSpinner.getSelectedItem().toString();

        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("date", date);
        data.put("level", level);
        data.put("category", category);
        data.put("from", participant);

        databaseReference.child("tournaments").child(id).updateChildren(data);

        Toast.makeText(this, "Tournament Saved", Toast.LENGTH_SHORT).show();
        lastUpdate();
        finish();
        progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == btnSave) {
            if (validateForm()) {
                saveTournament();
            }
        }
        if (v == tvDate) {
            showDatePicker();
        }
    }

    /**
     * Opens a Material date range picker with default constraints and preselects selectionDates
     * when they are known. Confirming a range writes it back to tvDate and selectionDates.
     */
    public void showDatePicker() {
        MaterialDatePicker.Builder<Pair<Long, Long>> builder = MaterialDatePicker.Builder.dateRangePicker();
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .build();

        builder.setCalendarConstraints(constraints);

        if (selectionDates != null) {
            builder.setSelection(selectionDates);
        }

        MaterialDatePicker<Pair<Long, Long>> picker = builder.build();

        picker.show(getSupportFragmentManager(), picker.getTag());

        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
            @Override
            public void onPositiveButtonClick(Pair<Long, Long> selection) {
                // The selection values are epoch milliseconds at UTC midnight. The fields are read
                // in UTC.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(selection.first);
                // Calendar.MONTH is zero-based, hence the +1; a single-day range gives identical
                // start and end strings.
                startDateStr = String.format(Locale.getDefault(), "%d/%02d/%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                cal.setTimeInMillis(selection.second);
                endDateStr = String.format(Locale.getDefault(), "%d/%02d/%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));

                // Keeping the selection makes the next opening of the picker start from this
                // range.
                selectionDates = selection;
                tvDate.setText(startDateStr + " - " + endDateStr);
                picker.dismiss();
            }
        });

    }

    /**
     * Stamps the current device-local time as yyyy/MM/dd HH:mm with a separate setValue on the
     * lastUpdate child, so it does not depend on the map written by saveTournament.
     */
    public void lastUpdate() {
        String strFormat = "yyyy/MM/dd HH:mm";
        SimpleDateFormat str = new SimpleDateFormat(strFormat, Locale.getDefault());
        String time = str.format(new Date());
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(time);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch(item.getItemId()) {
            // The action bar's up arrow just closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
