/*
 * Shows a tournament's pairs ordered by rank, with header columns picked by the tournament's
 * scoring, and exports that ranking to an .xls file. onCreate sets up the list, starts a
 * connection watcher and reads the scoring once. Only after scoring arrives are the adapter
 * created and the live pairs listener attached, so scoring, adapter and pairList are ready before
 * pairs are shown, exported or auto-scrolled. Each pairs update is merged into pairList with
 * per-item notifications rather than a full reload. A timer can bounce the list between top and
 * bottom, and onDestroy cancels it and removes both listeners.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.PairRankAdapter;
import com.cylatra.abdur.bridgepocket.object.Pair;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class PairRankActivity extends AppCompatActivity {
    private LinearLayoutManager linearLayoutManager;
    private PairRankAdapter adapter;
    private RecyclerView recyclerView;
    private DatabaseReference databaseReference;
    /**
     * The same list object is handed to the adapter and edited in place by loadPair. It is also
     * the source of the exported rows, so the export holds whatever has loaded so far.
     */
    private List<Pair> pairList = new ArrayList<>();
    private String tourId, tourName, scoring;
    private View headerIMP, headerMP, headerVP;
    /**
     * Null means auto scroll is off, and callAutoScroll uses that to decide whether to start or
     * stop.
     */
    private Timer autoScrollTimer;
    private ValueEventListener connectionListener, pairListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_rank);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        headerIMP = findViewById(R.id.llImp);
        headerMP = findViewById(R.id.llMP);
        headerVP = findViewById(R.id.llVP);
        tourId = getIntent().getStringExtra("ID");
        tourName = getIntent().getStringExtra("NAME");
        setRecyclerView();

        checkConnection();
        loadScoringSystem();
    }

    private void setRecyclerView() {
        recyclerView = findViewById(R.id.rvRank);
        recyclerView.setHasFixedSize(true);

        // Subclassed so that smooth scrolls use a slower custom scroller instead of the default
        // speed.
        linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                    private static final float MILLISECONDS_PER_INCH = 2000f;

                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Delegates to the enclosing layout manager so the scroller knows which
                        // direction the target lies in.
                        return linearLayoutManager.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Time per pixel is 2000 ms per inch divided by the screen density. At 160
                        // dpi a pixel takes 12.5 ms, so scrolling one inch takes two seconds on
                        // any screen.
                        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    public void loadScoringSystem() {
        // A one-time read, so later changes to the scoring are not picked up.
        databaseReference.child("tournaments").child(tourId).child("scoring").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                scoring = snapshot.getValue(String.class);
                // A tournament with no scoring value cannot be shown, so the activity closes.
                if (scoring == null) {
                    finish();
                } else {
                    // Each case shows one header row and hides the other two with INVISIBLE, so
                    // they keep their space. Any other value leaves the headers as laid out but
                    // still builds the list.
                    switch (scoring) {
                        case "IMPs":
                            headerMP.setVisibility(View.INVISIBLE);
                            headerVP.setVisibility(View.INVISIBLE);
                            headerIMP.setVisibility(View.VISIBLE);
                            break;
                        case "Matchpoints":
                            headerIMP.setVisibility(View.INVISIBLE);
                            headerVP.setVisibility(View.INVISIBLE);
                            headerMP.setVisibility(View.VISIBLE);
                            break;
                        case "VPs":
                            headerIMP.setVisibility(View.INVISIBLE);
                            headerMP.setVisibility(View.INVISIBLE);
                            headerVP.setVisibility(View.VISIBLE);
                            break;
                    }
                    // The adapter must exist before loadPair, because the pairs listener calls its
                    // notify methods.
                    adapter = new PairRankAdapter(pairList, scoring);
                    recyclerView.setAdapter(adapter);
                    loadPair();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    private void loadPair() {
        // A persistent listener, so it runs again on every change under pairs/tourId. It is removed
        // at destroy.
        pairListener = databaseReference.child("pairs").child(tourId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Children that cannot be mapped to Pair are skipped. Each kept pair gets its
                // database key as its id, which the merge below matches on.
                List<Pair> pairs = new ArrayList<>();
                for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
                    Pair pair = dataSnapshot.getValue(Pair.class);
                    if (pair == null) {
                        continue;
                    }
                    pair.setPairId(dataSnapshot.getKey());
                    pairs.add(pair);
                }
                // Ascending by rank, so rank 1 comes first.
                Collections.sort(pairs, (o1, o2) -> Long.compare(o1.getRank(), o2.getRank()));
                // On the first snapshot the whole list is loaded in one step.
                if (pairList.isEmpty()) {
                    pairList.addAll(pairs);
                    adapter.notifyDataSetChanged();
                } else {
                    // Walks the sorted snapshot and makes position i of pairList hold
                    // pairs.get(i), by moving, updating or inserting. Positions before i already
                    // match when i is handled.
                    for (int i = 0; i < pairs.size(); i++) {
                        boolean isNew = true;
                        Pair pair = pairs.get(i);
                        for (int j = 0; j < pairList.size(); j++) {
                            Pair listedPair = pairList.get(j);
                            if (pair.getPairId().equals(listedPair.getPairId())) {
                                // The pair is inserted first and the old copy removed after. When
                                // j < i, the insert at i does not shift j; when j > i, it shifts
                                // the old copy to j + 1. Example: pairList [A, B, C] and snapshot
                                // [C, A, B]. At i = 0, C is found at j = 2, inserting gives [C, A,
                                // B, C], removing index 3 gives [C, A, B], and this is reported as
                                // a move from 2 to 0.
                                if (j < i) {
                                    pairList.add(i, pair);
                                    pairList.remove(j);
                                    adapter.notifyItemMoved(j, i);
                                } else if (j > i) {
                                    pairList.add(i, pair);
                                    pairList.remove(j + 1);
                                    adapter.notifyItemMoved(j, i);
                                } else {
                                    pairList.set(i, pair);
                                }
                                // The row is redrawn even after a move, since the pair's rank or
                                // score may have changed.
                                adapter.notifyItemChanged(i);
                                isNew = false;
                                break;
                            }
                        }
                        // A pair not yet listed is inserted at its ranked position, which pushes
                        // later rows down.
                        if (isNew) {
                            pairList.add(i, pair);
                            adapter.notifyItemInserted(i);
                        }
                    }
                    // The first pairs.size() entries now match the snapshot, so what is left
                    // after them are pairs that were deleted.
                    while (pairList.size() > pairs.size()) {
                        pairList.remove(pairs.size());
                        adapter.notifyItemRemoved(pairs.size());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        });
    }

    public void downloadExcel(MenuItem item) {
        // The columns follow the scoring, so nothing is exported before it has loaded.
        if (scoring == null) return;
        // Each permission is requested only if missing, and the requests are not awaited. The
        // export below runs at once on the UI thread behind the progress dialog.
        askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Downloading Rank");
        progressDialog.show();
        createExcel(progressDialog);
    }

    private void createExcel(ProgressDialog progressDialog) {
        // The same date string goes into both the file name and the last row of the sheet.
        String downloadDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        // A "/" in the tournament name would act as a path separator, so it is replaced.
        String fileName = String.valueOf(tourName).replace("/", "&") + " | Rank | " + downloadDate + ".xls";
        File folder = new File(getApplicationContext().getExternalFilesDir(null) + "/Bridge Pocket");
        //noinspection ResultOfMethodCallIgnored
        folder.mkdirs();
        File file = new File(folder, fileName);

        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en", "EN"));

        WritableWorkbook workbook;
        try {
            // Sheet layout: row 0 holds the title, row 2 a caption and row 3 the column headers.
            // Pair rows start at row 4, and the date sits two rows below the last pair.
            workbook = Workbook.createWorkbook(file, wbSettings);
            WritableSheet sheet = workbook.createSheet("Rank", 0);
            List<Label> labels = new ArrayList<>();
            labels.add(new Label(0, 0, tourName));
            labels.add(new Label(0, 2, "Rank All Rounds"));
            labels.add(new Label(0, 3, "Rank"));
            labels.add(new Label(1, 3, "Num"));
            labels.add(new Label(2, 3, "Name 1"));
            labels.add(new Label(3, 3, "Name 2"));
            // IMPs adds one score column, Matchpoints adds two (points and percentage), and VPs
            // adds none.
            if (scoring.equals("IMPs")) {
                labels.add(new Label(4, 3, "IMP"));
            } else if (scoring.equals("Matchpoints")) {
                labels.add(new Label(4, 3, "MP"));
                labels.add(new Label(5, 3, "%"));
            }
            // i tracks the next free row, so after the loop it is one past the last pair row. With
            // three pairs they fill rows 4 to 6, i ends at 7 and the date goes on row 9.
            int i = 4;
            for (Pair pair : Objects.requireNonNull(pairList)) {
                labels.add(new Label(0, i, String.valueOf(pair.getRank())));
                labels.add(new Label(1, i, String.valueOf(pair.getPairNum())));
                labels.add(new Label(2, i, pair.getName1()));
                labels.add(new Label(3, i, pair.getName2()));
                if (scoring.equals("IMPs")) {
                    labels.add(new Label(4, i, String.format(Locale.getDefault(), "%.2f", pair.getIMP())));
                } else if (scoring.equals("Matchpoints")) {
                    // Written as text such as "42/60" rather than as a number.
                    String mpText = pair.getMP() + "/" + pair.getMaxMP();
                    labels.add(new Label(4, i, mpText));
                    labels.add(new Label(5, i, String.format(Locale.getDefault(), "%.2f", pair.getPercentage())));
                }
                i++;
            }
            labels.add(new Label(0, i + 2, "Download Date : " + downloadDate));
            try {
                // The title, caption and date rows span columns 0 to 4.
                sheet.mergeCells(0, 0, 4, 0);
                sheet.mergeCells(0, 2, 4, 2);
                sheet.mergeCells(0, i + 2, 4, i + 2);
                WritableCellFormat bodyIgnore = new WritableCellFormat();
                bodyIgnore.setBackground(Colour.WHITE);
                WritableCellFormat bodyCenter = new WritableCellFormat();
                bodyCenter.setAlignment(Alignment.CENTRE);
                bodyCenter.setBackground(Colour.WHITE);
                WritableCellFormat header = new WritableCellFormat();
                header.setAlignment(Alignment.CENTRE);
                header.setVerticalAlignment(VerticalAlignment.CENTRE);
                header.setBackground(Colour.LIGHT_GREEN);
                WritableCellFormat zebra = new WritableCellFormat();
                zebra.setAlignment(Alignment.CENTRE);
                zebra.setBackground(Colour.GREY_25_PERCENT);
                WritableCellFormat zebraIgnore = new WritableCellFormat();
                zebraIgnore.setBackground(Colour.GREY_25_PERCENT);
                for (Label label : labels) {
                    int row = label.getRow();
                    int col = label.getColumn();
                    // Rows before 3 are centred, row 3 gets the green header style, and odd pair
                    // rows (5, 7, and so on) get grey shading. Columns 0, 1, 4 and 5 are centred,
                    // while the name columns 2 and 3 are not. The date row at i + 2 is past i, so
                    // it takes the plain white style.
                    if (row < 3) {
                        label.setCellFormat(bodyCenter);
                    } else if (row == 3) {
                        label.setCellFormat(header);
                    } else if (row % 2 == 1 && row <= i) {
                        if (col == 0 || col == 1 || col == 4 || col == 5) {
                            label.setCellFormat(zebra);
                        } else {
                            label.setCellFormat(zebraIgnore);
                        }
                    } else {
                        if (col == 0 || col == 1 || col == 4 || col == 5) {
                            label.setCellFormat(bodyCenter);
                        } else {
                            label.setCellFormat(bodyIgnore);
                        }
                    }
                    sheet.addCell(label);
                }
                // Only the two name columns are sized to fit their content.
                for (int j = 2; j < 4; j++) {
                    CellView cellView = sheet.getColumnView(j);
                    cellView.setAutosize(true);
                    sheet.setColumnView(j, cellView);
                }
            } catch (WriteException e) {
                e.printStackTrace();
            }
            // The workbook is written and then closed. After closing, the file is registered with
            // DownloadManager so it appears in the device's downloads, with a notification.
            workbook.write();
            try {
                workbook.close();
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.addCompletedDownload(file.getName(), file.getName(), true, "application/vnd.ms-excel", file.getAbsolutePath(), file.length(), true);
                Toast.makeText(this, "Excel Downloaded", Toast.LENGTH_LONG).show();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Excel download failed", Toast.LENGTH_LONG).show();
        }
        progressDialog.dismiss();
    }

    private void askForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    public void callAutoScroll(MenuItem item) {
        // The first call starts a timer and the next call stops it, and the menu icon switches to
        // match.
        if (autoScrollTimer == null) {
            autoScrollTimer = new Timer();
            autoScrollTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer runs on its own thread, so the list is read and scrolled on the
                    // UI thread, and not before the scoring has loaded and the adapter exists.
                    runOnUiThread(() -> {
                        if (adapter == null) return;
                        // Every two seconds, if the first row is fully visible the list scrolls to
                        // the last row, and if the last row is fully visible it scrolls back to
                        // the first. Between the ends neither check holds, so a scroll under way
                        // is left to finish.
                        if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), adapter.getItemCount() - 1);
                        } else if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                            linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), 0);
                        }
                    });
                }
            }, 0, 2000);
            item.setIcon(R.drawable.ic_baseline_cancel_24);
        } else {
            // Cancelling stops the timer thread, and the field is reset to null so a later call
            // starts a new timer.
            autoScrollTimer.cancel();
            autoScrollTimer.purge();
            autoScrollTimer = null;
            item.setIcon(R.drawable.ic_baseline_height_24);
        }
    }

    public void checkConnection() {
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // Kept in a field so onDestroy can remove it from the same connection path.
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean connected = Boolean.TRUE.equals(snapshot.getValue(Boolean.class));
                View check = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    check.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    check.setVisibility(View.VISIBLE);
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
        getMenuInflater().inflate(R.menu.toolbar_pair_rank, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Otherwise the timer thread would keep posting scroll work after the activity is gone.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
        }
        if (pairListener != null) {
            // Removed from the same path it was added on, so pair updates stop reaching the
            // destroyed screen.
            databaseReference.child("pairs").child(tourId).removeEventListener(pairListener);
        }
        if (connectionListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
        }
        super.onDestroy();
    }
}
