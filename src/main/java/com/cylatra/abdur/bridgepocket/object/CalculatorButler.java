/*
 * Computes IMP results for bridge boards stored in Firebase Realtime Database and fans them out to
 * per-pair records. A board's scores under scores/tourId/path are read and rewritten in a
 * transaction: they are sorted high to low, averaged after dropping dropAmount entries from each
 * end, and each score's difference from that average goes through the calculateIMP table into an
 * imp field. When that commits, each score's imp is copied to both pairs under pairBoards, with
 * the opposing side negated. For swiss movements, calculatePairSwiss sums each pair's imps per
 * round into swissPairScores. The list-based overloads chain boards and then pairs one at a time,
 * sharing pairSet and a progress dialog along the way.
 */
package com.cylatra.abdur.bridgepocket.object;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.cylatra.abdur.bridgepocket.PairScoreActivity;
import com.cylatra.abdur.bridgepocket.TeamButlerScoreActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance serves one tour; every database path it builds starts with its tourId.
 */
public class CalculatorButler {
    /**
     * Root reference; all reads and writes are built from it with child paths or absolute
     * multi-path keys.
     */
    private final DatabaseReference databaseReference;
    private final String tourId;
    /**
     * Filled only by the list-based calculateBoard for swiss movements and read after its last
     * board. A set is used so that a pair seen on many boards gets one totals pass.
     */
    private Set<String> pairSet;

    public CalculatorButler(String tourId) {
        this.tourId =tourId;
        databaseReference = FirebaseDatabase.getInstance().getReference();
        pairSet = new HashSet<>();
    }

