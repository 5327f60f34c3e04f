/*
 * Lets an organiser set up and start a pairs bridge tournament stored in the Firebase Realtime
 * Database, using either a prepared movement or a Swiss first round. A live listener on the
 * tournament's pairs fills the pair list and the count, then loadRoundSpinner, loadMovementSpinner
 * and boardMustPrepared run one after another, each a one-time read whose callback starts the next
 * step. Which mode is active is read from whether the movement spinner is shown. startTournament
 * gathers every write into one map, and writeSwissPairing or writeToTable adds the round-1 tables
 * and sends the map in a single updateChildren call, closing the screen on success.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.SwissMatch;
import com.cylatra.abdur.bridgepocket.object.SwissPairing;
import com.cylatra.abdur.bridgepocket.object.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PairStartTournamentActivity extends AppCompatActivity implements View.OnClickListener {

    private DatabaseReference databaseReference;
    /**
     * Mirrors the children of pairs/<tourId> in snapshot order, so index k here matches position
     * k+1 in the bye spinner, whose position 0 is "Random". startTournament reorders and renumbers
     * the entries in place.
     */
    private List<Pair> pairList = new ArrayList<>();
    private TextView btnSwiss, btnMovement, tvMovement, tvPrepared,
                        tvParticipant, tvByeFirst, tvDrop;
    private EditText etLowest, etPer, etRound;
    private Button btnPerMin, btnPerPlus, btnLowPlus, btnLowMin,
                    btnRoundPlus, btnRoundMin, btnShow, btnStart;
    private Spinner spinMovement, spinRound, spinByeFirst, spinDrop;
    private View line3, line4, line5, lineDrop;
    private RadioGroup radioGroup;
    private RadioButton rdBtnVP;
    /**
     * participantDir is the pair count rounded up to an even number, as a string, used as the key
     * under movechoose. moveName is the movement later written to the tournament: the selected
     * spinner item, or "swiss_<tourId>" in Swiss mode.
     */
    private String participantDir, tourId, moveName;
    private long participantCount;
    /**
     * Created and shown in startTournament, and dismissed by whichever write callback finishes the
     * start.
     */
    private ProgressDialog progressDialog;
    private ValueEventListener pairsListener;
    /**
     * Set once the board-field watchers are attached, because loadRoundSpinner can run many times
     * while the screen is open.
     */
    private boolean textWatchersAdded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_start_tournament);
        ActionBar toolbar = getSupportActionBar();
        toolbar.setElevation(0);
        toolbar.setDisplayHomeAsUpEnabled(true);
        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getIntent().getStringExtra("ID");
        setViews();

        // These defaults are set before any watcher exists, so they trigger no database reads. The
        // defaults are 2 boards per round, lowest board 1 and 1 round.
        etPer.setText("2");
        etLowest.setText("1");
        etRound.setText("1");

        loadPairs();

        // The screen opens in movement mode: the Movement tab is bold and VP scoring is hidden,
        // matching showMovementView.
        btnMovement.setTypeface(null, Typeface.BOLD);
        rdBtnVP.setVisibility(View.GONE);

        //Spinner Drop
        List<String> drop = new ArrayList<>();
        // Position 0 stands for no drop and position i for dropping i top and i bottom results,
        // because startTournament stores the selected position directly as dropAmount.
        drop.add("No Drop");
        for (int i = 1; i <= 6; i++){
            drop.add("Drop " + i + " top, " + i + " bottom");
        }

        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, drop);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinDrop.setAdapter(spinAdapter);

    }
    // initialize all views
    public void setViews(){
        tvParticipant = findViewById(R.id.participant_count_tv);
        tvPrepared = findViewById(R.id.tvPrepared);
        tvByeFirst = findViewById(R.id.tvByeFirst);
        tvMovement = findViewById(R.id.tvMovement);
        tvDrop = findViewById(R.id.tvDrop);
        etLowest = findViewById(R.id.etLowest);
        etPer = findViewById(R.id.etBoard);
        etRound = findViewById(R.id.etRound);
        spinMovement = findViewById(R.id.spinnerMovement);
        spinRound = findViewById(R.id.spinnerRound);
        spinDrop = findViewById(R.id.spinnerDrop);
        spinByeFirst = findViewById(R.id.spinnerByeFirst);
        radioGroup = findViewById(R.id.radioScoring);
        rdBtnVP = findViewById(R.id.rdBtnVP);
        btnSwiss = findViewById(R.id.btn_swiss);
        btnMovement = findViewById(R.id.btn_movement);

        btnLowMin = findViewById(R.id.btnLowestMin);
        btnLowPlus = findViewById(R.id.btnLowestPlus);
        btnPerMin = findViewById(R.id.btnBoardMin);
        btnPerPlus = findViewById(R.id.btnBoardPlus);
        btnRoundMin = findViewById(R.id.btnRoundMin);
        btnRoundPlus = findViewById(R.id.btnRoundPlus);
        btnShow = findViewById(R.id.btnMovement);
        btnStart = findViewById(R.id.start_tour_btn);

        line3 = findViewById(R.id.line3);
        line4 = findViewById(R.id.line4);
        line5 = findViewById(R.id.line5);
        lineDrop = findViewById(R.id.lineDrop);

        btnStart.setOnClickListener(this);
        btnShow.setOnClickListener(this);
        btnPerPlus.setOnClickListener(this);
        btnPerMin.setOnClickListener(this);
        btnLowPlus.setOnClickListener(this);
        btnLowMin.setOnClickListener(this);
        btnMovement.setOnClickListener(this);
        btnSwiss.setOnClickListener(this);
        btnRoundMin.setOnClickListener(this);
        btnRoundPlus.setOnClickListener(this);

        // Drop controls are shown only while VP scoring is checked. IMP and Matchpoint scoring
        // hide them, though the drop spinner's selection is still written as dropAmount.
        radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> {
            switch (radioGroup1.getCheckedRadioButtonId()){
                case R.id.rdBtnIMP:
                case R.id.rdBtnMP:
                    lineDrop.setVisibility(View.GONE);
                    tvDrop.setVisibility(View.GONE);
                    spinDrop.setVisibility(View.GONE);
                    break;
                case R.id.rdBtnVP:
                    lineDrop.setVisibility(View.VISIBLE);
                    tvDrop.setVisibility(View.VISIBLE);
                    spinDrop.setVisibility(View.VISIBLE);
                    break;
            }
        });

        //hide keyboard
        View view = this.getCurrentFocus();
        if (view != null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }
    // get participant then load Spinner Round
    public void loadPairs(){

        // While the screen is open, every change under this tournament's pairs rebuilds the list,
        // the count, the bye spinner and the round spinner. onDestroy removes the listener.
        pairsListener = databaseReference.child("pairs").child(tourId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Pair pair;
                        // The list is rebuilt from scratch on each change, so pairs that were
                        // removed do not linger.
                        pairList.clear();

                        List<String> listName = new ArrayList<>();
                        for (DataSnapshot dataSnapshot1:dataSnapshot.getChildren()){
                            pair = dataSnapshot1.getValue(Pair.class);
                            // Children that cannot be mapped to a Pair are skipped. They still
                            // count in getChildrenCount below, so the count and the list can
                            // differ in size.
                            if (pair == null) continue;
                            // The pair's own database key becomes its id. startTournament uses it
                            // for the pairs/<tourId>/<id>/pairNum and pairNum/<tourId>/<num>
                            // paths.
                            pair.setPairId(dataSnapshot1.getKey());
                            pairList.add(pair);
                            listName.add(pair.getName1() + " - " + pair.getName2());
                        }

                        tvParticipant.setText(String.valueOf(dataSnapshot.getChildrenCount()));
                        participantCount = dataSnapshot.getChildrenCount();

                        // Odd counts are rounded up to leave room for a bye. For example, 7 pairs
                        // give "8" and 8 pairs also give "8".
                        participantDir = participantCount%2 == 0 ? Long.toString(participantCount) :
                                Long.toString(participantCount + 1);

                        //spinner ByeFirst
                        listName.add(0, "Random");
                        ArrayAdapter<String> spinNameAdapter = new ArrayAdapter<>(PairStartTournamentActivity.this,
                                android.R.layout.simple_spinner_item, listName);
                        spinNameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinByeFirst.setAdapter(spinNameAdapter);

                        // The round choices depend on the new participantDir, so they are reloaded
                        // after every pairs change.
                        loadRoundSpinner();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }
    // Spinner Round
    public void loadRoundSpinner(){

        // Each child key of movechoose/<participantDir> is offered as a round count. The values
        // beneath those keys are not read here.
        databaseReference.child("movechoose").child(participantDir)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        List<String> labels = new ArrayList<>();

                        for (DataSnapshot child:dataSnapshot.getChildren()){//inner Child Value not display
                            labels.add(child.getKey());
                        }
                        // With no movements stored for this pair count, the round spinner keeps
                        // its previous adapter, or stays empty on first load. The movement spinner
                        // is then never filled, and Start and Show report "No movement available".
                        if (labels.size() == 0) return;

                        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(PairStartTournamentActivity.this,
                                android.R.layout.simple_spinner_item, labels);
                        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinRound.setAdapter(spinAdapter);
                        // setOnItemSelectedListener replaces any listener set earlier, so
                        // repeating this on each reload does not stack listeners. onEditTextChange
                        // guards itself with textWatchersAdded.
                        spinnerSetting();
                        onEditTextChange();
                        loadMovementSpinner();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }

    public void loadMovementSpinner(){
        // This needs an adapter already set on spinRound, which loadRoundSpinner provides before
        // calling here.
        String roundInString = spinRound.getSelectedItem().toString();
        // Each child key under movechoose/<participantDir>/<round> names a movement, and that name
        // is the key later read under movements/.
        databaseReference.child("movechoose").child(participantDir).child(roundInString)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        List<String> alMovements = new ArrayList<>();
                        for (DataSnapshot child:dataSnapshot.getChildren()){
                            alMovements.add(child.getKey());
                        }
                        ArrayAdapter<String> spinAdapter = new ArrayAdapter<>(PairStartTournamentActivity.this,
                                android.R.layout.simple_spinner_item, alMovements);
                        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinMovement.setAdapter(spinAdapter);
                        // Recomputed here because the selected movement may have changed with the
                        // new adapter.
                        boardMustPrepared();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Recomputes the boards-to-prepare label from the chosen movement's "sets" and "round" values.
     * It does nothing if no movement is selected or either value is missing.
     */
    public void boardMustPrepared(){
        if (spinMovement.getSelectedItem() == null) return;
        moveName = spinMovement.getSelectedItem().toString();

        databaseReference.child("movements").child(moveName)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // Both values are stored as strings and parsed below. sets is the number
                        // of board sets the movement rotates through, and round is its round
                        // count.
                        String sets = dataSnapshot.child("sets").getValue(String.class);
                        String rounds = dataSnapshot.child("round").getValue(String.class);

                        if (sets == null || rounds == null) return;
                        int roundSet = Integer.parseInt(sets);
                        int roundAll = Integer.parseInt(rounds);

                        // When there are fewer sets than rounds, extra copies are needed. For
                        // example, sets = 4 and round = 7 give 7/4 + 1 = 2 copies, while sets = 7
                        // and round = 7 give 1.
                        int setA = roundSet >= roundAll ? 1 : roundAll/roundSet + 1;

                        if (!etPer.getText().toString().equals("") && !etLowest.getText().toString().equals(""))
                        {
                            // The last board is sets × boards-per-round + lowest - 1. For example,
                            // 4 sets, 2 boards per round and lowest board 1 give "Board 1 - 8 x 2
                            // sets".
                            String prepared = "Board " + etLowest.getText() + " - " +
                                    (roundSet*Integer.parseInt(etPer.getText().toString()) +
                                            Integer.parseInt(etLowest.getText().toString()) - 1)
                                    + " x " + setA + " sets";

                            tvPrepared.setText(prepared);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
    }
    //start tournament
    public void startTournament(){
        // This check applies only in movement mode, because the round spinner is hidden in Swiss
        // mode.
        if (spinMovement.isShown() && spinRound.getSelectedItem() == null){
            Toast.makeText(this, "No movement available", Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Starting Tournament");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Stays null if no scoring button is checked. The VP-only branch below tests for null
        // before comparing.
        String scoring = null;
        switch (radioGroup.getCheckedRadioButtonId()){
            case R.id.rdBtnIMP:
                scoring = "IMPs";
                break;
            case R.id.rdBtnMP:
                scoring = "Matchpoints";
                break;
            case R.id.rdBtnVP:
                scoring = "VPs";
                break;
        }

        //ByeFirst pair
        Pair pairBye = null;
        // A chosen bye pair is only possible in Swiss mode with an odd pair count, the only case
        // in which showSwissView shows this spinner. The pair is taken out before shuffling so it
        // can be numbered last.
        if (spinByeFirst.isShown() && spinByeFirst.getSelectedItemPosition() != 0){
            pairBye = pairList.get(spinByeFirst.getSelectedItemPosition() - 1);
            pairList.remove(spinByeFirst.getSelectedItemPosition() - 1);
        }

        //shuffle pair
        Collections.shuffle(pairList);

        //add pair num to pairList & add pairNum & pairId to fireBase (/pairs & /pairNum)
        Map<String, Object> map = new HashMap<>();
        // Pair numbers start at 1. Each pair is written both ways: pairNum under the pair, and
        // pair id under pairNum/<tourId>/<number>.
        int n = 0;
        for (Pair p:pairList){
            n++;
            p.setPairNum(n);
            map.put("/pairs/" + tourId + "/" + p.getPairId() + "/pairNum", p.getPairNum());
            map.put("/pairNum/" + tourId + "/" + p.getPairNum(), p.getPairId());
        }

        if (pairBye != null){//bye wanted by user
            // The chosen bye pair always gets the highest number, one past the shuffled pairs.
            pairBye.setPairNum(n + 1);
            pairList.add(pairBye);
            map.put("/pairs/" + tourId + "/" + pairBye.getPairId() + "/pairNum", pairBye.getPairNum());
            map.put("/pairNum/" + tourId + "/" + pairBye.getPairNum(), pairBye.getPairId());
        }

        // With an odd count, the number after the last pair maps to "bye". For example, 5 pairs
        // are numbered 1 to 5 and pairNum/<tourId>/6 is "bye".
        if (pairList.size()%2 == 1){//bye if odd participant in pairNum
            map.put("/pairNum/" + tourId + "/" + (pairList.size() + 1), "bye");
        }

        //add movement, scoring, boardPer, lowestBoard, status, maxRound, currentRound, showMP, showRank
        //to fireBase (/tournaments)
        map.put("/tournaments/" + tourId + "/movement",
                spinMovement.isShown() ? moveName : "swiss_" + tourId);
        map.put("/tournaments/" + tourId + "/scoring", scoring);
        map.put("/tournaments/" + tourId + "/boardPer", etPer.getText().toString().trim());
        // In Swiss mode null is written, which removes any stored lowestBoard value in the
        // Firebase multi-path update.
        map.put("/tournaments/" + tourId + "/lowestBoard", spinMovement.isShown() ?
                Long.parseLong(etLowest.getText().toString().trim()) : null);
        map.put("/tournaments/" + tourId + "/status", "Round 1");
        // In movement mode the selected round count is written. In Swiss mode the typed round
        // count is written, which onClick has already checked is not blank.
        map.put("/tournaments/" + tourId + "/maxRound", spinMovement.isShown() ? spinRound.getSelectedItem().toString() :
                etRound.getText().toString());
        map.put("/tournaments/" + tourId + "/currentRound", "1");
        map.put("/tournaments/" + tourId + "/showMP", true);
        map.put("/tournaments/" + tourId + "/showRank", true);
        //drop amount
        map.put("/tournaments/" + tourId + "/dropAmount", spinDrop.getSelectedItemPosition());

        //pair who sit out if odd participants and scoring VP
        if (!spinMovement.isShown() && scoring != null &&
                scoring.equals("VPs")){
            if (pairList.size()%2 == 1){
                // With VP scoring and an odd count, the pair sitting out round 1 gets 0 IMPs for
                // and against and 12.0 VPs. That pair is the chosen bye pair, or otherwise the
                // last in the list, which holds the highest number.
                map.put("/swissPairScores/" + tourId + "/" + (pairBye != null ?
                                pairBye.getPairId() : pairList.get(pairList.size()-1).getPairId()) +
                                "/1/impWe",0);
                map.put("/swissPairScores/" + tourId + "/" + (pairBye != null ?
                                pairBye.getPairId() : pairList.get(pairList.size()-1).getPairId()) +
                                "/1/impThey",0);
                map.put("/swissPairScores/" + tourId + "/" + (pairBye != null ?
                                pairBye.getPairId() : pairList.get(pairList.size()-1).getPairId()) +
                                "/1/vp",12.0);
            }
        }

        // Swiss mode builds its round-1 tables from the pairing result. Movement mode copies them
        // from the stored movement, which needs another read before writing.
        if (!spinMovement.isShown()){
            writeSwissPairing(map);
        }else{
            writeToTable(map);
        }

    }

    public void writeSwissPairing(Map<String, Object> map){
        // All tables in the Swiss first round play the same boards, from lowest to lowest + per -
        // 1. For example, lowest 1 and per 3 give "1,2,3", and per 1 gives "1".
        int startBoard = Integer.parseInt(etLowest.getText().toString());
        int lastBoard = Integer.parseInt(etPer.getText().toString()) +
                Integer.parseInt(etLowest.getText().toString()) - 1;
        StringBuilder boards = new StringBuilder();
        for (int i=startBoard; i<lastBoard; i++){
            boards.append(i).append(",");
        }
        boards.append(lastBoard);

        moveName = "swiss_" + tourId;
        // The value read here is not kept. maxRound was already put in the map by startTournament.
        etRound.getText().toString();

        // Sorting by pair number puts the list back in numbering order, so the ids handed to
        // SwissPairing run from 1 upward, with any bye pair last.
        Collections.sort(pairList, (pair, t1) -> Long.compare(pair.getPairNum(), t1.getPairNum()));

        List<String> pairNumList = new ArrayList<>();
        for (Pair pair:pairList){
            pairNumList.add(String.valueOf(pair.getPairNum()));
        }

        SwissPairing swissPairing = new SwissPairing(pairNumList);
        List<SwissMatch> matchList = swissPairing.pair().getMatchList();

        // Tables are numbered from 1 in the order of the match list. Each match is written both as
        // round 1 of the generated movement and as a live table entry.
        int table = 1;
        for (SwissMatch match:matchList){
            // Team1 is stored as US and Team2 as TB, in both the movement and the table node.
            map.put("/movements/" + moveName + "/" + 1 + "/" + table + "/US", match.getTeam1());
            map.put("/movements/" + moveName + "/" + 1 + "/" + table + "/TB", match.getTeam2());
            map.put("/movements/" + moveName + "/" + 1 + "/" + table + "/set", boards.toString());

            map.put("/table/" + tourId + "/" + table + "/US", match.getTeam1());
            map.put("/table/" + tourId + "/" + table + "/TB", match.getTeam2());
            map.put("/table/" + tourId + "/" + table + "/round", "1");
            map.put("/table/" + tourId + "/" + table + "/board", boards.toString());
            map.put("/table/" + tourId + "/" + table + "/status", "running");
            table++;
        }

        // The whole map, covering pairs, numbers, tournament settings, scores and tables, goes in
        // one updateChildren call. On success the screen closes; on failure a toast appears and
        // the user stays on this screen.
        databaseReference.updateChildren(map)
                .addOnCompleteListener(task -> {
                    progressDialog.dismiss();
                    if (task.isSuccessful()){
                        finish();
                    }else{
                        Toast.makeText(PairStartTournamentActivity.this,
                                "Starting Tournament Failed",
                                Toast.LENGTH_SHORT).show();
                    }
                });

    }

    //add table passing to fireBase (/table)
    public void writeToTable(Map<String, Object> map){

        // This reads round 1 of the selected movement. Each child key is a table number and its
        // value maps onto Table.
        databaseReference.child("movements").child(moveName)
                .child("1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                for (DataSnapshot child:dataSnapshot.getChildren()){

                    Table table = child.getValue(Table.class);

                    // A table's boards are the set-th block of per boards, counted from the lowest
                    // board. For example, set 2, per 3 and lowest 1 give start 2×3 - 3 + 1 = 4 and
                    // last 2×3 + 1 - 1 = 6, so "4,5,6".
                    int startBoard = Integer.parseInt(table.getSet()) *
                            Integer.parseInt(etPer.getText().toString()) -
                            Integer.parseInt(etPer.getText().toString()) +
                            Integer.parseInt(etLowest.getText().toString());

                    int lastBoard = Integer.parseInt(table.getSet()) *
                            Integer.parseInt(etPer.getText().toString()) +
                            Integer.parseInt(etLowest.getText().toString()) - 1;

                    StringBuilder boards = new StringBuilder();
                    for (int i=startBoard; i<lastBoard; i++){
                        boards.append(i).append(",");
                    }
                    boards.append(lastBoard);


                    // The table number from the movement is reused as the key under
                    // table/<tourId>. The next-round positions nextUS and nextTB are copied along
                    // with the current ones.
                    map.put("/table/" + tourId + "/" + child.getKey() + "/US", table.getUS());
                    map.put("/table/" + tourId + "/" + child.getKey() + "/TB", table.getTB());
                    map.put("/table/" + tourId + "/" + child.getKey() + "/round", "1");
                    map.put("/table/" + tourId + "/" + child.getKey() + "/nextUS", table.getNextUS());
                    map.put("/table/" + tourId + "/" + child.getKey() + "/nextTB", table.getNextTB());
                    map.put("/table/" + tourId + "/" + child.getKey() + "/board", boards.toString());
                    map.put("/table/" + tourId + "/" + child.getKey() + "/status", "running");
                }

                //writing data to fireBase
                databaseReference.updateChildren(map)
                        .addOnCompleteListener(task -> {
                            progressDialog.dismiss();
                            if (task.isSuccessful()){
                                finish();
                            }else{
                                Toast.makeText(PairStartTournamentActivity.this,
                                        "Starting Tournament Failed",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed read still dismisses the dialog, which was created as non-cancelable
                // and would otherwise stay on screen.
                progressDialog.dismiss();
                Toast.makeText(PairStartTournamentActivity.this,
                        "Starting Tournament Failed",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onClick(View view) {

        if (view == btnPerMin){
            int a = readNumber(etPer);
            // Decrements stop at 1, so boards per round, lowest board and round count never go
            // below 1 through these buttons. A typed value is not limited this way.
            if (a > 1){
                a -= 1;
                etPer.setText(String.valueOf(a));
                boardMustPrepared();
            }
        }else if (view == btnPerPlus){
            int a = readNumber(etPer);
            a += 1;
            etPer.setText(String.valueOf(a));
            boardMustPrepared();
        }else if (view == btnLowMin){
            int a = readNumber(etLowest);
            if (a > 1){
                a -= 1;
                etLowest.setText(String.valueOf(a));
                boardMustPrepared();
            }
        }else if (view == btnLowPlus){
            int a = readNumber(etLowest);
            a += 1;
            etLowest.setText(String.valueOf(a));
            boardMustPrepared();
        }else if (view == btnRoundMin){
            int a = readNumber(etRound);
            if (a > 1){
                a -= 1;
                etRound.setText(String.valueOf(a));
                boardMustPrepared();
            }
        }else if (view == btnRoundPlus){
            int a = readNumber(etRound);
            // The round count is capped at participantDir - 1. For example, 7 pairs give "8",
            // which allows at most 7 rounds. Until the pairs have loaded, participantDir is null
            // and the button does nothing.
            if (participantDir != null && a < Integer.parseInt(participantDir)-1){
                a += 1;
                etRound.setText(String.valueOf(a));
                boardMustPrepared();
            }
        }else if (view == btnMovement){
            showMovementView();
        }else if (view == btnSwiss){
            showSwissView();
        }else if (view == btnShow){
            // PairMovementActivity gets the same values startTournament would use, with round 1 as
            // the current round.
            if (spinMovement.getSelectedItem() == null || spinRound.getSelectedItem() == null){
                Toast.makeText(this, "No movement available", Toast.LENGTH_SHORT).show();
                return;
            }
            if (etPer.getText().toString().trim().isEmpty() || etLowest.getText().toString().trim().isEmpty()){
                Toast.makeText(this, "Enter the board numbers", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(PairStartTournamentActivity.this, PairMovementActivity.class);
            intent.putExtra("ID", tourId);
            intent.putExtra("MOVEMENT", spinMovement.getSelectedItem().toString());
            intent.putExtra("LOW", Long.parseLong(etLowest.getText().toString()));
            intent.putExtra("BOARD", etPer.getText().toString());
            intent.putExtra("CURRENT_ROUND", "1");
            intent.putExtra("MAX_ROUND", spinRound.getSelectedItem().toString());
            startActivity(intent);
        }else if (view == btnStart){
            // These checks must pass before startTournament, which parses both board fields
            // without checking them.
            if (etPer.getText().toString().trim().isEmpty() || etLowest.getText().toString().trim().isEmpty()){
                Toast.makeText(this, "Enter the board numbers", Toast.LENGTH_SHORT).show();
                return;
            }
            // Swiss mode stores the typed round count as maxRound, which later screens parse.
            if (!spinMovement.isShown() && etRound.getText().toString().trim().isEmpty()){
                Toast.makeText(this, "Enter the number of rounds", Toast.LENGTH_SHORT).show();
                return;
            }
            startTournament();
        }

    }

    // A cleared field counts as 0, so the plus and minus buttons step from there.
    private int readNumber(EditText editText){
        // Blank text gives 0, so for example pressing plus on a cleared field shows 1.
        String text = editText.getText().toString().trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private void showMovementView(){
        btnMovement.setTypeface(null, Typeface.BOLD);
        rdBtnVP.setVisibility(View.GONE);
        // VP scoring is only offered in Swiss mode. If it was checked, this switches to
        // Matchpoints and hides the drop controls, so movement mode never starts with VP.
        if (radioGroup.getCheckedRadioButtonId() == R.id.rdBtnVP){
            radioGroup.check(R.id.rdBtnMP);
            lineDrop.setVisibility(View.GONE);
            tvDrop.setVisibility(View.GONE);
            spinDrop.setVisibility(View.GONE);
        }

        btnSwiss.setTypeface(null, Typeface.NORMAL);
        btnRoundPlus.setVisibility(View.GONE);
        btnRoundMin.setVisibility(View.GONE);
        etRound.setVisibility(View.GONE);
        spinRound.setVisibility(View.VISIBLE);

        tvMovement.setVisibility(View.VISIBLE);
        spinMovement.setVisibility(View.VISIBLE);
        tvPrepared.setVisibility(View.VISIBLE);
        btnShow.setVisibility(View.VISIBLE);
        line3.setVisibility(View.VISIBLE);
        line4.setVisibility(View.VISIBLE);

        // A chosen bye is not offered in movement mode, so startTournament never removes a bye
        // pair there.
        tvByeFirst.setVisibility(View.GONE);
        spinByeFirst.setVisibility(View.GONE);
        line5.setVisibility(View.GONE);

        btnSwiss.setTextColor(getResources().getColor(R.color.grey_300));
        btnMovement.setTextColor(Color.WHITE);
    }
    private void showSwissView(){
        btnSwiss.setTypeface(null, Typeface.BOLD);
        rdBtnVP.setVisibility(View.VISIBLE);

        btnMovement.setTypeface(null, Typeface.NORMAL);
        btnRoundPlus.setVisibility(View.VISIBLE);
        btnRoundMin.setVisibility(View.VISIBLE);
        etRound.setVisibility(View.VISIBLE);
        // Hiding the movement spinner is what switches startTournament, onClick and
        // writeSwissPairing into Swiss behaviour, because they all test isShown.
        spinRound.setVisibility(View.GONE);

        tvMovement.setVisibility(View.GONE);
        spinMovement.setVisibility(View.GONE);
        tvPrepared.setVisibility(View.GONE);
        btnShow.setVisibility(View.GONE);

        line4.setVisibility(View.GONE);

        // The bye picker appears only when the loaded pair count is odd. The visibility is set
        // when this tab is chosen and is not updated when the pairs change later.
        if (!pairList.isEmpty()){
            if (pairList.size() % 2 == 1){
                tvByeFirst.setVisibility(View.VISIBLE);
                spinByeFirst.setVisibility(View.VISIBLE);
                line3.setVisibility(View.VISIBLE);
                line5.setVisibility(View.VISIBLE);
            }else{
                tvByeFirst.setVisibility(View.GONE);
                spinByeFirst.setVisibility(View.GONE);
                line3.setVisibility(View.GONE);
                line5.setVisibility(View.GONE);
            }
        }else{
            tvByeFirst.setVisibility(View.GONE);
            spinByeFirst.setVisibility(View.GONE);
            line3.setVisibility(View.GONE);
            line5.setVisibility(View.GONE);
        }
        btnMovement.setTextColor(getResources().getColor(R.color.grey_300));
        btnSwiss.setTextColor(Color.WHITE);
    }

    private void spinnerSetting(){
        spinRound.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A new round count changes which movements are available, so the movement list is
                // reloaded.
                loadMovementSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinMovement.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // A different movement changes the sets and round values used in the preparation
                // label.
                boardMustPrepared();
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

            }
        });
    }

    private void onEditTextChange(){
        if (textWatchersAdded) return;
        textWatchersAdded = true;
        etLowest.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on every edit. boardMustPrepared then rereads the movement and shows the
                // label only when both board fields hold text.
                boardMustPrepared();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etPer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                boardMustPrepared();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the live listener so pairs changes stop updating this closed screen.
        if (pairsListener != null) {
            databaseReference.child("pairs").child(tourId).removeEventListener(pairsListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, closes the screen like Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
