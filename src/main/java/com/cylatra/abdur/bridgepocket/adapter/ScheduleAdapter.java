/*
 * Shows a tournament's schedule entries as a day-grouped timeline and, for admins, lets each entry
 * be edited or deleted in Firebase. The host must be an Activity: the adapter reads the tournament
 * key "ID" and the "IS_ADMIN" flag from the intent that launched it. onBindViewHolder fills each
 * row and, by comparing each entry's date with its neighbours, decides whether to show the date
 * header and the connecting lines. An admin's long press opens a dialog seeded from the entry.
 * Save writes the fields to tournamentSchedule/<tourId>/<entry id>, and Delete removes that node;
 * after either succeeds, lastUpdate stamps the tournament.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ViewHolder> {

    private Context context;
    private List<Schedule> scheduleList;
    private DatabaseReference databaseReference;
    private String tourId;

    public ScheduleAdapter(Context context, List<Schedule> scheduleList) {
        this.context = context;
        this.scheduleList = scheduleList;
        // The tournament key is read once, here, and becomes the parent node for every write and
        // for the lastUpdate stamp; the cast fails if the context is not an Activity.
        this.tourId = ((Activity)this.context).getIntent().getStringExtra("ID");
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.list_schedule, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder vh, int i) {
        // The grouping below only compares adjacent entries, so it needs entries of the same day
        // to sit next to each other in scheduleList.
        Schedule schedule = scheduleList.get(i);

        // This raw date stays visible only if parsing fails in the header branch below, which
        // otherwise replaces it with the formatted form.
        vh.tvDate.setText(schedule.getDate());
        vh.tvTime.setText(schedule.getStart() + "\n" + schedule.getEnd());
        vh.tvTitle.setText(schedule.getTitle());
        vh.tvDescription.setText(schedule.getDescription());

        // Both branches set visibility because rows are recycled; without the VISIBLE branch, a
        // row reused from an entry with no description would keep its description hidden.
        if (schedule.getDescription().equals("")) {
            vh.tvDescription.setVisibility(View.GONE);
        } else {
            vh.tvDescription.setVisibility(View.VISIBLE);
        }

        // Show the date header only on the first entry of each day
        if (i > 0 && schedule.getDate().equals(scheduleList.get(i - 1).getDate())) {
            vh.tvDate.setVisibility(View.GONE);
            vh.vLineUp.setVisibility(View.VISIBLE);
        } else {
            // Turns the stored "yyyy/MM/dd" text into weekday, day, abbreviated month and year,
            // spelled in the device locale.
            SimpleDateFormat formatIn = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            SimpleDateFormat formatOut = new SimpleDateFormat("EEEE, dd MMM yyyy", Locale.getDefault());
            try {
                Date date = formatIn.parse(schedule.getDate());
                vh.tvDate.setText(formatOut.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            vh.tvDate.setVisibility(View.VISIBLE);
            vh.vLineUp.setVisibility(View.GONE);
        }

        // With three entries on one day at positions 0 to 2, position 0 gets the header and a down
        // line, position 1 gets both lines and no header, and position 2 gets only the up line.
        if (i < scheduleList.size()-1 && schedule.getDate().equals(scheduleList.get(i + 1).getDate())) {
            vh.vLineDown.setVisibility(View.VISIBLE);
        } else {
            vh.vLineDown.setVisibility(View.GONE);
        }

        // The flag is read again on each bind; when it is false, no long-press listener is
        // installed.
        boolean isAdmin = ((Activity)context).getIntent().getBooleanExtra("IS_ADMIN", false);
        if (isAdmin) {
            vh.itemView.setOnLongClickListener(v -> {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                View view = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_schedule, null);
                LinearLayout btnDate = view.findViewById(R.id.btnDate);
                LinearLayout btnTimeStart = view.findViewById(R.id.btnTimeStart);
                LinearLayout btnTimeEnd = view.findViewById(R.id.btnTimeEnd);
                TextView tvDate = view.findViewById(R.id.tvDate);
                TextView tvTimeStart = view.findViewById(R.id.tvTimeStart);
                TextView tvTimeEnd = view.findViewById(R.id.tvTimeEnd);
                EditText etTitle = view.findViewById(R.id.etTitle);
                EditText etDescription = view.findViewById(R.id.etDescription);
                Button btnAdd = view.findViewById(R.id.btnAdd);
                Button btnDelete = view.findViewById(R.id.btnDelete);

                btnDelete.setVisibility(View.VISIBLE);
                btnAdd.setText("Save");

                // The date picker and both time pickers share this one calendar, so each pick
                // moves it. After a start time is chosen, the end picker opens at that start time.
                Calendar myCalendar = Calendar.getInstance();
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());

                tvDate.setText(schedule.getDate());
                tvTimeStart.setText(schedule.getStart());
                tvTimeEnd.setText(schedule.getEnd());
                etTitle.setText(schedule.getTitle());
                etDescription.setText(schedule.getDescription());

                // The calendar is seeded from the entry's date and start time; if either fails to
                // parse, it keeps the current moment from getInstance().
                try {
                    Date date = sdfDate.parse(schedule.getDate());
                    Date time = sdfTime.parse(schedule.getStart());
                    myCalendar.setTime(date);
                    // The Date parsed from "HH:mm" holds only hours and minutes, and just those
                    // two fields are copied onto the entry's date.
                    myCalendar.set(Calendar.HOUR_OF_DAY, time.getHours());
                    myCalendar.set(Calendar.MINUTE, time.getMinutes());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The date picker replaces only the year, month and day, so the time already held
                // in the calendar is kept.
                btnDate.setOnClickListener(v1 -> new DatePickerDialog(context, (datePicker, year, month, dayOfMonth) -> {
                    myCalendar.set(year, month, dayOfMonth);
                    tvDate.setText(sdfDate.format(myCalendar.getTime()));
                },
                        myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show());

                btnTimeStart.setOnClickListener(v1 -> new TimePickerDialog(context
                        , (timePicker, hour, minute) -> {
                    myCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    myCalendar.set(Calendar.MINUTE, minute);
                    tvTimeStart.setText(sdfTime.format(myCalendar.getTime()));
                }, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show());

                btnTimeEnd.setOnClickListener(v1 -> new TimePickerDialog(context
                        , (timePicker, hour, minute) -> {
                    myCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    myCalendar.set(Calendar.MINUTE, minute);
                    tvTimeEnd.setText(sdfTime.format(myCalendar.getTime()));
                }, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true).show());

                btnAdd.setOnClickListener(v1 -> {
                    // A blank or whitespace-only title blocks the save and shows the error;
                    // nothing is written.
                    if (etTitle.getText().toString().trim().equals("")) {
                        etTitle.setError("Required");
                    } else {
                        Map<String, Object> updateMap = new HashMap<>();
                        updateMap.put("date", tvDate.getText().toString());
                        updateMap.put("start", tvTimeStart.getText().toString());
                        updateMap.put("end", tvTimeEnd.getText().toString());
                        updateMap.put("title", etTitle.getText().toString().trim());
                        updateMap.put("description", etDescription.getText().toString().trim());
                        // updateChildren writes only these five keys and leaves any other children
                        // of the entry node as they are.
                        databaseReference.child("tournamentSchedule")
                                .child(tourId).child(schedule.getId()).updateChildren(updateMap)
                                .addOnCompleteListener(task -> {
                                    // lastUpdate is stamped and the dialog closed only on success.
                                    if (!task.isSuccessful()) {
                                        Toast.makeText(context, "Could not save schedule", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    lastUpdate();
                                    dialog.dismiss();
                                });
                    }
                });

                // Like Save, Delete stamps lastUpdate and closes the dialog only if the removal
                // succeeds; a failure shows a toast and leaves the dialog open.
                btnDelete.setOnClickListener(v1 ->
                        databaseReference.child("tournamentSchedule").child(tourId).child(schedule.getId()).removeValue()
                        .addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Toast.makeText(context, "Could not delete schedule", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            lastUpdate();
                            dialog.dismiss();
                        }));

                dialog.setView(view);
                dialog.show();
                return true;
            });
        }
    }

    /**
     * Writes the device's current local time, formatted "yyyy/MM/dd HH:mm", as a string under
     * tournaments/<tourId>/lastUpdate. The write's outcome is not observed.
     */
    public void lastUpdate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String now = dateFormat.format(new Date());
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(now);
    }

    @Override
    public int getItemCount() {
        return scheduleList.size();
    }

    /**
     * Looks up a row's views once, when the row is created, so binding does not search the layout
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDate;
        private TextView tvTime;
        private TextView tvTitle;
        private TextView tvDescription;
        private View vCircle;
        private View vLineUp;
        private View vLineDown;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            vCircle = itemView.findViewById(R.id.circle);
            vLineUp = itemView.findViewById(R.id.lineUp);
            vLineDown = itemView.findViewById(R.id.lineDown);
        }
    }
}
