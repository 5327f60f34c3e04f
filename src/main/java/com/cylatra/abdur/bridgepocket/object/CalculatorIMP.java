/*
 * Computes IMP results for one tournament in the Firebase Realtime Database. calculateBoard runs a
 * transaction on one board's results under scores/<tourId> and writes each result's averaged IMP
 * into it. Once the transaction commits, it copies played markers and signed IMP values to both
 * pairs under pairs/<tourId>, then calls calculatePair or calculatePairSwiss. Those read every
 * pair once, sum its per-board IMPs into IMP and store a shared-on-tie rank. A movement name
 * containing "swiss_" selects the layout where each pair's IMPs are nested by session, then board.
 */
package com.cylatra.abdur.bridgepocket.object;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.PairScoreActivity;
import com.cylatra.abdur.bridgepocket.PairTourSettingActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CalculatorIMP {
    // variable
    private String tourId;
    /**
     * Root reference; every read and write builds its path from here, under pairs/<tourId> or
     * scores/<tourId>.
     */
    private DatabaseReference databaseReference;

    // constructor
    public CalculatorIMP(String tourId) {
        this.tourId = tourId;
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
    }


    // method
    public void calculatePair(String _movement) {
        // calculate IMP
        if (_movement.contains("swiss_"))
            calculatePairSwiss();
        else
            calculatePair();
    }

    /**
     * Reads pairs/<tourId> once; null IMP entries are skipped. Each pair's total is written to its
     * IMP field as soon as it is summed, then kept as text beside the pair key for sorting and
     * ranking.
     */
    public void calculatePair() {
        databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String[][] temp = new String[(int) dataSnapshot.getChildrenCount()][2];
                int c = 0;
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    float IMPs = 0;
                    for (DataSnapshot i : d.child("IMPs").getChildren())
                        if (i.getValue() != null)
                            IMPs += Float.parseFloat(i.getValue().toString());
                    databaseReference.child("pairs").child(tourId).child(Objects.requireNonNull(d.getKey())).child("IMP").setValue(IMPs);
                    temp[c][0] = d.getKey();
                    temp[c][1] = String.valueOf(IMPs);
                    c++;
                }

                // rank
                // sort descending
                for (int i = 1; i < temp.length; i++) {
                    // Each row is moved toward the front past every row with a smaller total.
                    // Equal totals are never swapped, so they keep snapshot order: totals 3, 5, 5
                    // become 5, 5, 3.
                    for (int j = i; j > 0; j--) {
                        if (Double.parseDouble(temp[j][1]) > Double.parseDouble(temp[(j - 1)][1])) {
                            String[] data = temp[j];
                            temp[j] = temp[(j - 1)];
                            temp[(j - 1)] = data;
                        }
                    }
                }

                // rank, equal totals share the same rank
                for (int i = 0; i < temp.length; i++) {
                    // The rank is the sorted position, and the inner loop gives each following row
                    // with the same total text that same rank while advancing i past it. Example:
                    // totals 5, 5, 3 get ranks 1, 1, 3, because the tie moves i to 1 and the outer
                    // step then makes the next rank 3.
                    int rank = i + 1;
                    databaseReference.child("pairs").child(tourId).child(temp[i][0]).child("rank").setValue(rank);

                    for (int j = rank; j < temp.length; j++) {
                        if (temp[i][1].equals(temp[j][1])) {
                            databaseReference.child("pairs").child(tourId).child(temp[j][0]).child("rank").setValue(rank);
                            i++;
                        } else
                            break;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same flow as calculatePair, but each pair's IMPs node holds one child per session whose
     * children are the board values, so both levels are summed.
     */
    public void calculatePairSwiss() {
        databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String[][] temp = new String[(int) dataSnapshot.getChildrenCount()][2];
                int c = 0;
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    float IMPs = 0;
                    for (DataSnapshot swiss : d.child("IMPs").getChildren())
                        for (DataSnapshot i : swiss.getChildren())
                            if (i.getValue() != null)
                                IMPs += Float.parseFloat(i.getValue().toString());
                    databaseReference.child("pairs").child(tourId).child(Objects.requireNonNull(d.getKey())).child("IMP").setValue(IMPs);
                    temp[c][0] = d.getKey();
                    temp[c][1] = String.valueOf(IMPs);
                    c++;
                }

                // rank
                // sort descending
                for (int i = 1; i < temp.length; i++) {
                    for (int j = i; j > 0; j--) {
                        if (Double.parseDouble(temp[j][1]) > Double.parseDouble(temp[(j - 1)][1])) {
                            String[] data = temp[j];
                            temp[j] = temp[(j - 1)];
                            temp[(j - 1)] = data;
                        }
                    }
                }

                // rank, equal totals share the same rank
                for (int i = 0; i < temp.length; i++) {
                    int rank = i + 1;
                    databaseReference.child("pairs").child(tourId).child(temp[i][0]).child("rank").setValue(rank);

                    for (int j = rank; j < temp.length; j++) {
                        if (temp[i][1].equals(temp[j][1])) {
                            databaseReference.child("pairs").child(tourId).child(temp[j][0]).child("rank").setValue(rank);
                            i++;
                        } else
                            break;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The board path is session/board for swiss movements. The pair writes reuse it as their key,
     * so recomputing a board replaces that pair's entries for it rather than adding new ones.
     */
    public void calculateBoard(String _movement, String _session, String _board, Context _context, ProgressDialog _progressDialog) {
        // calculate IMP
        String boardUrl = _board;
        if (_movement.contains("swiss_"))
            boardUrl = _session + "/" + _board;
        String finalUrl = boardUrl;
        // Firebase may run doTransaction more than once, so the pair writes it collects are sent
        // only from onComplete once the transaction has committed.
        databaseReference.child("scores").child(tourId).child(boardUrl).runTransaction(new Transaction.Handler() {
            // Filled by doTransaction and read by onComplete; it lives on the handler so both see
            // the same map.
            private final Map<String, Object> childUpdates = new HashMap<>();

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Clearing first means only the latest run's writes remain, even if an earlier run
                // saw different data.
                childUpdates.clear();
                Score[] sc = new Score[(int) mutableData.getChildrenCount()];
                int c = 0;
                for (MutableData t : mutableData.getChildren()) {
                    Score s = t.getValue(Score.class);
                    // A child that does not map to a Score ends the run at once with the data
                    // unchanged and the map empty.
                    if (s == null)
                        return Transaction.success(mutableData);
                    else {
                        sc[c] = s;
                        c++;
                    }
                }

                for (int s0 = 0; s0 < sc.length; s0++) {
                    int diff;
                    float IMP, totalIMP = 0;
                    for (int s1 = 0; s1 < sc.length; s1++) {
                        // Each result is compared with every result on the board, itself included;
                        // the self comparison has difference 0 and adds 0 IMPs.
                        diff = Integer.parseInt(sc[s0].getScore()) - Integer.parseInt(sc[s1].getScore());
                        // Example with scores 420, 170 and -50: the totals are 0+6+10=16, -6+0+6=0
                        // and -10-6+0=-16, so averaging over the two other results gives 8, 0 and
                        // -8.
                        totalIMP += calculateIMP(diff);
                    }

                    // average over all other results on the board; a lone result has none and
                    // gets 0
                    IMP = sc.length > 1 ? totalIMP / (sc.length - 1) : 0;

                    // The IMP is stored on the result keyed by the us pair's id inside the
                    // transaction. The us pair is credited with it and the tb pair with its
                    // negation, and both get a played marker holding the us id.
                    mutableData.child(sc[s0].getUsId()).child("imp").setValue(IMP);
                    childUpdates.put("/pairs/" + tourId + "/" + sc[s0].getUsId() + "/played/" + finalUrl, sc[s0].getUsId());
                    childUpdates.put("/pairs/" + tourId + "/" + sc[s0].getTbId() + "/played/" + finalUrl, sc[s0].getUsId());
                    childUpdates.put("/pairs/" + tourId + "/" + sc[s0].getUsId() + "/IMPs/" + finalUrl, IMP);
                    childUpdates.put("/pairs/" + tourId + "/" + sc[s0].getTbId() + "/IMPs/" + finalUrl, IMP * -1);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // For any caller other than these two activities, _context must be an Activity for
                // the cast to work. This runs whatever the outcome.
                if (!_context.getClass().equals(PairScoreActivity.class) && !_context.getClass().equals(PairTourSettingActivity.class))
                    ((Activity) _context).onBackPressed();

                if (committed)
                    databaseReference.updateChildren(childUpdates);

                // Pair totals and ranks are recomputed whether or not the transaction committed.
                if (!_movement.contains("swiss_"))
                    calculatePair();
                else
                    calculatePairSwiss();

                if (_progressDialog != null)
                    _progressDialog.dismiss();
            }
        });
    }

    // converts a point difference into IMPs
    public int calculateIMP(int _diff) {
        // Works on the absolute difference and restores the sign at the end, so the scale is
        // symmetric: 250 gives 6 and -250 gives -6.
        boolean negative = _diff < 0;
        if (negative)
            _diff *= -1;
        int temp;

        // Each upper bound is exclusive, so a difference equal to a bound falls into the next
        // band: 19 gives 0, 20 gives 1, and anything from 4000 up gives 24.
        if (_diff < 20) temp = 0;
        else if (_diff < 50) temp = 1;
        else if (_diff < 90) temp = 2;
        else if (_diff < 130) temp = 3;
        else if (_diff < 170) temp = 4;
        else if (_diff < 220) temp = 5;
        else if (_diff < 270) temp = 6;
        else if (_diff < 320) temp = 7;
        else if (_diff < 370) temp = 8;
        else if (_diff < 430) temp = 9;
        else if (_diff < 500) temp = 10;
        else if (_diff < 600) temp = 11;
        else if (_diff < 750) temp = 12;
        else if (_diff < 900) temp = 13;
        else if (_diff < 1100) temp = 14;
        else if (_diff < 1300) temp = 15;
        else if (_diff < 1500) temp = 16;
        else if (_diff < 1750) temp = 17;
        else if (_diff < 2000) temp = 18;
        else if (_diff < 2250) temp = 19;
        else if (_diff < 2500) temp = 20;
        else if (_diff < 3000) temp = 21;
        else if (_diff < 3500) temp = 22;
        else if (_diff < 4000) temp = 23;
        else temp = 24;


        if (negative)
            temp *= -1;

        return temp;
    }
}
