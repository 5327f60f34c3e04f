/*
 * Shows one row per table of a tournament and lets the user link a table QR code by scanning it,
 * or unlink it. Each row's state comes from the Table at that position. With no QR, the row shows
 * a prompt and the scan button; otherwise it shows the QR, any bound device id and the disconnect
 * button. Scanning checks the camera permission and then passes the tournament id and table number
 * to ScannerActivity. Disconnecting deletes the links under the table, tableQR and device nodes of
 * the Realtime Database. The adapter never edits the list or calls notify methods, so rows change
 * only when its owner updates and notifies.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.ScannerActivity;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.List;

public class TableQRAdapter extends RecyclerView.Adapter<TableQRAdapter.ViewHolder> {

    /**
     * Backing rows, held by reference and only read, by position in onBindViewHolder and for the
     * count in getItemCount.
     */
    private List<Table> tableList;
    /**
     * Must be an Activity, because the scan listener casts it for the permission check and
     * request.
     */
    private Context context;
    /**
     * Tournament key, used as the child under the table node and as the ID extra for the scanner.
     */
    private String tourId;
    private DatabaseReference databaseReference;

    public TableQRAdapter(List<Table> tableList, String tourId, Context context) {
        this.tableList = tableList;
        this.context = context;
        this.tourId = tourId;
        // Root of the default Firebase Realtime Database; every removal in this adapter builds its
        // path from here.
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    @NonNull
    @Override
    public TableQRAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the same row layout as the device list; ViewHolder maps its views to the QR and
        // device texts.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TableQRAdapter.ViewHolder holder, int position) {
        Table table = tableList.get(position);
        holder.tvTableNum.setText(table.getTableNum());
        // A null tableQR means the table is unlinked, so the device line becomes a scan prompt and
        // only the scan button shows.
        if (table.getTableQR() == null) {
            holder.tvTableQR.setText("No Table QR Connected");
            holder.tvDeviceId.setText("Scan Table QR Code");
            holder.btnScanner.setVisibility(View.VISIBLE);
            holder.btnDisconnect.setVisibility(View.GONE);
        } else {
            holder.tvTableQR.setText(table.getTableQR());
            holder.btnScanner.setVisibility(View.GONE);
            holder.btnDisconnect.setVisibility(View.VISIBLE);
            // A linked table may still have no device bound, which shows as a placeholder text.
            if (table.getDeviceId() == null) {
                holder.tvDeviceId.setText("No Device Connected");
            } else {
                holder.tvDeviceId.setText(table.getDeviceId());
            }

        }

        // Listeners are set again on every bind, so a recycled holder acts on the table bound to
        // it now.
        holder.btnScanner.setOnClickListener(view -> {
            // Without camera permission, the click only requests it with code 240 and returns
            // without opening the scanner.
            if (ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 240);
            } else {
                Intent intent = new Intent(context, ScannerActivity.class);
                intent.putExtra("ID", tourId);
                // The table number is passed as is; the device list instead appends the room type
                // to it.
                intent.putExtra("CALLER", "tableQRList");
                intent.putExtra("TABLE_NUM", table.getTableNum());
                context.startActivity(intent);
            }
        });

        // Unlinks the table QR from the table and releases any device bound to it
        holder.btnDisconnect.setOnClickListener(view -> {
            databaseReference.child("table").child(tourId).child(table.getTableNum()).child("tableQR").removeValue();
            databaseReference.child("table").child(tourId).child(table.getTableNum()).child("deviceId").removeValue();
            // getTableQR() is non-null here because the disconnect button is shown only for linked
            // tables.
            databaseReference.child("tableQR").child(table.getTableQR()).child("tourId").removeValue();
            databaseReference.child("tableQR").child(table.getTableQR()).child("tableNum").removeValue();
            // The whole device node is deleted, not just its link fields; each removal is issued
            // on its own with no completion listener.
            if (table.getDeviceId() != null)
                databaseReference.child("device").child(table.getDeviceId()).removeValue();
        });

    }

    @Override
    public int getItemCount() {
        return tableList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTableNum;
        private TextView tvTableQR;
        private TextView tvDeviceId;
        private ImageView btnScanner;
        private ImageView btnDisconnect;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tvTableNum = itemView.findViewById(R.id.tvTableNum);
            // Because the layout is shared, the QR text goes into the view with id tvDeviceId and
            // the device text into tvDeviceName.
            this.tvTableQR = itemView.findViewById(R.id.tvDeviceId);
            this.tvDeviceId = itemView.findViewById(R.id.tvDeviceName);
            this.btnScanner = itemView.findViewById(R.id.btnScanner);
            this.btnDisconnect = itemView.findViewById(R.id.imgDisconnect);
        }
    }
}
