/*
 * Lists one tournament's tables with the device paired to each, and lets the user pair or unpair a
 * device per row. A row whose device id is the placeholder text "No Device Connected" shows a
 * scanner button; once camera permission is held, it opens ScannerActivity for that table. Any
 * other row shows a disconnect button that deletes the pairing from the database. tourId is fixed
 * for the adapter's lifetime and keys every path and extra the adapter produces.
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

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

    private List<Device> deviceList;
    /**
     * Must be an Activity: the permission check and the permission request both cast it.
     */
    private Context context;
    private String tourId;
    private DatabaseReference databaseReference;

    public DeviceListAdapter(List<Device> deviceList, String tourId, Context context) {
        this.deviceList = deviceList;
        this.context = context;
        this.tourId = tourId;
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    @NonNull
    @Override
    public DeviceListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.list_device, parent, false);
        return new DeviceListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceListAdapter.ViewHolder holder, int position) {
        Device device = deviceList.get(position);

        // getTableNum() is also used as a path segment in child(), so it is a String and is
        // displayed as-is.
        holder.tvTableNum.setText(device.getTableNum());
        holder.tvDeviceId.setText(device.getId());
        holder.tvDeviceName.setText(device.getDeviceName());

        // An unpaired table is marked by this placeholder id rather than by null, so getId() must
        // be non-null for every device.
        if (device.getId().equals("No Device Connected")) {
            holder.btnScanner.setVisibility(View.VISIBLE);
            holder.btnDisconnect.setVisibility(View.GONE);
        }
        else {
            holder.btnScanner.setVisibility(View.GONE);
            holder.btnDisconnect.setVisibility(View.VISIBLE);
        }

        holder.btnScanner.setOnClickListener(v -> {
            // Without camera permission, the tap only asks for it and returns. The result goes to
            // the hosting Activity with request code 240, and the user must tap again to reach the
            // scanner.
            if (ContextCompat.checkSelfPermission((Activity) context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA},
                        240);
                return;
            }

            Intent intent = new Intent(context, ScannerActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("CALLER", "deviceList");
            intent.putExtra("TABLE_NUM", device.getTableNum());
            context.startActivity(intent);
        });

        // Unpairing deletes both sides of the link: the deviceId under table/{tourId}/{tableNum}
        // and the device's own node under device/{id}. device is captured per bind, so each click
        // acts on the row it was bound with.
        holder.btnDisconnect.setOnClickListener(v -> {
            databaseReference.child("table").child(tourId).child(device.getTableNum()).child("deviceId").removeValue();
            databaseReference.child("device").child(device.getId()).removeValue();
        });
    }

    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTableNum, tvDeviceId, tvDeviceName;
        private ImageView btnScanner, btnDisconnect;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            tvTableNum = itemView.findViewById(R.id.tvTableNum);
            tvDeviceId = itemView.findViewById(R.id.tvDeviceId);
            tvDeviceName = itemView.findViewById(R.id.tvDeviceName);
            btnScanner = itemView.findViewById(R.id.btnScanner);
            btnDisconnect = itemView.findViewById(R.id.imgDisconnect);
        }
    }

}
