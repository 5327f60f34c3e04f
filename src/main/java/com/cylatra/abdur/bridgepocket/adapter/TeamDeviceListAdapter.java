/*
 * Shows the device bound to each table of one room and lets the user bind one by scanning or
 * release it. A row whose device id is the text "No Device Connected" counts as empty and shows
 * the scan button; any other id shows the disconnect button. Both the scanner extra and the
 * removal path build the table key from the table number and roomType. Scanning first checks the
 * camera permission, then starts ScannerActivity with the tournament id and that key.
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
import com.cylatra.abdur.bridgepocket.object.Device;

import java.util.List;

public class TeamDeviceListAdapter extends RecyclerView.Adapter<TeamDeviceListAdapter.ViewHolder> {

    /**
     * Rows are held by reference and only read; the adapter calls no notify methods after a
     * removal.
     */
    private List<Device> deviceList;
    /**
     * Must be an Activity, because the scan listener casts it for the permission check and
     * request.
     */
    private Context context;
    private String tourId;
    /**
     * Room index used only when building table keys.
     */
    private int roomType;
    private DatabaseReference databaseReference;

    public TeamDeviceListAdapter(Context context, List<Device> deviceList, String tourId, int roomType) {
        this.deviceList = deviceList;
        this.context = context;
        this.tourId = tourId;
        this.roomType = roomType;
        // Root of the default Firebase Realtime Database, used for both removals.
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Device device = deviceList.get(position);
        holder.tvTableNum.setText(device.getTableNum());
        holder.tvDeviceId.setText(device.getId());
        holder.tvDeviceName.setText(device.getDeviceName());

        // The placeholder text doubles as the empty marker, so the id must be non-null and a real
        // device id must never equal it.
        if (device.getId().equals("No Device Connected")) {
            holder.btnScanner.setVisibility(View.VISIBLE);
            holder.btnDisconnect.setVisibility(View.GONE);
        } else {
            holder.btnScanner.setVisibility(View.GONE);
            holder.btnDisconnect.setVisibility(View.VISIBLE);
        }

        // The table key is the table number followed by the room type
        holder.btnScanner.setOnClickListener(view -> {
            // Without camera permission, the click only requests it with code 240 and opens
            // nothing.
            if (ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 240);
            } else {
                Intent intent = new Intent(context, ScannerActivity.class);
                intent.putExtra("ID", tourId);
                // CALLER tells ScannerActivity which list started it.
                intent.putExtra("CALLER", "deviceList");
                intent.putExtra("TABLE_NUM", device.getTableNum() + roomType);
                context.startActivity(intent);
            }
        });

        holder.btnDisconnect.setOnClickListener(view -> {
            // Clears only the table's deviceId link, then deletes the device node itself; the two
            // removals are separate and not awaited.
            databaseReference.child("table").child(tourId).child(device.getTableNum() + roomType).child("deviceId").removeValue();
            databaseReference.child("device").child(device.getId()).removeValue();
        });
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTableNum;
        private TextView tvDeviceId;
        private TextView tvDeviceName;
        private ImageView btnScanner;
        private ImageView btnDisconnect;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The same layout is used by the table QR list, which fills these views differently.
            this.tvTableNum = itemView.findViewById(R.id.tvTableNum);
            this.tvDeviceId = itemView.findViewById(R.id.tvDeviceId);
            this.tvDeviceName = itemView.findViewById(R.id.tvDeviceName);
            this.btnScanner = itemView.findViewById(R.id.btnScanner);
            this.btnDisconnect = itemView.findViewById(R.id.imgDisconnect);
        }
    }
}
