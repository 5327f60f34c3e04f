/*
 * Computes pair results: each score on a board gets IMPs against a trimmed average of that board's
 * scores, and for Swiss movements each pair's rounds are totalled into IMPs and victory points.
 * calculateBoard writes the imp values in a transaction and, once committed, copies each result
 * into pairBoards for both pairs with opposite signs. For Swiss movements, each successful copy
 * triggers calculatePairSwiss(context, id) for both pairs, which writes swissPairScores.
 * calculatePairSwiss(context) recomputes those totals for every pair from a single read. The VP
 * scale and convert match CalculatorTeamVP, while calculateIMP here keeps the sign of its input.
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
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.PairScoreActivity;
import com.cylatra.abdur.bridgepocket.PairTourSettingActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalculatorVP {

    private final DatabaseReference databaseReference;
    private final String tourId;

    public CalculatorVP(String tourId) {
        this.tourId = tourId;
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Recomputes Swiss round totals for every pair from one read of pairBoards/<tour> and writes
     * them all to swissPairScores in a single update.
     */
    public void calculatePairSwiss(Context context) {
        databaseReference.child("pairBoards").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Map<String, Object> childUpdates = new HashMap<>();
                // Levels under the tour are read as pair, round, then one child per board carrying
                // "imp"; the output path keeps the same two keys in the same order.
                for (DataSnapshot pairSnapshot : snapshot.getChildren()) {
                    for (DataSnapshot roundSnapshot : pairSnapshot.getChildren()) {
                        int scoreWe = 0;
                        int scoreThey = 0;
                        int totalIMP = 0;

                        // Boards without an imp value are left out of the sums but still counted
                        // by getChildrenCount below.
                        for (DataSnapshot dtBrd : roundSnapshot.getChildren()) {
                            Object valueImp = dtBrd.child("imp").getValue();
                            if (valueImp != null) {
                                int imp = Integer.parseInt(valueImp.toString());
                                totalIMP = totalIMP + imp;
                                // Positive IMPs add to impWe and negative ones add their size to
                                // impThey, while totalIMP keeps the net. Example: 5, -2 and 3 give
                                // impWe 8, impThey 2 and a net of 6.
                                if (imp > 0) {
                                    scoreWe = scoreWe + imp;
                                } else {
                                    scoreThey = scoreThey + (imp * -1);
                                }
                            }
                        }

                        // The scale is sized by the number of board children in the round and read
                        // at the size of the net margin; 6 IMPs over 3 boards uses calculateVP(3,
                        // 6).
                        double vp = calculateVP((int) roundSnapshot.getChildrenCount(), totalIMP > 0 ? totalIMP : (totalIMP * -1));
                        double vpThey = new BigDecimal(20 - vp).setScale(2, RoundingMode.HALF_UP).doubleValue();

                        // When the pair lost or tied the round, it gets 20 minus the scale value;
                        // a net of 0 gives 20 - 10.00 = 10.00.
                        if (totalIMP <= 0) {
                            vp = vpThey;
                        }
                        childUpdates.put("/swissPairScores/" + tourId + "/" + pairSnapshot.getKey() + "/" + roundSnapshot.getKey() + "/impWe", scoreWe);
                        childUpdates.put("/swissPairScores/" + tourId + "/" + pairSnapshot.getKey() + "/" + roundSnapshot.getKey() + "/impThey", scoreThey);
                        childUpdates.put("/swissPairScores/" + tourId + "/" + pairSnapshot.getKey() + "/" + roundSnapshot.getKey() + "/vp", vp);
                    }
                }

                databaseReference.updateChildren(childUpdates).addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Toast.makeText(context, "Calculating VPs Failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(context, "Calculating VPs Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Scores one board: every result in scores/<tour>/<folder> gets IMPs against the average left
     * after dropping the drop highest and drop lowest scores; pd may be null.
     */
    public void calculateBoard(String movement, String idRnd, String idTb, long drop, Context context, ProgressDialog pd) {
        // Any movement name containing "swiss_" adds the round level to the path, both here and in
        // the pairBoards copies below.
        String folder = movement.contains("swiss_") ? idRnd + "/" + idTb : idTb;

        databaseReference.child("scores").child(tourId).child(folder).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(final MutableData currentData) {

                final Score[] arrayScore = new Score[(int) currentData.getChildrenCount()];
                int i = 0;
                for (MutableData data : currentData.getChildren()) {
                    Score score = data.getValue(Score.class);
                    if (score == null) {
                        continue;
                    }
                    arrayScore[i] = score;
                    i++;
                }

                int n = arrayScore.length;

                // Sort scores from highest to lowest
                for (i = 1; i < n; ++i) {
                    // Adjacent swaps move each later element forward while it beats its neighbour,
                    // leaving the array highest first; equal scores are never swapped.
                    for (int j = i; j > 0; j--) {
                        if (Integer.parseInt(arrayScore[j].getScore()) > Integer.parseInt(arrayScore[j - 1].getScore())) {
                            Score tmp = arrayScore[j];
                            arrayScore[j] = arrayScore[j - 1];
                            arrayScore[j - 1] = tmp;
                        }
                    }
                }

                for (Score score : arrayScore) {

                    int total = 0;
                    long average = 0;
                    int imp = 0;

                    // Sums positions drop to n - drop - 1, skipping drop scores at each end of the
                    // sorted array; the total is the same for every score.
                    for (int i1 = (int) drop; i1 < (n - drop); i1++) {
                        total = total + Integer.parseInt(arrayScore[i1].getScore());
                    }

                    // When trimming leaves no scores, every IMP stays 0 and no division happens.
                    if ((n - (drop * 2)) > 0) {
                        average = total / (n - (drop * 2));
                        // Integer division truncates the average. Example: scores 420, 400, 170,
                        // -100 with drop 1 average (400 + 170) / 2 = 285, so 420 gets +4 IMPs and
                        // -100 gets -9.
                        imp = calculateIMP((int) (Integer.parseInt(score.getScore()) - average));
                    }
                    currentData.child(score.getUsId()).child("imp").setValue(imp);
                }

                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                // Returns from every screen except PairScoreActivity and PairTourSettingActivity.
                if (!context.getClass().equals(PairScoreActivity.class) && !context.getClass().equals(PairTourSettingActivity.class)) {
                    ((Activity) context).onBackPressed();
                }
                if (pd != null) {
                    pd.dismiss();
                }
                // Runs only when the IMPs committed, and reads the snapshot passed here, so the
                // copies below carry the values just written.
                if (committed && snapshot != null) {
                    List<Score> scores = new ArrayList<>();
                    for (DataSnapshot data : snapshot.getChildren()) {

                        Score score = data.getValue(Score.class);
                        if (score == null) {
                            continue;
                        }

                        scores.add(score);
                        // Each score gets its own update: the usId pair's board gets +imp and the
                        // tbId pair's board gets the negated imp, and both record usId as id.
                        Map<String, Object> childUpdates = new HashMap<>();

                        childUpdates.put("/pairBoards/" + tourId + "/" + score.getUsId() + "/" + folder + "/id", score.getUsId());
                        childUpdates.put("/pairBoards/" + tourId + "/" + score.getUsId() + "/" + folder + "/imp", (int) score.getIMP());
                        childUpdates.put("/pairBoards/" + tourId + "/" + score.getTbId() + "/" + folder + "/id", score.getUsId());
                        childUpdates.put("/pairBoards/" + tourId + "/" + score.getTbId() + "/" + folder + "/imp", ((int) score.getIMP()) * -1);

                        databaseReference.updateChildren(childUpdates).addOnCompleteListener(task -> {
                            if (!task.isSuccessful()) {
                                Toast.makeText(context, "Calculating Board IMP Failed", Toast.LENGTH_SHORT).show();
                            } else {
                                // For Swiss movements, both pairs' round totals are recomputed
                                // only after their board copies were stored.
                                if (movement.contains("swiss_")) {
                                    calculatePairSwiss(context, score.getUsId());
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
     * Recomputes Swiss round totals for the single pair idUs from its pairBoards subtree, with the
     * same arithmetic as calculatePairSwiss(context).
     */
    public void calculatePairSwiss(Context context, String idUs) {
        databaseReference.child("pairBoards").child(tourId).child(idUs).runTransaction(new Transaction.Handler() {
            // Held on the handler so onComplete can send what the last doTransaction attempt
            // computed.
            private final Map<String, Object> childUpdates = new HashMap<>();

            @Override
            public Transaction.Result doTransaction(final MutableData currentData) {
                // Firebase may rerun doTransaction, so entries from an earlier attempt are dropped
                // first.
                childUpdates.clear();
                for (MutableData roundSnap : currentData.getChildren()) {

                    int scoreWe = 0;
                    int scoreThey = 0;
                    int totalIMP = 0;

                    for (MutableData dtbrd : roundSnap.getChildren()) {
                        Object value = dtbrd.child("imp").getValue();
                        if (value != null) {
                            int imp = Integer.parseInt(value.toString());
                            totalIMP = totalIMP + imp;
                            if (imp > 0) {
                                scoreWe = scoreWe + imp;
                            } else {
                                scoreThey = scoreThey + (imp * -1);
                            }
                        }

                    }

                    double vp = calculateVP((int) roundSnap.getChildrenCount(), totalIMP > 0 ? totalIMP : (totalIMP * -1));
                    double vpThey = new BigDecimal(20 - vp).setScale(2, RoundingMode.HALF_UP).doubleValue();

                    if (totalIMP <= 0) {
                        vp = vpThey;
                    }

                    childUpdates.put("/swissPairScores/" + tourId + "/" + idUs + "/" + roundSnap.getKey() + "/impWe", scoreWe);
                    childUpdates.put("/swissPairScores/" + tourId + "/" + idUs + "/" + roundSnap.getKey() + "/impThey", scoreThey);
                    childUpdates.put("/swissPairScores/" + tourId + "/" + idUs + "/" + roundSnap.getKey() + "/vp", vp);

                }

                // The data goes back unchanged; the transaction serves only as a consistent read
                // of this pair's boards.
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError == null && committed) {
                    databaseReference.updateChildren(childUpdates).addOnCompleteListener(task -> {

                        if (!task.isSuccessful()) {
                            Toast.makeText(context, "Calculating VPs Failed", Toast.LENGTH_SHORT).show();
                        }

                    });
                }
            }
        });
    }

    /**
     * Same VP scale as CalculatorTeamVP.calculateVP: (int) (15 * sqrt(ukuran)) + 2 entries in
     * hundredths, capped at 2000 and smoothed so steps never grow. Example: ukuran 3 gives samples
     * about 25.98 and 27 entries.
     */
    public double calculateVP(int ukuran, int result) {

        double samples = 15 * Math.sqrt(ukuran);
        int upper = 2000;
        int size = (int) samples + 2;
        int[] data = new int[size];
        for (int i = 0; i < size; ++i) {
            int score = convert(i, samples);
            data[i] = Math.min(upper, score);
        }
        // Raise points until the scale has no increasing steps left
        int sum;
        // Each raise of data[i] shrinks the next step and grows the previous one; the first and
        // last entries are never changed.
        do {
            sum = 0;
            for (int i = 1; i < size - 1; ++i) {
                if (data[i + 1] - data[i]
                        > data[i] - data[i - 1]) {
                    ++data[i];
                    ++sum;
                }
            }
        } while (sum > 0);


        // Result must not be negative, since it indexes the table; callers pass the size of the
        // net margin, and margins past the end give 20.
        if (result > size - 1) {
            return 20;
        } else {
            return BigDecimal.valueOf((double) data[result] / 100).setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
    }

    /**
     * x 0 gives 1000 (10.00 VP) and x equal to samples gives 2000 (20.00 VP), because the bracket
     * and the divisor then cancel.
     */
    public int convert(int x, double samples) {
        double inversePhi = (Math.sqrt(5.0) - 1.0) / 2.0;
        double b = x * 3.0 / samples;
        return (int) ((1.0 - Math.pow(inversePhi, b)) * 1000.0 / (1.0 - inversePhi * inversePhi * inversePhi) + 1000.5);
    }

    /**
     * Same IMP bands as CalculatorTeamVP.calculateIMP, but the sign of the input is restored at
     * the end.
     */
    public int calculateIMP(int skor) {

        boolean isNegative = false;
        int imp = 0;
        if (skor < 0) {
            isNegative = true;
        }
        if (isNegative) {
            skor = skor * -1;
        }

        // Bounds are exclusive: 14 gives 0, 15 gives 1, 385 gives 9.
        if (skor < 15) {
            imp = 0;
        } else if (skor < 45) {
            imp = 1;
        } else if (skor < 85) {
            imp = 2;
        } else if (skor < 125) {
            imp = 3;
        } else if (skor < 165) {
            imp = 4;
        } else if (skor < 215) {
            imp = 5;
        } else if (skor < 265) {
            imp = 6;
        } else if (skor < 315) {
            imp = 7;
        } else if (skor < 365) {
            imp = 8;
        } else if (skor < 425) {
            imp = 9;
        } else if (skor < 495) {
            imp = 10;
        } else if (skor < 595) {
            imp = 11;
        } else if (skor < 745) {
            imp = 12;
        } else if (skor < 895) {
            imp = 13;
        } else if (skor < 1095) {
            imp = 14;
        } else if (skor < 1295) {
            imp = 15;
        } else if (skor < 1495) {
            imp = 16;
        } else if (skor < 1745) {
            imp = 17;
        } else if (skor < 1995) {
            imp = 18;
        } else if (skor < 2245) {
            imp = 19;
        } else if (skor < 2495) {
            imp = 20;
        } else if (skor < 2995) {
            imp = 21;
        } else if (skor < 3495) {
            imp = 22;
        } else if (skor < 3995) {
            imp = 23;
        } else {
            imp = 24;
        }

        // Example: -385 becomes 385, maps to 9 and is returned as -9, which calculateBoard stores
        // for a score below the average.
        if (isNegative) {
            imp = imp * -1;
        }
        return imp;
    }


}
