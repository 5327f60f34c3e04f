/*
 * Shows a QR code that identifies this device and waits for a tournament to assign it to a table,
 * then opens the matching table screen. generateQR runs on a worker thread: it reads the device id
 * and name, registers a listener on /device/<ANDROID_ID>, and renders the QR bitmap. It then posts
 * the bitmap and button visibility to the UI thread. When a device record appears, loadTournament
 * reads the tournament's category once and starts the pair or team table activity with the
 * tournament id and table number. saveQR writes the current bitmap to the gallery after the
 * storage permission is granted, and onDestroy unregisters the device listener.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaredrummler.android.device.DeviceName;
import com.cylatra.abdur.bridgepocket.object.Device;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;

public class DeviceIdActivity extends AppCompatActivity implements View.OnClickListener {

    private DatabaseReference databaseReference;
    /**
     * Volatile because the worker thread assigns these in checkDeviceConnection while onDestroy
     * reads them on the main thread.
     */
    private volatile DatabaseReference deviceRef;
    private volatile ValueEventListener deviceListener;

    private String deviceId;
    private String deviceName;
    /**
     * Filled by the worker thread. The save button is made visible only after this is set, which
     * keeps saveQR from running with no image.
     */
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_id);

        databaseReference = FirebaseDatabase.getInstance().getReference();

        generateQR();
        findViewById(R.id.btnSave).setOnClickListener(this);

    }

    public void generateQR(){
        new Thread(()->{
            deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
            deviceName = DeviceName.getDeviceName();

            // The listener is registered before encoding, so an assignment can already redirect
            // the screen while the QR is still being drawn.
            checkDeviceConnection();

            // Payload is "<ANDROID_ID>/<device name>", splitting id from name at the first slash.
            String QRStr = deviceId + "/" + deviceName;
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            // The QR side is three quarters of the screen width. For example, 1080 px gives an 810
            // px square.
            int smallerDimension = width * 3 / 4;

            //begin encoding
            QRCodeWriter writer = new QRCodeWriter();
            //setting hints
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN,1);
            try {
                BitMatrix bitMatrix = writer.encode(QRStr, BarcodeFormat.QR_CODE, smallerDimension, smallerDimension, hints);
                int imageHeight = bitMatrix.getHeight();
                int imageWidth = bitMatrix.getWidth();
                // Adds 50 white rows under the code as a strip for the caption text.
                imageHeight += 50;
                bitmap = Bitmap.createBitmap(imageWidth,imageHeight,Bitmap.Config.RGB_565);// Initialize bitmap
                for (int x = 0; x < imageWidth; x++) {
                    for (int y = 0; y < imageHeight; y++) {
                        // The matrix is square, so imageWidth equals its original height. Rows
                        // from there down belong to the added strip and are painted white instead
                        // of reading past the matrix.
                        if (y < imageWidth) {
                            bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        } else {
                            bitmap.setPixel(x, y, Color.WHITE);
                        }
                    }
                }
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setAlpha(255);
                paint.setTextSize(60f);
                paint.setAntiAlias(true);
                // drawText treats y as the baseline, so the device id sits on the bottom edge
                // starting 50 px from the left.
                canvas.drawText(deviceId,50,imageHeight,paint);

                // View changes must happen on the main thread, hence the hand-off from the worker
                // thread.
                runOnUiThread(()->{
                    ((ImageView)findViewById(R.id.imgQR)).setImageBitmap(bitmap);
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
                });

            } catch (WriterException e) {
                // On encoding failure the progress bar stays visible and the save button stays
                // hidden.
                e.printStackTrace();
            }

        }).start();

    }

    public void saveQR(){
        // Below Android 10 writing to shared storage needs WRITE_EXTERNAL_STORAGE. From Android 10
        // on, READ_EXTERNAL_STORAGE is requested instead.
        String storagePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
        if ( ContextCompat.checkSelfPermission( this, storagePermission ) != PackageManager.PERMISSION_GRANTED ) {
            // The method returns without saving, so after the permission is granted another tap
            // performs the save.
            ActivityCompat.requestPermissions( this, new String[] { storagePermission},240);
            return;
        }
        boolean saved;
        // A millisecond timestamp keeps each saved file name distinct across taps.
        String fileName = "qrcode-" + Calendar.getInstance().getTimeInMillis();
        try {
            String savedImageURL = MediaStore.Images.Media.insertImage(
                    getContentResolver(),
                    bitmap,
                    fileName,
                    "QRCode Image"
            );
            // insertImage returns null when the insert fails, so null is treated as not saved.
            saved = savedImageURL != null;
            if (saved) {
                Log.e("Save QR",savedImageURL);
            }
        } catch (Exception e) {
            e.printStackTrace();
            saved = false;
        }
        if (!saved) {
            Toast.makeText(getApplicationContext(), "QR Save Failed", Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getApplicationContext(), "QR Saved", Toast.LENGTH_LONG).show();
        }
    }

    //Check device is connected to tournament
    public void checkDeviceConnection(){
        String deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        deviceRef = databaseReference.child("device").child(deviceId);
        // keepSynced keeps this node cached and current locally even between listener events.
        deviceRef.keepSynced(true);
        // The listener stays registered until the activity is destroyed and fires on every
        // change. A missing device record is ignored until one is written.
        deviceRef.addValueEventListener(deviceListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Maps the node onto Device. A missing node gives null, and then the screen keeps
                // waiting.
                Device device  = snapshot.getValue(Device.class);
                if (device == null){
                    return;
                }

                loadTournament(device);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    private void loadTournament(Device device){
        // Reads only /tournaments/<tourId>/category, the one value needed to choose the next
        // screen.
        DatabaseReference tournamentRef = databaseReference.child("tournaments")
                .child(device.getTourId()).child("category");
        tournamentRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String categoryStr = snapshot.getValue(String.class);
                if (categoryStr == null){
                    return;
                }

                Intent intent;

                // Lowercasing makes "Pair" and "pair" match alike. Any other category goes to the
                // team table screen.
                if (categoryStr.toLowerCase().contains("pair")){
                    intent = new Intent(DeviceIdActivity.this,TablePreActivity.class);
                }else{
                    intent = new Intent(DeviceIdActivity.this,TeamTablePreActivity.class);
                }

                intent.putExtra("ID",device.getTourId());
                intent.putExtra("TABLE_NUM",device.getTableNum());
                startActivity(intent);
                // Finishing triggers onDestroy, which removes the device listener so later changes
                // don't start more activities.
                finish();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Both can still be null if the activity is destroyed before the worker thread registers
        // the listener.
        if (deviceRef != null && deviceListener != null) {
            deviceRef.removeEventListener(deviceListener);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(findViewById(R.id.btnSave))){
            saveQR();
        }

    }
}
