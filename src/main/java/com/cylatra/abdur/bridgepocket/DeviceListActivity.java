/*
 * Hosts a tabbed pager of table devices and lets the user generate and save a batch of table QR
 * codes. Each code encodes a path "tableQR/<key>" for a fresh push key under /tableQR. From the
 * dialog in showDialogCreateTableQR, the create button checks storage permission, then starts a
 * worker thread. That thread calls generateQR for the requested count and saves each bitmap to the
 * gallery. Progress text and the final toast are posted to the main looper because the thread
 * cannot touch views itself, and databaseReference must be set in onCreate before generateQR runs.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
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
import com.cylatra.abdur.bridgepocket.pageradapter.TableDevicePagerAdapter;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public class DeviceListActivity extends AppCompatActivity {

    DatabaseReference databaseReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        //set up toolbar
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Zero elevation removes the shadow between the action bar and the tabs below it.
        getSupportActionBar().setElevation(0);

        //set Adapter
        TableDevicePagerAdapter adapter = new TableDevicePagerAdapter(getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.viewPager);
        pager.setAdapter(adapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs take their pages and titles from the pager's adapter and stay in step with
        // swipes.
        tabLayout.setupWithViewPager(pager);

        databaseReference = FirebaseDatabase.getInstance().getReference();
    }


    public void showDialogCreateTableQR(MenuItem item){

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_create_table_qr,null);
        final EditText editText = layout.findViewById(R.id.etNumberOfTables);
        Button plus = layout.findViewById(R.id.btnTablePlus);
        Button min = layout.findViewById(R.id.btnTableMin);
        Button create = layout.findViewById(R.id.btnCreate);

        // An empty or non-numeric field counts as 0. The minus button never goes below 1.
        min.setOnClickListener(view -> {
            // An empty or non-numeric field counts as 0. The minus button never goes below 1.
            int num = parseCount(editText.getText().toString());
            if (num > 1)
                editText.setText(String.valueOf(--num));
        });

        plus.setOnClickListener(view -> {
            int num = parseCount(editText.getText().toString());
            // There is no upper bound. An empty field becomes 1 after one tap.
            editText.setText(String.valueOf(++num));
        });

        create.setOnClickListener(view -> {
            String storagePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE;
            // Same permission choice as in the device screen: write below Android 10, read from
            // Android 10 on. Without it the tap only requests the permission.
            if ( ContextCompat.checkSelfPermission( this, storagePermission ) != PackageManager.PERMISSION_GRANTED ) {
                ActivityCompat.requestPermissions( this, new String[] { storagePermission},240);
                return;
            }

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.show();

            new Thread(()->{
                // The count is read again on the worker thread. A count of 0 gives an empty array,
                // and the toast then reports failure.
                Bitmap[] bitmaps = generateQR(parseCount(editText.getText().toString()),progressDialog);
                int counter = 0;

                // The counter counts only images the MediaStore accepted, so it can be lower than
                // the number requested.
                for (int i = 0; i < bitmaps.length; i++) {
                    int index = i;
                    // ProgressDialog must be updated on the UI thread, so each message is posted
                    // to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> progressDialog.setMessage("Saving QR [" + (index+1) + "/" + bitmaps.length + "]"));
                    String fileName = "tableQR-" + Calendar.getInstance().getTimeInMillis();
                    try {
                        String savedImageURL = MediaStore.Images.Media.insertImage(
                                getContentResolver(),
                                bitmaps[i],
                                fileName,
                                "QRCode Image"
                        );
                        if (savedImageURL != null) {
                            Log.e("Save QR", savedImageURL);
                            counter++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // For example, 3 requested with 2 stored gives "2 QR Saved, check your Gallery".
                // Only zero successes reports failure.
                final String msg = counter>0? counter +" QR Saved, check your Gallery" : "QR Generate Failed";
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this,msg,Toast.LENGTH_LONG).show());

                progressDialog.dismiss();
                dialog.dismiss();

            }).start();


        });

        dialog.setView(layout);
        dialog.show();

    }

    /**
     * For example, "" or "abc" gives 0, and so does a value too large for int, since parseInt
     * throws for it. A leading minus is kept, so "-3" gives -3.
     */
    private int parseCount(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Bitmap[] generateQR(int length,ProgressDialog dialog){

        // One slot per requested code. A slot stays null if encoding fails for it.
        Bitmap[] bitmaps = new Bitmap[length];

        for (int i = 0; i < bitmaps.length; i++) {
            int index = i;
            new Handler(Looper.getMainLooper()).post(() -> dialog.setMessage("Generating QR [" + (index+1) + "/" + bitmaps.length + "]"));
            // push() makes a unique key on the client. Nothing is stored under it until the
            // setValue after the bitmap is built.
            String key = databaseReference.child("tableQR").push().getKey();
            // The payload is a database path, so a scanner can locate the table's node directly.
            String QRStr = "tableQR/" + key;

            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = manager.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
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
                // 50 extra rows form a white strip for the key caption.
                imageHeight += 50;
                Bitmap bitmap = Bitmap.createBitmap(imageWidth,imageHeight,Bitmap.Config.RGB_565);// Initialize bitmap
                for (int x = 0; x < imageWidth; x++) {
                    for (int y = 0; y < imageHeight; y++) {
                        // The matrix is square, so imageWidth is its original height. Rows below
                        // it are the added strip.
                        if (y < imageWidth) {
                            bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                        } else {
                            bitmap.setPixel(x, y, Color.WHITE);
                        }
                    }
                }
                // Moves the text baseline 20 px above the bottom edge so the key sits inside the
                // 50 px strip.
                imageHeight -= 20;
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setAlpha(255);
                paint.setTextSize(60f);
                paint.setAntiAlias(true);
                canvas.drawText(key,50,imageHeight,paint);

                bitmaps[i] = bitmap;
                // The node is created only for codes that were rendered, so a WriterException
                // leaves no record for that key.
                databaseReference.child("tableQR").child(key).child("id").setValue(key);

            } catch (WriterException e) {
                e.printStackTrace();
            }

        }
        return bitmaps;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_table_device,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes this screen.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
