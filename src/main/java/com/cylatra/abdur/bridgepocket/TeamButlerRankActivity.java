/*
 * Shows each round's running ranking of the tournament's pairs, one tab per round, and can export
 * all rounds to an .xls workbook with one sheet per round. On create it reads the tournament ID
 * and name from the intent, watches the connection state and reads the pairs once. On each resume
 * it watches the tournament record, which rebuilds the round tabs and their adapters and then
 * reattaches a listener on the pair scores. Each score change recomputes running totals for every
 * pair, then sorts and ranks a copy of the pair list for each round and refreshes that round's
 * adapter. onPause detaches the tournament and score listeners, and onDestroy detaches the
 * connection listener.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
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
import java.util.Collections;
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

public class TeamButlerRankActivity extends AppCompatActivity {
    /**
     * Tab titles "Round 1".."Round N". The same list instance is passed to the pager adapter and
     * is cleared and refilled in place.
     */
    private List<String> roundList = new ArrayList<>();
    private TabLayout tabs;
    private ViewPager viewPager;
    private String tourId;
    private String tourName;
    private PairRankPagerAdapter pagerAdapter;
    private DatabaseReference databaseReference;
    /**
     * All pairs of the tournament, each carrying its database key as its pair ID. It is filled
     * once by loadPairs and is the source list for every round's ranking.
     */
    private List<Pair> pairList = new ArrayList<>();
    private ValueEventListener tournamentListener;
    private String scoring;
    /**
     * One ranking adapter per round, keyed by the round number without the "Round " prefix (e.g.
     * "3"). It is passed to the pager adapter and refilled with fresh, empty adapters whenever the
     * tournament record changes.
     */
    private Map<String, PairSwissRankAdapter> adapterMap = new HashMap<>();
    private ValueEventListener swissPairListener;
    private ValueEventListener connectionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_rank_per_round);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pagerAdapter = new PairRankPagerAdapter(getSupportFragmentManager(), roundList, adapterMap);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // ID selects the nodes under tournaments, pairs and swissPairScores. NAME is used only for
        // the workbook's file name and title cell.
        tourId = getIntent().getStringExtra("ID");
        tourName = getIntent().getStringExtra("NAME");
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Pairs are read once while scores are live, so each ranking uses whatever pairList holds
        // when a score update arrives.
        checkConnection();
        loadPairs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached on every resume because onPause removes the tournament listener.
        loadTournament();
    }

    private void loadTournament() {
        tournamentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Tournament tournament = dataSnapshot.getValue(Tournament.class);
                // All three fields are needed to build the tabs; if any one is missing, the screen
                // closes.
                if (tournament != null && tournament.getScoring() != null && tournament.getMaxRound() != null && tournament.getCurrentRound() != null) {
                    scoring = tournament.getScoring();
                    roundList.clear();
                    adapterMap.clear();
                    // For maxRound "4" this adds tabs Round 1..Round 4 and adapters keyed
                    // "1".."4", each starting with an empty list.
                    for (int i = 0; i < Integer.parseInt(tournament.getMaxRound()); i++) {
                        roundList.add("Round " + (i + 1));
                        adapterMap.put(String.valueOf(i + 1), new PairSwissRankAdapter(TeamButlerRankActivity.this, new ArrayList<>(), scoring, String.valueOf(i + 1)));
                    }
                    pagerAdapter.notifyDataSetChanged();
                    // currentRound is 1-based, so round 3 selects page index 2.
                    selectPage(Integer.parseInt(tournament.getCurrentRound()) - 1);
                    // Scores are reloaded after the adapters are replaced, because the new
                    // adapters start empty.
                    loadSwissPairScores();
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

    /**
     * Moves the tab indicator and the pager to the same 0-based page.
     */
    void selectPage(int pageIndex) {
        tabs.setScrollPosition(pageIndex, 0f, true);
        viewPager.setCurrentItem(pageIndex);
    }

    public void loadPairs() {
        // One-time read. Each child key becomes the pair's ID, which is the key that score records
        // are looked up by.
        databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                pairList.clear();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    Pair pair = data.getValue(Pair.class);
                    // Children that can't be mapped to a Pair are skipped.
                    if (pair == null) continue;
                    pair.setPairId(data.getKey());
                    pairList.add(pair);
                }
                databaseReference.child("pairs").child(tourId).removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void loadSwissPairScores() {
        // The previous score listener is removed first, so repeated tournament updates don't stack
        // listeners on the same node.
        if (swissPairListener != null)
            databaseReference.child("swissPairScores").child(tourId).removeEventListener(swissPairListener);
        swissPairListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // For every pair, walks the rounds in order and stores one score per round, with
                // totals that accumulate up to and including that round.
                for (Pair pair : pairList) {
                    pair.setSwissPairScores(new HashMap<>());
                    int totalWe = 0;
                    int totalThey = 0;
                    int totalPlayed = 0;
                    int totalRoundPlayed = 0;
                    for (String roundName : roundList) {
                        // Records are read from swissPairScores/<tourId>/<pairId>/"Round N" but
                        // stored on the pair under the bare number "N".
                        SwissPairScore pairScore = dataSnapshot.child(pair.getPairId()).child(roundName).getValue(SwissPairScore.class);
                        String round = roundName.replace("Round ", "");

                        if (pairScore != null) {
                            // Example: 10 IMPs over 8 boards in round 1, nothing in round 2 and 5
                            // IMPs over 8 boards in round 3 give totals of 10 IMPs, 8 boards and 1
                            // round for round 2, and 15 IMPs, 16 boards and 2 rounds for round 3.
                            totalWe = (int) (totalWe + pairScore.getImpWe());
                            totalThey = (int) (totalThey + pairScore.getImpThey());
                            totalPlayed = (int) (totalPlayed + pairScore.getBoardPlayed());
                            totalRoundPlayed += 1;
                        } else {
                            // A round with no record still gets an empty score carrying the totals
                            // so far, so every pair has an entry for every round.
                            pairScore = new SwissPairScore();
                        }
                        pairScore.setTotalImpWe(totalWe);
                        pairScore.setTotalImpThey(totalThey);
                        pairScore.setTotalBoardPlayed(totalPlayed);
                        pairScore.setTotalRoundPlayed(totalRoundPlayed);
                        pair.getSwissPairScores().put(round, pairScore);
                    }
                }
                // Each round ranks its own copy of pairList inside its adapter's list, because the
                // order differs from round to round.
                for (String roundName : roundList) {
                    String round = roundName.replace("Round ", "");
                    PairSwissRankAdapter adapter = adapterMap.get(round);
                    if (adapter == null) continue;

                    List<Pair> list = adapter.getPairList();
                    list.clear();
                    list.addAll(pairList);

                    // Insertion sort: pairs that played at least 60% of rounds first, then by average IMPs per board
                    for (int i = 1; i < list.size(); i++) {
                        // The inner loop runs down to index 0 without stopping and compares each
                        // adjacent pair, so one element can pass several others within one pass.
                        for (int j = i; j > 0; j--) {
                            if (list.get(j) == null || list.get(j - 1) == null || list.get(j).getSwissPairScores() == null || list.get(j - 1).getSwissPairScores() == null)
                                continue;
                            SwissPairScore currentScore = list.get(j).getSwissPairScores().get(round);
                            SwissPairScore previousScore = list.get(j - 1).getSwissPairScores().get(round);
                            if (currentScore == null || previousScore == null) continue;
                            // The eligibility threshold is 60% of the rounds up to this tab. For
                            // round 3 it is 1.8, so a pair needs 2 rounds played; for round 5 it
                            // is 3.0, so a pair needs 3.
                            int roundIndex = Integer.parseInt(round);

                            // An eligible pair moves above an ineligible one regardless of IMPs.
                            // This swap and the average comparison below need opposite eligibility
                            // states, so only one of them can apply.
                            if (currentScore.getTotalRoundPlayed() >= roundIndex * 0.60 && previousScore.getTotalRoundPlayed() < roundIndex * 0.60) {
                                Collections.swap(list, j, j - 1);
                            }

                            if ((currentScore.getTotalRoundPlayed() >= roundIndex * 0.60 && previousScore.getTotalRoundPlayed() >= roundIndex * 0.60) || (currentScore.getTotalRoundPlayed() < roundIndex * 0.60 && previousScore.getTotalRoundPlayed() < roundIndex * 0.60)) {
                                // Within the same group, the pair with the higher average of
                                // running IMPs won per board moves up. With zero boards, double
                                // division gives NaN or infinity, and NaN is neither greater than
                                // nor equal to anything, so no swap occurs.
                                double avgCurrent = currentScore.getTotalImpWe() * 1.0 / currentScore.getTotalBoardPlayed();
                                double avgPrevious = previousScore.getTotalImpWe() * 1.0 / previousScore.getTotalBoardPlayed();
                                if (avgCurrent > avgPrevious) {
                                    Collections.swap(list, j, j - 1);
                                } else if (avgCurrent == avgPrevious) {
                                    // Equal averages are broken by the number of boards played,
                                    // with more boards ranking higher.
                                    if (currentScore.getTotalBoardPlayed() > previousScore.getTotalBoardPlayed()) {
                                        Collections.swap(list, j, j - 1);
                                    }
                                }
                            }
                        }
                    }

                    // Assigns 1-based ranks in sorted order. Following pairs with the same total
                    // IMPs won and lost share the rank, and i skips past them: if positions 2 and
                    // 3 tie, both get rank 2 and the next pair gets rank 4.
                    for (int i = 0; i < list.size(); i++) {
                        int rank = i + 1;
                        SwissPairScore pairScore = list.get(i).getSwissPairScores().get(round);
                        if (pairScore != null) {
                            pairScore.setRank(rank);

                            for (int j = rank; j < list.size(); j++) {
                                SwissPairScore nextPairScore = list.get(j).getSwissPairScores().get(round);
                                if (nextPairScore != null) {
                                    // Ties are judged on the totals rather than on the per-board
                                    // average used for sorting, and the scan stops at the first
                                    // pair that differs.
                                    if (nextPairScore.getTotalImpWe() != pairScore.getTotalImpWe() || nextPairScore.getTotalImpThey() != pairScore.getTotalImpThey()) {
                                        break;
                                    }
                                    nextPairScore.setRank(rank);
                                    i++;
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

    ///////////////////////////////// Excel ///////////////////////////////

    /**
     * @param view for excel download
     */
    public void downloadExcel(MenuItem view) {
        // Permission requests are asynchronous and are not awaited; the workbook is written right
        // after they are issued.
        askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Downloading Rank");
        progressDialog.show();
        // createExcel runs on the calling thread and dismisses the dialog itself when it finishes.
        createExcel(progressDialog);
    }

    private void createExcel(ProgressDialog progressDialog) {
        String downloadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
        // "/" is replaced with "&" so the tournament name can't split the file path. The name
        // combines the title, "Rank" and a minute-precision timestamp.
        String excelName = tourName.replaceAll("/", "&") + " | Rank | " + downloadTime + ".xls";
        // Written to the app-specific external files directory, in a "Bridge Pocket" subfolder
        // that is created if absent.
        File folder = new File(getApplicationContext().getExternalFilesDir(null) + "/Bridge Pocket");
        folder.mkdirs();
        File excelFile = new File(folder, excelName);
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en", "EN"));
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(excelFile, wbSettings);
            int round = 0;
            for (String roundName : roundList) {
                // One sheet per round, in tab order, named like its tab.
                WritableSheet writableSheet = workbook.createSheet(roundName, round++);

                // Layout: row 0 holds the title, row 2 the subtitle, row 3 the column headers,
                // data starts at row 4, and a download-date footer follows the table.
                List<Label> labels = new ArrayList<>();
                labels.add(new Label(0, 0, tourName));
                labels.add(new Label(0, 2, "Rank - " + roundName));
                labels.add(new Label(0, 3, "Rank"));
                labels.add(new Label(1, 3, "Num"));
                labels.add(new Label(2, 3, "Name 1"));
                labels.add(new Label(3, 3, "Name 2"));

                // The header columns depend on the scoring type; any other scoring value adds no
                // score columns.
                switch (scoring) {
                    case "IMPs":
                        labels.add(new Label(4, 3, "IMP"));
                        break;
                    case "Matchpoints":
                        labels.add(new Label(4, 3, "MP"));
                        labels.add(new Label(5, 3, "%"));
                        break;
                    case "VPs":
                        labels.add(new Label(4, 3, "VP"));
                        labels.add(new Label(5, 3, "Quo"));
                        break;
                }
                String roundIndex = roundName.replace("Round ", "");
                PairSwissRankAdapter adapter = adapterMap.get(roundIndex);
                int row = 4;
                if (adapter != null) {
                    // Pairs are written in the adapter's list order, which is the ranked order set
                    // by the latest score update.
                    for (Pair pair : adapter.getPairList()) {
                        SwissPairScore pairScore = pair.getSwissPairScores().get(roundIndex);
                        if (pairScore == null) continue;

                        labels.add(new Label(0, row, String.valueOf(pairScore.getRank())));
                        labels.add(new Label(1, row, String.valueOf(pair.getPairNum())));
                        labels.add(new Label(2, row, pair.getName1()));
                        labels.add(new Label(3, row, pair.getName2()));

                        switch (scoring) {
                            case "IMPs":
                                labels.add(new Label(4, row, "IMP"));
                                break;
                            case "Matchpoints":
                                labels.add(new Label(4, row, "MP"));
                                labels.add(new Label(5, row, "%"));
                                break;
                            case "VPs":
                                // VP is written with 2 decimals, and the quotient (total IMPs won
                                // divided by total IMPs lost) with 4 decimals; for example, 45 won
                                // against 30 lost gives 1.5000.
                                String vpText = String.format(Locale.getDefault(), "%.2f", pairScore.getTotalVP());
                                double quo = pairScore.getTotalImpWe() * 1.0 / pairScore.getTotalImpThey();
                                String quoText = String.format(Locale.getDefault(), "%.4f", quo);
                                labels.add(new Label(4, row, vpText));
                                labels.add(new Label(5, row, quoText));
                                break;
                        }
                        row += 1;
                    }
                    // row is one past the last data row, so the footer leaves two blank rows after
                    // the table; with data in rows 4–6 the footer lands on row 9.
                    labels.add(new Label(0, row + 2, "Download Date : " + downloadTime));

                    try {
                        // The title, subtitle and footer each span columns 0 to 4.
                        writableSheet.mergeCells(0, 0, 4, 0);
                        writableSheet.mergeCells(0, 2, 4, 2);
                        writableSheet.mergeCells(0, row + 2, 4, row + 2);

                        WritableCellFormat cellFormat = new WritableCellFormat();
                        cellFormat.setBackground(Colour.WHITE);

                        WritableCellFormat centerCellFormat = new WritableCellFormat();
                        centerCellFormat.setAlignment(Alignment.CENTRE);
                        centerCellFormat.setBackground(Colour.WHITE);

                        WritableCellFormat headerCellFormat = new WritableCellFormat();
                        headerCellFormat.setAlignment(Alignment.CENTRE);
                        headerCellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                        headerCellFormat.setBackground(Colour.LIGHT_GREEN);

                        WritableCellFormat grayCenterCellFormat = new WritableCellFormat();
                        grayCenterCellFormat.setAlignment(Alignment.CENTRE);
                        grayCenterCellFormat.setBackground(Colour.GREY_25_PERCENT);

                        WritableCellFormat grayCellFormat = new WritableCellFormat();
                        grayCellFormat.setBackground(Colour.GREY_25_PERCENT);

                        for (Label label : labels) {
                            int r = label.getRow();
                            // Rows above the header are centered and row 3 is the green header.
                            // Data rows alternate, with odd rows gray and even rows white. The
                            // rank, number and score columns (0, 1, 4, 5) are centered.
                            if (r < 3) {
                                label.setCellFormat(centerCellFormat);
                            } else if (r == 3) {
                                label.setCellFormat(headerCellFormat);
                            } else {
                                int c = label.getColumn();
                                // The r <= row test keeps the footer out of the gray band even
                                // when it falls on an odd row; with the footer at row 9 and row
                                // equal to 7, it stays white.
                                if (r % 2 == 1 && r <= row) {
                                    if (c == 0 || c == 1 || c == 4 || c == 5) {
                                        label.setCellFormat(grayCenterCellFormat);
                                    } else {
                                        label.setCellFormat(grayCellFormat);
                                    }
                                } else {
                                    if (c == 0 || c == 1 || c == 4 || c == 5) {
                                        label.setCellFormat(centerCellFormat);
                                    } else {
                                        label.setCellFormat(cellFormat);
                                    }
                                }
                            }
                            writableSheet.addCell(label);
                        }
                        // Only the two name columns are auto-sized.
                        for (int i = 2; i < 4; i++) {
                            CellView columnView = writableSheet.getColumnView(i);
                            columnView.setAutosize(true);
                            writableSheet.setColumnView(i, columnView);
                        }
                    } catch (WriteException e) {
                        e.printStackTrace();
                    }
                }
            }
            // An IOException from creating or writing the workbook skips the download registration
            // and shows the failure toast instead.
            workbook.write();
            try {
                workbook.close();
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // Registers the finished file with the system download manager so it appears in
                // Downloads with a notification. Its length is read after the workbook is closed.
                manager.addCompletedDownload(excelFile.getName(), excelFile.getName(), true, "application/vnd.ms-excel", excelFile.getAbsolutePath(), excelFile.length(), true);
                Toast.makeText(this, "Excel Downloaded", Toast.LENGTH_LONG).show();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Excel Download Failed", Toast.LENGTH_LONG).show();
        }
        // Reached both on success and after an IOException.
        progressDialog.dismiss();
    }

    private void askForPermission(String permission, Integer requestCode) {
        // Requests a permission only if it hasn't been granted yet.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    public void checkConnection() {
        // ".info/connected" is the Firebase client's own connection flag; the tvCheckUpdate view
        // is shown only while it reads false.
        connectionListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean connected = dataSnapshot.getValue(Boolean.class);
                View textView = findViewById(R.id.tvCheckUpdate);
                if (connected) {
                    textView.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    textView.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("TAG", "Listener was cancelled");
            }
        };
        FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(connectionListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen. The download item is presumably routed to
        // downloadExcel through the menu resource, since this switch doesn't handle it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Detaching here pairs with the attach in onResume, so listeners don't pile up across
        // resumes. The connection listener stays attached until onDestroy.
        if (tournamentListener != null)
            databaseReference.child("tournaments").child(tourId).removeEventListener(tournamentListener);
        if (swissPairListener != null)
            databaseReference.child("swissPairScores").child(tourId).removeEventListener(swissPairListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (connectionListener != null)
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectionListener);
        super.onDestroy();
    }
}
