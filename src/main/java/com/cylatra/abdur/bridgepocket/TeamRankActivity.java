/*
 * Shows each tournament round's cumulative team standings on its own tab, and exports them to an
 * .xls workbook. Data loads as a chain of Realtime Database listeners: the showCurrRoundImpVp flag
 * triggers loadCurrentRound, which triggers loadRounds, which rebuilds roundList and adapterMap
 * and calls loadTeams, whose one-time team read feeds loadTeamScore. A change at any link re-runs
 * every link below it. roundList ("Round N") and adapterMap (keyed "N") go to the pager adapter at
 * construction and are only ever cleared and refilled in place, never reassigned. When the flag is
 * false, non-admin users get disabled tabs from the current round onward, and the page listener
 * moves them back off those tabs.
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
import com.cylatra.abdur.bridgepocket.adapter.TeamRankAdapter;
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.TeamScore;
import com.cylatra.abdur.bridgepocket.pageradapter.TeamRankPagerAdapter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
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

/**
 * Implements Serializable, but the database, view, adapter and listener fields are transient, so
 * they are left out whenever an instance is serialized.
 */
public class TeamRankActivity extends AppCompatActivity implements Serializable {
    private transient DatabaseReference databaseReference;
    private transient TeamRankPagerAdapter pagerAdapter;
    private transient ViewPager viewPager;
    private transient TabLayout tabs;
    private String tourId, tourName;
    private boolean isAdmin;
    /**
     * Tab titles "Round 1" to "Round N" in order. Only loadRounds fills it, clearing and refilling
     * it rather than reassigning it.
     */
    private List<String> roundList =new ArrayList<>();
    /**
     * Holds one TeamRankAdapter per round, keyed by the bare number ("1", "2", ...). Code turns a
     * roundList entry into its key with key.replace("Round ", "").
     */
    private Map<String,TeamRankAdapter> adapterMap =new HashMap<>();
    /**
     * Current round as text from the database, for example "3", and null until the first read. It
     * is parsed with Integer.parseInt, which throws on text that is not an integer.
     */
    private String currentRound;
    /**
     * Null until read or when the node is absent. Only an explicit false hides the current round
     * from non-admins, so null behaves like true in every check below.
     */
    private Boolean isShowCurrRoundImpVp;
    /**
     * Kept so that onDestroy can detach each listener, and so that the load methods can remove
     * their previous listener before attaching a new one.
     */
    private transient ValueEventListener showCurrRoundImpVpListener, currentRoundListener, roundsListener, teamScoreListener, connectedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_rank);
        getSupportActionBar().setElevation(0);

        //setup back button to activity title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //setup viewpager adapter
        pagerAdapter = new TeamRankPagerAdapter(getSupportFragmentManager(), roundList, adapterMap);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        // tourId must be set before loadShowCurrRoundImpVp and checkConnection run, because every
        // tournament path below includes it.
        tourId = getIntent().getStringExtra("ID");
        tourName = getIntent().getStringExtra("NAME");
        isAdmin = getIntent().getBooleanExtra("IS_ADMIN", false);

        //get databasereference
        databaseReference = FirebaseDatabase.getInstance().getReference();

        //check connection
        checkConnection();

        // Starts the listener chain; everything else on screen is loaded from inside its
        // callbacks.
        loadShowCurrRoundImpVp();

        //disable round tab
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Last page that was allowed; it starts at the first tab, which this listener never
            // blocks.
            private int previousPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                TabLayout.Tab tab = tabs.getTabAt(position);
                // A non-admin who lands on a disabled tab, for example by swiping, is sent
                // straight back to previousPage without animation. Page 0 is exempt, so at least
                // one page stays reachable even when every tab is disabled.
                if (tab != null && !tab.view.isEnabled() && position > 0 && !isAdmin) {
                    viewPager.setCurrentItem(previousPage, false);
                } else {
                    previousPage = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    //get state of show current round imp/vp from db
    public void loadShowCurrRoundImpVp() {
        // Attached once from onCreate. Each value change re-runs the rest of the chain.
        databaseReference.child("tournaments").child(tourId).child("showCurrRoundImpVp").addValueEventListener(showCurrRoundImpVpListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                isShowCurrRoundImpVp = dataSnapshot.getValue(Boolean.class);
                // Mirrors the flag into this activity's intent, where it can be read back through
                // getIntent().
                getIntent().putExtra("SHOW_CURR_ROUND_IMP_VP", isShowCurrRoundImpVp);
                // Reattaches the currentRound listener, whose first callback then reloads rounds,
                // teams and scores under the new flag.
                loadCurrentRound();

                // Asks each existing round adapter to rebind at once with the new flag, before the
                // reloaded data arrives.
                for(String key : roundList){
                    TeamRankAdapter adapter = adapterMap.get(key.replace("Round ",""));
                    if(adapter==null){continue;}
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    //get current round count from db
    public void loadCurrentRound() {
        //get current round from database
        if (currentRoundListener != null) databaseReference.child("tournaments").child(tourId).child("currentRound").removeEventListener(currentRoundListener);
        // The old listener is removed first, so repeated flag changes leave only one currentRound
        // listener attached.
        databaseReference.child("tournaments").child(tourId).child("currentRound").addValueEventListener(currentRoundListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing node keeps the previous currentRound value, and the rounds are still
                // reloaded.
                if (dataSnapshot.getValue() != null) {
                    currentRound = dataSnapshot.getValue().toString();
                    getIntent().putExtra("CURRENT_ROUND", currentRound);
                }
                loadRounds();

                for(String key : roundList){
                    TeamRankAdapter adapter = adapterMap.get(key.replace("Round ",""));
                    if(adapter==null){continue;}
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    //get max round count from db
    public void loadRounds() {
        //get round count from database
        if (roundsListener != null) databaseReference.child("tournaments").child(tourId).child("maxRound").removeEventListener(roundsListener);
        // Reattached after every currentRound change, once the previous listener has been removed.
        // A missing maxRound ends the callback with nothing rebuilt.
        databaseReference.child("tournaments").child(tourId).child("maxRound").addValueEventListener(roundsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    return;
                }
                // maxRound may be stored as a number or as text. toString plus parseInt accepts
                // both, so 5 or "5" give five rounds, while text like "5.0" throws.
                int roundCount = Integer.parseInt(dataSnapshot.getValue().toString());
                // Both collections are rebuilt from scratch, so every round adapter is new and
                // empty until loadTeamScore fills it.
                roundList.clear();
                adapterMap.clear();
                for(int i=0;i<roundCount;i++){
                    roundList.add("Round "+(i+1));
                    adapterMap.put(String.valueOf(i+1), new TeamRankAdapter(TeamRankActivity.this, new ArrayList<>(), String.valueOf(i+1)));
                }
                // The pager is refreshed before the tabs are touched, because the tab loop below
                // looks tabs up by index.
                pagerAdapter.notifyDataSetChanged();

                //load team
                loadTeams();

                //disable round selection tab if expected round is past current round
                for (int i = 0; i < roundCount; i++) {
                    TabLayout.Tab tab = tabs.getTabAt(i);
                    if (tab != null) {
                        boolean enabled = true;
                        if (!isAdmin) {
                            // Tabs are disabled only when the flag is explicitly false: any tab
                            // with index >= currentRound - 1. For example, currentRound "3" leaves
                            // Round 1 and Round 2 enabled and disables Round 3 onward. With no
                            // currentRound yet, every tab is disabled.
                            if (isShowCurrRoundImpVp != null && !isShowCurrRoundImpVp) {
                                //disable current round and the rounds after it
                                if (currentRound == null || i >= Integer.parseInt(currentRound) - 1) {
                                    enabled = false;
                                }
                            }
                        }
                        // Both enabled and clickable are set, and onPageSelected reads isEnabled
                        // to block swipes onto a disabled page.
                        tab.view.setEnabled(enabled);
                        tab.view.setClickable(enabled);
                    }
                }

                //set current page
                //if current round is hidden, select the previous round, else select the current round
                if (currentRound == null) {
                    //no current round yet, keep the current page
                } else if (!isAdmin && isShowCurrRoundImpVp != null && !isShowCurrRoundImpVp) {
                    // With the current round hidden, the last finished round is shown instead:
                    // currentRound 3 selects index 1 (Round 2), and round 1 falls back to index 0.
                    if (Integer.parseInt(currentRound) >= 2) {
                        selectPage(Integer.parseInt(currentRound) - 2);
                    } else {
                        selectPage(0);
                    }
                } else {
                    // Otherwise the current round's own page is selected, for example index 2 for
                    // currentRound 3.
                    selectPage(Integer.parseInt(currentRound) - 1);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    void selectPage(int pageIndex){
        // Moves the tab indicator as well as the page, so both show the same round.
        tabs.setScrollPosition(pageIndex, 0f, true);
        viewPager.setCurrentItem(pageIndex);
    }

    //get team data from db
    public void loadTeams() {

        //get team data from database
        databaseReference.child("teams").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Read once per loadRounds call. Teams that don't map to Team are skipped, and
                // each team keeps its database key as its id for the teamScore lookup.
                List<Team> teamList = new ArrayList<>();

                for (DataSnapshot teamSnapshot : dataSnapshot.getChildren()) {
                    Team team = teamSnapshot.getValue(Team.class);
                    if (team == null) {
                        continue;
                    }

                    team.setId(teamSnapshot.getKey());
                    teamList.add(team);
                }

                // Hands the fresh list to loadTeamScore, which replaces any earlier teamScore
                // listener.
                loadTeamScore(teamList);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    //get team score data from db
    public void loadTeamScore(List<Team> teamList) {

        //get team score data from database
        if (teamScoreListener != null) databaseReference.child("teamScore").child(tourId).removeEventListener(teamScoreListener);
        // The callback keeps using this teamList, so later score changes recompute the standings
        // for the same Team objects without rereading the teams.
        databaseReference.child("teamScore").child(tourId).addValueEventListener(teamScoreListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                //set team score for each team
                for (Team team : teamList) {
                    // Scores are rebuilt on every callback. Totals accumulate in roundList order,
                    // so each round's entry holds the sums from Round 1 up to that round.
                    team.setTeamScores(new HashMap<>());
                    int totalImpWe = 0;
                    int totalImpThey = 0;
                    double totalVp = 0;
                    for (String key : roundList) {
                        TeamScore teamScore = dataSnapshot.child(team.getId()).child(key).getValue(TeamScore.class);
                        if(teamScore!=null){
                            totalImpWe+=teamScore.getImpWe();
                            totalImpThey+=teamScore.getImpThey();
                            totalVp+=teamScore.getVp();
                        }else{
                            // A round with no stored score still gets an entry carrying the
                            // running totals. For example, VP 12.5 in Round 1, none in Round 2 and
                            // 10 in Round 3 give totals of 12.5, 12.5 and 22.5.
                            teamScore=new TeamScore();
                        }
                        teamScore.setTotalImpWe(totalImpWe);
                        teamScore.setTotalImpThey(totalImpThey);
                        teamScore.setTotalVp(totalVp);
                        team.getTeamScores().put(key.replace("Round ",""), teamScore);
                    }
                }

                //sort team based on vp and quotient before setting rank
                for (String key : roundList) {
                    TeamRankAdapter adapter = adapterMap.get(key.replace("Round ",""));
                    if (adapter == null) {
                        continue;
                    }

                    // Every round adapter holds the same Team objects; they differ only in which
                    // round's TeamScore the sort and the ranks read.
                    List<Team> teams = adapter.getTeamList();
                    teams.clear();
                    teams.addAll(teamList);
                    // Moves teams backward by adjacent swaps, ordering by total VP descending,
                    // then by quotient descending when the VP is tied.
                    for (int i = 1; i < teams.size(); i++) {
                        for (int j = i; j > 0; j--) {
                            if (teams.get(j).getTeamScores() == null || teams.get(j - 1).getTeamScores() == null) {
                                continue;
                            }
                            TeamScore teamScore1 = teams.get(j).getTeamScores().get(key.replace("Round ",""));
                            TeamScore teamScore2 = teams.get(j - 1).getTeamScores().get(key.replace("Round ",""));
                            if (teamScore1 == null || teamScore2 == null) {
                                continue;
                            }

                            double tempVp1 = teamScore1.getTotalVp();
                            // VP is rounded to two decimals before comparing, so 10.004 and 10.001
                            // both become 10.0 and the quotient decides.
                            tempVp1 = Math.round(tempVp1 * 100);
                            tempVp1 = tempVp1 / 100;
                            double tempVp2 = teamScore2.getTotalVp();
                            tempVp2 = Math.round(tempVp2 * 100);
                            tempVp2 = tempVp2 / 100;
                            if (tempVp1 > tempVp2) {
                                Team tempTeam = teams.get(j);
                                teams.set(j, teams.get(j - 1));
                                teams.set(j - 1, tempTeam);
                            } else if (tempVp1 == tempVp2) {
                                // The quotient is IMP for divided by IMP against, as a double. A
                                // zero divisor gives Infinity, or NaN when both are zero, and NaN
                                // compares false, so it never wins a tie.
                                double imp1 = teamScore1.getTotalImpWe() * 1.0 / teamScore1.getTotalImpThey();
                                double imp2 = teamScore2.getTotalImpWe() * 1.0 / teamScore2.getTotalImpThey();
                                if (imp1 > imp2) {
                                    Team tempTeam = teams.get(j);
                                    teams.set(j, teams.get(j - 1));
                                    teams.set(j - 1, tempTeam);
                                }
                            }
                        }
                    }

                    //set team rank, dont change rank for team which has equal vp and imp
                    for (int i = 0; i < teams.size(); i++) {
                        // Uses competition ranking: equal teams share a rank and the next team
                        // takes its position. For example, totals of 15, 15 and 12 with equal
                        // quotients give ranks 1, 1 and 3.
                        int rank = i + 1;
                        TeamScore ts1 = teams.get(i).getTeamScores().get(key.replace("Round ",""));
                        if (ts1 == null) {
                            continue;
                        }

                        ts1.setRank(rank);
                        for (int j = rank; j < teams.size(); j++) {
                            TeamScore ts2 = teams.get(j).getTeamScores().get(key.replace("Round ",""));
                            if (ts2 == null) {
                                continue;
                            }

                            double imp1 = ts2.getTotalImpWe() * 1.0 / ts2.getTotalImpThey();
                            double imp2 = ts1.getTotalImpWe() * 1.0 / ts1.getTotalImpThey();
                            // Ties here compare the unrounded VP and the exact quotients. Each
                            // tied team gets the same rank, and i skips past it.
                            if (ts2.getTotalVp() == ts1.getTotalVp() && imp1 == imp2) {
                                ts2.setRank(rank);
                                i++;
                            } else {
                                break;
                            }
                        }
                    }

                    //notify adapter
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    //export the rank of every round to an excel file, one sheet per round
    public void downloadExcel(MenuItem item) {
        //ask for permission

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        // Permission requests are asynchronous; the export below runs right away without waiting
        // for the user's answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

        //show progress dialog
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Downloading Rank");
        pd.show();

        // createExcel runs on the calling thread and dismisses the dialog when it finishes.
        createExcel(pd);
    }

    private void createExcel(final ProgressDialog pd) {
        //get current date time
        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());

        //create excel file
        String filename = tourName.replaceAll("/", "&") + " | Rank | " + currentDateTimeString + ".xls";
        // Files go in the app's external files folder under "Bridge Pocket". Any "/" in the
        // tournament name was swapped for "&" above so the name cannot add a path level, and
        // mkdirs leaves an existing folder as it is.
        File folder = new File(getApplicationContext().getExternalFilesDir(null) + "/Bridge Pocket");
        folder.mkdirs();
        File file = new File(folder, filename);

        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(new Locale("en", "EN"));

        WritableWorkbook workbook;
        try {
            workbook = Workbook.createWorkbook(file, wbSettings);
            //create sheet
            int i = 0;
            for (String key : roundList) {
                // Creates one sheet per round, in roundList order, at index i. The sheet is
                // created before the adapter check, so a round without an adapter still gets a
                // sheet with no cells.
                WritableSheet sheet = workbook.createSheet(key, i++);
                String rankText;
                String vpText;
                String quotientText;

                List<Label> cellList = new ArrayList<>();

                //write team data to excel, including tournament name, download date
                cellList.add(new Label(0, 0, tourName));
                // Layout: row 0 holds the tournament name, row 2 the round title, row 3 the
                // headers, and team rows start at row 4. The date goes two rows below the last
                // team, so three teams fill rows 4 to 6 and put the date on row 9.
                cellList.add(new Label(0, 2, "Rank - " + key));
                cellList.add(new Label(0, 3, "Rank"));
                cellList.add(new Label(1, 3, "Team"));
                cellList.add(new Label(2, 3, "VP"));
                cellList.add(new Label(3, 3, "Quotient"));

                TeamRankAdapter adapter = adapterMap.get(key.replace("Round ",""));

                if (adapter == null) {
                    continue;
                }

                // i2 is the next free row; after the loop it points one past the last team row.
                int i2 = 4;
                // Teams come out in the adapter's sorted order, so the rows follow rank.
                for (Team team : adapter.getTeamList()) {
                    //check for null assignment
                    if (team.getTeamScores().get(key.replace("Round ","")) == null) {
                        continue;
                    }

                    rankText = String.valueOf(team.getTeamScores().get(key.replace("Round ","")).getRank());
                    // The default locale decides the decimal separator, for example 12.50 or
                    // 12,50, and all values are written as text labels.
                    vpText = String.format(Locale.getDefault(), "%.2f", team.getTeamScores().get(key.replace("Round ","")).getTotalVp());
                    // This is the same IMP quotient used for sorting, shown with four decimals; a
                    // zero divisor prints as Infinity or NaN.
                    double quo = team.getTeamScores().get(key.replace("Round ","")).getTotalImpWe() * 1.0 / team.getTeamScores().get(key.replace("Round ","")).getTotalImpThey();
                    quotientText = String.format(Locale.getDefault(), "%.4f", quo);

                    cellList.add(new Label(0, i2, rankText));
                    cellList.add(new Label(1, i2, team.getTeamName()));
                    cellList.add(new Label(2, i2, vpText));
                    cellList.add(new Label(3, i2, quotientText));

                    i2++;
                }
                //download date
                cellList.add(new Label(0, i2 + 2, "Download Date : " + currentDateTimeString));

                try {
                    //merge cells for tournament name, round title and download date
                    sheet.mergeCells(0, 0, 3, 0);
                    // The title, the round heading and the date each span columns A to D.
                    sheet.mergeCells(0, 2, 3, 2);
                    sheet.mergeCells(0, i2 + 2, 3, i2 + 2);

                    //set cell style
                    WritableCellFormat cellFormatCommon = new WritableCellFormat();
                    cellFormatCommon.setBackground(Colour.WHITE);

                    WritableCellFormat cellFormat1 = new WritableCellFormat();
                    cellFormat1.setAlignment(Alignment.CENTRE);
                    cellFormat1.setBackground(Colour.WHITE);

                    WritableCellFormat cellFormat2 = new WritableCellFormat();
                    cellFormat2.setAlignment(Alignment.CENTRE);
                    cellFormat2.setVerticalAlignment(VerticalAlignment.CENTRE);
                    cellFormat2.setBackground(Colour.LIGHT_GREEN);

                    WritableCellFormat cellFormat3 = new WritableCellFormat();
                    cellFormat3.setAlignment(Alignment.CENTRE);
                    cellFormat3.setBackground(Colour.GREY_25_PERCENT);

                    WritableCellFormat cellFormat4 = new WritableCellFormat();
                    cellFormat4.setBackground(Colour.GREY_25_PERCENT);

                    for (Label label : cellList) {
                        if (label.getRow() < 3) {//row 0-2
                            label.setCellFormat(cellFormat1);
                        } else if (label.getRow() == 3) {//row 3
                            label.setCellFormat(cellFormat2);
                        } else if (label.getRow() % 2 == 1 && label.getRow() <= i2) {//alternate row from 4 - (i2-1)
                            if (label.getColumn() == 0 || label.getColumn() == 2 || label.getColumn() == 3) {
                                label.setCellFormat(cellFormat3);
                            } else {
                                label.setCellFormat(cellFormat4);
                            }
                        } else {
                            if (label.getColumn() == 0 || label.getColumn() == 2 || label.getColumn() == 3) {
                                label.setCellFormat(cellFormat1);
                            } else {
                                label.setCellFormat(cellFormatCommon);
                            }
                        }
                        sheet.addCell(label);
                    }

                    //auto fit column width
                    CellView cellView = sheet.getColumnView(1);
                    // Only column 1, the team name, is autosized.
                    cellView.setAutosize(true);
                    sheet.setColumnView(1, cellView);
                } catch (WriteException e) {
                    // A format or merge failure stops adding this sheet's remaining cells, and the
                    // loop moves on to the next round.
                    e.printStackTrace();
                }
            }


            // write must come before close, and close finalises the file before its length is read
            // below.
            workbook.write();
            try {
                workbook.close();

                //notify user to open/share excel
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                String name = file.getName();
                // Registers the finished file in the system download list and shows a
                // notification, so the user can open or share it.
                dm.addCompletedDownload(name, name, true, "application/vnd.ms-excel", file.getAbsolutePath(), file.length(), true);
                Toast.makeText(this, "Excel Downloaded", Toast.LENGTH_LONG).show();
            } catch (WriteException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached after success or after any caught IOException or WriteException, so the dialog
        // is dismissed in each of those cases.
        pd.dismiss();
    }

    private void askForPermission(String permission, Integer requestCode) {

        // Rechecks first, so a permission that is already granted triggers no request; any answer
        // to a request arrives later, asynchronously.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {

            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

        }
    }

    public void checkConnection() {
        // .info/connected reports the client's own connection state rather than stored data.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(connectedListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                View text = findViewById(R.id.tvCheckUpdate);
                // tvCheckUpdate is shown only while the client is offline.
                if (connected) {
                    text.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    text.setVisibility(View.VISIBLE);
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
        // Each listener is removed from the same path it was attached to; the one-time teams read
        // needs no removal.
        if (showCurrRoundImpVpListener != null) databaseReference.child("tournaments").child(tourId).child("showCurrRoundImpVp").removeEventListener(showCurrRoundImpVpListener);
        if (currentRoundListener != null) databaseReference.child("tournaments").child(tourId).child("currentRound").removeEventListener(currentRoundListener);
        if (roundsListener != null) databaseReference.child("tournaments").child(tourId).child("maxRound").removeEventListener(roundsListener);
        if (teamScoreListener != null) databaseReference.child("teamScore").child(tourId).removeEventListener(teamScoreListener);
        if (connectedListener != null) FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_download, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the activity, and the call still falls through to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
