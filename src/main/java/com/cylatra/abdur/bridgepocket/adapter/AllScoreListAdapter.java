/*
 * Binds each Score of one round to a row showing the contract, both pair numbers, the signed
 * score, pair names fetched from the pairs node and per-scoring points; tapping a row toggles two
 * extra views. The tournament id, the viewer's pair id, the movement, the scoring, the points flag
 * and the drop amount are all read from the host activity's intent when the adapter is built. For
 * the director, a long press opens a dialog that can reopen contract entry, save new pair numbers
 * through loadUsId and then loadTbId, or delete the board's records with one multi-path update.
 * Both save and delete finish by handing the progress dialog to the board calculator for the
 * scoring mode.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.InputContractActivity;
import com.cylatra.abdur.bridgepocket.PairDirectorActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.CalculatorIMP;
import com.cylatra.abdur.bridgepocket.object.CalculatorMP;
import com.cylatra.abdur.bridgepocket.object.CalculatorVP;
import com.cylatra.abdur.bridgepocket.object.Score;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows every score of one round. Only the director gets a long-press dialog to edit or delete a
 * score. The shared score field is reassigned on every bind and when an edit is saved. The async
 * lookups in loadUsId and loadTbId keep the score that was assigned when each lookup started.
 */
public class AllScoreListAdapter extends RecyclerView.Adapter<AllScoreListAdapter.ViewHolder> {
    private List<Score> scoreList;
    private Context context;
    /**
     * loadUsId reads this field at the moment it is called, so the save handler sets it right
     * before starting the lookup chain.
     */
    private Score score;
    private String round;
    private DatabaseReference databaseReference;
    /**
     * A new dialog is created for each save or delete. The lookup callbacks dismiss whichever one
     * the field holds when they run.
     */
    private ProgressDialog progressDialog;
    /**
     * oldUsId and oldTbId hold the pair ids a score had before an edit. They are captured inside
     * the lookup callbacks so the records under those ids can be cleared after the ids are
     * replaced.
     */
    private String oldUsId,oldTbId,tourId;
    private String pairId, movement, scoring;
    /**
     * Defaults to true when the extra is absent, so non-director viewers see points unless the
     * caller turns them off.
     */
    private boolean showMP;
    /**
     * Only the VP calculator receives this value; it is 0 when the extra is missing.
     */
    private long dropAmount;

