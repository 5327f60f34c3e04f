/*
 * Scans QR codes to link tournament tables, table QR tags and devices in the database, and the
 * CALLER extra decides what a scan means. From the pairing or main screens, a "tableQR/<id>" code
 * registers this phone as the device of the table that tag is linked to. From a table's QR list,
 * the scanned tag is linked to the table given by the ID and TABLE_NUM extras. From a device list,
 * a "<deviceId>/<name>" code makes that device the table's device. Each step reads the current
 * records once, gathers its changed paths into one updateChildren call so both sides of a link
 * change together, and closes the screen on success.
 */
package com.cylatra.abdur.bridgepocket;

import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jaredrummler.android.device.DeviceName;
import com.cylatra.abdur.bridgepocket.object.Table;
import com.cylatra.abdur.bridgepocket.object.TableQR;

import java.util.HashMap;
import java.util.Map;

public class ScannerActivity extends AppCompatActivity {

    private CodeScanner codeScanner;
    private DatabaseReference databaseReference;
    /**
     * Both come from the ID and TABLE_NUM extras. The tableQRList and deviceList cases stop with a
     * toast when either is missing.
     */
    private String tourId, tableNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        tourId = getIntent().getStringExtra("ID");
        tableNum = getIntent().getStringExtra("TABLE_NUM");
        if (tourId != null && tableNum != null) {
            setTitle("Table " + tableNum + " | " + tourId);
        }

