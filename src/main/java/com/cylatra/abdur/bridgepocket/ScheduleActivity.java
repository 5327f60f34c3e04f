/*
 * Lists a tournament's schedule entries, named by the ID extra, and lets admins add new ones. A
 * live listener on tournamentSchedule/<id> is added in onResume and removed in onPause, and each
 * answer rebuilds the list sorted by date, then start time. The add dialog opens from the floating
 * button, which is made visible when IS_ADMIN is true; it pushes a new entry and then stamps the
 * tournament's lastUpdate. A separate listener on .info/connected, kept from onCreate to
 * onDestroy, shows an offline notice while the client is disconnected.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.ScheduleAdapter;
import com.cylatra.abdur.bridgepocket.object.Schedule;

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

public class ScheduleActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place.
     */
    private List<Schedule> list = new ArrayList<>();
    private ScheduleAdapter adapter;
    private String tourId, tourName;
    private FloatingActionButton fab;
    /**
     * Kept so that onPause removes the same listener object; each onResume creates a new one, so
     * adds and removes stay paired.
     */
    private ValueEventListener scheduleListener;
    private ValueEventListener connectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        tourId = getIntent().getStringExtra("ID");
        tourName = getIntent().getStringExtra("NAME");

        setViews();
        setRecyclerView();
        checkConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Attaching here and removing in onPause keeps exactly one schedule listener active while
        // the screen is in front.
        loadSchedule();
    }

    public void setViews() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener((View v) -> {
            showDialogAdd();
        });

        boolean isAdmin = getIntent().getBooleanExtra("IS_ADMIN", false);
        if (isAdmin) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    public void setRecyclerView() {
        RecyclerView rv = findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ScheduleAdapter(this, list);
        rv.setAdapter(adapter);
    }

    public void loadSchedule() {
        scheduleListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                list.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    Schedule schedule = child.getValue(Schedule.class);
                    // The child key, such as a push key, becomes the entry's id.
                    schedule.setId(child.getKey());
                    list.add(schedule);
                }
                // Date and start are compared as text, which matches time order only because they
                // are stored zero-padded as yyyy/MM/dd and HH:mm. "09:05" sorts before "10:00",
                // but an unpadded "9:05" would sort after it.
                Collections.sort(list, (object1, object2) -> {
                    if (object1.getDate().compareTo(object2.getDate()) == 0) {
                        return object1.getStart().compareTo(object2.getStart());
                    } else {
                        return (object1.getDate().compareTo(object2.getDate()));
                    }
                });
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        databaseReference.child("tournamentSchedule").child(tourId).addValueEventListener(scheduleListener);
    }

    public void showDialogAdd() {
        final AlertDialog dialogAdd = new AlertDialog.Builder(ScheduleActivity.this).create();
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_schedule, null);

        LinearLayout btnDate = dialogLayout.findViewById(R.id.btnDate),
                btnTimeStart = dialogLayout.findViewById(R.id.btnTimeStart),
                btnTimeEnd = dialogLayout.findViewById(R.id.btnTimeEnd);
        TextView tvDate = dialogLayout.findViewById(R.id.tvDate),
                tvTimeStart = dialogLayout.findViewById(R.id.tvTimeStart),
                tvTimeEnd = dialogLayout.findViewById(R.id.tvTimeEnd);
        EditText etTitle = dialogLayout.findViewById(R.id.etTitle),
                etDescription = dialogLayout.findViewById(R.id.etDescription);
        Button btnAdd = dialogLayout.findViewById(R.id.btnAdd);

        final Calendar myCalendar = Calendar.getInstance();
        // These patterns produce the stored format that the sort in loadSchedule depends on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        SimpleDateFormat stf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String curDate = sdf.format(myCalendar.getTime());
        String curTimeStart = stf.format(myCalendar.getTime());
        // Start and end both default to the current time.
        String curTimeEnd = stf.format(myCalendar.getTime());

        tvDate.setText(curDate);
        tvTimeStart.setText(curTimeStart);
        tvTimeEnd.setText(curTimeEnd);

        // One Calendar is shared by the date picker and both time pickers. Setting the end time
        // also moves the calendar's hour, so the start picker then opens at that end time.
        DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String newDate = sdf.format(myCalendar.getTime());
            tvDate.setText(newDate);
        };

        TimePickerDialog.OnTimeSetListener timeStart = (view, hourOfDay, minute) -> {
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            String newTime = stf.format(myCalendar.getTime());
            tvTimeStart.setText(newTime);
        };

        TimePickerDialog.OnTimeSetListener timeEnd = (view, hourOfDay, minute) -> {
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            myCalendar.set(Calendar.MINUTE, minute);
            String newTime = stf.format(myCalendar.getTime());
            tvTimeEnd.setText(newTime);
        };

        btnDate.setOnClickListener((View view) -> {
            new DatePickerDialog(
                    ScheduleActivity.this, date,
                    myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)
            ).show();
        });
        btnTimeStart.setOnClickListener((View view) -> {
            new TimePickerDialog(
                    ScheduleActivity.this, timeStart,
                    myCalendar.get(Calendar.HOUR_OF_DAY),
                    myCalendar.get(Calendar.MINUTE),
                    true
            ).show();
        });
        btnTimeEnd.setOnClickListener((View view) -> {
            new TimePickerDialog(
                    ScheduleActivity.this, timeEnd,
                    myCalendar.get(Calendar.HOUR_OF_DAY),
                    myCalendar.get(Calendar.MINUTE),
                    true
            ).show();
        });

        btnAdd.setOnClickListener(view -> {
            // A blank or whitespace-only title marks the field and keeps the dialog open.
            if (etTitle.getText().toString().trim().equals("")) {
                etTitle.setError("Required");
            } else {
                Map<String, Object> schedule = new HashMap<>();
                schedule.put("date", tvDate.getText().toString());
                schedule.put("start", tvTimeStart.getText().toString());
                schedule.put("end", tvTimeEnd.getText().toString());
                schedule.put("title", etTitle.getText().toString().trim());
                schedule.put("description", etDescription.getText().toString().trim());
                // push creates a new unique key for each entry, so added entries never overwrite
                // each other.
                databaseReference.child("tournamentSchedule").child(tourId)
                        .push().setValue(schedule)
                        .addOnCompleteListener(task -> {
                            // lastUpdate is stamped and the dialog closed only when the push
                            // succeeded.
                            if (!task.isSuccessful()) {
                                Toast.makeText(this, "Could not add schedule", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            lastUpdate();
                            dialogAdd.dismiss();
                        });
            }
        });

        dialogAdd.setView(dialogLayout);
        dialogAdd.show();
    }

    public void lastUpdate() {
        // The stamp uses device local time in the yyyy/MM/dd HH:mm format.
        String curDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                .format(new Date());
        databaseReference.child("tournaments").child(tourId)
                .child("lastUpdate").setValue(curDate);
    }

    public void checkConnection() {
        // .info/connected is a special location whose boolean value the client sets to true while
        // connected to the server and false otherwise.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(connectedListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The Boolean is unboxed into a primitive, so the value is expected to be present.
                boolean connected = snapshot.getValue(Boolean.class);
                View v = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    v.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    v.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts as back before the default handling runs.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onPause() {
        // The path matches the one loadSchedule added this listener to.
        if (scheduleListener != null) {
            databaseReference.child("tournamentSchedule").child(tourId)
                    .removeEventListener(scheduleListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (connectedListener != null) {
            // Removes the listener from the same .info/connected reference it was added on in
            // checkConnection.
            FirebaseDatabase.getInstance().getReference(".info/connected")
                    .removeEventListener(connectedListener);
        }
        super.onDestroy();
    }
}
