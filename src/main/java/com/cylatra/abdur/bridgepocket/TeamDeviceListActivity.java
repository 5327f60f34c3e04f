/*
 * Lets a user generate a batch of table QR codes and save them as images to the device gallery.
 * The Create button first checks storage access and asks for it when missing: through a settings
 * screen on Android 11 and newer, or through runtime permissions on older versions. Only when
 * access is held does it start a background thread. That thread calls generateQR, which for each
 * table pushes a new key under "tableQR" in the Firebase database, encodes "tableQR/<key>" into a
 * bitmap with the key printed beneath it, and writes the key back. The thread then inserts each
 * bitmap into MediaStore and reports how many were saved, posting progress text to the main looper
 * at each step.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.cylatra.abdur.bridgepocket.pageradapter.TeamTableDevicePagerAdapter;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Hosts a tabbed pager of table device lists and the toolbar action that creates table QR codes.
 */
public class TeamDeviceListActivity extends AppCompatActivity {

    /**
     * Root of the Firebase database, set in onCreate; generateQR takes push keys from its
     * "tableQR" child and writes records there, so QR creation depends on onCreate having run.
     */
    DatabaseReference databaseReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_device_list);

        //Tombol balik ke beranda / dashboard
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);

        // The pager's pages come from this adapter, and the tab strip takes its tabs and titles
        // from the same pager.
        TeamTableDevicePagerAdapter tableDevicePagerAdapter = new TeamTableDevicePagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(tableDevicePagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * The MenuItem argument matches the signature Android needs for a menu item's onClick handler
     * and is not read. The dialog's count field is edited as text by the buttons and parsed again
     * at each use.
     */
    public void showDialogCreateTableQR(MenuItem menuItem) {


        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_create_table_qr, null);

        EditText etNumberOfTables = dialogView.findViewById(R.id.etNumberOfTables);
        Button btnTablePlus = dialogView.findViewById(R.id.btnTablePlus);
        Button btnTableMin = dialogView.findViewById(R.id.btnTableMin);
        Button btnCreate = dialogView.findViewById(R.id.btnCreate);

        // Minus never takes the count below 1; an empty or non-numeric field reads as 0, so this
        // button leaves it unchanged.
        btnTableMin.setOnClickListener(v -> {
            int number = parseCount(etNumberOfTables.getText().toString());
            if (number > 1) {
                etNumberOfTables.setText(String.valueOf(number - 1));
            }
        });
        // Plus re-parses on each tap, so a number typed by hand is kept; an empty field goes from
        // 0 to 1.
        btnTablePlus.setOnClickListener(v -> {
            int number = parseCount(etNumberOfTables.getText().toString());
            etNumberOfTables.setText(String.valueOf(number + 1));
        });

        btnCreate.setOnClickListener(v -> {
            // Without storage access, tapping Create only asks for it and generates nothing; the
            // user must tap Create again after granting.
            if (!checkStoragePermissions()) {
                requestForStoragePermissions();
            } else {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.show();

                // Generation and saving run off the main thread because each QR is drawn pixel by
                // pixel and each image is written through the content resolver; UI updates from
                // here go through a Handler on the main looper.
                Thread thread = new Thread(() -> {
                    // The count is read at tap time; a count of 0 yields an empty array, the loop
                    // below is skipped and the failure toast is shown.
                    Bitmap[] bitmaps = generateQR(parseCount(etNumberOfTables.getText().toString()), progressDialog);
                    int numberOfSuccess = 0;
                    for (int i = 0; i < bitmaps.length; i++) {
                        int index = i;
                        new Handler(Looper.getMainLooper()).post(() -> progressDialog.setMessage("Saving QR [" + (index + 1) + "/" + bitmaps.length + "]"));
                        Calendar cal = Calendar.getInstance();
                        // The image title comes from the current time in milliseconds, read for
                        // each image.
                        String fileName = "tableQR-" + cal.getTimeInMillis();
                        try {
                            // insertImage returns null when the insert fails; that case, or an
                            // exception such as one caused by a null entry left by a failed
                            // encode, leaves the image uncounted while the loop goes on.
                            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmaps[i], fileName, "QRCode Image");
                            if (path != null) {
                                Log.e("Save QR", path);
                                numberOfSuccess++;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String toastText;
                    // Any single save counts as success; for example, 3 requested with 2 saved
                    // shows "2 QR Saved".
                    if (numberOfSuccess > 0) {
                        toastText = numberOfSuccess + " QR Saved, check your Gallery";
                    } else {
                        toastText = "QR Generate Failed";
                    }
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, toastText, Toast.LENGTH_LONG).show());
                    progressDialog.dismiss();
                    alertDialog.dismiss();
                });
                thread.start();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Converts the count field to an int after trimming spaces; empty or non-numeric text becomes
     * 0 instead of throwing.
     */
    private int parseCount(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * On Android 11 (API 30) and newer only all-files access counts; on older versions both read
     * and write external storage must be granted.
     */
    public boolean checkStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            return read == PackageManager.PERMISSION_GRANTED && write == PackageManager.PERMISSION_GRANTED;
        }
    }

    //Call request for storage permission
    private void requestForStoragePermissions() {
        // On Android 11 and newer the app's own all-files-access settings page opens; if that
        // launch throws, the general all-files settings list opens instead. Both report back to
        // storageActivityResultLauncher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                storageActivityResultLauncher.launch(intent);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                storageActivityResultLauncher.launch(intent);
            }
        } else {
            // Order matters: onRequestPermissionsResult reads index 0 as write and index 1 as
            // read, under the same request code 240.
            String[] storagePermissionsNeeded = new String[2];
            storagePermissionsNeeded[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            storagePermissionsNeeded[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
            ActivityCompat.requestPermissions(this, storagePermissionsNeeded, 240);
        }
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires; the result only logs or toasts and does not resume QR
     * creation.
     */
    private final ActivityResultLauncher<Intent> storageActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                //here we will handle the result of our intent
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    //Android is 11 or above
                    if (Environment.isExternalStorageManager()) {
                        //Manage External Storage Permissions Granted
                        Log.d("GRANTED", "onActivityResult: Manage External Storage Permissions Granted");
                    } else {
                        Toast.makeText(this, "Storage Permissions Denied", Toast.LENGTH_SHORT).show();
                    }
                }
            });

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //Check result of permissions
        if (requestCode == 240 && grantResults.length > 0) {
            // Indexes follow the order of the array sent in requestForStoragePermissions.
            boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean read = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (write && read) {
                Toast.makeText(this, "Storage Permissions Granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Storage Permissions Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns one bitmap per table, in order; an entry stays null if encoding throws
     * WriterException. Each successful iteration also writes one database record.
     */
    public Bitmap[] generateQR(int numberOfTables, ProgressDialog progressDialog) {
        Bitmap[] bitmaps = new Bitmap[numberOfTables];
        for (int i = 0; i < bitmaps.length; i++) {
            int index = i;
            new Handler(Looper.getMainLooper()).post(() -> progressDialog.setMessage("Generating QR [" + (index + 1) + "/" + bitmaps.length + "]"));
            // push() creates a new unique child key under "tableQR"; this key is encoded in the QR
            // and printed under it.
            String id = databaseReference.child("tableQR").push().getKey();
            String idQR = "tableQR/" + id;
            WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();

            Point point = new Point();
            display.getSize(point);

            int width = point.x;
            // The QR is sized to three quarters of the screen width; a 1080-pixel-wide display
            // gives an 810 by 810 code.
            int smallerDimension = width * 3 / 4;

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 keeps a thin quiet zone around the modules.
            hintMap.put(EncodeHintType.MARGIN, 1);
            try {
                BitMatrix bitMatrix = qrCodeWriter.encode(idQR, BarcodeFormat.QR_CODE, smallerDimension, smallerDimension, hintMap);
                // Adds a 50-pixel band below the code for the printed key; with 810 this gives an
                // 810 by 860 bitmap.
                int bheight = bitMatrix.getHeight() + 50;
                int bwidth = bitMatrix.getWidth();

                Bitmap bitmap = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.RGB_565);
                for (int x = 0; x < bwidth; x++) {
                    for (int y = 0; y < bheight; y++) {
                        // The matrix is square, so its width equals its height; rows at or beyond
                        // it form the white text band and are not read from the matrix.
                        if (y < bwidth) {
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
                paint.setTextSize(60);
                paint.setAntiAlias(true);
                // Draws the key in 60-pixel text, 50 pixels from the left, with its baseline 20
                // pixels above the bottom edge inside the white band.
                canvas.drawText(id, 50, bheight - 20, paint);

                bitmaps[i] = bitmap;
                // The record is written only after the bitmap is built, so a failed encode leaves
                // no record for that key.
                databaseReference.child("tableQR").child(id).child("id").setValue(id);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        return bitmaps;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_table_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; the call still falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