        CodeScannerView scannerView = findViewById(R.id.scanner_view);
        codeScanner = new CodeScanner(this, scannerView);
        // The CALLER extra decides how a scan is read. With no caller, the scan is ignored. The
        // scanner calls back on its decoder thread, so the result is handled on the UI thread.
        codeScanner.setDecodeCallback(result -> runOnUiThread(() -> {
            String caller = getIntent().getStringExtra("CALLER");

            if (caller == null) {
                return;
            }
            // For example, "tableQR/abc" splits into ["tableQR", "abc"], and a device code
            // "d1/MyPhone" splits into ["d1", "MyPhone"].
            String[] qrText = result.getText().split("/");
            switch (caller) {
                case "pairActivity":
                case "mainActivity":
                    // The code must start with tableQR and have a usable key as its second part,
                    // so "tableQR/abc" loads tag abc. Any other code shows a toast and closes the
                    // screen.
                    if (result.getText().startsWith("tableQR") && qrText.length >= 2 && isValidKey(qrText[1])) {
                        loadTableQR(qrText[1]);
                    } else {
                        Toast.makeText(this, "Invalid QR", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                case "tableQRList":
                    if (tourId == null || tableNum == null) {
                        Toast.makeText(this, "Tournament or Table Not Found", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    }
                    // Here an unusable code shows nothing and leaves the screen open; tapping the
                    // scanner view starts the preview again.
                    if (result.getText().startsWith("tableQR") && qrText.length >= 2 && isValidKey(qrText[1])) {
                        String tableId = qrText[1];
                        takeOverTable(tableId);
                    }
                    break;
                case "deviceList":
                    if (tourId == null || tableNum == null) {
                        Toast.makeText(this, "Tournament or Table Not Found", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    }
                    // A device code must have exactly two parts and must not start with tableQR.
                    // "a/b/c" is rejected, so a device name containing "/" cannot be scanned.
                    if (!result.getText().startsWith("tableQR") && qrText.length == 2 && isValidKey(qrText[0])) {
                        String deviceId = qrText[0];
                        String deviceName = qrText[1];
                        takeOverDevice(tourId, tableNum, deviceId, deviceName);
                    } else {
                        Toast.makeText(this, "Invalid QR", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
            }
        }));
        // Tapping the view restarts the preview, for instance after a scan that was ignored.
        scannerView.setOnClickListener(view -> codeScanner.startPreview());
    }

    private static boolean isValidKey(String key) {
        // Realtime Database keys cannot be empty or contain . # $ [ or ], so a segment such as
        // "a.b" is refused before it is used as a child path.
        return key != null && !key.isEmpty() && !key.matches(".*[.#$\\[\\]].*");
    }

    private void takeOverTable(String tableId) {
        databaseReference.child("tableQR").child(tableId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A tag with no record yet gets a fresh TableQR that holds only its id.
                TableQR tableQR = snapshot.getValue(TableQR.class);
                if (tableQR == null) {
                    tableQR = new TableQR();
                    tableQR.setId(tableId);
                }

                // If the tag is already linked to a different table, removeDevice unlinks that
                // table. It runs as its own read and write, not as part of the update below.
                // Relinking the tag to the same table skips this step.
                if (tableQR.getTourId() != null && tableQR.getTableNum() != null
                        && !(tableQR.getTourId().equals(tourId) && tableQR.getTableNum().equals(tableNum))) {
                    removeDevice(tableQR.getTourId(), tableQR.getTableNum());
                }

                Map<String, Object> val = new HashMap<>();
                // This is only reached from the tableQRList case, which has already checked both
                // values. The tag-to-table and table-to-tag links are written in one update.
                if (tourId != null && tableNum != null) {
                    val.put("/tableQR/" + tableId + "/id", tableId);
                    val.put("/tableQR/" + tableId + "/tourId", tourId);
                    val.put("/tableQR/" + tableId + "/tableNum", tableNum);
                    val.put("/table/" + tourId + "/" + tableNum + "/tableQR", tableId);
                    databaseReference.updateChildren(val).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            finish();
                        } else {
                            Toast.makeText(ScannerActivity.this, "Connecting Table Failed", Toast.LENGTH_SHORT).show();
                        }
                        databaseReference.child("tableQR").child(tableId).removeEventListener(this);
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void removeDevice(String tournamentId, String table) {
        databaseReference.child("table").child(tournamentId).child(table).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Table tableResult = snapshot.getValue(Table.class);
                Map<String, Object> val = new HashMap<>();
                // A null value in updateChildren deletes that path. The table's tableQR link is
                // always cleared, while its deviceId and the device record are cleared only when
                // the table had a device.
                val.put("/table/" + tournamentId + "/" + table + "/tableQR", null);
                if (tableResult != null && tableResult.getDeviceId() != null) {
                    val.put("/table/" + tournamentId + "/" + table + "/deviceId", null);
                    val.put("/device/" + tableResult.getDeviceId(), null);
                }
                databaseReference.updateChildren(val).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        finish();
                    } else {
                        Toast.makeText(ScannerActivity.this, "Disconnecting Old Device Failed", Toast.LENGTH_SHORT).show();
                    }
                    databaseReference.child("table").child(tournamentId).child(table).removeEventListener(this);
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void loadTableQR(String tableId) {
        databaseReference.child("tableQR").child(tableId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // An unknown tag ends here with no toast, and the screen stays open.
                TableQR tableQR = snapshot.getValue(TableQR.class);
                if (tableQR == null) {
                    return;
                }

                if (tableQR.getTourId() != null && tableQR.getTableNum() != null) {
                    // This phone's own ANDROID_ID and device name become the device entry for the
                    // tag's table.
                    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    String deviceName = DeviceName.getDeviceName();
                    takeOverDevice(tableQR.getTourId(), tableQR.getTableNum(), deviceId, deviceName);
                } else {
                    Toast.makeText(ScannerActivity.this, "No Tournament Connected", Toast.LENGTH_SHORT).show();

                }
                databaseReference.child("tableQR").child(tableId).removeEventListener(this);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void takeOverDevice(String tournamentId, String table, String deviceId, String deviceName) {
        databaseReference.child("table").child(tournamentId).child(table).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Table tableResult = snapshot.getValue(Table.class);
                Map<String, Object> val = new HashMap<>();
                // The table's previous device record is deleted so that a replaced device no
                // longer points at it. If that device is the incoming one, the later put for the
                // same "/device/<id>" key overwrites this null, and the record survives.
                if (tableResult != null && tableResult.getDeviceId() != null) {
                    val.put("/device/" + tableResult.getDeviceId(), null);
                }
                Map<String, Object> device = new HashMap<>();
                device.put("id", deviceId);
                device.put("deviceName", deviceName);
                device.put("tourId", tournamentId);
                device.put("tableNum", table);
                val.put("/device/" + deviceId, device);
                val.put("/table/" + tournamentId + "/" + table + "/deviceId", deviceId);
                // The outer listener is kept under a name because the inner callback's "this"
                // refers to the inner listener.
                ValueEventListener tableListener = this;
                // The incoming device's own record is read next so that its old table link can be
                // cleared in the same update.
                databaseReference.child("device").child(deviceId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot deviceSnapshot) {
                        String oldTourId = deviceSnapshot.child("tourId").getValue(String.class);
                        String oldTableNum = deviceSnapshot.child("tableNum").getValue(String.class);
                        // For example, if device d1 was at T1 table 3 and now goes to T2 table 5,
                        // T1/3/deviceId is removed. If it was already at T2/5, nothing extra is
                        // written.
                        if (oldTourId != null && oldTableNum != null
                                && !(oldTourId.equals(tournamentId) && oldTableNum.equals(table))) {
                            val.put("/table/" + oldTourId + "/" + oldTableNum + "/deviceId", null);
                        }
                        databaseReference.updateChildren(val).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                finish();
                            } else {
                                Toast.makeText(ScannerActivity.this, "Connecting Device Failed", Toast.LENGTH_SHORT).show();
                            }
                            databaseReference.child("table").child(tournamentId).child(table).removeEventListener(tableListener);
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview restarts on every resume because onPause releases the camera.
        codeScanner.startPreview();
    }

    @Override
    protected void onPause() {
        // Releasing on pause frees the camera while the screen is not in front.
        codeScanner.releaseResources();
        super.onPause();
    }
}
