/*
 * Shows a tournament's Swiss pair rankings from Firebase as one tab per round, and exports them as
 * an .xls workbook with one sheet per round. onCreate ties the ViewPager to roundList and
 * adapterMap, which later code clears and refills in place. It also reads the pair list once and
 * starts a connection watcher. onResume attaches live listeners on the tournament node and the
 * swissPairScores node, and onPause detaches them. A tournament change rebuilds the round tabs
 * with empty adapters and replays the score listener, which computes each pair's running IMP and
 * VP totals and sorts and ranks every round's adapter; the export reads those sorted adapter lists
 * back.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.PairSwissRankAdapter;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.SwissPairScore;
import com.cylatra.abdur.bridgepocket.object.Tournament;
import com.cylatra.abdur.bridgepocket.pageradapter.PairRankPagerAdapter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

public class PairRankPerRoundActivity extends AppCompatActivity {
    /**
     * Root reference; every tournament, pair and score path below is built from it with tourId as
     * the second child.
     */
    private DatabaseReference databaseReference;
    /**
     * Kept so onPause and onDestroy can detach the same listener instances that were attached;
     * swissPairListener is also replayed by the tournament listener.
     */
    private ValueEventListener tournamentListener, swissPairListener, connectionListener;

    private PairRankPagerAdapter pagerAdapter;
    private TabLayout tabs;
    private ViewPager viewPager;

    /**
     * Tab titles of the form "Round N"; stripping the "Round " prefix gives the key used both in
     * adapterMap and in each pair's score map.
     */
    private List<String> roundList = new ArrayList<>();
    /**
     * Filled by loadPairs; the same Pair objects go into every round adapter, so each Pair's score
     * map is shared by all tabs.
     */
    private List<Pair> pairList = new ArrayList<>();
    /**
     * Held by reference by the pager adapter, so this map and roundList are only cleared and
     * refilled, never reassigned.
     */
    private Map<String, PairSwissRankAdapter> adapterMap = new HashMap<>();

    private String tourId, tourName;
    /**
     * Scoring mode taken from the tournament; it stays null until the tournament listener first
     * succeeds, and the export switches on it.
     */
    private String scoring;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_rank_per_round);

        this.getSupportActionBar().setElevation(0);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pagerAdapter = new PairRankPagerAdapter(getSupportFragmentManager(), roundList, adapterMap);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // The "ID" extra is the key under tournaments, pairs and swissPairScores alike.
        tourId = getIntent().getStringExtra("ID");
        tourName = getIntent().getStringExtra("NAME");

        databaseReference = FirebaseDatabase.getInstance().getReference();

        // The connection watcher and the pair read start once per creation, while the tournament
        // and score listeners are tied to resume and pause.
        checkConnection();
        loadPairs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both listeners are attached again on every resume because onPause removes them; each
        // call builds a new listener object and overwrites its field.
        loadTournament();
        loadSwissPairScores();
    }

    private void loadTournament() {
        tournamentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Tournament tournament = dataSnapshot.getValue(Tournament.class);
                // All three fields must be present; otherwise, including when the tournament node
                // does not exist, the screen closes.
                if (tournament != null && tournament.getScoring() != null && tournament.getMaxRound() != null && tournament.getCurrentRound() != null) {
                    scoring = tournament.getScoring();
                    roundList.clear();
                    adapterMap.clear();
                    // maxRound is parsed as a number: with maxRound "3" this builds tabs "Round 1"
                    // to "Round 3" and adapters keyed "1" to "3", each with an empty pair list.
                    for (int i = 0; i < Integer.parseInt(tournament.getMaxRound()); i++) {
                        roundList.add("Round " + (i + 1));
                        adapterMap.put(String.valueOf(i + 1), new PairSwissRankAdapter(PairRankPerRoundActivity.this, new ArrayList<Pair>(), scoring, String.valueOf(i + 1)));
                    }
                    // The pager reads roundList and adapterMap directly, so it has to be told
                    // after they change.
                    pagerAdapter.notifyDataSetChanged();
                    // The new adapters are empty, so the scores are filled in again.
                    if (swissPairListener != null)
                        databaseReference.child("swissPairScores").child(tourId).addListenerForSingleValueEvent(swissPairListener);
                    // Pages are zero-based, so currentRound "3" selects page 2, the "Round 3" tab.
                    selectPage(Integer.parseInt(tournament.getCurrentRound()) - 1);
                } else {
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        databaseReference.child("tournaments").child(tourId).addValueEventListener(tournamentListener);
    }

    void selectPage(int pageIndex){
        // Both the tab indicator and the pager are moved so they stay in step.
        tabs.setScrollPosition(pageIndex, 0, true);
        viewPager.setCurrentItem(pageIndex);
    }

    public void loadPairs() {
        databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                pairList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    Pair pair = snapshot.getValue(Pair.class);
                    if (pair != null) {
                        // The snapshot key is the pair id, which loadSwissPairScores uses to find
                        // the pair's scores under swissPairScores/tourId.
                        pair.setPairId(snapshot.getKey());
                        pairList.add(pair);
                    }
                }

                databaseReference.child("pairs").child(tourId).removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void loadSwissPairScores() {
        swissPairListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Rounds are walked in tab order, so each round's score carries totals up to that
                // round: with round 1 at VP 12.5, IMPs 20/10, round 2 missing and round 3 at VP
                // 15, IMPs 30/25, the totals are 12.5, 20/10 in rounds 1 and 2 and 27.5, 50/35 in
                // round 3.
                for (Pair pair : pairList) {
                    pair.setSwissPairScores(new HashMap<String, SwissPairScore>());
                    double ttTotalVP = 0;
                    int ttTotalImpWe = 0, ttTotalImpThey = 0;
                    for (String round : roundList) {
                        String sRound = round.replace("Round ", "");
                        // Reads swissPairScores/tourId/pairId/roundNumber.
                        SwissPairScore swissPairScore = dataSnapshot.child(pair.getPairId()).child(sRound).getValue(SwissPairScore.class);
                        if (swissPairScore != null) {
                            ttTotalImpWe += swissPairScore.getImpWe();
                            ttTotalImpThey += swissPairScore.getImpThey();
                            ttTotalVP += swissPairScore.getVp();
                        } else {
                            // A round with no stored score still gets an object holding the totals
                            // so far, so after this loop each loaded pair has an entry for every
                            // round.
                            swissPairScore = new SwissPairScore();
                        }
                        swissPairScore.setTotalImpWe(ttTotalImpWe);
                        swissPairScore.setTotalImpThey(ttTotalImpThey);
                        swissPairScore.setTotalVP(ttTotalVP);
                        pair.getSwissPairScores().put(sRound, swissPairScore);

                    }
                }

                for (String round : roundList) {
                    String sRound = round.replace("Round ", "");

                    PairSwissRankAdapter adapter = adapterMap.get(sRound);
                    if (adapter == null)
                        continue;

                    // The adapter's own list is refilled in place, so the adapter shows the new
                    // order without being replaced.
                    List<Pair> tmpPairList = adapter.getPairList();
                    tmpPairList.clear();
                    tmpPairList.addAll(pairList);

                    //ranking
                    for (int i = 1; i < tmpPairList.size(); i++) {
                        for (int j = i; j > 0; j--) {
                            if (tmpPairList.get(j).getSwissPairScores() != null && tmpPairList.get(j - 1).getSwissPairScores() != null) {
                                SwissPairScore swissPairScore = tmpPairList.get(j).getSwissPairScores().get(sRound);
                                SwissPairScore swissPairScorePrev = tmpPairList.get(j - 1).getSwissPairScores().get(sRound);

                                if (swissPairScore != null && swissPairScorePrev != null) {
                                    double vp = swissPairScore.getTotalVP();
                                    double vpPrev = swissPairScorePrev.getTotalVP();

                                    if (vp > vpPrev) {
                                        Pair tmp = tmpPairList.get(j);
                                        tmpPairList.set(j, tmpPairList.get(j - 1));
                                        tmpPairList.set(j - 1, tmp);
                                    } else if (vp == vpPrev) {
                                        // With zero IMPs lost the quotient is Infinity, and with
                                        // both totals zero it is NaN; NaN compares false, so such
                                        // a pair never moves up on the tie-break.
                                        double quo = (swissPairScore.getTotalImpWe() * 1.0) / (swissPairScore.getTotalImpThey());
                                        double quoPrev = (swissPairScorePrev.getTotalImpWe() * 1.0) / (swissPairScorePrev.getTotalImpThey());

                                        if (quo > quoPrev) {
                                            Pair tmp = tmpPairList.get(j);
                                            tmpPairList.set(j, tmpPairList.get(j - 1));
                                            tmpPairList.set(j - 1, tmp);
                                        }
                                    }

                                }
                            }
                        }
                    }

                    //set rank number pair score
                    for (int i = 0; i < tmpPairList.size(); i++) {
                        // Ranks follow list position, but pairs equal in both VP and quotient
                        // share a rank: VPs 30, 25, 25, 20 with equal quotients for the 25s give
                        // ranks 1, 2, 2, 4.
                        int rank = i + 1;
                        SwissPairScore swissPairScore = tmpPairList.get(i).getSwissPairScores().get(sRound);
                        if (swissPairScore != null) {
                            swissPairScore.setRank(rank);
                            for (int j = rank; j < tmpPairList.size(); j++) {
                                SwissPairScore swissPairScoreNext = tmpPairList.get(j).getSwissPairScores().get(sRound);
                                if (swissPairScoreNext != null) {
                                    double quoNext = (swissPairScoreNext.getTotalImpWe() * 1.0) / (swissPairScoreNext.getTotalImpThey());
                                    double quo = (swissPairScore.getTotalImpWe() * 1.0) / (swissPairScore.getTotalImpThey());
                                    if (swissPairScoreNext.getTotalVP() == swissPairScore.getTotalVP() && quoNext == quo) {
                                        swissPairScoreNext.setRank(rank);
                                        // Advancing i skips the tied pairs in the outer loop so
                                        // they keep the shared rank; in the example above the
                                        // outer loop then resumes at position 3 and gives rank 4.
                                        i++;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        databaseReference.child("swissPairScores").child(tourId).addValueEventListener(swissPairListener);
    }

    public void downloadExcel(MenuItem menuItem) {
        // requestPermissions returns at once, so createExcel runs right after, without waiting for
        // the user's answer.
        askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                0);
        askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                1);

        // createExcel runs synchronously on this thread, and the dialog is dismissed at its end.
        final ProgressDialog dialog = new ProgressDialog(PairRankPerRoundActivity.this);
        dialog.setMessage("Downloading Rank");
        dialog.show();

        createExcel(dialog);
    }

    private void createExcel(ProgressDialog dialog) {

        final String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        // A "/" in the name would be read as a directory separator, so "Club A/B" becomes "Club
        // A&B | Rank | " followed by the timestamp and ".xls".
        String filename = tourName.replaceAll("/", "&") + " | Rank | " + date + ".xls";
        // The folder sits under the app's own external files directory; the mkdirs result is not
        // checked.
        File direct = new File(getApplicationContext().getExternalFilesDir(null) + "/" + "Bridge Pocket");
        direct.mkdirs();
        File file = new File(direct, filename);

        WorkbookSettings wbs = new WorkbookSettings();
        wbs.setLocale(new Locale("en", "EN"));

        try {
            WritableWorkbook writeWorkbook = Workbook.createWorkbook(file, wbs);
            int idx = 0;
            for (String round : roundList) {
                // Sheet names equal the tab titles and follow the same order as the tabs.
                WritableSheet writableSheet = writeWorkbook.createSheet(round, idx++);

                final List<Label> cellList = new ArrayList<>();
                cellList.add(new Label(0, 0, tourName));
                cellList.add(new Label(0, 2, "Rank - " + round));
                cellList.add(new Label(0, 3, "Rank"));
                cellList.add(new Label(1, 3, "Num"));
                cellList.add(new Label(2, 3, "Name 1"));
                cellList.add(new Label(3, 3, "Name 2"));
                // A scoring value other than the three listed adds no score header.
                switch (scoring) {
                    case "Matchpoints":
                        cellList.add(new Label(4, 3, "MP"));
                        cellList.add(new Label(5, 3, "%"));
                        break;
                    case "IMPs":
                        cellList.add(new Label(4, 3, "IMP"));
                        break;
                    case "VPs":
                        cellList.add(new Label(4, 3, "VP"));
                        cellList.add(new Label(5, 3, "Quo"));
                        break;
                }
                String sRound = round.replace("Round ", "");

                PairSwissRankAdapter adapter = adapterMap.get(sRound);
                // The sheet has already been created, so a round without an adapter leaves an
                // empty sheet in the workbook.
                if (adapter == null)
                    continue;
                // This local list shadows the field and is in the order left by the last ranking
                // pass.
                List<Pair> pairList = adapter.getPairList();
                // Data starts under the header row 3; after the loop rowIndex is one past the last
                // data row.
                int rowIndex = 4;
                for (Pair pair : pairList) {
                    SwissPairScore ps = pair.getSwissPairScores().get(sRound);
                    if (ps == null)
                        continue;
                    String rankNo = String.valueOf(ps.getRank());
                    cellList.add(new Label(0, rowIndex, rankNo));
                    cellList.add(new Label(1, rowIndex, String.valueOf(pair.getPairNum())));
                    cellList.add(new Label(2, rowIndex, pair.getName1()));
                    cellList.add(new Label(3, rowIndex, pair.getName2()));

                    switch (scoring) {
                        case "Matchpoints":
                            cellList.add(new Label(4, rowIndex, "MP"));
                            cellList.add(new Label(5, rowIndex, "%"));
                            break;
                        case "IMPs":
                            cellList.add(new Label(4, rowIndex, "IMP"));
                            break;
                        case "VPs":
                            // VP uses two decimals and the quotient four, both in the device
                            // locale, so 27.5 and 50/35 print as "27.50" and "1.4286" or with a
                            // comma where that locale uses one.
                            String vpStr = String.format(Locale.getDefault(), "%.2f", ps.getTotalVP());
                            double quoD = (ps.getTotalImpWe() * 1.0) / (ps.getTotalImpThey());
                            String quoStr = String.format(Locale.getDefault(), "%.4f", quoD);
                            cellList.add(new Label(4, rowIndex, vpStr));
                            cellList.add(new Label(5, rowIndex, quoStr));
                            break;
                    }
                    rowIndex++;

                }

                // Placed two rows below rowIndex, so one blank row separates the date from the
                // last pair.
                cellList.add(new Label(0, rowIndex + 2, "Download Date : " + date));


                try {
                    // The title, round heading and date rows each span columns 0 to 4.
                    writableSheet.mergeCells(0, 0, 4, 0);
                    writableSheet.mergeCells(0, 2, 4, 2);
                    writableSheet.mergeCells(0, rowIndex + 2, 4, rowIndex + 2);

                    WritableCellFormat rowFormat = new WritableCellFormat();
                    rowFormat.setBackground(Colour.WHITE);
                    WritableCellFormat centeredFormat = new WritableCellFormat();
                    centeredFormat.setAlignment(Alignment.CENTRE);
                    centeredFormat.setBackground(Colour.WHITE);
                    WritableCellFormat headerFormat = new WritableCellFormat();
                    headerFormat.setAlignment(Alignment.CENTRE);
                    headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                    headerFormat.setBackground(Colour.LIGHT_GREEN);
                    WritableCellFormat centeredShadedFormat = new WritableCellFormat();
                    centeredShadedFormat.setAlignment(Alignment.CENTRE);
                    centeredShadedFormat.setBackground(Colour.GREY_25_PERCENT);
                    WritableCellFormat rowShadedFormat = new WritableCellFormat();
                    rowShadedFormat.setBackground(Colour.GREY_25_PERCENT);

                    // odd data rows are shaded; rank, number and score columns are centred
                    for (Label cell : cellList) {
                        int row = cell.getRow();
                        if (row < 3) {
                            cell.setCellFormat(centeredFormat);
                        } else if (row == 3) {
                            cell.setCellFormat(headerFormat);
                        } else {
                            int col = cell.getColumn();
                            // The date row lies above rowIndex and is never shaded; the first data
                            // row 4 is plain, row 5 shaded, and so on.
                            if (row % 2 == 1 && row <= rowIndex) {
                                if (col == 0 || col == 1 || col == 4 || col == 5) {
                                    cell.setCellFormat(centeredShadedFormat);
                                } else {
                                    cell.setCellFormat(rowShadedFormat);
                                }
                            } else {
                                if (col == 0 || col == 1 || col == 4 || col == 5) {
                                    cell.setCellFormat(centeredFormat);
                                } else {
                                    cell.setCellFormat(rowFormat);
                                }
                            }
                        }
                        writableSheet.addCell(cell);
                    }

                    // Only the two name columns are autosized.
                    for (int col = 2; col < 4; col++) {
                        CellView cellView = writableSheet.getColumnView(col);
                        cellView.setAutosize(true);
                        writableSheet.setColumnView(col, cellView);
                    }
                } catch (WriteException e) {
                    e.printStackTrace();
                }

            }

            // The workbook is written before close; close finishes the file, after which its
            // length is read for the download entry.
            writeWorkbook.write();
            try {
                writeWorkbook.close();

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Registers the finished file with DownloadManager under its own name as title and
                // description, marked media-scannable and with a completion notification.
                dm.addCompletedDownload(file.getName(), file.getName(), true, "application/vnd.ms-excel", file.getAbsolutePath(), file.length(), true);

                Toast.makeText(this, "Excel Downloaded", Toast.LENGTH_LONG).show();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Excel download failed", Toast.LENGTH_LONG).show();
        }
        dialog.dismiss();
    }

    private void askForPermission(String permission, Integer
            requestCode) {
        // A request is made only when the permission is not yet granted, so repeated exports do
        // not prompt again once it is.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new
                    String[]{permission}, requestCode);
        }
    }

    public void checkConnection() {
        // ".info/connected" is Firebase's built-in location that reports whether this client
        // currently has a connection to the database.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // addValueEventListener returns the listener it was given, which is kept so onDestroy can
        // remove it.
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                View tvCheckUpdate = findViewById(R.id.tvCheckUpdate);
                // The tvCheckUpdate view is shown only while the client is offline.
                if (connected) {
                    tvCheckUpdate.setVisibility(View.GONE);
                    Log.d("TAG", "connected");

                } else {
                    tvCheckUpdate.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.toolbar_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow closes this screen.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: both live listeners are detached so no updates reach the screen while
        // it is paused.
        if (tournamentListener != null) {
            databaseReference.child("tournaments").child(tourId).removeEventListener(tournamentListener);
        }

        if (swissPairListener != null) {
            databaseReference.child("swissPairScores").child(tourId).removeEventListener(swissPairListener);
        }


        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The connection listener spans the whole activity life, from onCreate to here, unlike the
        // data listeners.
        if (connectionListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
        }
        super.onDestroy();
    }
}
