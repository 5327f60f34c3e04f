/*
 * Lists each table of one room with the table QR code linked to it and the device tied to that QR,
 * letting the user scan a QR for an unlinked table or unlink a linked one. Scanning hands off to
 * ScannerActivity with the tournament id, the caller tag tableQRList and the table key, and
 * requests camera permission first if needed. Unlinking clears the QR and device fields on the
 * table node, the tourId and tableNum fields under the tableQR node, and the device node. The
 * table key joins the table number and roomType with +, as in the monitor adapter.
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

public class TeamTableQRAdapter extends RecyclerView.Adapter<TeamTableQRAdapter.ViewHolder> {

    private List<Table> tableList;
    private Context context;
    private DatabaseReference databaseReference;
    private String tourId;
    private int roomType;

    public TeamTableQRAdapter(Context context, List<Table> tableList, String tourId, int roomType) {
        this.tableList = tableList;
        this.context = context;
        this.tourId = tourId;
        this.roomType = roomType;
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTableNum, tvTableQR, tvDeviceId;
        private ImageView btnDisconnect, btnScanner;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTableNum = itemView.findViewById(R.id.tvTableNum);
            tvTableQR = itemView.findViewById(R.id.tvDeviceId);
            tvDeviceId = itemView.findViewById(R.id.tvDeviceName);
            btnScanner = itemView.findViewById(R.id.btnScanner);
            btnDisconnect = itemView.findViewById(R.id.imgDisconnect);
        }
    }

    @NonNull
    @Override
    public TeamTableQRAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device, parent, false);
        return new TeamTableQRAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamTableQRAdapter.ViewHolder holder, int position) {
        final Table table = tableList.get(position);
        holder.tvTableNum.setText(table.getTableNum());

        // A table without a QR shows only the scanner button; once a QR is set, only the
        // disconnect button shows, next to the device id or a placeholder.
        if(table.getTableQR() == null) {
            holder.tvTableQR.setText("No Table QR Connected");
            holder.tvDeviceId.setText("Scan Table QR Code");
            holder.btnScanner.setVisibility(View.VISIBLE);
            holder.btnDisconnect.setVisibility(View.GONE);
        } else {
            holder.tvTableQR.setText(table.getTableQR());
            holder.btnScanner.setVisibility(View.GONE);
            holder.btnDisconnect.setVisibility(View.VISIBLE);

            if (table.getDeviceId() == null) {
                holder.tvDeviceId.setText("No Device Connected");
            } else {
                holder.tvDeviceId.setText(table.getDeviceId());
            }
        }

        holder.btnScanner.setOnClickListener(view -> {
            // Without camera permission the click only requests it, with request code 240. The
            // result goes to the hosting Activity's permission callback, and the user must tap
            // again to scan.
            if (ContextCompat.checkSelfPermission((Activity)context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(context, ScannerActivity.class);
                intent.putExtra("ID", tourId);
                intent.putExtra("CALLER", "tableQRList");
                // TABLE_NUM carries the same table-number-plus-roomType key that names the table
                // node under table/<tourId>.
                intent.putExtra("TABLE_NUM", table.getTableNum() + roomType);
                context.startActivity(intent);
            } else {
                ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.CAMERA}, 240);
            }
        });

        // Uses the QR and device id of the Table captured when the row was bound.
        holder.btnDisconnect.setOnClickListener(view -> {
            // Clears both sides of the link: tableQR and deviceId on the table node, then only the
            // tourId and tableNum children under tableQR/<qr>, leaving that node's other children.
            databaseReference.child("table").child(tourId).child(table.getTableNum() + roomType).child("tableQR").removeValue();
            databaseReference.child("table").child(tourId).child(table.getTableNum() + roomType).child("deviceId").removeValue();
            databaseReference.child("tableQR").child(table.getTableQR()).child("tourId").removeValue();
            databaseReference.child("tableQR").child(table.getTableQR()).child("tableNum").removeValue();
            // The device node is removed whole, and only when the table held a device id.
            if (table.getDeviceId() != null) databaseReference.child("device").child(table.getDeviceId()).removeValue();
        });
    }

    @Override
    public int getItemCount() { return tableList.size(); }
}