    public AllScoreListAdapter(Context context, List<Score> scoreList, String round) {
        this.context = context;
        this.scoreList = scoreList;
        this.round = round;
        // The context must be an Activity, otherwise the cast throws ClassCastException. PAIR_ID,
        // MOVEMENT and SCORING must be present, because later code calls methods on them directly.
        Activity activity = (Activity) context;
        tourId = activity.getIntent().getStringExtra("ID");
        pairId = activity.getIntent().getStringExtra("PAIR_ID");
        movement = activity.getIntent().getStringExtra("MOVEMENT");
        scoring = activity.getIntent().getStringExtra("SCORING");
        showMP = activity.getIntent().getBooleanExtra("SHOW_MP",true);
        dropAmount = activity.getIntent().getLongExtra("DROP_AMOUNT",0);

        // Root reference; every path read or written below is built from it.
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_all_score,parent,false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int i) {
        score = scoreList.get(i);

        holder.tvContract.setText(score.getContract());
        holder.tvUsNum.setText(score.getUsNum());
        holder.tvUs.setText(score.getUsNum());
        holder.tvTbNum.setText(score.getTbNum());
        holder.tvTb.setText(score.getTbNum());
        // A stored score that starts with a minus keeps its sign, and any other gets a plus, so
        // "420" shows as "+420" and "-50" stays "-50".
        if(score.getScore()!=null)
            holder.tvScore.setText(score.getScore().charAt(0)=='-'? score.getScore() : "+"+score.getScore());
        else
            holder.tvScore.setText("");

        // Names arrive asynchronously into this holder's views. A reply for a pair the holder no
        // longer shows is ignored.
        if(score.getUsId()!=null) {
            loadPairName(score.getUsId(), holder.tvUsName1, holder.tvUsName2);
        }else{
            // Clearing the tag makes any reply still pending for the holder's previous pair fail
            // the tag check in loadPairName. Blanking the text stops a recycled row from showing
            // the old names.
            holder.tvUsName1.setTag(null);
            holder.tvUsName1.setText("");
            holder.tvUsName2.setText("");
        }
        if(score.getTbId()!=null) {
            loadPairName(score.getTbId(), holder.tvTbName1, holder.tvTbName2);
        }else{
            holder.tvTbName1.setTag(null);
            holder.tvTbName1.setText("");
            holder.tvTbName2.setText("");
        }


        // The director always sees points, whatever SHOW_MP says; other viewers see them only when
        // SHOW_MP is true.
        if(pairId.equals(PairDirectorActivity.KEY_DIRECTOR) || showMP) {
            // For IMPs the other side shows the negation with two decimals, so 3.5 shows as "3.50"
            // against "-3.50".
            if (scoring.equals("IMPs")) {
                float us = score.getIMP();
                float tb = us * -1;
                holder.tvMpUs.setText(String.format("%.2f", score.getIMP()));
                holder.tvMpTb.setText(String.format("%.2f", tb));
            } else if (scoring.equals("Matchpoints")) {
                String us = String.valueOf(score.getMP());
                String tb = String.valueOf(score.getMaxMP() - score.getMP());
                holder.tvMpUs.setText(us);
                holder.tvMpTb.setText(tb);
            } else if (scoring.equals("VPs")) {
                int us = (int) score.getIMP();
                int tb = us * -1;
                holder.tvMpUs.setText(String.format("%d", (int) score.getIMP()));
                holder.tvMpTb.setText(String.format("%d", tb));
            }else if (scoring.equals("Butler")) {
                int us = (int) score.getIMP();
                int tb = us * -1;
                holder.tvMpUs.setText(String.format("%d", (int) score.getIMP()));
                holder.tvMpTb.setText(String.format("%d", tb));
            }
        }else{
            holder.tvMpUs.setText("");
            holder.tvMpTb.setText("");
        }

        // A row where the viewer's pair sits on either side gets a grey badge; all other rows get
        // the primary color.
        if(pairId.equals(score.getTbId()) || pairId.equals(score.getUsId())){
            holder.tvUs.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_1000)));
        }else{
            holder.tvUs.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorPrimary)));
        }

        // Every bind starts the row collapsed. The tap listener then shows or hides both views
        // together, depending on whether vUs is currently shown.
        holder.vUs.setVisibility(View.GONE);
        holder.vTb.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(v -> {
            if(holder.vUs.isShown()) {
                holder.vUs.setVisibility(View.GONE);
                holder.vTb.setVisibility(View.GONE);
            }else{
                holder.vUs.setVisibility(View.VISIBLE);
                holder.vTb.setVisibility(View.VISIBLE);

            }
        });

        // Only director viewers get the edit, save and delete dialog.
        if(pairId.equals(PairDirectorActivity.KEY_DIRECTOR)) {
            // i is captured at bind time, so the score is fetched again here. The dialog keeps it
            // in its own variable, because any rebind moves the shared field to another row.
            holder.itemView.setOnLongClickListener(v -> {
                Score score = scoreList.get(i);
                AlertDialog builder = new AlertDialog.Builder(context).create();
                View view = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_edit_contract, null);

                EditText etNs = view.findViewById(R.id.etNs);
                EditText etEw = view.findViewById(R.id.etEw);
                TextView tvContract = view.findViewById(R.id.tvContract);
                ImageView imgEdit = view.findViewById(R.id.imgEdit);
                Button btnSave = view.findViewById(R.id.btnSave);
                Button btnDelete = view.findViewById(R.id.btnDelete);

                etNs.setText(score.getUsNum());
                etEw.setText(score.getTbNum());
                tvContract.setText(score.getContract());

                // Both the contract text and the edit icon copy the typed numbers into the score
                // before opening contract entry, so the new numbers reach the next screen as
                // intent extras. This changes the Score object held in the list.
                tvContract.setOnClickListener(v1 -> {
                    score.setUsNum(etNs.getText().toString());
                    score.setTbNum(etEw.getText().toString());
                    startActivityInput(score, builder);
                });

                imgEdit.setOnClickListener(v1 -> {
                    score.setUsNum(etNs.getText().toString());
                    score.setTbNum(etEw.getText().toString());
                    startActivityInput(score, builder);
                });

                // If both typed numbers match the score, the progress dialog just closes.
                // Otherwise the numbers are written into the score and the lookup chain starts.
                // The edit dialog closes right away in both cases, without waiting for the chain.
                btnSave.setOnClickListener(v1 -> {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Saving..");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    if (etNs.getText().toString().equals(score.getUsNum()) && etEw.getText().toString().equals(score.getTbNum())) {
                        progressDialog.dismiss();
                    }else {
                        score.setUsNum(etNs.getText().toString());
                        score.setTbNum(etEw.getText().toString());
                        // loadUsId takes its input from the shared field, not from a parameter, so
                        // the field must point at this score before the call.
                        AllScoreListAdapter.this.score = score;
                        loadUsId();
                    }
                    builder.dismiss();
                });

                btnDelete.setOnClickListener(v1 -> {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Deleting..");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Swiss movements keep boards under their round
                    String board;
                    // For example, board 5 in round 2 becomes "2/5" in a Swiss movement and stays
                    // "5" otherwise.
                    if (!movement.contains("swiss_")) {
                        board = score.getBoard();
                    } else {
                        board = round + "/" + score.getBoard();
                    }

                    // A null value in updateChildren deletes that path, and all the paths go in
                    // one write. The write removes both pairs' played, MPs, maxMPs, IMPs and
                    // pairBoards entries for this board. The score itself is stored only under the
                    // us pair id, so a single path removes it.
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put("/pairs/" + tourId + "/" + score.getUsId() + "/played/" + board, null);
                    dataMap.put("/pairs/" + tourId + "/" + score.getTbId() + "/played/" + board, null);

                    dataMap.put("/scores/" + tourId + "/" + board + "/" + score.getUsId(), null);

                    dataMap.put("/pairs/" + tourId + "/" + score.getUsId() + "/MPs/" + board, null);
                    dataMap.put("/pairs/" + tourId + "/" + score.getTbId() + "/MPs/" + board, null);

                    dataMap.put("/pairs/" + tourId + "/" + score.getUsId() + "/maxMPs/" + board, null);
                    dataMap.put("/pairs/" + tourId + "/" + score.getTbId() + "/maxMPs/" + board, null);

                    dataMap.put("/pairs/" + tourId + "/" + score.getUsId() + "/IMPs/" + board, null);
                    dataMap.put("/pairs/" + tourId + "/" + score.getTbId() + "/IMPs/" + board, null);

                    // Swiss VP round totals of both pairs are rebuilt below from their remaining
                    // boards; a round left without boards keeps no total.
                    if (scoring.equals("VPs") && movement.contains("swiss_")) {
                        dataMap.put("/swissPairScores/" + tourId + "/" + score.getUsId() + "/" + round, null);
                        dataMap.put("/swissPairScores/" + tourId + "/" + score.getTbId() + "/" + round, null);
                    }

                    dataMap.put("/pairBoards/" + tourId + "/" + score.getUsId() + "/" + board, null);
                    dataMap.put("/pairBoards/" + tourId + "/" + score.getTbId() + "/" + board, null);

                    databaseReference.updateChildren(dataMap)
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    // The calculators receive the plain board number together with
                                    // the movement and round, not the Swiss path built above.
                                    switch (scoring){
                                        case "Matchpoints" :
                                            new CalculatorMP(tourId).calculateBoard(movement, round, score.getBoard(), context, progressDialog);
                                            break;
                                        case "IMPs" :
                                            new CalculatorIMP(tourId).calculateBoard(movement, round, score.getBoard(), context, progressDialog);
                                            break;
                                        case "VPs" :
                                            new CalculatorVP(tourId).calculateBoard(movement, round, score.getBoard(), dropAmount, context, progressDialog);
                                            // The deleted pairs are no longer among this board's
                                            // scores, so the board calculation skips them.
                                            if (movement.contains("swiss_")) {
                                                new CalculatorVP(tourId).calculatePairSwiss(context, score.getUsId());
                                                new CalculatorVP(tourId).calculatePairSwiss(context, score.getTbId());
                                            }
                                            break;
                                    }

                                } else {
                                    // On failure the progress dialog is closed here. The edit
                                    // dialog is closed on both outcomes by the line after this
                                    // branch.
                                    Toast.makeText(context, "Delete Score Failed", Toast.LENGTH_SHORT).show();
                                    progressDialog.dismiss();
                                }
                                builder.dismiss();
                            });
                });


                builder.setView(view);
                builder.show();
                // Returning false reports the long press as not consumed.
                return false;
            });
        }
    }

    /**
     * Tags name1 with the requested pair id and reads that pair once. The reply fills in the names
     * only if the tag still matches and both name fields exist, so a row that was rebound or
     * cleared in the meantime keeps its own text. The pairId parameter shadows the viewer's pairId
     * field, and the tag check uses the parameter. Read errors are ignored.
     */
    public void loadPairName(String pairId, TextView name1, TextView name2) {
        name1.setTag(pairId);
        databaseReference.child("pairs").child(tourId).child(pairId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (pairId.equals(name1.getTag()) && dataSnapshot.child("name1").getValue() != null && dataSnapshot.child("name2").getValue() != null) {
                    name1.setText(dataSnapshot.child("name1").getValue(String.class));
                    name2.setText(dataSnapshot.child("name2").getValue(String.class));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    public void startActivityInput(Score score, AlertDialog builder) {
        // getIntent returns the host activity's own intent, and setClass retargets that same
        // object. The ID, PAIR_ID, SCORING and other extras already on it therefore travel along
        // with the board and pair details added below.
        Intent intent = ((Activity) context).getIntent().setClass(context, InputContractActivity.class);
        intent.putExtra("ROUND", round);
        intent.putExtra("BOARD", score.getBoard());
        intent.putExtra("US_ID", score.getUsId());
        intent.putExtra("US_NUM", score.getUsNum());
        intent.putExtra("TB_ID", score.getTbId());
        intent.putExtra("TB_NUM", score.getTbNum());
        context.startActivity(intent);
        builder.dismiss();
    }

    /**
     * First step of a save: looks up the pair id registered in pairNum under the typed us number.
     * The current id is always saved as oldUsId. If the number is found, the new id is set on the
     * score and loadTbId continues the chain. If it is not found, the chain stops and the progress
     * dialog closes, and the new numbers exist only in the in-memory score.
     */
    public void loadUsId() {
        final Score score = this.score;
        databaseReference.child("pairNum").child(tourId).child(score.getUsNum()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                oldUsId = score.getUsId();
                if (dataSnapshot.getValue() != null) {
                    score.setUsId(dataSnapshot.getValue().toString());
                    // The field is set again because loadTbId reads it, and a rebind may have
                    // moved it to another row since this lookup began.
                    AllScoreListAdapter.this.score = score;
                    loadTbId();
                } else {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Second step of a save: resolves the typed ew number the same way. It then clears every
     * record the board had under the old ids, stores the score under the new us id and reruns the
     * board calculation. An unknown number stops here and only closes the progress dialog.
     */
    public void loadTbId() {
        final Score score = this.score;
        databaseReference.child("pairNum").child(tourId).child(score.getTbNum()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                oldTbId = score.getTbId();

                if (dataSnapshot.getValue() == null) {
                    progressDialog.dismiss();
                    return;
                }

                score.setTbId(dataSnapshot.getValue().toString());

                String board;
                if (!movement.contains("swiss_")) {
                    board = score.getBoard();
                } else {
                    board = round+"/"+score.getBoard();
                }

                // These removeValue calls and the multi-path update below overlap on most paths.
                // Only these calls clear the VPs entries, and only the update clears the
                // pairBoards entries.
                databaseReference.child("pairs").child(tourId).child(oldUsId).child("played").child(board).removeValue();
                databaseReference.child("pairs").child(tourId).child(oldTbId).child("played").child(board).removeValue();

                // When the us id is unchanged, this path is the same one the score is written to a
                // few lines below.
                databaseReference.child("scores").child(tourId).child(board).child(oldUsId).removeValue();

                databaseReference.child("pairs").child(tourId).child(oldUsId).child("MPs").child(board).removeValue();
                databaseReference.child("pairs").child(tourId).child(oldTbId).child("MPs").child(board).removeValue();

                databaseReference.child("pairs").child(tourId).child(oldUsId).child("maxMPs").child(board).removeValue();
                databaseReference.child("pairs").child(tourId).child(oldTbId).child("maxMPs").child(board).removeValue();

                databaseReference.child("pairs").child(tourId).child(oldUsId).child("IMPs").child(board).removeValue();
                databaseReference.child("pairs").child(tourId).child(oldTbId).child("IMPs").child(board).removeValue();

                databaseReference.child("pairs").child(tourId).child(oldUsId).child("VPs").child(board).removeValue();
                databaseReference.child("pairs").child(tourId).child(oldTbId).child("VPs").child(board).removeValue();

                // The score is keyed by its new us id, the only key a board's score is stored
                // under.
                databaseReference.child("scores").child(tourId).child(board).child(score.getUsId()).setValue(score);
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("/pairs/" + tourId + "/" + oldUsId + "/played/" + board, null);
                dataMap.put("/pairs/" + tourId + "/" + oldTbId + "/played/" + board, null);
                dataMap.put("/pairs/" + tourId + "/" + oldUsId + "/MPs/" + board, null);
                dataMap.put("/pairs/" + tourId + "/" + oldTbId + "/MPs/" + board, null);
                dataMap.put("/pairs/" + tourId + "/" + oldUsId + "/maxMPs/" + board, null);
                dataMap.put("/pairs/" + tourId + "/" + oldTbId + "/maxMPs/" + board, null);
                dataMap.put("/pairs/" + tourId + "/" + oldUsId + "/IMPs/" + board, null);
                dataMap.put("/pairs/" + tourId + "/" + oldTbId + "/IMPs/" + board, null);
                dataMap.put("/pairBoards/" + tourId + "/" + oldUsId + "/" + board, null);
                dataMap.put("/pairBoards/" + tourId + "/" + oldTbId + "/" + board, null);
                // On success the calculator for the scoring mode reruns this board. For VPs only
                // the board is recalculated on this path; calculatePairSwiss is not called.
                databaseReference.updateChildren(dataMap).addOnCompleteListener(task1 -> {
                    if (task1.isSuccessful()) {
                        switch (scoring){
                            case "Matchpoints" :
                                new CalculatorMP(tourId).calculateBoard(movement, round, score.getBoard(), context, progressDialog);
                                break;
                            case "IMPs" :
                                new CalculatorIMP(tourId).calculateBoard(movement, round, score.getBoard(), context, progressDialog);
                                break;
                            case "VPs" :
                                new CalculatorVP(tourId).calculateBoard(movement, round, score.getBoard(), dropAmount, context, progressDialog);
                                break;
                        }
                    } else {
                        // A failed update closes the progress dialog here, because no calculator
                        // runs to receive it.
                        Toast.makeText(context, "Edit Score Failed", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return scoreList.size();
    }

    /**
     * Looks up each row view once per holder. tvUs and tvTb are the ns and ew badges, and vUs and
     * vTb are the tvNS and tvEW views that a tap toggles. tvUsNum and tvUs both show the us
     * number, and tvTbNum and tvTb both show the ew number.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvContract,tvUsNum,tvUsName1,tvUsName2,tvTbNum,tvTbName1,tvTbName2,tvScore, tvMpUs, tvMpTb, tvUs, tvTb;
        private View vUs,vTb;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvContract = itemView.findViewById(R.id.tvContract);
            tvUs = itemView.findViewById(R.id.ns);
            tvTb = itemView.findViewById(R.id.ew);
            tvScore = itemView.findViewById(R.id.tvScore);
            tvMpUs = itemView.findViewById(R.id.tvMpNs);
            tvMpTb = itemView.findViewById(R.id.tvMpEw);
            tvUsNum = itemView.findViewById(R.id.us_num);
            tvUsName1 = itemView.findViewById(R.id.us_name1);
            tvUsName2 = itemView.findViewById(R.id.us_name2);
            tvTbNum=itemView.findViewById(R.id.tb_num);
            tvTbName1=itemView.findViewById(R.id.tb_name1);
            tvTbName2=itemView.findViewById(R.id.tb_name2);
            vUs = itemView.findViewById(R.id.tvNS);
            vTb = itemView.findViewById(R.id.tvEW);

        }
    }
}
