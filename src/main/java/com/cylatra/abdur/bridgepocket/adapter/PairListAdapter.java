/*
 * Binds the pairs of one tournament to a RecyclerView list. When the host activity was opened by
 * the director, it also attaches a long-press menu that can edit, renumber, delete, clone or
 * adjust the Swiss scores of pairs in Firebase Realtime Database. Each change is built as a map of
 * absolute paths and sent in one updateChildren call, so the pair node under pairs/<tourId>, the
 * number index under pairNum/<tourId> and each player's users/<uid>/tournaments entry are written
 * together. Reads go through small helpers that pass their result to an ObjectCallback, and the
 * dialogs act only once that callback fires. The adapter needs its Context to be an Activity whose
 * intent carries the CALLER, MAX_ROUND and SCORING extras.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.PairDirectorActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.ObjectCallback;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.SwissPairScore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PairListAdapter extends RecyclerView.Adapter<PairListAdapter.ViewHolder> {

    /**
     * Holds the four text views of one list_participant row, so binding a recycled row does not
     * look them up again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvNum;
        public TextView tvName1;
        public TextView tvName2;
        public TextView tvFrom;

        public ViewHolder(View itemView) {
            super(itemView);
            tvNum = itemView.findViewById(R.id.tvPairNum);
            tvName1 = itemView.findViewById(R.id.tvName1);
            tvName2 = itemView.findViewById(R.id.tvName2);
            tvFrom = itemView.findViewById(R.id.tvFrom);
        }
    }

    /**
     * The list shown by the adapter. Its size also decides which pair number is handed to the
     * "bye" marker on delete, so it must hold every pair of the tournament.
     */
    private final List<Pair> pairList;
    private final Context context;
    /**
     * maxRound and scoring are copied from the host activity's intent once, at construction.
     * maxRound is parsed as an integer to build the adjust dialog's round list, and a null
     * maxRound hides the adjust menu item.
     */
    private final String maxRound,scoring, tourId, movement;
    private final DatabaseReference databaseReference;
    private final FirebaseAuth auth;

    /**
     * The context is cast to Activity here and in several dialogs, so passing any other kind of
     * context throws a ClassCastException.
     */
    public PairListAdapter(List<Pair> pairList, Context context, String tourId, String movement) {
        this.tourId = tourId;
        this.movement = movement;
        maxRound = ((Activity)context).getIntent().getStringExtra("MAX_ROUND");
        scoring = ((Activity)context).getIntent().getStringExtra("SCORING");
        this.context = context;
        this.pairList = pairList;
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
        this.auth = FirebaseAuth.getInstance();
    }

    @NonNull
    @Override
    public PairListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows are inflated with attachToRoot false because RecyclerView attaches them itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_participant, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PairListAdapter.ViewHolder holder, int position) {
        // Each row shows the pair's number, both names and origin. The menu it opens captures this
        // pair, so every action applies to the row that was pressed.
        Pair pair = pairList.get(position);
        holder.tvName1.setText(pair.getName1());
        holder.tvName2.setText(pair.getName2());
        holder.tvFrom.setText(pair.getFrom());
        holder.tvNum.setText(String.valueOf(pair.getPairNum()));
        // The long-press menu is installed only when the CALLER extra equals
        // PairDirectorActivity.KEY_DIRECTOR. For any other caller, or none, rows are display-only.
        Intent intent = ((Activity)context).getIntent();
        if(intent.getStringExtra("CALLER")!=null) {
            if(intent.getStringExtra("CALLER").equals(PairDirectorActivity.KEY_DIRECTOR)) {
                holder.itemView.setOnLongClickListener(v -> {
                    PopupMenu popup = new PopupMenu(context, holder.itemView);
                    popup.inflate(R.menu.list_pair);
                    // Adjust Score is removed when no round count was passed, or when the movement
                    // is set and not Swiss and the scoring is set and not VPs. In that same case
                    // Delete is also removed unless the pair has number 0. Example: movement
                    // "mitchell" with scoring "IMPs" removes Adjust and hides Delete for pair 4
                    // but keeps it for pair 0. Movement "swiss_a" keeps both items.
                    if(maxRound==null || (movement!=null && !movement.toLowerCase(Locale.ROOT).contains("swiss_") && scoring!=null && !scoring.equals("VPs"))){
                        popup.getMenu().removeItem(R.id.menuAdjustScore);
                        if(pair.getPairNum() != 0L) popup.getMenu().removeItem(R.id.menuDelete);
                    }
                    popup.setOnMenuItemClickListener(item -> {
                        int itemId = item.getItemId();
                        if (itemId == R.id.menuEdit) {
                            showDialogEdit(pair);
                            return true;
                        } else if (itemId == R.id.menuDelete) {
                            showDialogDelete(pair);
                            return true;
                        } else if (itemId == R.id.menuDeleteAll) {
                            showDialogDeleteAll();
                            return true;
                        } else if (itemId == R.id.menuAdjustScore) {
                            showDialogAdjust(pair);
                            return true;
                        } else if (itemId == R.id.menuClone) {
                            showDialogClone(pair);
                            return true;
                        }
                        return false;
                    });
                    popup.show();
                    return false;
                });
            }
        }
    }

    /**
     * Reuses the add-pair layout as an edit form. Saving writes only what differs, and when the
     * number changes it first looks up which pair holds the new number.
     */
    private void showDialogEdit(Pair pair){
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        View dialogView = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_add_pair,null);
        TextView tvNum = dialogView.findViewById(R.id.tvNum);
        Button btnNumPlus = dialogView.findViewById(R.id.btnNumPlus);
        Button btnNumMin = dialogView.findViewById(R.id.btnNumMin);
        EditText etNum = dialogView.findViewById(R.id.etNum);
        EditText etName1 = dialogView.findViewById(R.id.etName1);
        EditText etName2 = dialogView.findViewById(R.id.etName2);
        EditText etFrom = dialogView.findViewById(R.id.etFrom);
        Button btnAdd = dialogView.findViewById(R.id.btnAdd);
        Button btnDelete = dialogView.findViewById(R.id.btnDelete);




        // A pair with number 0 has no slot in the pairNum index (delete touches the index only for
        // numbers above 0). So the number controls are hidden, and the save path skips every
        // number check.
        if (pair.getPairNum()==0){
            tvNum.setVisibility(View.GONE);
            etNum.setVisibility(View.GONE);
            btnNumPlus.setVisibility(View.GONE);
            btnNumMin.setVisibility(View.GONE);
        }else {
            tvNum.setVisibility(View.VISIBLE);
            etNum.setVisibility(View.VISIBLE);
            btnNumPlus.setVisibility(View.VISIBLE);
            btnNumMin.setVisibility(View.VISIBLE);
            etNum.setText(String.valueOf(pair.getPairNum()));
        }
        etName1.setText(pair.getName1());
        etName2.setText(pair.getName2());
        etFrom.setText(pair.getFrom());
        btnAdd.setText(R.string.save);

        // The plus button adds one to the typed number. An empty field is left alone rather than
        // parsed.
        btnNumPlus.setOnClickListener(view -> {
            if (etNum.getText().toString().trim().isEmpty()) return;
            int num = Integer.parseInt(etNum.getText().toString());
            etNum.setText(String.valueOf(num+1));
        });

        btnNumMin.setOnClickListener(view -> {
            if (etNum.getText().toString().trim().isEmpty()) return;
            int num = Integer.parseInt(etNum.getText().toString());
            // Decrementing stops at 1, so the buttons never produce 0 or a negative number, though
            // the field can still be typed into directly.
            if(num>1) {
                num--;
                etNum.setText(String.valueOf(num));
            }
        });

        // A non-cancelable progress dialog covers the whole save, and every exit path below
        // dismisses it. The edit dialog itself closes only after a successful write.
        btnAdd.setOnClickListener(view -> {
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Saving Pair");
            progressDialog.show();
            String name1 = etName1.getText().toString().trim();
            String name2 = etName2.getText().toString().trim();
            String from = etFrom.getText().toString().trim();

            Map<String, Object> childUpdates = new HashMap<>();
            // Names and origin are written as a group, and only when at least one of them changed.
            // Otherwise the map can stay empty, and the plain save below then sends an empty
            // update.
            if(!pair.getName1().equals(name1)||!pair.getName2().equals(name2)||!pair.getFrom().equals(from)){
                childUpdates.put("/pairs/"+tourId+"/"+pair.getPairId()+"/name1", name1);
                childUpdates.put("/pairs/"+tourId+"/"+pair.getPairId()+"/name2", name2);
                childUpdates.put("/pairs/"+tourId+"/"+pair.getPairId()+"/from", from);
            }

            // A visible but blank number field aborts the save before any write, including any
            // name changes already collected.
            if(etNum.getVisibility()==View.VISIBLE && etNum.getText().toString().trim().isEmpty()){
                progressDialog.dismiss();
                Toast.makeText(context,"Saving Pair Failed",Toast.LENGTH_SHORT).show();
                return;
            }

            // The lookup runs only when the typed number differs from the stored one. An unchanged
            // number falls through to the plain update of the names.
            if(etNum.getVisibility()==View.VISIBLE && pair.getPairNum() != Long.parseLong(etNum.getText().toString().trim())){
                long newPairNum = Long.parseLong(etNum.getText().toString().trim());
                progressDialog.setMessage("Checking Pair Number");

                // The number change waits until getPairFromNum reports the current holder. The
                // user then confirms a swap or a move, and cancelling either dialog also drops the
                // collected name updates.
                getPairFromNum(newPairNum, progressDialog, pairId -> {
                    progressDialog.dismiss();
                    if(pairId != null){
                        //someone already have that pair num, swap pair num
                        AlertDialog swapDialog = new AlertDialog.Builder(context)
                                .setTitle("Swap Pair Number?")
                                .setMessage("This pair number is used by other pair. Do you want to swap the pair number?")
                                .setNegativeButton("CANCEL", (dialogInterface, i) -> {
                                    dialogInterface.cancel();
                                })
                                .setPositiveButton("SWAP", (dialogInterface, i) -> {
                                    progressDialog.setMessage("Saving Pair");
                                    progressDialog.show();
                                    // A swap writes four paths in one update so the index and both
                                    // pair nodes stay consistent. Example: pair A moving from 3 to
                                    // 5, which pair B holds, gives pairs/A/pairNum=5, pairNum/5=A,
                                    // pairs/B/pairNum=3 and pairNum/3=B.
                                    childUpdates.put("/pairs/" + tourId + "/" + pair.getPairId() + "/pairNum", newPairNum);
                                    childUpdates.put("/pairNum/" + tourId + "/" + newPairNum, pair.getPairId());
                                    // The bye marker has no pair node; it just moves to the old slot.
                                    if(!pairId.equals("bye")) childUpdates.put("/pairs/" + tourId + "/" + pairId + "/pairNum", pair.getPairNum());
                                    childUpdates.put("/pairNum/" + tourId + "/" + pair.getPairNum(), pairId);

                                    databaseReference.updateChildren(childUpdates).addOnCompleteListener(swapTask -> {
                                        progressDialog.dismiss();
                                        if(swapTask.isSuccessful()) {
                                            dialog.dismiss();
                                            Toast.makeText(context, "Saving and Swapping Pair Num Successful", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, "Saving and Swapping Pair Num Failed", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                })
                                .create();
                        swapDialog.show();
                    }else{
                        //new pair num
                        AlertDialog newPairNumDialog = new AlertDialog.Builder(context)
                                .setTitle("Set New Pair Number?")
                                .setMessage("This pair number is new pair number.Do you want to use this pair number?")
                                .setNegativeButton("CANCEL", (dialogInterface, i) -> {
                                    dialogInterface.cancel();
                                })
                                .setPositiveButton("SET", (dialogInterface, i) -> {
                                    progressDialog.setMessage("Saving Pair");
                                    progressDialog.show();
                                    // Moving to a free number points the new index slot at this
                                    // pair and deletes the old slot by writing null, so the old
                                    // number no longer points at this pair. Example: moving from 3
                                    // to 9 gives pairNum/9=A and removes pairNum/3.
                                    childUpdates.put("/pairs/"+tourId+"/"+pair.getPairId()+"/pairNum", newPairNum);
                                    childUpdates.put("/pairNum/" + tourId + "/" + newPairNum, pair.getPairId());
                                    childUpdates.put("/pairNum/" + tourId + "/" + pair.getPairNum(), null);

                                    databaseReference.updateChildren(childUpdates).addOnCompleteListener(newPairTask -> {
                                        progressDialog.dismiss();
                                        if(newPairTask.isSuccessful()){
                                            dialog.dismiss();
                                            Toast.makeText(context,"Saving and Set New Pair Num Successful",Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(context,"Saving and Set New Pair Num Failed",Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                })
                                .create();
                        newPairNumDialog.show();
                    }
                });
            }else{
                //no need to check pair num
                databaseReference.updateChildren(childUpdates).addOnCompleteListener(task -> {
                    progressDialog.dismiss();
                    if(task.isSuccessful()){
                        dialog.dismiss();
                        Toast.makeText(context,"Saving Pair Successful",Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(context,"Saving Pair Failed",Toast.LENGTH_SHORT).show();
                    }
                });
            }


        });

        btnDelete.setOnClickListener(view -> {
        });


        dialog.setView(dialogView);
        dialog.show();
    }


    // Reads the id of the pair currently holding this pair number, or null if the number is free.
    // A failed read closes the progress dialog and reports the failure instead.
    private void getPairFromNum(long pairNum, ProgressDialog progressDialog, ObjectCallback<String> callback){
        // Works on pairNum/<tourId>/<number>, the index that maps a pair number to a pair id.
        databaseReference.child("pairNum").child(tourId).child(String.valueOf(pairNum)).runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                // Returning the data unchanged means the transaction writes nothing new; it serves
                // only to fetch the slot's current value.
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                if (error != null || currentData == null) {
                    progressDialog.dismiss();
                    Toast.makeText(context,"Saving Pair Failed",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The slot holds either a pair id or the "bye" marker. A missing slot yields null,
                // which the caller treats as a free number.
                callback.onCallback(currentData.getValue(String.class));
            }
        });
    }

    /**
     * Asks for confirmation, then removes one pair with a single multi-path update.
     */
    private void showDialogDelete(Pair pair){
        String title = pair.getName1()+" & "+pair.getName2();
        new AlertDialog.Builder(context)
                .setTitle("Delete pair \""+title+"\"?")
                .setNegativeButton("CANCEL", (dialog, which) -> {
                    dialog.cancel();
                })
                .setPositiveButton("DELETE", (dialog, which) -> {
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Deleting Pair");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put("/pairs/"+tourId+"/"+pair.getPairId(),null);
                    if(pair.getPairNum()>0) {
                        // The slot whose number equals the list size is set to "bye" instead of
                        // being removed. With 8 pairs, deleting pair 8 writes pairNum/8="bye",
                        // while deleting pair 3 removes pairNum/3. A pair numbered 0 leaves the
                        // index untouched.
                        if(pair.getPairNum() != pairList.size()){
                            childUpdates.put("/pairNum/"+tourId+"/"+pair.getPairNum(),null);
                        }else {
                            childUpdates.put("/pairNum/"+tourId+"/"+pair.getPairNum(),"bye");
                        }
                    }

                    // Each linked player loses this tournament from their users/<uid>/tournaments
                    // map.
                    if(pair.getUser1()!=null) childUpdates.put("/users/"+pair.getUser1()+"/tournaments/"+tourId, null);
                    if(pair.getUser2()!=null) childUpdates.put("/users/"+pair.getUser2()+"/tournaments/"+tourId, null);

                    databaseReference.updateChildren(childUpdates).addOnCompleteListener(task -> {
                        progressDialog.dismiss();
                        if(task.isSuccessful()){
                            dialog.dismiss();
                            Toast.makeText(context,"Delete Pair Successful",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context,"Delete Pair Failed",Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .create().show();
    }

    /**
     * Applies the same removal rules as a single delete to every pair in the list and sends them
     * as one update, so the whole batch is written or the update fails as a whole.
     */
    private void showDialogDeleteAll(){
        new AlertDialog.Builder(context)
                .setTitle("Delete All Pairs?")
                .setNegativeButton("CANCEL", (dialog, which) -> {
                    dialog.cancel();
                })
                .setPositiveButton("DELETE ALL", (dialog, which) -> {
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Deleting Pairs");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    Map<String, Object> childUpdates = new HashMap<>();
                    for(Pair pair : pairList) {
                        childUpdates.put("/pairs/"+tourId+"/"+pair.getPairId(),null);
                        if(pair.getPairNum()>0) {
                            // The size comes from the full list, so the pair numbered
                            // pairList.size() leaves "bye" in its slot. Example: 6 pairs numbered
                            // 1 to 6 remove slots 1 to 5 and set slot 6 to "bye".
                            if(pair.getPairNum() != pairList.size()){
                                childUpdates.put("/pairNum/"+tourId+"/"+pair.getPairNum(),null);
                            }else {
                                childUpdates.put("/pairNum/"+tourId+"/"+pair.getPairNum(),"bye");
                            }
                        }

                        if(pair.getUser1()!=null) childUpdates.put("/users/"+pair.getUser1()+"/tournaments/"+tourId, null);
                        if(pair.getUser2()!=null) childUpdates.put("/users/"+pair.getUser2()+"/tournaments/"+tourId, null);
                    }

                    databaseReference.updateChildren(childUpdates).addOnCompleteListener(task -> {
                        progressDialog.dismiss();
                        if(task.isSuccessful()){
                            dialog.dismiss();
                            Toast.makeText(context,"Delete Pairs Successful",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context,"Delete Pairs Failed",Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .create().show();
    }

    /**
     * Lets the director overwrite one round's IMPs and VPs for this pair. Both the score shown and
     * the round written follow the spinner's current choice.
     */
    private void showDialogAdjust(Pair pair){
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_pair_adjust_score,null);
        final Spinner spinner = dialogLayout.findViewById(R.id.spinRound);
        final EditText etImpWe = dialogLayout.findViewById(R.id.etImpWe);
        final EditText etImpThey = dialogLayout.findViewById(R.id.etImpThey);
        final EditText etVP = dialogLayout.findViewById(R.id.etVP);
        final Button btnAdjust = dialogLayout.findViewById(R.id.btnAdjust);

        List<String> roundList = new ArrayList<>();
        // Rounds are listed as strings from 1 to maxRound and used directly as child keys under
        // swissPairScores. A maxRound of "5" gives "1" to "5", and a non-numeric value throws
        // here.
        for(int i = 0; i<Integer.parseInt(maxRound); i++){
            roundList.add(String.valueOf(i+1));
        }

        ArrayAdapter<String> roundAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, roundList);
        roundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(roundAdapter);

        // Each selection reloads that round's score and rebinds the adjust button, so a save
        // always targets the round loaded last.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Load Score");
                progressDialog.show();
                String round = roundList.get(position);

                loadSwissPairScore(pair, round, swissPairScore -> {
                    // A missing score node gives null, which is shown as zero IMPs and 0.00 VPs so
                    // a new score can be entered.
                    if (swissPairScore != null) {
                        etImpWe.setText(String.valueOf(swissPairScore.getImpWe()));
                        etImpThey.setText(String.valueOf(swissPairScore.getImpThey()));
                        // VPs are shown with two decimals in the default locale, so the decimal
                        // separator matches what NumberFormat parses back on save.
                        etVP.setText(String.format(Locale.getDefault(), "%.2f", swissPairScore.getVp()));
                    } else {
                        etImpWe.setText(String.valueOf(0));
                        etImpThey.setText(String.valueOf(0));
                        etVP.setText(String.format(Locale.getDefault(), "%.2f", 0.00));
                    }
                    progressDialog.dismiss();
                    btnAdjust.setOnClickListener(view1 -> {
                        progressDialog.setMessage("Adjust Score..");
                        progressDialog.show();

                        // The VP text is parsed with the default-locale format, then rounded
                        // half-up to two decimals from the double's exact binary value. Example:
                        // 15.678 is stored as 15.68.
                        NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
                        double vp;
                        try {
                            Number number = format.parse(etVP.getText().toString().trim());
                            if(number != null){
                                double vpFull = number.doubleValue();
                                BigDecimal bigDecimal = new BigDecimal(vpFull);
                                bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
                                vp = bigDecimal.doubleValue();
                            }else {
                                progressDialog.dismiss();
                                Toast.makeText(context,"Adjust Score Failed",Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } catch (ParseException e) {
                            progressDialog.dismiss();
                            Toast.makeText(context,"Adjust Score Failed",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        int impWe;
                        int impThey;
                        try {
                            // Both IMP fields must be whole numbers. Any parse failure stops
                            // before a write and shows the failure toast.
                            impWe = Integer.parseInt(etImpWe.getText().toString().trim());
                            impThey = Integer.parseInt(etImpThey.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            progressDialog.dismiss();
                            Toast.makeText(context,"Adjust Score Failed",Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // updateChildren on the round node sets only these three fields and leaves
                        // any other children of that node as they are.
                        Map<String, Object> childUpdates = new HashMap<>();
                        childUpdates.put("impWe", impWe);
                        childUpdates.put("impThey", impThey);
                        childUpdates.put("vp", vp);
                        databaseReference.child("swissPairScores").child(tourId).child(pair.getPairId()).child(round)
                                .updateChildren(childUpdates).addOnCompleteListener(task -> {
                                    progressDialog.dismiss();
                                    if(task.isSuccessful()){
                                        dialog.dismiss();
                                    }else {
                                        Toast.makeText(context, "Adjust Score Failed",Toast.LENGTH_SHORT).show();
                                    }
                                });
                    });
                });
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * Reads swissPairScores/<tourId>/<pairId>/<round> once. A node that does not exist maps to
     * null for the callback, and a cancelled read never calls back.
     */
    private void loadSwissPairScore(Pair pair, String round, ObjectCallback<SwissPairScore> callback){
        databaseReference.child("swissPairScores").child(tourId).child(pair.getPairId()).child(round)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        SwissPairScore swissPairScore = snapshot.getValue(SwissPairScore.class);
                        callback.onCallback(swissPairScore);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Copies this pair into another tournament the current user directs, keeping the same pair id.
     * The spinner is filled only after the user's tournaments have loaded.
     */
    private void showDialogClone(Pair pair){
        AlertDialog dialog = new AlertDialog.Builder(context).create();

        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_clone_by_tour, null);
        Spinner spinner = dialogView.findViewById(R.id.spinTour);
        Button btnClone = dialogView.findViewById(R.id.btnClone);

        ProgressDialog loadingDialog = new ProgressDialog(context);
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("Load Tournaments");
        loadingDialog.show();
        loadUserTournaments(tournaments -> {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, tournaments);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    loadingDialog.dismiss();

                    btnClone.setOnClickListener(view -> {
                        loadingDialog.setMessage("Cloning Pair");
                        loadingDialog.show();

                        // The spinner's adapter is built from this same list, so the selected
                        // position indexes it directly.
                        String tour = tournaments.get(spinner.getSelectedItemPosition());
                        Map<String,Object> childUpdates = new HashMap<>();
                        // Only the names, origin and linked users are copied. No pair number or
                        // index entry is written in the target tournament.
                        childUpdates.put("/pairs/"+tour+"/"+pair.getPairId()+"/name1", pair.getName1());
                        childUpdates.put("/pairs/"+tour+"/"+pair.getPairId()+"/name2", pair.getName2());
                        childUpdates.put("/pairs/"+tour+"/"+pair.getPairId()+"/from", pair.getFrom());
                        if(pair.getUser1()!=null) {
                            childUpdates.put("/pairs/"+tour+"/"+pair.getPairId()+"/user1", pair.getUser1());
                            // Each linked player gets the target tournament mapped to this pair
                            // id.
                            childUpdates.put("/users/" + pair.getUser1() + "/tournaments/" + tour, pair.getPairId());
                        }
                        if(pair.getUser2()!=null) {
                            childUpdates.put("/pairs/"+tour+"/"+pair.getPairId()+"/user2", pair.getUser2());
                            childUpdates.put("/users/" + pair.getUser2() + "/tournaments/" + tour, pair.getPairId());
                        }
                        databaseReference.updateChildren(childUpdates)
                                .addOnCompleteListener(task -> {
                                    loadingDialog.dismiss();
                                    if(task.isSuccessful()){
                                        dialog.dismiss();
                                        Toast.makeText(context,"Cloning Pair Successful",Toast.LENGTH_SHORT).show();
                                    }else {
                                        Toast.makeText(context,"Cloning Pair Failed",Toast.LENGTH_SHORT).show();
                                    }
                                });
                    });
                });



        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * Collects the keys of the signed-in user's tournaments entries whose value is "director", in
     * any letter case. Entries holding other values, such as the pair ids written by cloning, are
     * skipped.
     */
    private void loadUserTournaments(ObjectCallback<List<String>> callback){
        databaseReference.child("users").child(auth.getUid()).child("tournaments")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        List<String> tourIds = new ArrayList<>();
                        for(DataSnapshot dss : snapshot.getChildren()){
                            String role = dss.getValue(String.class);
                            if(role != null && role.toLowerCase(Locale.ROOT).equals("director")){
                                tourIds.add(dss.getKey());
                            }
                        }

                        callback.onCallback(tourIds);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the backing list, so whoever changes that list must also
        // call a notify method for the rows to update.
        return pairList.size();
    }
}
