/*
 * Shows one team's match history in a tournament and exports it as an Excel sheet. Tournament and
 * team ids and names arrive as intent extras. A live listener on teamScore/<tournament>/<team>
 * rebuilds the match list. For each round it attaches a live listener on that match under
 * tournamentTMs, merges the details into the listed instance, then reads teams/<tournament> once
 * to turn home and visitor ids into names, sorts by round number and refreshes the list. Per-match
 * listeners are kept as removal callbacks so each rebuild and onDestroy detach them. downloadExcel
 * writes the current list to a .xls file in a "Bridge Pocket" folder on external storage.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.adapter.TeamHistoryAdapter;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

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
import jxl.write.biff.RowsExceededException;

public class TeamHistoryActivity extends AppCompatActivity {

    private DatabaseReference databaseReference;
    private TeamHistoryAdapter adapter;
    /**
     * Set in onCreate from the intent extras "ID", "NAME", "ID_TEAM" and "NAME_TEAM"; the ids
     * build database paths, and teamId decides which side of each match counts as "We".
     */
    private String tourId, tourName, teamId, teamName;
    /**
     * Handed to the adapter in setRecyclerView; this code only changes it in place (clear, add,
     * sort), never reassigns it, and notifies the adapter afterwards.
     */
    private List<TeamMatch> matchList = new ArrayList<>();
    /**
     * Kept so onDestroy can detach the same listener that loadTeamMatches attached.
     */
    private DatabaseReference teamScoreRef;
    private ValueEventListener teamScoreListener;
    /**
     * Holds one callback per match listener attached by loadMatch; running a callback detaches its
     * listener.
     */
    private final List<Runnable> matchListenerRemovals = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_history);

        //Show the back button in toolbar
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getIntent().getStringExtra("ID");
        tourName = getIntent().getStringExtra("NAME");
        teamId = getIntent().getStringExtra("ID_TEAM");
        teamName = getIntent().getStringExtra("NAME_TEAM");
        actionBar.setTitle(teamName);

        // The adapter must exist before loadTeamMatches, because the listeners call
        // notifyDataSetChanged on it.
        setRecyclerView();
        loadTeamMatches();
    }

    private void setRecyclerView() {
        RecyclerView rv = findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TeamHistoryAdapter(this, matchList);
        rv.setAdapter(adapter);
    }

    private void loadTeamMatches() {
        teamScoreRef = databaseReference
                .child("teamScore").child(tourId).child(teamId);

        teamScoreListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Each new teamScore snapshot replaces the whole list, so listeners for the
                // previous matches are detached first and stop writing into entries that are no
                // longer listed.
                removeMatchListeners();
                matchList.clear();
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    String idTeamMatch = ds.child("idTeamMatch").getValue(String.class);

                    // Rounds without an idTeamMatch are skipped and do not appear in the list.
                    if (idTeamMatch == null) {
                        continue;
                    }

                    TeamMatch match = new TeamMatch();
                    match.setId(idTeamMatch);
                    // The round comes from the child key, which the sort in loadTeam and the
                    // export both parse for its number.
                    match.setRound(ds.getKey());

                    // The match is added before its details arrive. loadMatch fills the same
                    // instance later, and the adapter is notified again once team names are
                    // resolved.
                    loadMatch(ds.getKey(), match);
                    matchList.add(match);
                }
                // Shows the new rows at once, before any match details or team names have loaded.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        teamScoreRef.addValueEventListener(teamScoreListener);
    }

    private void removeMatchListeners() {
        for (Runnable removal : matchListenerRemovals) {
            removal.run();
        }
        matchListenerRemovals.clear();
    }

    @Override
    protected void onDestroy() {
        if (teamScoreRef != null) {
            teamScoreRef.removeEventListener(teamScoreListener);
        }
        removeMatchListeners();
        super.onDestroy();
    }

    /**
     * The listener stays attached, so later changes to the match also merge into the same instance
     * and start a fresh name lookup.
     */
    private void loadMatch(String round, TeamMatch match) {
        DatabaseReference matchRef = databaseReference
                .child("tournamentTMs").child(tourId).child(round).child(match.getId());

        ValueEventListener matchListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                TeamMatch tm = dataSnapshot.getValue(TeamMatch.class);
                // A missing match record leaves the entry as it was.
                if (tm == null) {
                    return;
                }

                match.mergeFrom(tm);

                loadTeam(match);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        matchRef.addValueEventListener(matchListener);
        // The closure captures this exact reference and listener so removeMatchListeners can
        // detach it later.
        matchListenerRemovals.add(() -> matchRef.removeEventListener(matchListener));
    }

    /**
     * Reads all teams of the tournament once per call, so names are looked up again each time the
     * match changes.
     */
    private void loadTeam(TeamMatch match) {
        DatabaseReference teamsRef = databaseReference
                .child("teams").child(tourId);

        ValueEventListener teamsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Object obj;

                // The id "bye" means no opponent and shows as "Bye" without a lookup; an id with
                // no teamName under teams shows "Team Not Found". The visitor side below follows
                // the same rules.
                if (match.getHtId().equals("bye")) {
                    match.setHt("Bye");
                } else {
                    obj = dataSnapshot.child(match.getHtId()).child("teamName").getValue();
                    if (obj != null) {
                        String name = obj.toString();
                        match.setHt(name);
                    } else {
                        match.setHt("Team Not Found");
                    }
                }

                if (match.getVtId().equals("bye")) {
                    match.setVt("Bye");
                } else {
                    obj = dataSnapshot.child(match.getVtId()).child("teamName").getValue();
                    if (obj != null) {
                        String name = obj.toString();
                        match.setVt(name);
                    } else {
                        match.setVt("Team Not Found");
                    }
                }

                // Sorts by the integer after the first space of the round key, so a key like
                // "Round 10" orders after "Round 9", which plain string order would not.
                Collections.sort(matchList, (o1, o2) -> {
                    int round1 = Integer.parseInt(o1.getRound().split(" ")[1]);
                    int round2 = Integer.parseInt(o2.getRound().split(" ")[1]);
                    return Integer.compare(round1, round2);
                });

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        teamsRef.addListenerForSingleValueEvent(teamsListener);
    }

    /**
     * The MenuItem argument is not read. Both storage permissions are requested, but the answers
     * arrive asynchronously, so the export below runs in the same call regardless of them.
     */
    public void downloadExcel(@SuppressWarnings("unused") MenuItem menuItem) {
        askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String currentDate = dateFormat.format(new Date());
        // The name joins tournament name, team name and a minute-precision timestamp with " | ";
        // slashes become underscores so a name cannot add path segments, and a missing name prints
        // as "null".
        String fileName = String.valueOf(tourName).replace('/', '_') + " | "
                + String.valueOf(teamName).replace('/', '_') + " | " + currentDate + ".xls";

        String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        File dir = new File(baseDir + "/Bridge Pocket");
        // The mkdirs result is not checked; if the folder cannot be created, createWorkbook throws
        // IOException and the failure toast shows.
        dir.mkdirs();
        File excelFile = new File(dir, fileName);

        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en", "EN"));
        WritableWorkbook workbook;
        try {
            workbook = Workbook.createWorkbook(excelFile, wbSettings);

            WritableSheet sheet = workbook.createSheet(teamName, 0);

            // Labels are collected first, then formatted together by row and column and added to
            // the sheet.
            List<Label> labels = new ArrayList<>();
            //baris 0
            labels.add(new Label(0, 0, tourName));
            //baris 2
            labels.add(new Label(0, 2, teamName));
            //baris 3
            labels.add(new Label(0, 3, "Round"));
            // Row 3 holds the headings; IMPs and VP each span two columns, split in row 4 into
            // "We" and "They".
            labels.add(new Label(1, 3, "Table"));
            labels.add(new Label(2, 3, "Opponent"));
            labels.add(new Label(3, 3, "IMPs"));
            labels.add(new Label(5, 3, "VP"));
            //baris 4
            labels.add(new Label(3, 4, "We"));
            labels.add(new Label(4, 4, "They"));
            labels.add(new Label(5, 4, "We"));
            labels.add(new Label(6, 4, "They"));

            //baris data dimulai dari 5
            int numberOfRow = 5;
            for (TeamMatch match : matchList) {
                // "We" is the home side when this team's id is the home team id, otherwise the
                // visitor side; the opponent column shows the other side's name.
                boolean isHomeTeam = teamId.equals(match.getHtId());
                // The round column takes the second space-separated token of the round key.
                labels.add(new Label(0, numberOfRow, match.getRound().split(" ")[1]));
                labels.add(new Label(1, numberOfRow, String.valueOf(match.getTable())));
                labels.add(new Label(2, numberOfRow, isHomeTeam ? match.getVt() : match.getHt()));

                labels.add(new Label(3, numberOfRow, String.valueOf(isHomeTeam ? match.getHtIMP() : match.getVtIMP())));
                labels.add(new Label(4, numberOfRow, String.valueOf(isHomeTeam ? match.getVtIMP() : match.getHtIMP())));
                // VP values are written as text with two decimals in the default locale, so some
                // locales show a comma as the decimal mark.
                labels.add(new Label(5, numberOfRow, String.format(Locale.getDefault(), "%.2f", (isHomeTeam ? match.getHtVP() : match.getVtVP()))));
                labels.add(new Label(6, numberOfRow, String.format(Locale.getDefault(), "%.2f", isHomeTeam ? match.getVtVP() : match.getHtVP())));
                numberOfRow++;
            }

            // Leaves two empty rows after the data. The += also moves numberOfRow, so the merge
            // below hits the footer row. With 3 matches, data fills rows 5 to 7 and the footer
            // lands on row 10.
            labels.add(new Label(0, numberOfRow += 2, "Download Date : " + currentDate));

            try {
                // mergeCells takes start column, start row, end column, end row; rows 0 and 2 span
                // all seven columns, and the first three headings span rows 3 and 4.
                sheet.mergeCells(0, 0, 6, 0);//Columns, rows
                sheet.mergeCells(0, 2, 6, 2);
                sheet.mergeCells(0, 3, 0, 4);
                sheet.mergeCells(1, 3, 1, 4);
                sheet.mergeCells(2, 3, 2, 4);
                sheet.mergeCells(3, 3, 4, 3);
                sheet.mergeCells(5, 3, 6, 3);
                // numberOfRow now points at the footer row, so this merges the download date
                // across all seven columns.
                sheet.mergeCells(0, numberOfRow, 6, numberOfRow);

                WritableCellFormat centerFormat = new WritableCellFormat();
                centerFormat.setAlignment(Alignment.CENTRE);

                WritableCellFormat headerFormat = new WritableCellFormat();
                headerFormat.setAlignment(Alignment.CENTRE);
                headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                headerFormat.setBackground(Colour.LIGHT_GREEN);

                WritableCellFormat grayRowFormat = new WritableCellFormat();
                grayRowFormat.setAlignment(Alignment.CENTRE);
                grayRowFormat.setBackground(Colour.GREY_25_PERCENT);

                WritableCellFormat firstColumnOnGrayRowFormat = new WritableCellFormat();
                firstColumnOnGrayRowFormat.setBackground(Colour.GREY_25_PERCENT);

                // Rows 0 to 2 are centered and rows 3 and 4 get the green header. Even data rows
                // are grey, and the bound row <= size + 4 keeps the footer out. With 3 matches,
                // rows 5 to 7 hold data, only row 6 is grey, and footer row 10 is centered.
                for (Label label : labels) {
                    if (label.getRow() < 3) {
                        label.setCellFormat(centerFormat);
                    } else if (label.getRow() < 5) {
                        label.setCellFormat(headerFormat);
                    } else if (label.getRow() % 2 == 0 && label.getRow() <= matchList.size() + 4) {
                        // On grey rows columns 0 and 3 to 6 are grey and centered, while columns 1
                        // and 2 get the grey background without centering.
                        if (label.getColumn() == 0 || label.getColumn() > 2) {
                            label.setCellFormat(grayRowFormat);
                        } else {
                            label.setCellFormat(firstColumnOnGrayRowFormat);
                        }
                    } else {
                        // On other rows the opponent column keeps the default format and every
                        // other column is centered.
                        if (label.getColumn() != 2) {
                            label.setCellFormat(centerFormat);
                        }
                    }
                    sheet.addCell(label);
                }

                // Only the opponent column is autosized, since it holds team names of varying
                // length.
                CellView opponentColumn = sheet.getColumnView(2);
                opponentColumn.setAutosize(true);
                sheet.setColumnView(2, opponentColumn);
            } catch (RowsExceededException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            }


            // An IOException from write() goes to the outer catch; the success toast shows only
            // after close succeeds.
            workbook.write();
            try {
                workbook.close();
                Toast.makeText(this, "Excel Downloaded, check your Directory", Toast.LENGTH_LONG).show();
            } catch (WriteException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Excel Download Failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for one permission at a time and only when it is not yet granted; the request code is
     * passed through unchanged.
     */
    private void askForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
