/*
 * Lists bulletins by title and date and opens one on tap: in a PDF viewer when its URL contains
 * "bridge-pocket-2018", otherwise in a web view, passing the title and URL as the TITLE and LINK
 * extras. The hosting Activity's intent supplies the tournament id through the "ID" extra and,
 * through "IS_ADMIN", whether rows also respond to a long press. The long press opens an edit
 * dialog that writes a new date and title under tournamentBulletin, then the tournament id, then
 * the bulletin id in Firebase Realtime Database, or removes that node. After either write
 * succeeds, lastUpdate stamps the tournament's lastUpdate field and the dialog closes.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.PdfViewerActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.WebViewActivity;
import com.cylatra.abdur.bridgepocket.object.Bulletin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BulletinAdapter extends RecyclerView.Adapter<BulletinAdapter.ViewHolder> {

    private Context context;
    private List<Bulletin> bulletinList;
    /**
     * Read once in the constructor; every database path this class writes uses this id.
     */
    private String tourId;
    /**
     * Root of the database; all paths here are built from it with child().
     */
    private DatabaseReference databaseReference;

    public BulletinAdapter(Context context, List<Bulletin> bulletinList) {
        this.context = context;
        this.bulletinList = bulletinList;
        // The context is cast to Activity here and again in onBindViewHolder, so any other kind of
        // Context throws ClassCastException.
        tourId = ((Activity) context).getIntent().getStringExtra("ID");
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_name_desc, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Bulletin bulletin = bulletinList.get(position);
        holder.tvName.setText(bulletin.getTitle());
        holder.tvDesc.setText(bulletin.getDate());

        // getUrl() must not be null, since calling contains() on null throws NullPointerException
        // when the row is tapped.
        holder.itemView.setOnClickListener(view -> {
            // Files stored in the app's own storage open in the PDF viewer, other links in a web view
            if (bulletin.getUrl().contains("bridge-pocket-2018")) {
                Intent intent = new Intent(context, PdfViewerActivity.class);
                intent.putExtra("TITLE", bulletin.getTitle());
                intent.putExtra("LINK", bulletin.getUrl());
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("TITLE", bulletin.getTitle());
                intent.putExtra("LINK", bulletin.getUrl());
                context.startActivity(intent);
            }
        });

        // Read from the intent on every bind; when it is false, no long-click listener is set
        // here.
        if (((Activity) context).getIntent().getBooleanExtra("IS_ADMIN", false)) {
            holder.itemView.setOnLongClickListener(view -> {
                final AlertDialog dialog = new AlertDialog.Builder(context).create();
                View alertLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_bulletin, null);

                LinearLayout btnDate = (LinearLayout) alertLayout.findViewById(R.id.btnDate);
                TextView tvDate = (TextView) alertLayout.findViewById(R.id.tvDate);
                EditText etTitle = (EditText) alertLayout.findViewById(R.id.etTitle);
                TextView tvFile = (TextView) alertLayout.findViewById(R.id.tvFile);
                LinearLayout btnUpload = (LinearLayout) alertLayout.findViewById(R.id.btnUpload);
                Button btnAdd = (Button) alertLayout.findViewById(R.id.btnAdd);
                Button btnDelete = (Button) alertLayout.findViewById(R.id.btnDelete);
                TextView tvLink = (TextView) alertLayout.findViewById(R.id.tvLink);
                EditText etLink = (EditText) alertLayout.findViewById(R.id.etLink);

                // Only the date and title can be edited here: the file, upload and link views are
                // hidden, the delete button is shown and the confirm button is relabelled.
                tvFile.setVisibility(View.GONE);
                btnUpload.setVisibility(View.GONE);
                tvLink.setVisibility(View.GONE);
                etLink.setVisibility(View.GONE);

                btnDelete.setVisibility(View.VISIBLE);
                btnAdd.setText("Save");

                // The calendar backs the date picker; it starts at the current time and is moved
                // to the bulletin's date below.
                final Calendar myCalendar = Calendar.getInstance();
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());

                tvDate.setText(bulletin.getDate());
                etTitle.setText(bulletin.getTitle());

                // The stored date must match the yyyy/MM/dd pattern; if parsing fails, the stack
                // trace is printed and the picker opens on today's date, while tvDate still shows
                // the stored text.
                try {
                    myCalendar.setTime(sdf.parse(bulletin.getDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                btnDate.setOnClickListener(v -> {
                    // DatePickerDialog gives zero-based months, as Calendar.MONTH uses, so the
                    // values pass between them unchanged; each pick also moves the calendar, so
                    // reopening the picker starts on the last chosen date.
                    DatePickerDialog dpd = new DatePickerDialog(context, (v1, year, monthOfYear, dayOfMonth) -> {
                        myCalendar.set(year, monthOfYear, dayOfMonth);
                        tvDate.setText(sdf.format(myCalendar.getTime()));
                    }, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
                    dpd.show();
                });
                btnAdd.setOnClickListener(v -> {
                    // A title made only of spaces counts as empty; the date is not checked, so
                    // whatever tvDate shows is saved.
                    if (etTitle.getText().toString().trim().equals("")) {
                        etTitle.setError("Required");
                    } else {
                        // updateChildren changes only the date and title keys, so any other
                        // children under the bulletin node stay as they were.
                        Map<String, Object> taskMap = new HashMap<>();
                        taskMap.put("date", tvDate.getText().toString());
                        taskMap.put("title", etTitle.getText().toString().trim());
                        databaseReference.child("tournamentBulletin").child(tourId)
                                .child(bulletin.getId())
                                .updateChildren(taskMap).addOnCompleteListener(task -> {
                            // The completion listener runs whether the write succeeded or failed.
                            // lastUpdate is stamped and the dialog closed only on success.
                            if (!task.isSuccessful()) {
                                Toast.makeText(context, "Could not save bulletin", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            lastUpdate();
                            dialog.dismiss();
                        });
                    }
                });
                // removeValue deletes the whole bulletin node; on failure the dialog stays open
                // and a toast is shown, just as with saving.
                btnDelete.setOnClickListener(v -> databaseReference.child("tournamentBulletin").child(tourId)
                        .child(bulletin.getId())
                        .removeValue().addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Toast.makeText(context, "Could not delete bulletin", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    lastUpdate();
                    dialog.dismiss();
                }));

                dialog.setView(alertLayout);
                dialog.show();

                // Returning true consumes the long press, so the tap listener does not also open
                // the bulletin.
                return true;
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView tvName;
        private TextView tvDesc;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvDesc = (TextView) v.findViewById(R.id.tvDesc);
        }
    }

    @Override
    public int getItemCount() {
        return bulletinList.size();
    }

    /**
     * Formats the device's current local time as yyyy/MM/dd HH:mm and writes it as a string to the
     * tournament's lastUpdate child. No completion listener is attached, so a failed write goes
     * unreported. It runs after a successful save or delete.
     */
    public void lastUpdate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String currentDate = sdf.format(new Date());
        databaseReference.child("tournaments").child(tourId)
                .child("lastUpdate")
                .setValue(currentDate);
    }
}