    /**
     * Single-board entry point. Swiss movements store boards under their round, so round "3" and
     * board "b7" give path "3/b7", and any other movement gives "b7". The same pathString is
     * reused under pairBoards, so both trees share one layout.
     */
    public  void calculateBoard(String movement, String round, final String boardId, final long dropAmount, final Context context, final ProgressDialog progressDialog) {
        final String pathString;
        if(movement.contains("swiss_")){
            pathString =round+"/"+boardId;
        }else{
            pathString =boardId;
        }
        // A transaction reads the board's scores and writes their imp fields as one atomic change;
        // Firebase may run doTransaction more than once if the node changes concurrently.
        databaseReference.child("scores").child(tourId).child(pathString).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // The array is sized by child count, and i counts only the children that mapped to
                // a Score.
                int totalScores = (int) mutableData.getChildrenCount();
                Score[] scores = new Score[totalScores];
                int i = 0;
                for (MutableData child : mutableData.getChildren()) {
                    Score score = child.getValue(Score.class);
                    if (score == null) {
                        continue;
                    }
                    score.setId(child.getKey());
                    scores[i] = score;
                    i++;
                }

                Score temp;
                // Sorts descending by the numeric score string, e.g. 100, 620, -50 becomes 620,
                // 100, -50. A score that is not an integer string makes Integer.parseInt throw
                // NumberFormatException.
                for (int j = 1; j < totalScores; j++) {
                    for (int k = j; k > 0; k--) {
                        if (Integer.parseInt(scores[k].getScore()) > Integer.parseInt(scores[k - 1].getScore())) {
                            temp = scores[k];
                            scores[k] = scores[k - 1];
                            scores[k - 1] = temp;
                        }
                    }
                }

                // The trimmed total does not depend on i, so each pass gives the same average and
                // only the score being compared changes.
                for (i = 0; i < totalScores; i++) {
                    Score score = scores[i];

                    int total = 0;
                    // Sums the middle of the sorted list. For example, with scores 620, 420, 100,
                    // -50, -100 and dropAmount 1, indexes 1 to 3 give 420 + 100 - 50 = 470.
                    for (int l = (int) dropAmount; l < (totalScores - dropAmount); l++) {
                        total = total + Integer.parseInt(scores[l].getScore());
                    }

                    int imp =0;
                    // When dropAmount * 2 reaches or exceeds the number of scores, nothing is left
                    // to average and every score gets imp 0.
                    if((totalScores - dropAmount * 2) >0){ //calculate IMP if and only if whole round was not skipped
                        // Integer division: 470 / 3 gives an average of 156, so 620 differs by
                        // 464, which is 10 IMP, and -100 differs by -256, which is -6 IMP.
                        long avg = total / (totalScores - dropAmount * 2);
                        imp = calculateIMP((int) (Integer.parseInt(score.getScore()) - avg));
                    }
                    // Writing imp into the transaction data makes it part of the committed
                    // snapshot that onComplete reads back.
                    mutableData.child(score.getId()).child("imp").setValue(imp);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Unless the caller is one of these two score screens, the calling screen is
                // closed through onBackPressed; this requires context to be an Activity, or the
                // cast throws.
                if(!(context.getClass().equals(PairScoreActivity.class)||
                        context.getClass().equals(TeamButlerScoreActivity.class))){
                    ((Activity)context).onBackPressed();
                }
                if(progressDialog!=null){
                    progressDialog.dismiss();
                }

                // The snapshot holds the committed scores, including the imp values just written,
                // so they can be copied to the pair records.
                if (committed && dataSnapshot != null) {

                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        final Score score = child.getValue(Score.class);
                        if (score == null) {
                            continue;
                        }

                        score.setId(child.getKey());
                        // One multi-path update per score writes both pairs' entries together. The
                        // side under usId keeps the imp and the side under tbId gets it negated,
                        // e.g. 10 and -10.
                        Map values = new HashMap();
                        if (score.getUsId() != null) {

                            String path = "/pairBoards/" + tourId + "/" + score.getUsId() + "/" + pathString;
                            values.put(path + "/id", score.getId());
                            values.put(path + "/imp", (int)score.getIMP());
                        }
                        if (score.getTbId() != null) {
                            String path = "/pairBoards/" + tourId + "/" + score.getTbId() + "/" + pathString;
                            values.put(path + "/id", score.getId());
                            values.put(path + "/imp", (int)score.getIMP() * -1);

                        }
                        // For swiss movements, each pair's totals are recomputed only after this
                        // score's write succeeds. A pair appearing in several scores is therefore
                        // retotalled once per score.
                        databaseReference.updateChildren(values).addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Toast.makeText(context, "Calculating Board IMP Failed", Toast.LENGTH_SHORT).show();
                            } else if(movement.contains("swiss_")) {
                                if (score.getUsId() != null) {
                                    calculatePairSwiss(context, score.getUsId());
                                }
                                if (score.getTbId() != null) {
                                    calculatePairSwiss(context, score.getTbId());
                                }
                            }
                        });
                    }
                } else {
                    Toast.makeText(context, "Calculating Board IMP Failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Single-pair totals pass, triggered per score by the single-board calculateBoard; it has no
     * progress dialog and starts no further step.
     */
    public void calculatePairSwiss(final Context context, final String pairId){
        databaseReference.child("pairBoards").child(tourId).child(pairId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Returning the data unchanged makes the transaction act as a fresh read of the
                // pair's whole pairBoards node.
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (!committed || dataSnapshot == null) {
                    Toast.makeText(context, "Calculating Total IMPs Failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map values = new HashMap();
                int totalIMPs;
                // With the swiss path layout round/board, each child here is a round and each
                // grandchild is a board, so the totals are per round.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    totalIMPs = 0;
                    for(DataSnapshot grandChild : child.getChildren()){
                        Object imp = grandChild.child("imp").getValue();
                        if(imp!=null){
                            totalIMPs=totalIMPs + Integer.parseInt(imp.toString());
                        }
                    }
                    // impThey mirrors impWe with the opposite sign, e.g. 7 and -7.
                    values.put("/swissPairScores/"+tourId+"/"+pairId+"/"+child.getKey()+"/"+"impWe",totalIMPs);
                    values.put("/swissPairScores/"+tourId+"/"+pairId+"/"+child.getKey()+"/"+"impThey",totalIMPs*-1);
                }

                databaseReference.updateChildren(values).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Toast.makeText(context, "Calculating Total IMPs Failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }




    /**
     * Chained entry point: handles boards.get(boardIndex) and starts the next board only from this
     * transaction's completion, so boards run one at a time in list order. After the last board it
     * starts the chained pair totals over pairSet. boardIndex must be a valid index; an empty list
     * throws at get.
     */
    public  void calculateBoard(final String movement, final String round, final int boardIndex, final List<String> boards, final long dropAmount, final Context context, final ProgressDialog progressDialog) {
        final String boardId = boards.get(boardIndex);
        final String pathString;
        if(movement.contains("swiss_")){
            pathString =round+"/"+boardId;
        }else{
            pathString =boardId;
        }

        // The dialog is optional; every use checks it for null.
        if(progressDialog!=null){
             progressDialog.setMessage("Calculating IMP for board "+ boardId);
        }
        databaseReference.child("scores").child(tourId).child(pathString).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                int totalScores = (int) mutableData.getChildrenCount();
                Score[] scores = new Score[totalScores];
                int i = 0;
                for (MutableData child : mutableData.getChildren()) {
                    Score score = child.getValue(Score.class);
                    if (score == null) {
                        continue;
                    }
                    score.setId(child.getKey());
                    scores[i] = score;
                   i++;
                }

                Score temp;
                for (int j = 1; j < totalScores; j++) {
                    for (int k = j; k > 0; k--) {
                        if (Integer.parseInt(scores[k].getScore()) > Integer.parseInt(scores[k - 1].getScore())) {
                            temp = scores[k];
                            scores[k] = scores[k - 1];
                            scores[k - 1] = temp;
                        }
                    }
                }

                for (i = 0; i < totalScores; i++) {
                    Score score = scores[i];

                    int total = 0;
                    for (int l = (int) dropAmount; l < (totalScores - dropAmount); l++) {
                        total = total + Integer.parseInt(scores[l].getScore());
                    }
                    int imp =0;
                    if((totalScores - dropAmount * 2) >0){ //calculate IMP only if whole round was not skipped
                        long avg = total / (totalScores - dropAmount * 2);
                        imp = calculateIMP((int) (Integer.parseInt(score.getScore()) - avg));
                    }
                    mutableData.child(score.getId()).child("imp").setValue(imp);
                }
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // This check runs in every board's completion along the chain, not only the last.
                if(!(context.getClass().equals(PairScoreActivity.class)||
                        context.getClass().equals(TeamButlerScoreActivity.class))){
                    ((Activity)context).onBackPressed();
                }
                // The dialog stays open through the whole chain; it is dismissed only on failure
                // or when the last step ends.
                if (committed && dataSnapshot != null) {

                    if(progressDialog!=null){
                        progressDialog.setMessage("Writing Pair IMPs for board "+ boardId);
                    }

                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        final Score score = child.getValue(Score.class);
                        if (score == null) {
                            continue;
                        }

                        score.setId(child.getKey());
                        Map values = new HashMap();
                        if (score.getUsId() != null) {

                            String path = "/pairBoards/" + tourId + "/" + score.getUsId() + "/" + pathString;
                            values.put(path + "/id", score.getId());
                            values.put(path + "/imp", (int)score.getIMP());
                        }
                        if (score.getTbId() != null) {
                            String path = "/pairBoards/" + tourId + "/" + score.getTbId() + "/" + pathString;
                            values.put(path + "/id", score.getId());
                            values.put(path + "/imp", (int)score.getIMP() * -1);

                        }
                        // Pairs are only collected for swiss movements, so other movements leave
                        // pairSet as it is and the chain ends after the last board.
                        if(movement.contains("swiss_")) {
                            if (score.getUsId() != null) {
                                pairSet.add(score.getUsId());
                            }
                            if (score.getTbId() != null) {
                                pairSet.add(score.getTbId());
                            }
                        }
                        // These writes are not awaited. A failure dismisses the dialog and shows a
                        // toast, but the next board has already been started below.
                        databaseReference.updateChildren(values).addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(context, "Calculating Board IMP Failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Recurses with the next index; the call returns at once, and the next board's
                    // own onComplete continues the chain.
                    if(boardIndex < boards.size()-1){
                        calculateBoard(movement, round , boardIndex+1, boards, dropAmount,  context,  progressDialog);
                    }else{
                        // The set is copied to a list so the pair chain can walk it by index.
                        List<String> pairs = new ArrayList<>(pairSet);
                        // With no collected pairs there is nothing left to total, so the dialog is
                        // closed here.
                        if (pairs.isEmpty()) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } else {
                            calculatePairSwiss(context , 0 , pairs , progressDialog);
                        }
                    }
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "Calculating Board IMP Failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Chained totals for pairList.get(pairIndex). Unlike the single-pair overload, it also records
     * boardPlayed, and it moves on to the next pair only after its own write succeeds. Any failure
     * stops the chain.
     */
    public void calculatePairSwiss(final Context context ,final int pairIndex, final List<String> pairList , final ProgressDialog progressDialog ){
        final String pairId = pairList.get(pairIndex);
        if(progressDialog!=null){
            progressDialog.setMessage("Calculating IMPs for pair "+ pairId);
        }
        databaseReference.child("pairBoards").child(tourId).child(pairId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (!committed || dataSnapshot == null) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    Toast.makeText(context, "Calculating Total IMPs Failed", Toast.LENGTH_SHORT).show();
                    return;
                }
                Map values = new HashMap();
                int totalIMPs;
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    totalIMPs = 0;
                    // Counts only boards that already have an imp value, so boards without one add
                    // neither IMP nor a played count.
                    int boardPlayed = 0;
                    for(DataSnapshot grandChild : child.getChildren()){
                        Object imp = grandChild.child("imp").getValue();
                        if(imp!=null){
                            totalIMPs=totalIMPs + Integer.parseInt(imp.toString());
                            boardPlayed++;
                        }
                    }
                    values.put("/swissPairScores/"+tourId+"/"+pairId+"/"+child.getKey()+"/"+"impWe",totalIMPs);
                    values.put("/swissPairScores/"+tourId+"/"+pairId+"/"+child.getKey()+"/"+"impThey",totalIMPs*-1);
                    values.put("/swissPairScores/"+tourId+"/"+pairId+"/"+child.getKey()+"/"+"boardPlayed",boardPlayed);
                }

                databaseReference.updateChildren(values).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        if(progressDialog!=null){
                            progressDialog.dismiss();
                        }
                        Toast.makeText(context, "Calculating Total IMPs Failed", Toast.LENGTH_SHORT).show();
                    }else{
                        // The last pair closes the dialog, which ends the whole board-then-pair
                        // chain.
                        if(pairIndex < pairList.size()-1){
                            calculatePairSwiss(context, pairIndex+1, pairList, progressDialog);
                        }else if(progressDialog!=null){
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
    }


    /**
     * Maps a ranking onto a 1000 to 2000 scale. Ranking 0 gives 1000.5, truncated to 1000. Ranking
     * equal to maxRank gives (1 - GOLD^3) / (1 - GOLD^3) = 1, so 1000 + 1000.5 truncates to 2000.
     * The +0.5 makes the int cast round to the nearest whole number. The factor 3.0 in the
     * exponent matches GOLD^3 in the denominator so that the top rank lands exactly on 2000.
     */
    public int convert(int ranking, double maxRank) {
        // (sqrt 5 - 1) / 2 is about 0.618, the reciprocal of the golden ratio, so GOLD^3 is about
        // 0.236.
        final double GOLD = (Math.sqrt(5) - 1) / 2;

        return (int) (1000 * (1 - Math.pow(GOLD, (3.0d * ranking) / maxRank)) / (1 - GOLD * GOLD * GOLD) + 1000.5d);
    }

    /**
     * Converts a point difference to IMP with a table that is symmetric in sign. Each bound is an
     * exclusive upper limit, e.g. 14 gives 0, 15 gives 1, 464 gives 10, -256 gives -6, and 4000 or
     * more gives 24.
     */
    public  int calculateIMP(int point) {
        boolean isNegative;
        int imp = 0;
        // The sign is removed so one table serves both directions and is restored at the end.
        // Integer.MIN_VALUE stays negative after negation, falls into the first band, and returns
        // 0.
        isNegative = point < 0;
        if (isNegative) {
            point = point * -1;
        }
        // Bands run from 0 to 24 IMP, and they widen as the difference grows, from 30 points near
        // the bottom to 500 points near the top.
        if (point < 15) {
            imp = 0;
        } else if (point < 45) {
            imp = 1;
        } else if (point < 85) {
            imp = 2;
        } else if (point < 125) {
            imp = 3;
        } else if (point < 165) {
            imp = 4;
        } else if (point < 215) {
            imp = 5;
        } else if (point < 265) {
            imp = 6;
        } else if (point < 315) {
            imp = 7;
        } else if (point < 365) {
            imp = 8;
        } else if (point < 425) {
            imp = 9;
        } else if (point < 495) {
            imp = 10;
        } else if (point < 595) {
            imp = 11;
        } else if (point < 745) {
            imp = 12;
        } else if (point < 895) {
            imp = 13;
        } else if (point < 1095) {
            imp = 14;
        } else if (point < 1295) {
            imp = 15;
        } else if (point < 1495) {
            imp = 16;
        } else if (point < 1745) {
            imp = 17;
        } else if (point < 1995) {
            imp = 18;
        } else if (point < 2245) {
            imp = 19;
        } else if (point < 2495) {
            imp = 20;
        } else if (point < 2995) {
            imp = 21;
        } else if (point < 3495) {
            imp = 22;
        } else if (point < 3995) {
            imp = 23;
        } else {
            imp = 24;
        }
        if (isNegative) {
            imp = imp * -1;
        }
        return imp;
    }

}
