/*
 * Lists the teams of one tournament, whose id and name come from the "ID" and "NAME" extras, by
 * listening to the Firebase node "teams/<id>". Admins can also add teams, open the team-request
 * inbox and export the list as an .xls sheet. Firebase listeners fill the shared teamList and
 * userList, which the two RecyclerView adapters render; the add-team dialog fills userList and
 * addToDatabase writes it out. Each listener is tied to a lifecycle step: the team listener to
 * onResume and onPause, the connection and inbox listeners to onDestroy.
 */
package com.cylatra.abdur.bridgepocket;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.hbb20.CountryCodePicker;
import com.cylatra.abdur.bridgepocket.adapter.EtTeamPlayerAdapter;
import com.cylatra.abdur.bridgepocket.adapter.TeamListAdapter;
import com.cylatra.abdur.bridgepocket.object.Team;
import com.cylatra.abdur.bridgepocket.object.User;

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

/**
 * Clicks from the list's fab, the dialog's fab and add button, and the inbox action view all come
 * to onClick, which tells them apart by object reference.
 */
public class TeamListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * fab opens the add-team dialog; fabPlayer is the button inside that dialog and is replaced
     * each time the dialog is rebuilt.
     */
    private FloatingActionButton fab, fabPlayer;
    private View menuInbox;
    private TextView tvInbox;
    private Button btnAdd;
    private ValueEventListener teamListener;
    private ValueEventListener connectedListener, inboxListener;
    private DatabaseReference databaseReference;
    private String tourId, tourName;
    private AlertDialog dialogAdd;
    private TeamListAdapter teamAdapter;
    /**
     * Shared with TeamListAdapter and changed in place, so the adapter sees every reload after
     * notifyDataSetChanged.
     */
    private List<Team> teamList = new ArrayList<>();
    /**
     * Backs the player rows of the add-team dialog and is cleared whenever the dialog opens.
     */
    private List<User> userList = new ArrayList<>();
    private EtTeamPlayerAdapter playerAdapter;
    private EditText etPhone, etTeam;
    private CountryCodePicker ccp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_list);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        // tourId keys every database path used here (teams, teamsRequest, tournaments), so callers
        // are expected to pass it.
        tourId = getIntent().getStringExtra("ID");
        tourName = getIntent().getStringExtra("NAME");
        setViews();
        // The adapter must exist before onResume attaches the team listener, because that listener
        // calls teamAdapter.notifyDataSetChanged.
        setRecyclerView();
        checkConnection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached here and removed in onPause, so the list only updates while the
        // screen is in the foreground and reloads each time it returns.
        loadTeams();
    }

    public void setViews() {
        //Views
        fab = findViewById(R.id.fab);

        //set listener
        fab.setOnClickListener(this);
    }

    public void setRecyclerView() {
        //setup recyclerview
        RecyclerView mRecView = findViewById(R.id.rv);
        mRecView.setHasFixedSize(true);
        mRecView.setLayoutManager(new LinearLayoutManager(this));
        teamAdapter = new TeamListAdapter(teamList, this);
        mRecView.setAdapter(teamAdapter);
    }

    public void checkConnection() {
        // ".info/connected" is the Firebase location that reports whether this client is connected
        // to the database.
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(connectedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                View view = findViewById(R.id.tvCheckUpdate);

                // tvCheckUpdate works as an offline banner: hidden while connected, shown while
                // disconnected.
                if (connected) {
                    view.setVisibility(View.GONE);
                    Log.d("TAG", "connected");
                } else {
                    view.setVisibility(View.VISIBLE);
                    Log.d("TAG", "not connected");
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                Log.w("TAG", "Listener was cancelled");
            }
        });

    }

    public void loadTeams() {
        //listener teams
        teamListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The title count comes from the raw child count, so it also includes children
                // skipped below because they map to null.
                setTitle("Teams ("+snapshot.getChildrenCount()+")");
                teamList.clear();
                for(DataSnapshot s:snapshot.getChildren()) {
                    Team team = s.getValue(Team.class);
                    if(team==null)continue;
                    team.setId(s.getKey());

                    List<User> playerList = new ArrayList<>();
                    // Players are stored as a map from id to name; each key becomes userId and
                    // each value, read with toString, becomes the display name.
                    for (DataSnapshot sa:s.child("players").getChildren()) {
                        User player = new User();
                        player.setUserId(sa.getKey());
                        player.setName(sa.getValue().toString());

                        playerList.add(player);
                    }
                    team.setPlayerList(playerList);

                    List<User> officialList = new ArrayList<>();
                    // Officials use the same id-to-name layout as players.
                    for (DataSnapshot sa:s.child("officials").getChildren()) {
                        User official = new User();
                        official.setUserId(sa.getKey());
                        official.setName(sa.getValue().toString());

                        officialList.add(official);
                    }
                    team.setOfficialList(officialList);
                    teamList.add(team);
                }

                //set fab button visibility
                if(getIntent().getBooleanExtra("IS_ADMIN", false)) {
                    fab.setVisibility(View.VISIBLE);
                }

                //sort and notify
                Collections.sort(teamList, (object1, object2) -> object1.getTeamName().compareTo(object2.getTeamName()));
                teamAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        };

        databaseReference.child("teams").child(tourId).addValueEventListener(teamListener);
    }

    public void showDialogAdd() {
        // A new dialog is built on each call, so etTeam, etPhone, ccp, fabPlayer and btnAdd always
        // point to the most recently opened dialog.
        dialogAdd = new AlertDialog.Builder(this).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_add_team, null);
        etTeam = view.findViewById(R.id.etTeam);
        etPhone = view.findViewById(R.id.etPhoneNumber);
        ccp = view.findViewById(R.id.ccp);
        fabPlayer = view.findViewById(R.id.fab);
        btnAdd = view.findViewById(R.id.btnAdd);
        fabPlayer.setOnClickListener(this);
        btnAdd.setOnClickListener(this);

        RecyclerView mRecView = view.findViewById(R.id.rvPlayers);
        mRecView.setHasFixedSize(true);
        mRecView.setLayoutManager(new LinearLayoutManager(this));
        // Clearing before creating the adapter keeps rows from an earlier dialog from showing up
        // again.
        userList.clear();
        playerAdapter = new EtTeamPlayerAdapter(this, userList);
        mRecView.setAdapter(playerAdapter);

        dialogAdd.setView(view);
        dialogAdd.show();
    }

    public void addToDatabase() {
        int counter = 0;
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Adding Team");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // An empty team name stops the save before anything is written, and the progress dialog is
        // dismissed again.
        if(etTeam.getText().toString().equals("")) {
            etTeam.setError("Required");
            progressDialog.dismiss();
            return;
        }

        DatabaseReference teams = databaseReference.child("teams").child(tourId);
        // push() generates a unique key on the client without a round trip, so the new team's id
        // is known before any data is written under it.
        String id = teams.push().getKey();  //id holder
        Map<String, Object> map = new HashMap<>();
        map.put("teamName", etTeam.getText().toString().trim());

        //format phone number with country code
        String phone = etPhone.getText().toString();
        if(!phone.equals("")) {
            // For example, "0812-345" with country code 62 becomes "812-345", then "812345", and
            // is stored as "62 812345".
            if(phone.charAt(0) == '0') phone = phone.substring(1);
            phone = phone.replaceAll("-","");
            phone = ccp.getSelectedCountryCode()+" "+phone;
            map.put("phone", phone);
        }

        //add to firebase
        teams.child(id).updateChildren(map);

        // Players who already have an id keep it as their key. New players get the keys "player
        // 0", "player 1" and so on, and blank names are skipped before counter grows, so there are
        // no gaps in the numbering.
        for(User u : userList) {
            if(u.getUserId()!=null) {
                teams.child(id).child("players").child(u.getUserId()).setValue(u.getName());
            } else {
                if(u.getName().trim().equals("")) continue;
                teams.child(id).child("players").child("player "+counter).setValue(u.getName());
                counter++;
            }
        }

        //update timestamp
        lastUpdate();

        progressDialog.dismiss();
        dialogAdd.dismiss();
    }

    public void lastUpdate() {
        //timekeeping
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        String stringDate = simpleDate.format(new Date());
        // The timestamp is stored as a formatted string such as "2024/01/05 14:30", using the
        // device's default locale.
        databaseReference.child("tournaments").child(tourId).child("lastUpdate").setValue(stringDate);
    }

    private void loadInbox() {
        // The options menu can be built more than once, and without this removal each build would
        // add another inbox listener.
        if(inboxListener!=null) databaseReference.child("teamsRequest").child(tourId).removeEventListener(inboxListener);
        databaseReference.child("teamsRequest").child(tourId).addValueEventListener(inboxListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(tvInbox!=null) {
                    // With no pending requests the badge is hidden; otherwise it shows the count.
                    if(snapshot.getChildrenCount()==0) {
                        if(tvInbox.getVisibility()!=View.GONE) tvInbox.setVisibility(View.GONE);
                    } else {
                        long count = snapshot.getChildrenCount();
                        // The badge is capped so that, for example, 150 requests display as "99".
                        if(count>99) count=99;
                        tvInbox.setText(String.valueOf(count));
                        if(tvInbox.getVisibility()!=View.VISIBLE) tvInbox.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {}
        });
    }

    public void downloadExcel(MenuItem item) {
        //ask for runtime permission
        askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
        askForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);

        //timekeeping
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String stringDate = simpleDate.format(new Date());

        //save file name
        String fileName = String.valueOf(tourName).replace("/", "&")+" | Teams | "+stringDate+".xls";
        // mkdirs creates the "Bridge Pocket" folder in the app's external files directory the
        // first time and does nothing on later exports.
        File root = new File(getApplicationContext().getExternalFilesDir(null)+"/Bridge Pocket");
        root.mkdirs();
        File file = new File(root, fileName);

        WorkbookSettings workbookSettings = new WorkbookSettings();
        workbookSettings.setLocale(new Locale("en","EN"));

        try {
            WritableWorkbook workbook = Workbook.createWorkbook(file, workbookSettings);
            WritableSheet sh = workbook.createSheet("Teams", 0);
            // counter tracks the current sheet row as labels are queued; no cell is added to the
            // sheet until formatting is chosen below.
            int counter = 0;
            //title
            List<Label> cell  = new ArrayList<>();
            cell.add(new Label(0,counter,tourName));
            counter+=2;
            cell.add(new Label(0,counter,"Teams"));
            counter++;
            cell.add(new Label(0,counter,"Team's Name"));
            cell.add(new Label(1,counter,"Whatsapp"));

            //get max player count
            int maxPlayer = 0;
            for(Team t : teamList) {
                int jumPlayer = t.getPlayerList().size();
                maxPlayer = Math.max(maxPlayer, jumPlayer);
            }

            for(int i=0; i<maxPlayer;i++) {
                cell.add(new Label(i+2,counter,"Name "+(i+1)));
            }

            //team rows
            counter++;
            for(Team t : teamList) {
                cell.add(new Label(0,counter,t.getTeamName()));
                cell.add(new Label(1, counter, t.getPhone()));

                List<User> playerList = t.getPlayerList();
                for(int i=0; i<playerList.size();i++) {
                    String player = playerList.get(i).getName();
                    cell.add(new Label(i+2,counter,player));
                }
                counter++;
            }
            // After the loop counter points one past the last team row. With three teams in rows 4
            // to 6, counter is 7 here, and the download date goes to row 9.
            counter+=2;
            cell.add(new Label(0,counter,"Download Date : "+stringDate));

            //formatting excel
            try {
                //merge cell
                sh.mergeCells(0,0,maxPlayer+1,0);
                sh.mergeCells(0,2,maxPlayer+1,2);
                sh.mergeCells(0,counter,maxPlayer+1,counter);

                WritableCellFormat center = new WritableCellFormat();
                center.setAlignment(Alignment.CENTRE);

                WritableCellFormat headerFormat = new WritableCellFormat();
                headerFormat.setAlignment(Alignment.CENTRE);
                headerFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                headerFormat.setBackground(Colour.LIGHT_GREEN);

                WritableCellFormat grey = new WritableCellFormat();
                grey.setAlignment(Alignment.CENTRE);
                grey.setBackground(Colour.GREY_25_PERCENT);

                WritableCellFormat greyRow = new WritableCellFormat();
                greyRow.setBackground(Colour.GREY_25_PERCENT);

                // Rows 0 to 2 are centred and row 3 gets the green header. Odd rows up to
                // counter-2 get grey shading: with teams in rows 4 to 6 and the date in row 9,
                // only row 5 has shaded cells, so team rows alternate.
                for(Label c:cell) {
                    if(c.getRow()<3) {
                        c.setCellFormat(center);
                    } else if(c.getRow()==3) {
                        c.setCellFormat(headerFormat);
                    } else if(c.getRow()%2==1 && c.getRow()<=counter-2){
                        c.setCellFormat(greyRow);
                    }
                    sh.addCell(c);
                }

                //auto resize columns
                for(int i=0;i<8;i++) {
                    CellView cv = sh.getColumnView(i);
                    cv.setAutosize(true);
                    sh.setColumnView(i, cv);
                }

            } catch (RowsExceededException e) {
                e.printStackTrace();
            } catch (WriteException e) {
                e.printStackTrace();
            }

            // write() produces the file contents and close() finishes the file, so the length
            // passed to DownloadManager is read after close.
            workbook.write();
            try {
                workbook.close();

                //notification
                DownloadManager dm = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
                // addCompletedDownload registers the finished file with the system download list,
                // and the final true asks for a completion notification.
                dm.addCompletedDownload(file.getName(), file.getName(), true,
                        "application/vnd.ms-excel", file.getAbsolutePath(), file.length(), true);
                Toast.makeText(this, "Excel Downloaded", Toast.LENGTH_LONG).show();

            } catch (WriteException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Excel download failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests one permission at a time under its own request code; the result callback is not
     * overridden in this activity.
     */
    private void askForPermission(String permission, Integer requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_team_list, menu);

        if(getIntent().getBooleanExtra("IS_ADMIN", false)) {
            // The inbox item is shown only for admins; its custom action view holds the tvCount
            // badge that loadInbox updates.
            MenuItem item = menu.findItem(R.id.menuInbox).setVisible(true);
            menuInbox = item.getActionView();
            tvInbox = menuInbox.findViewById(R.id.tvCount);
            loadInbox();
            menuInbox.setOnClickListener(this);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if(view==fab) {
            showDialogAdd();
        } else if (view==fabPlayer) {
            User user = new User();
            user.setName("");
            userList.add(user);
            playerAdapter.notifyDataSetChanged();
        } else if (view==btnAdd) {
            addToDatabase();
        } else if (view==menuInbox) {
            // Reusing this activity's intent carries the ID, NAME and IS_ADMIN extras over to
            // TeamRequestActivity.
            startActivity(getIntent().setClass(this, TeamRequestActivity.class));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Detaches the listener attached in onResume so that updates stop while the activity is in
        // the background.
        if(teamListener!=null) databaseReference.child("teams").child(tourId).removeEventListener(teamListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The connection and inbox listeners are removed here, matching onCreate and
        // onCreateOptionsMenu, where they were attached.
        if(connectedListener!=null) FirebaseDatabase.getInstance().getReference(".info/connected").removeEventListener(connectedListener);
        if(inboxListener!=null) databaseReference.child("teamsRequest").child(tourId).removeEventListener(inboxListener);
        super.onDestroy();
    }
}
