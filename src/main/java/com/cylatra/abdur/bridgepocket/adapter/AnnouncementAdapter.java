/*
 * Binds each announcement's text into a row and, when the hosting activity is exactly one of the
 * two director screens, attaches a long-press editor. The editor dialog pre-fills the text. It
 * then either merges new text and a fresh millisecond timestamp into the announcement's node or
 * removes that node, both under tournamentAnnounce/<tournament id>/<announcement id>. After either
 * write completes, lastUpdate stamps the tournament's node with a formatted time and the dialog
 * closes. The tournament id comes from the launching intent, so the adapter must be built with an
 * Activity context.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.PairDirectorActivity;
import com.cylatra.abdur.bridgepocket.TeamDirectorActivity;
import com.cylatra.abdur.bridgepocket.object.Announcement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists a tournament's announcements. Rows are editable only inside the director screens, where a
 * long press opens a dialog that saves or deletes the announcement in the database.
 */
public class AnnouncementAdapter extends RecyclerView.Adapter<AnnouncementAdapter.ViewHolder> {

    /**
     * Must be an Activity: it is cast to read the intent and to get the dialog's inflater, and its
     * exact class decides whether rows are editable.
     */
    Context context;
    List<Announcement> announcementList;
    DatabaseReference databaseReference;
    /**
     * Read once from the intent extra "ID"; every write path in this adapter keys on it.
     */
    String tourId;

    public AnnouncementAdapter(Context context, List<Announcement> announcementList) {
        this.context            = context;
        this.announcementList   = announcementList;
        databaseReference       = FirebaseDatabase.getInstance().getReference();
        tourId                  = ((Activity)context).getIntent().getStringExtra("ID");
    }

    @Override
    public AnnouncementAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_announcement, parent, false);
        return new AnnouncementAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The long-press lambdas capture this announcement, so the dialog edits the item that was
        // bound at this moment.
        Announcement announcement = announcementList.get(position);

        holder.tvText.setText(announcement.getText());

        // This is an exact class match, so a subclass of a director screen gets read-only rows.
        if (context.getClass() == TeamDirectorActivity.class || context.getClass() == PairDirectorActivity.class) {

            holder.itemView.setOnLongClickListener(view -> {

                // Custom Dialog
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                // Inflated with a null parent because the dialog supplies its own frame through
                // setView below.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.dialog_add_announcement, null);

                EditText etText     = dialogLayout.findViewById(R.id.etText);
                Button btnSave      = dialogLayout.findViewById(R.id.btnAdd);
                Button btnDelete    = dialogLayout.findViewById(R.id.btnDelete);

                // The add-announcement layout is reused for editing: the delete button is shown
                // and the add button is relabelled.
                btnDelete.setVisibility(View.VISIBLE);
                btnSave.setText("Save");
                etText.setText(announcement.getText());

                btnSave.setOnClickListener(view1 -> {

                    // Whitespace-only text counts as empty, so it is flagged and nothing is
                    // written.
                    if (etText.getText().toString().trim().equals("")) {
                        etText.setError("Required");
                    } else {
                        Map<String, Object> newAnnouncementMap = new HashMap<>();
                        newAnnouncementMap.put("text", etText.getText().toString().trim());
                        newAnnouncementMap.put("timeMillis", Calendar.getInstance().getTimeInMillis());
                        // updateChildren merges only text and timeMillis, leaving any other fields
                        // of the announcement untouched.
                        databaseReference.child("tournamentAnnounce")
                                .child(tourId)
                                .child(announcement.getId())
                                .updateChildren(newAnnouncementMap)
                                .addOnCompleteListener(task -> {
                                    // The complete listener runs on success or failure alike, so
                                    // the timestamp is written and the dialog closed either way.
                                    lastUpdate();
                                    alertDialog.dismiss();
                                });
                    }

                });

                btnDelete.setOnClickListener(view1 -> {
                    databaseReference.child("tournamentAnnounce")
                            .child(tourId)
                            .child(announcement.getId())
                            .removeValue()
                            .addOnCompleteListener(task -> {
                                lastUpdate();
                                alertDialog.dismiss();
                            });
                });

                alertDialog.setView(dialogLayout);
                alertDialog.show();

                // Returning true consumes the long press, so no ordinary click follows.
                return true;
            });

        }

    }

    /**
     * Writes the current local time, formatted yyyy/MM/dd HH:mm in the default locale, to
     * tournaments/<id>/lastUpdate without waiting for the result.
     */
    public void lastUpdate() {
        String lastUpdate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(lastUpdate);
    }

    @Override
    public int getItemCount() {
        return announcementList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvText;

        public ViewHolder(View v) {
            super(v);
            tvText = v.findViewById(R.id.tvText);
        }
    }
}
