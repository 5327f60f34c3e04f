/*
 * Shows and edits the pairs of one tournament stored in Firebase Realtime Database under
 * pairs/<tourId>, with pairNum/<tourId>/<number> mapping a pair number back to a pair key.
 * onCreate reads the tour ID, name and movement from the launching intent, builds the list and
 * starts a connection banner. onResume attaches a live listener that refills the shared pairList
 * for the adapter, and onPause detaches it. The add dialog writes a pair with one multi-path
 * update, after checking a chosen number and optionally swapping it. Menu actions auto-scroll the
 * list, export the pairs to an .xls file with JExcelAPI, and import them from a spreadsheet read
 * with Apache POI in the same row layout.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.PairListAdapter;
import com.cylatra.abdur.bridgepocket.object.ObjectCallback;
import com.cylatra.abdur.bridgepocket.object.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class PairListActivity extends AppCompatActivity {

    /**
     * Request code passed to chooseFile and matched in onActivityResult to route the picked
     * document to readExcel.
     */
    private static final int PICK_FILE_PAIRS = 0;

    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private PairListAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so loadPairs clears and refills it in place
     * and then only has to notify the adapter.
     */
    private final List<Pair> pairList = new ArrayList<>();
    private DatabaseReference databaseReference;
    private String tourId;
    private String tourName;
    private String movement;
    /**
     * Both listeners are kept so that onPause and onDestroy can detach exactly the objects that
     * were attached.
     */
    private ValueEventListener pairListener, connectionListener;
    /**
     * Non-null only while auto-scroll is running, and callAutoScroll uses that as its on/off
     * state.
     */
    private Timer autoScrollTimer;
    private AlertDialog dialogAdd;
    /**
     * Set each time the add dialog is built, and read later by addToDatabase, so the add button
     * must come from the most recently shown dialog.
     */
    private EditText etNum, etName1, etName2, etFrom;
    /**
     * Decides whether the upload menu item is shown, and is updated in loadPairs before the menu
     * is rebuilt.
     */
    private boolean showUploadExcel = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_list);

        // requireNonNull fails fast if the theme provides no action bar, instead of throwing a
        // less clear NullPointerException here.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        // The tour ID is used in every database path below, so it has to be present in the intent
        // before the list or any listener is set up.
        tourId = getIntent().getStringExtra("ID");
        tourName = getIntent().getStringExtra("NAME");
        movement = getIntent().getStringExtra("MOVEMENT");

        fab = findViewById(R.id.fab);
        // The button starts hidden or shown depending on the layout, and loadPairs later changes
        // its visibility based on the loaded pairs.
        fab.setOnClickListener(view -> showDialogAdd());

        setRecyclerView();
        checkConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached here rather than in onCreate because onPause removes it, so
        // coming back to the screen attaches a fresh one and reloads the list.
        loadPairs();
    }

    public void setRecyclerView() {
        recyclerView = findViewById(R.id.rv);
        recyclerView.setHasFixedSize(true);

        // A custom layout manager is used only so that smoothScrollToPosition gets a slower
        // scroller for the auto-scroll feature.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                final LinearLayoutManager layoutManager = this;
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                    // A fixed time per inch is turned into a time per pixel below, so the scroll
                    // speed feels the same on screens of different density.
                    private static final float MILLISECONDS_PER_INCH = 2000f;

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // The scroll direction is worked out by the enclosing LinearLayoutManager,
                        // which knows whether the target lies above or below the visible items.
                        return layoutManager
                                .computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // This gives milliseconds per pixel. At 480 dpi, 2000 / 480 is about 4.17
                        // ms per pixel, so a 1000 px list takes about 4.2 seconds to scroll.
                        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                    }
                };

                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets the tour ID and movement along with the list, so it is built after
        // onCreate has read them from the intent.
        adapter = new PairListAdapter(pairList, this, tourId, movement);
        recyclerView.setAdapter(adapter);
    }

    public void loadPairs() {
        pairListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The title counts every child of the snapshot, including any that are skipped
                // below because they cannot be read as a Pair.
                setTitle("Pairs (" + snapshot.getChildrenCount() + ")");
                // Each callback holds the full current set of pairs, so the list is rebuilt from
                // scratch rather than merged.
                pairList.clear();

                for (DataSnapshot element : snapshot.getChildren()) {
                    Pair pair = element.getValue(Pair.class);
                    if (pair == null) continue;

                    // The database key is not part of the stored fields, so it is copied into the
                    // object. The export and the swap logic rely on it.
                    pair.setPairId(element.getKey());
                    pairList.add(pair);
                }

                // Button and menu state only change when the screen was opened by the director.
                // For other callers they keep their layout defaults.
                if (getIntent().getStringExtra("CALLER").equals(PairDirectorActivity.KEY_DIRECTOR)) {
                    // && binds tighter than ||, so the swiss check is one term. Because of the
                    // pairNum ordering, the first entry has the lowest number. Adding is allowed
                    // when there are no pairs, when pairs are not numbered yet (0), or for a swiss
                    // movement. For example, movement "Swiss" with a first pairNum of 5 shows the
                    // button.
                    if (pairList.isEmpty() || pairList.get(0).getPairNum() == 0L || movement != null && movement.toLowerCase(Locale.ROOT).contains("swiss")) {
                        fab.setVisibility(View.VISIBLE);
                        // The upload action is offered only when the intent carried no movement.
                        // With a movement, including the swiss case, it stays hidden.
                        showUploadExcel = movement == null;
                    } else {
                        fab.setVisibility(View.GONE);
                        showUploadExcel = false;
                    }
                    // Rebuilds the options menu so that onCreateOptionsMenu applies the new
                    // showUploadExcel value.
                    invalidateOptionsMenu();
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        };

        // Ordering by pairNum makes the list follow the pair numbers. The same query is rebuilt in
        // onPause to remove this listener.
        databaseReference.child("pairs").child(tourId).orderByChild("pairNum").addValueEventListener(pairListener);
    }

    public void callAutoScroll(MenuItem item) {
        // The same menu item acts as a toggle: the first call starts the timer and swaps the icon
        // to cancel, the next call stops it and restores the icon.
        if (autoScrollTimer == null) {
            autoScrollTimer = new Timer();
            TimerTask scrollUpdate = new TimerTask() {
                @Override
                public void run() {
                    // Each tick scrolls to the bottom if the top item is fully shown, or to the
                    // top if the last item is fully shown. Mid-scroll ticks do nothing, so a
                    // scroll in progress is not restarted. The timer runs on its own thread, so
                    // the list is read and scrolled on the UI thread.
                    runOnUiThread(() -> {
                        if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), adapter.getItemCount() - 1);
                        } else if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                            linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), 0);
                        }
                    });
                }
            };
            // Starts with no delay and then repeats every 2000 ms on the timer's own background
            // thread.
            autoScrollTimer.schedule(scrollUpdate, 0, 2000);
            item.setIcon(R.drawable.ic_baseline_cancel_24);
        } else {
            // cancel stops further ticks, purge drops the cancelled task, and setting the field to
            // null lets the next call start a new timer.
            autoScrollTimer.cancel();
            autoScrollTimer.purge();
            autoScrollTimer = null;
            item.setIcon(R.drawable.ic_baseline_height_24);
        }
    }

    public void showDialogAdd() {
        dialogAdd = new AlertDialog.Builder(this).create();
        final View view = getLayoutInflater().inflate(R.layout.dialog_add_pair, null);

        final TextView tvNum = view.findViewById(R.id.tvNum);
        etNum = view.findViewById(R.id.etNum);
        Button btnNumPlus = view.findViewById(R.id.btnNumPlus);
        Button btnNumMin = view.findViewById(R.id.btnNumMin);
        etName1 = view.findViewById(R.id.etName1);
        etName2 = view.findViewById(R.id.etName2);
        etFrom = view.findViewById(R.id.etFrom);
        Button btnAdd = view.findViewById(R.id.btnAdd);

        // The number field is shown only for a swiss movement whose pairs are already numbered.
        // Otherwise it keeps the layout's visibility, and addToDatabase writes no number.
        if (!pairList.isEmpty() && pairList.get(0).getPairNum() > 0L && movement.toLowerCase(Locale.ROOT).contains("swiss")) {
            tvNum.setVisibility(View.VISIBLE);
            etNum.setVisibility(View.VISIBLE);
            btnNumPlus.setVisibility(View.VISIBLE);
            btnNumMin.setVisibility(View.VISIBLE);
            // Suggests the next free number. With 12 pairs loaded, the field starts at 13.
            etNum.setText(String.valueOf(pairList.size() + 1));
        }

        btnNumPlus.setOnClickListener(view1 -> {
            // An empty field is left alone instead of being parsed.
            if (etNum.getText().toString().trim().isEmpty()) return;
            int num = Integer.parseInt(etNum.getText().toString());
            etNum.setText(String.valueOf(num + 1));
        });

        btnNumMin.setOnClickListener(view1 -> {
            if (etNum.getText().toString().trim().isEmpty()) return;
            int num = Integer.parseInt(etNum.getText().toString());
            // The minus button stops at 1, so it never produces zero or a negative pair number.
            if (num > 1) etNum.setText(String.valueOf(num - 1));
        });

        btnAdd.setOnClickListener(view1 -> addToDatabase());

        dialogAdd.setView(view);
        dialogAdd.show();
    }

    public void addToDatabase() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Adding Pair");
        progressDialog.show();

        // push().getKey() only generates a new unique child key. Nothing is written until
        // updateChildren runs.
        String pairId = databaseReference.child("pairs").child(tourId).push().getKey();
        if (pairId == null) {
            Toast.makeText(this, "Failed to generate pair ID", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            return;
        }

        String name1 = etName1.getText().toString().trim();
        String name2 = etName2.getText().toString().trim();
        String from = etFrom.getText().toString().trim();

        // All fields go into one map of absolute paths, so a single updateChildren call writes
        // them all together as one update.
        Map<String, Object> updates = new HashMap<>();

        updates.put("/pairs/" + tourId + "/" + pairId + "/name1", name1);
        updates.put("/pairs/" + tourId + "/" + pairId + "/name2", name2);
        updates.put("/pairs/" + tourId + "/" + pairId + "/from", from);

        // Uses the visibility set in showDialogAdd to tell whether this tournament numbers its
        // pairs.
        if (etNum.getVisibility() == View.VISIBLE) {
            if (etNum.getText().toString().trim().isEmpty()) {
                progressDialog.dismiss();
                Toast.makeText(this, "Add Pair Failed", Toast.LENGTH_SHORT).show();
                return;
            }
            progressDialog.setMessage("Checking Pair Number");
            final long pairNum = Long.parseLong(etNum.getText().toString().trim());
            // A displaced pair is moved to the number just past the current count. With 8 pairs, a
            // pair pushed out of number 3 becomes number 9.
            final int displacedPairNum = pairList.size() + 1;

            // The rest of the add happens in this callback, after the current holder of the chosen
            // number has been read.
            getPairFromNum(pairNum, progressDialog, otherPairKey -> {
                // A "bye" slot holds no pair, so the new pair simply fills it.
                if (otherPairKey != null && !otherPairKey.equals("bye")) {
                    progressDialog.dismiss();
                    AlertDialog.Builder askSwap = new AlertDialog.Builder(this);
                    askSwap.setTitle("Swap Pair Number?");
                    askSwap.setMessage("This pair number is used by other pair. Do you want to set this pair number and other pair number will be" + displacedPairNum + "?");
                    askSwap.setNegativeButton("CANCEL", (dialog, id) -> dialog.cancel());
                    askSwap.setPositiveButton("SWAP", (dialog, id) -> {
                        progressDialog.setMessage("Adding Pair");
                        progressDialog.show();

                        // The swap writes both directions of both links: each pair's pairNum and
                        // each pairNum entry's key. This keeps the two trees consistent with each
                        // other in one update.
                        updates.put("/pairs/" + tourId + "/" + pairId + "/pairNum", pairNum);
                        updates.put("/pairNum/" + tourId + "/" + pairNum, pairId);
                        updates.put("/pairs/" + tourId + "/" + otherPairKey + "/pairNum", displacedPairNum);
                        updates.put("/pairNum/" + tourId + "/" + displacedPairNum, otherPairKey);

                        // The add dialog stays open when the write fails, so the user can try
                        // again with the same input.
                        databaseReference.updateChildren(updates).addOnCompleteListener(task -> {
                            progressDialog.dismiss();
                            if (task.isSuccessful()) {
                                dialogAdd.dismiss();
                                Toast.makeText(this, "Add Pair and Swapping Number Successful", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(this, "Add Pair and Swapping Number Failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    });
                    AlertDialog dialogAskSwap = askSwap.create();
                    dialogAskSwap.show();
                } else {
                    progressDialog.setMessage("Adding Pair");
                    // The number is free (or a bye), so only the new pair and its pairNum entry
                    // are written.
                    updates.put("/pairs/" + tourId + "/" + pairId + "/pairNum", pairNum);
                    updates.put("/pairNum/" + tourId + "/" + pairNum, pairId);

                    databaseReference.updateChildren(updates).addOnCompleteListener(task -> {
                        progressDialog.dismiss();
                        if (task.isSuccessful()) {
                            dialogAdd.dismiss();
                            Toast.makeText(this, "Add Pair Successful", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "Add Pair Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        } else {
            // No number is written on this path, so the new pair has no pairNum field.
            databaseReference.updateChildren(updates).addOnCompleteListener(task -> {
                progressDialog.dismiss();
                if (task.isSuccessful()) {
                    dialogAdd.dismiss();
                    Toast.makeText(this, "Add Pair Successful", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Add Pair Failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns through the callback the pair key stored at pairNum/<tourId>/<pairNum>, or null when
     * nothing is stored there. On an error the progress dialog is closed and a toast is shown, and
     * the callback is never called.
     */
    private void getPairFromNum(long pairNum, ProgressDialog progressDialog, ObjectCallback<String> objectCallback) {
        databaseReference.child("pairNum").child(tourId).child(String.valueOf(pairNum)).runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                // The transaction returns the data unchanged, so it is used here only as a read of
                // the current server value.
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                if (error != null || currentData == null) {
                    progressDialog.dismiss();
                    Toast.makeText(PairListActivity.this, "Add Pair Failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                // getValue(String.class) gives null for an empty slot, and that null is what
                // addToDatabase takes to mean the number is free.
                objectCallback.onCallback(currentData.getValue(String.class));
            }
        });
    }

    public void downloadExcel(MenuItem item) {
        // Each permission is requested only if it is not already granted, and each uses its own
        // request code.
        askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Downloading Pairs");
        progressDialog.show();

        // The progress dialog is passed on so that createExcel can close it after it finishes, on
        // success or failure.
        createExcel(progressDialog);
    }

    private void createExcel(ProgressDialog progressDialog) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        // A "/" in the tournament name would split the file path, so it becomes "&". The file name
        // then gets " | Pairs | ", the time in yyyy-MM-dd HH:mm form and ".xls".
        String filename = String.valueOf(tourName).replace("/", "&") + " | Pairs | " + now + ".xls";

        // The app's own external files directory is used, under a "Bridge Pocket" subfolder that
        // mkdirs creates if needed.
        File mediaStorageDir = new File(getApplicationContext().getExternalFilesDir(null) + "/Bridge Pocket");
        mediaStorageDir.mkdirs();

        File file = new File(mediaStorageDir, filename);

        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en", "EN"));

        try {

            WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
            WritableSheet excelSheet = workbook.createSheet("Pairs", 0);

            // Labels are collected first and formatted afterwards, so each cell's style can be
            // chosen from its row and column in one pass.
            List<Label> listLabels = new ArrayList<>();

            // The sheet layout is: title in row 0, "Pairs" in row 2, headers in row 3, and one
            // pair per row from row 4 onward. Columns 0 to 4 hold Num, Name 1, Name 2, From and
            // Pair ID. readExcel expects this same layout.
            Label label = new Label(0, 0, tourName);
            listLabels.add(label);

            label = new Label(0, 2, "Pairs");
            listLabels.add(label);

            int row = 3;
            label = new Label(0, row, "Num");
            listLabels.add(label);

            label = new Label(1, row, "Name 1");
            listLabels.add(label);

            label = new Label(2, row, "Name 2");
            listLabels.add(label);

            label = new Label(3, row, "From");
            listLabels.add(label);

            // Exporting the database key lets readExcel, when the sheet is imported again, update
            // these pairs instead of creating new ones.
            label = new Label(4, row, "Pair ID");
            listLabels.add(label);

            row = 4;
            for (Pair p: Objects.requireNonNull(pairList)) {
                label = new Label(0, row, String.valueOf(p.getPairNum()));
                listLabels.add(label);

                label = new Label(1, row, p.getName1());
                listLabels.add(label);

                label = new Label(2, row, p.getName2());
                listLabels.add(label);

                label = new Label(3, row, p.getFrom());
                listLabels.add(label);

                label = new Label(4, row, p.getPairId());
                listLabels.add(label);

                row++;
            }

            try {
                //merge cells EACH COLUMN RANGE!!
                excelSheet.mergeCells(0, 0, 3, 0);

                excelSheet.mergeCells(0, 2, 3, 2);

                WritableCellFormat normal = new WritableCellFormat();
                normal.setBackground(Colour.WHITE);

                WritableCellFormat bigHead = new WritableCellFormat();
                bigHead.setAlignment(Alignment.CENTRE);
                bigHead.setBackground(Colour.WHITE);

                WritableCellFormat head = new WritableCellFormat();
                head.setAlignment(Alignment.CENTRE);
                head.setVerticalAlignment(VerticalAlignment.CENTRE);
                head.setBackground(Colour.LIGHT_GREEN);

                WritableCellFormat important = new WritableCellFormat();
                important.setAlignment(Alignment.CENTRE);
                important.setBackground(Colour.GREY_25_PERCENT);

                WritableCellFormat background = new WritableCellFormat();
                background.setBackground(Colour.GREY_25_PERCENT);

                WritableCellFormat pseudo = new WritableCellFormat();
                WritableFont font = new WritableFont(WritableFont.ARIAL, 8, WritableFont.NO_BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.WHITE);
                pseudo.setFont(font);

                for (Label l: listLabels) {

                    row = l.getRow();
                    int column = l.getColumn();

                    // Rows 0 to 2 get the centred white style, and row 3 gets the green header
                    // style.
                    if (row < 3) {
                        l.setCellFormat(bigHead);
                    } else if (row == 3) {
                        l.setCellFormat(head);
                    } else {
                        column = l.getColumn();
                        // Data rows alternate shading: odd rows (5, 7, ...) are grey and even rows
                        // (4, 6, ...) are white. Columns 0 and 1 are also centred. For example,
                        // the second pair sits in row 5 and is shaded grey.
                        if (row % 2 == 1 && row <= listLabels.get(listLabels.size() - 1).getRow()) {
                            if (column == 0 || column == 1 || column == 4 || column == 5) {
                                l.setCellFormat(important);
                            } else {
                                l.setCellFormat(background);
                            }
                        } else {
                            if (column == 0 || column == 1 || column == 4 || column == 5) {
                                l.setCellFormat(bigHead);
                            } else {
                                l.setCellFormat(normal);
                            }
                        }
                    }

                    // Every label in column 4, the pair ID, ends with the white 8-point Arial
                    // format, which replaces any format chosen above.
                    if (column == 4) {
                        l.setCellFormat(pseudo);
                    }

                    excelSheet.addCell(l);
                }

                //autosize
                for (int i = 1; i < 4; i++) {
                    CellView cv = excelSheet.getColumnView(i);
                    cv.setAutosize(true);
                    excelSheet.setColumnView(i, cv);
                }

            } catch (WriteException e) {
                // A formatting error is only logged. The workbook is still written below, possibly
                // with some cells missing.
                e.printStackTrace();
            }

            // write puts the sheet into the file, and close must follow it to finish the file
            // before its length is read below.
            workbook.write();

            try {
                workbook.close();

                //for download manager
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Registers the finished file with the system download manager, so it appears in
                // the downloads list with a notification.
                manager.addCompletedDownload(file.getName(), file.getName(), true, "application/vnd.ms-excel", file.getAbsolutePath(), file.length(), true);

                Toast.makeText(this, "Excel Downloaded", Toast.LENGTH_LONG).show();


            } catch (WriteException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Excel download failed", Toast.LENGTH_LONG).show();
        }

        // Reached after both success and an IOException, so the dialog closes either way.
        progressDialog.dismiss();
    }

    public void uploadExcel(MenuItem item) {
        chooseFile(PICK_FILE_PAIRS);
    }

    private void chooseFile(int requestCode) {
        String[] mimeTypes = {"application/vnd.ms-excel", "application/vnd.ms-excel.sheet.macroEnabled.12", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        startActivityForResult(Intent.createChooser(i, "Choose a file"), requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns early, so readExcel only ever gets a chosen document.
        if (resultCode != RESULT_OK) return;

        if (requestCode == PICK_FILE_PAIRS) {
            readExcel(data.getData());
        }
    }

    private void readExcel(Uri uri) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Adding Pairs");
        progressDialog.show();

        try {
            InputStream is = getContentResolver().openInputStream(uri);
            // WorkbookFactory detects the format from the stream, so both the old .xls and the
            // newer .xlsx files go through the same code.
            org.apache.poi.ss.usermodel.Workbook workbook = WorkbookFactory.create(is);
            Sheet sheet = workbook.getSheetAt(0);   //zero based
            Map<String, Object> updates = new HashMap<>();
            // Cells are read as the sheet shows them, so a number typed in a name or origin cell
            // comes in as its text and a formula as its result.
            DataFormatter formatter = new DataFormatter();
            FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

            for (Row row: sheet) {
                // Rows 0 to 3 hold the title and headers in the layout that createExcel writes, so
                // pair data starts at row 4.
                if (row.getRowNum() < 4) continue;

                Cell cellName1 = row.getCell(1);
                Cell cellName2 = row.getCell(2);
                Cell cellFrom = row.getCell(3);
                Cell cellPairId = row.getCell(4);

                // A row needs both name cells to exist. A cell that exists but is blank still
                // passes and imports as an empty name.
                if (cellName1 == null || cellName2 == null) continue;

                String name1 = formatter.formatCellValue(cellName1, evaluator);
                String name2 = formatter.formatCellValue(cellName2, evaluator);
                String from = cellFrom == null ? "" : formatter.formatCellValue(cellFrom, evaluator);
                String pairId;
                // A non-blank Pair ID cell makes the row update that existing pair. A blank or
                // missing cell gets a new key, so the row adds a new pair.
                if (cellPairId != null && !formatter.formatCellValue(cellPairId, evaluator).trim().equals("")) {
                    pairId = formatter.formatCellValue(cellPairId, evaluator).trim();
                } else {
                    pairId = databaseReference.child("pairs").child(tourId).push().getKey();
                    if (pairId == null) {
                        Toast.makeText(this, "Failed to generate pair ID", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                        return;
                    }
                }

                // Only names and origin are written, and pair numbers in column 0 are ignored.
                // Existing pairs keep their pairNum, and new pairs get none.
                updates.put("/pairs/" + tourId + "/" + pairId + "/name1", name1);
                updates.put("/pairs/" + tourId + "/" + pairId + "/name2", name2);
                updates.put("/pairs/" + tourId + "/" + pairId + "/from", from);
            }

            // All rows go out in one updateChildren call, so nothing from the sheet is written if
            // the loop returned early on a key failure.
            databaseReference.updateChildren(updates).addOnCompleteListener(task -> {
                progressDialog.dismiss();
                if (task.isSuccessful()) {
                    Toast.makeText(this, "Add Pairs Successful", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Add Pairs Failed", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (FileNotFoundException e) {
            Toast.makeText(this, "File Not Found", Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        } catch (IOException e) {
            Toast.makeText(this, "Read File Failed (IOException)", Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        } catch (InvalidFormatException e) {
            Toast.makeText(this, "Invalid File Format", Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }
    }

    private void askForPermission(String permission, Integer requestCode) {
        // Shows the system prompt only for a permission that is not yet granted. The result is not
        // handled in this class.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    public void checkConnection() {
        // .info/connected is a special Firebase location that is true while this client holds a
        // connection to the database server.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing or null value counts as not connected, because only Boolean.TRUE
                // passes this check.
                boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                View tvCheckUpdate = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    tvCheckUpdate.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    tvCheckUpdate.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_pair_list, menu);
        // showUploadExcel is false until loadPairs has decided, so the upload item starts hidden.
        menu.findItem(R.id.menuUpload).setVisible(showUploadExcel);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up arrow closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pairListener != null) {
            // The query is rebuilt with the same path and ordering as in loadPairs so that the
            // listener attached there is the one removed. This stops updates while the screen is
            // not in the foreground.
            databaseReference.child("pairs").child(tourId).orderByChild("pairNum").removeEventListener(pairListener);
        }
    }

    @Override
    protected void onDestroy() {
        if (autoScrollTimer != null) {
            // Stops the background timer so it no longer posts scroll work to this activity after
            // it is destroyed.
            autoScrollTimer.cancel();
        }
        if (connectionListener != null) {
            // The connection listener lives for the whole activity, unlike the pair listener, so
            // it is removed only here.
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
        }
        super.onDestroy();
    }
}
