/*
 * Shows a tournament's team matches as one tab per round and exports every stored match to an .xls
 * workbook. onCreate wires the pager to roundList, then keeps live listeners on the tournament's
 * maxRound (rebuilds the tab titles), currentRound (jumps to that tab) and the connection state
 * (toggles the tvCheckUpdate view). The export runs as a callback chain: downloadExcel(MenuItem)
 * requests storage permissions, loadTeams fills mapTeam, loadMatches resolves team names and
 * orders the matches, and downloadExcel() writes and registers the file. onDestroy detaches the
 * three live listeners.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;
import com.cylatra.abdur.bridgepocket.pageradapter.TeamMatchPagerAdapter;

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

public class TeamMatchActivity extends AppCompatActivity {

    private TabLayout tabs;
    private ViewPager viewPager;
    private TeamMatchPagerAdapter pagerAdapter;
    /**
     * Tab titles given to the pager adapter; loadRounds refills this same list in place and then
     * calls notifyDataSetChanged so the tabs follow.
     */
    private List<String> roundList = new ArrayList<>();
    private DatabaseReference databaseReference;

    /**
     * Export rows, filled by loadMatches in round order and by table number within a round, then
     * read by downloadExcel().
     */
    private List<TeamMatch> matchList = new ArrayList<>();
    private int maxRound = 0;
    /**
     * Team key to team name, filled by loadTeams before loadMatches reads it; a key with no entry
     * gives a null name, which the sheet shows as "null" through String.valueOf.
     */
    private Map<String, String> mapTeam = new HashMap<>();

    private String tourId;
    private String tourName;

    /**
     * Kept so the same listener objects can be removed later, by loadCurrentRound and onDestroy.
     */
    private ValueEventListener maxRoundListener;
    private ValueEventListener currentRoundListener;
    private ValueEventListener connectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_match);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The adapter is created over the still-empty roundList, so the pager starts with no tabs
        // until maxRound arrives.
        pagerAdapter = new TeamMatchPagerAdapter(getSupportFragmentManager(), roundList);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // Every database path below is built under tourId, and tourName titles the exported sheet
        // and file name.
        tourId=getIntent().getStringExtra("ID");
        tourName=getIntent().getStringExtra("NAME");
        databaseReference = FirebaseDatabase.getInstance().getReference();

        // Both calls come after the views and tourId are set, because their callbacks use both.
        checkConnection();
        loadRounds();
    }

    /**
     * Live listener: each change of maxRound rebuilds the titles, e.g. a value of 3 gives "Round
     * 1", "Round 2", "Round 3", and a missing value gives no tabs. The current-round listener is
     * re-attached afterwards so the selection is applied to the updated tab count.
     */
    public void loadRounds() {
        databaseReference.child("tournaments").child(tourId).child("maxRound")
                .addValueEventListener(maxRoundListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        roundList.clear();
                        if (dataSnapshot.getValue() != null) {
                            // The stored value is parsed from its string form; a value that is not
                            // an integer throws NumberFormatException.
                            for (int i = 0; i < Integer.parseInt(dataSnapshot.getValue().toString()); i++) {
                                roundList.add("Round " + (i + 1));
                            }
                        }
                        pagerAdapter.notifyDataSetChanged();
                        loadCurrentRound();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    public void loadCurrentRound() {
        // maxRound can fire many times, so the previous listener is removed first to keep only one
        // currentRound listener attached.
        if (currentRoundListener != null) {
            databaseReference.child("tournaments").child(tourId).child("currentRound")
                    .removeEventListener(currentRoundListener);
        }
        databaseReference.child("tournaments").child(tourId).child("currentRound")
                .addValueEventListener(currentRoundListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            // currentRound is 1-based while pages are 0-based: a value of 2
                            // selects page 1, the "Round 2" tab.
                            selectPage(Integer.parseInt(dataSnapshot.getValue().toString()) - 1);
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    void selectPage(int page) {
        // Moves the tab indicator as well as the pager so both show the same round.
        tabs.setScrollPosition(page, 0f, true);
        viewPager.setCurrentItem(page);
    }

    /**
     * Permission requests are asynchronous and their results are not awaited; the export chain
     * starts straight away with loadTeams. Request codes 0 and 1 tell the two requests apart.
     */
    public void downloadExcel(MenuItem item) {
        askForPermission("android.permission.READ_EXTERNAL_STORAGE", 0);
        askForPermission("android.permission.WRITE_EXTERNAL_STORAGE", 1);
        loadTeams();
    }

    /**
     * One-shot read of tournamentTMs/tourId, whose children are rounds and whose grandchildren are
     * matches.
     */
    private void loadMatches() {
        databaseReference.child("tournamentTMs").child(tourId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        matchList.clear();
                        for (DataSnapshot roundSnapshot : dataSnapshot.getChildren()) {
                            List<TeamMatch> roundMatchList = new ArrayList<>();
                            for (DataSnapshot matchSnap : roundSnapshot.getChildren()) {
                                TeamMatch m = matchSnap.getValue(TeamMatch.class);
                                // Matches that fail to map or lack either team id are left out of
                                // the export.
                                if (m != null && m.getHtId() != null && m.getVtId() != null) {
                                    m.setId(matchSnap.getKey());
                                    // downloadExcel() later writes the second space-separated word
                                    // of this key as the round number, e.g. "Round 3" becomes "3".
                                    m.setRound(roundSnapshot.getKey());

                                    // The "bye" id is a marker rather than a team key, so it is
                                    // shown as "Bye" instead of being looked up in mapTeam.
                                    if (m.getHtId().equals("bye")) {
                                        m.setHt("Bye");
                                    } else {
                                        m.setHt(mapTeam.get(m.getHtId()));
                                    }

                                    if (m.getVtId().equals("bye")) {
                                        m.setVt("Bye");
                                    } else {
                                        m.setVt(mapTeam.get(m.getVtId()));
                                    }

                                    roundMatchList.add(m);
                                }
                            }
                            // Sorts each round's matches by ascending table number; the rounds
                            // themselves keep the order in which the snapshot returns its
                            // children.
                            Collections.sort(roundMatchList, (o1, o2) -> Long.compare(o1.getTable(), o2.getTable()));
                            matchList.addAll(roundMatchList);
                        }
                        // The file is written only once every round has been collected.
                        downloadExcel();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(TeamMatchActivity.this, "Excel Download Failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * First step of the export: a one-shot read of teams/tourId, skipping entries that do not map
     * to Team.
     */
    private void loadTeams() {
        databaseReference.child("teams").child(tourId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        mapTeam.clear();
                        for (DataSnapshot teamSnap : dataSnapshot.getChildren()) {
                            Team t = teamSnap.getValue(Team.class);
                            if (t != null) {
                                mapTeam.put(teamSnap.getKey(), t.getTeamName());
                            }
                        }
                        // loadMatches runs from inside this callback so that mapTeam is complete
                        // before names are resolved.
                        loadMatches();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(TeamMatchActivity.this, "Excel Download Failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Lays out rows 0 to 4 as title and headings, one data row per match from row 5, and a footer
     * two rows below the last match.
     */
    public void downloadExcel() {

        String format = "yyyy-MM-dd HH:mm";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        String date = simpleDateFormat.format(new Date());

        // Slashes in the name become "&" so the title cannot add path segments; the timestamp only
        // goes down to the minute, so two exports in the same minute get the same name.
        String fileName = String.valueOf(tourName).replace("/", "&") + " | All Match | " + date + ".xls";
        // Saved under "Bridge Pocket" in the app's external files directory; the result of mkdirs
        // is not checked.
        File folder = new File(getApplicationContext().getExternalFilesDir(null) + "/" + "Bridge Pocket");

        folder.mkdirs();
        File file = new File(folder, fileName);

        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en", "EN"));

        try {
            WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);

            WritableSheet sheetAllMatch = workbook.createSheet("All Match", 0);
            List<Label> cellObject = new ArrayList<>();

            // static header
            cellObject.add(new Label(0, 0, tourName));
            cellObject.add(new Label(0, 2, "All Match"));
            cellObject.add(new Label(0, 3, "Round"));
            cellObject.add(new Label(1, 3, "Table"));
            cellObject.add(new Label(2, 3, "Home Team"));
            cellObject.add(new Label(3, 3, "Visiting Team"));
            cellObject.add(new Label(4, 3, "IMPs"));
            cellObject.add(new Label(6, 3, "VP"));
            cellObject.add(new Label(4, 4, "HT"));
            cellObject.add(new Label(5, 4, "VT"));
            cellObject.add(new Label(6, 4, "HT"));
            cellObject.add(new Label(7, 4, "VT"));

            cellObject.add(new Label(8, 3, "Link BBO"));

            cellObject.add(new Label(9, 3, "Home Team"));
            cellObject.add(new Label(9, 4, "North"));
            cellObject.add(new Label(10, 4, "South"));
            cellObject.add(new Label(11, 4, "East"));
            cellObject.add(new Label(12, 4, "West"));

            cellObject.add(new Label(13, 3, "Visiting Team"));
            cellObject.add(new Label(13, 4, "North"));
            cellObject.add(new Label(14, 4, "South"));
            cellObject.add(new Label(15, 4, "East"));
            cellObject.add(new Label(16, 4, "West"));

            // After the loop, row is 5 plus the match count, e.g. 3 matches fill rows 5 to 7,
            // leave row at 8 and put the footer on row 10.
            int row = 5;
            // Round, Table No, Home Team, Visiting Team, IMPs HT, IMPs VT, VP HT, VP VT
            for (TeamMatch tm : matchList) {
                cellObject.add(new Label(0, row, tm.getRound().split(" ")[1]));
                cellObject.add(new Label(1, row, String.valueOf(tm.getTable())));
                cellObject.add(new Label(2, row, String.valueOf(tm.getHt())));
                cellObject.add(new Label(3, row, String.valueOf(tm.getVt())));
                cellObject.add(new Label(4, row, String.valueOf(tm.getHtIMP())));
                cellObject.add(new Label(5, row, String.valueOf(tm.getVtIMP())));
                // VP is written with two decimals in the device locale, so the decimal separator
                // follows the device settings.
                cellObject.add(new Label(6, row, String.format(Locale.getDefault(), "%.2f", tm.getHtVP())));
                cellObject.add(new Label(7, row, String.format(Locale.getDefault(), "%.2f", tm.getVtVP())));

                cellObject.add(new Label(8, row, tm.getLink()));

                cellObject.add(new Label(9, row, tm.getHtN()));
                cellObject.add(new Label(10, row, tm.getHtS()));
                cellObject.add(new Label(11, row, tm.getHtE()));
                cellObject.add(new Label(12, row, tm.getHtW()));

                cellObject.add(new Label(13, row, tm.getVtN()));
                cellObject.add(new Label(14, row, tm.getVtS()));
                cellObject.add(new Label(15, row, tm.getVtE()));
                cellObject.add(new Label(16, row, tm.getVtW()));

                row++;

            }

            cellObject.add(new Label(0, row + 2, "Download Date : " + date));
            try {
                // mergeCells takes the first column and row, then the last column and row: the
                // title and subtitle span columns 0-8, single headings span rows 3-4, and grouped
                // headings span their columns in row 3.
                sheetAllMatch.mergeCells(0, 0, 8, 0);
                sheetAllMatch.mergeCells(0, 2, 8, 2);

                sheetAllMatch.mergeCells(0, 3, 0, 4);
                sheetAllMatch.mergeCells(1, 3, 1, 4);
                sheetAllMatch.mergeCells(2, 3, 2, 4);
                sheetAllMatch.mergeCells(3, 3, 3, 4);
                sheetAllMatch.mergeCells(4, 3, 5, 3);
                sheetAllMatch.mergeCells(6, 3, 7, 3);
                sheetAllMatch.mergeCells(8, 3, 8, 4);
                sheetAllMatch.mergeCells(9, 3, 12, 3);
                sheetAllMatch.mergeCells(13, 3, 16, 3);

                sheetAllMatch.mergeCells(0, row + 2, 8, row + 2);

                WritableCellFormat plain = new WritableCellFormat();
                plain.setBackground(Colour.WHITE);

                WritableCellFormat center = new WritableCellFormat();
                center.setAlignment(Alignment.CENTRE);
                center.setBackground(Colour.WHITE);

                WritableCellFormat headerFormat = new WritableCellFormat();
                headerFormat.setAlignment(Alignment.CENTRE);
                headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                headerFormat.setBackground(Colour.LIGHT_GREEN);

                WritableCellFormat centerGrey = new WritableCellFormat();
                centerGrey.setAlignment(Alignment.CENTRE);
                centerGrey.setBackground(Colour.GREY_25_PERCENT);

                WritableCellFormat grey = new WritableCellFormat();
                grey.setBackground(Colour.GREY_25_PERCENT);

                // Formats are chosen by position. Rows 0-2 are centred, rows 3-4 use the green
                // header, and data rows with an even index are grey (row 5 white, row 6 grey).
                // Within data rows, round, table, IMP and VP columns (0-1 and 4-7) are centred.
                for (Label l : cellObject) {
                    if (l.getRow() < 3) {
                        l.setCellFormat(center);
                    } else if (l.getRow() < 5) {
                        l.setCellFormat(headerFormat);
                    } else if (l.getRow() % 2 == 0 && l.getRow() <= row) {
                        if (l.getColumn() < 2 || (l.getColumn() > 3 && l.getColumn() < 8)) {
                            l.setCellFormat(centerGrey);
                        } else {
                            l.setCellFormat(grey);
                        }
                    } else if (l.getColumn() < 2 || (l.getColumn() > 3 && l.getColumn() < 8))
                        l.setCellFormat(center);
                    else {
                        l.setCellFormat(plain);
                    }
                    sheetAllMatch.addCell(l);
                }


                // Only the team-name columns (2 and 3) and the link column (8) are auto-sized.
                for (int i = 0; i < 17; i++) {
                    if (i != 2 && i != 3 && i != 8) {
                        continue;
                    }
                    CellView cellView = sheetAllMatch.getColumnView(i);
                    cellView.setAutosize(true); //set auto size
                    sheetAllMatch.setColumnView(i, cellView);

                }

            } catch (WriteException e) {
                e.printStackTrace();
            }

            // An IOException from writing reaches the outer catch, which shows the failure toast.
            workbook.write();
            try {
                workbook.close();

                // Registers the finished file with the system DownloadManager as scannable, with a
                // completion notification, so it appears among the device's downloads.
                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                manager.addCompletedDownload(file.getName(), file.getName(), true,
                        "application/vnd.ms-excel", file.getAbsolutePath(), file.length(), true);
                Toast.makeText(this, "Excel Downloaded", Toast.LENGTH_LONG).show();
            } catch (WriteException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            Toast.makeText(this, "Excel Download Failed", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Asks only for a permission that is not yet granted; the user's answer arrives later and is
     * not checked before writing.
     */
    private void askForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    public void checkConnection() {
        // .info/connected is the Firebase path that reports whether this client is connected to
        // the database.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(connectedListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);

                // The tvCheckUpdate view is visible only while the client is disconnected.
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
    protected void onDestroy() {
        super.onDestroy();
        // Listeners must be removed at the same paths they were added to; the one-shot export
        // reads need no removal because they fire once.
        DatabaseReference tourRef = databaseReference.child("tournaments").child(tourId);
        if (maxRoundListener != null) {
            tourRef.child("maxRound").removeEventListener(maxRoundListener);
        }
        if (currentRoundListener != null) {
            tourRef.child("currentRound").removeEventListener(currentRoundListener);
        }
        if (connectedListener != null) {
            FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the download item to the toolbar; returning true makes the menu show.
        inflater.inflate(R.menu.toolbar_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this activity instead of navigating to a declared parent; other
        // items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
