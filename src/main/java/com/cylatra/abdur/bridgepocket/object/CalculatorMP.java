/*
 * Computes matchpoint results for one tournament in the Firebase Realtime Database. calculateBoard
 * runs a transaction on one board's results, storing each result's matchpoints and the board
 * maximum in it. After a commit it writes those figures, plus the complement for the opposing
 * pair, under pairs/<tourId>. Once that write succeeds it starts calculatePair or
 * calculatePairSwiss, which read every pair once, total its MPs and maxMPs into a percentage,
 * count its top and zero boards, and rank pairs by those three figures. A movement name containing
 * "swiss_" selects the nested session/board layout.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CalculatorMP {
    // variable
    private String tourId;
    /**
     * Root reference; all paths under pairs/<tourId> and scores/<tourId> start from it.
     */
    private DatabaseReference databaseReference;

    // constructor
    public CalculatorMP(String tourId) {
        this.tourId = tourId;
        this.databaseReference = FirebaseDatabase.getInstance().getReference();
    }


    // method
    public void calculatePair(String _movement) {
        // calculate MP
        if (_movement.contains("swiss_"))
            calculatePairSwiss();
        else
            calculatePair();
    }

    /**
     * Reads pairs/<tourId> once and collects every total, percentage and rank into one map, which
     * is sent in a single updateChildren at the end.
     */
    public void calculatePair() {
        databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> childUpdates = new HashMap<>();

                String[][] temp = new String[(int) dataSnapshot.getChildrenCount()][4];
                int c = 0;
                for (DataSnapshot pairSnapshot : dataSnapshot.getChildren()) {
                    // B: boards with maximum MP, E: boards with zero MP
                    int totalMP = 0, totalMaxMP = 0, B = 0, E = 0, b, i = 0;
                    String pairMP = "/pairs/" + tourId + "/" + pairSnapshot.getKey();

                    // Board MPs are kept by position so the maxMPs loop can match each maximum
                    // with the MP at the same index. A null entry leaves its slot at 0 but still
                    // advances i.
                    int[] pairMPArray = new int[(int) pairSnapshot.child("MPs").getChildrenCount()];
                    for (DataSnapshot mp : pairSnapshot.child("MPs").getChildren()) {
                        if (mp.getValue() != null) {
                            b = Integer.parseInt(mp.getValue().toString());
                            totalMP += b;
                            pairMPArray[i] = b;

                            if (b == 0)
                                E++;
                        }
                        i++;
                    }
                    childUpdates.put(pairMP + "/MP", totalMP);

                    i = 0;
                    // B counts positions where the pair's MP equals the maximum. Maxima at indexes
                    // beyond the MPs array are added to the total but not compared.
                    for (DataSnapshot maxMP : pairSnapshot.child("maxMPs").getChildren()) {
                        if (maxMP.getValue() != null) {
                            b = Integer.parseInt(maxMP.getValue().toString());
                            totalMaxMP += b;
                            if (i < pairMPArray.length)
                                if (pairMPArray[i] == b)
                                    B++;
                        }
                        i++;
                    }
                    childUpdates.put(pairMP + "/maxMP", totalMaxMP);
                    double percentage;

                    // A pair with no maxima gets 0 rather than a division by zero. Example: MPs 4,
                    // 0, 6 against maxima 6, 6, 6 give 10/18, about 55.56%, with B = 1 and E = 1.
                    if (totalMaxMP != 0)
                        percentage = (totalMP / (double) totalMaxMP) * 100;
                    else
                        percentage = 0;

                    childUpdates.put(pairMP + "/percentage", percentage);
                    temp[c][0] = pairSnapshot.getKey();
                    temp[c][1] = String.valueOf(percentage);
                    temp[c][2] = String.valueOf(B);
                    temp[c][3] = String.valueOf(E);
                    c++;
                }

                // rank
                // sort descending by percentage, ties by more tops, then fewer zeros
                for (int i = 1; i < temp.length; i++) {
                    // Rows are sorted by percentage, descending. On an equal percentage, the row
                    // with more tops moves ahead; if tops are also equal, the row with fewer zeros
                    // does. Rows equal on all three keep their snapshot order.
                    for (int j = i; j > 0; j--) {
                        if (Double.parseDouble(temp[j][1]) > Double.parseDouble(temp[(j - 1)][1])) {
                            String[] data = temp[j];
                            temp[j] = temp[(j - 1)];
                            temp[(j - 1)] = data;
                        } else if (Double.parseDouble(temp[j][1]) == Double.parseDouble(temp[(j - 1)][1])) {
                            if (Integer.parseInt(temp[j][2]) > Integer.parseInt(temp[(j - 1)][2])) {
                                String[] data = temp[j];
                                temp[j] = temp[(j - 1)];
                                temp[(j - 1)] = data;
                            } else if (Integer.parseInt(temp[j][2]) == Integer.parseInt(temp[(j - 1)][2]))
                                if (Integer.parseInt(temp[j][3]) < Integer.parseInt(temp[(j - 1)][3])) {
                                    String[] data = temp[j];
                                    temp[j] = temp[(j - 1)];
                                    temp[(j - 1)] = data;
                                }
                        }
                    }
                }

                // rank, fully equal results share the same rank
                for (int i = 0; i < temp.length; i++) {
                    // A following row shares the rank only if percentage, tops and zeros all match
                    // as text. A tie on percentage alone has already been broken by the sort, so
                    // those pairs get consecutive ranks.
                    int rank = i + 1;
                    childUpdates.put("/pairs/" + tourId + "/" + temp[i][0] + "/rank", rank);

                    for (int j = rank; j < temp.length; j++) {
                        if (temp[i][1].equals(temp[j][1]) && temp[i][2].equals(temp[j][2]) && temp[i][3].equals(temp[j][3])) {
                            childUpdates.put("/pairs/" + tourId + "/" + temp[j][0] + "/rank", rank);
                            i++;
                        } else
                            break;
                    }
                }

                // Nothing is written before this point, so the pairs node receives all totals,
                // percentages and ranks in one multi-path update.
                databaseReference.updateChildren(childUpdates);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same calculation as calculatePair over the nested session/board layout, but each total,
     * percentage and rank is written with its own setValue as soon as it is known.
     */
    public void calculatePairSwiss() {
        databaseReference.child("pairs").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String[][] temp = new String[(int) dataSnapshot.getChildrenCount()][4];
                int c = 0;
                for (DataSnapshot pairSnapshot : dataSnapshot.getChildren()) {
                    // The list holds only non-null MP values, in walk order across all sessions.
                    // The i used by the maxMPs loop counts every max entry across sessions, so
                    // comparison is by overall position in the walk.
                    List<Integer> pairMPArray = new ArrayList<>();
                    // B: boards with maximum MP, E: boards with zero MP
                    int totalMP = 0, totalMaxMP = 0, B = 0, E = 0, b, i = 0;

                    for (DataSnapshot swiss : pairSnapshot.child("MPs").getChildren()) {
                        for (DataSnapshot mp : swiss.getChildren()) {
                            if (mp.getValue() != null) {
                                b = Integer.parseInt(mp.getValue().toString());
                                totalMP += b;
                                pairMPArray.add(b);

                                if (b == 0)
                                    E++;
                            }
                        }
                    }
                    databaseReference.child("pairs").child(tourId).child(Objects.requireNonNull(pairSnapshot.getKey())).child("MP").setValue(totalMP);

                    for (DataSnapshot swiss : pairSnapshot.child("maxMPs").getChildren()) {
                        for (DataSnapshot maxMP : swiss.getChildren()) {
                            if (maxMP.getValue() != null) {
                                b = Integer.parseInt(maxMP.getValue().toString());
                                totalMaxMP += b;
                                if (i < pairMPArray.size())
                                    if (pairMPArray.get(i) == b)
                                        B++;
                            }
                            i++;
                        }
                    }
                    databaseReference.child("pairs").child(tourId).child(pairSnapshot.getKey()).child("maxMP").setValue(totalMaxMP);
                    double percentage;

                    if (totalMaxMP != 0)
                        percentage = (totalMP / (double) totalMaxMP) * 100;
                    else
                        percentage = 0;

                    databaseReference.child("pairs").child(tourId).child(pairSnapshot.getKey()).child("percentage").setValue(percentage);

                    temp[c][0] = pairSnapshot.getKey();
                    temp[c][1] = String.valueOf(percentage);
                    temp[c][2] = String.valueOf(B);
                    temp[c][3] = String.valueOf(E);
                    c++;
                }

                // rank
                // sort descending by percentage, ties by more tops, then fewer zeros
                for (int i = 1; i < temp.length; i++) {
                    for (int j = i; j > 0; j--) {
                        if (Double.parseDouble(temp[j][1]) > Double.parseDouble(temp[(j - 1)][1])) {
                            String[] data = temp[j];
                            temp[j] = temp[(j - 1)];
                            temp[(j - 1)] = data;
                        } else if (Double.parseDouble(temp[j][1]) == Double.parseDouble(temp[(j - 1)][1])) {
                            if (Integer.parseInt(temp[j][2]) > Integer.parseInt(temp[(j - 1)][2])) {
                                String[] data = temp[j];
                                temp[j] = temp[(j - 1)];
                                temp[(j - 1)] = data;
                            } else if (Integer.parseInt(temp[j][2]) == Integer.parseInt(temp[(j - 1)][2]))
                                if (Integer.parseInt(temp[j][3]) < Integer.parseInt(temp[(j - 1)][3])) {
                                    String[] data = temp[j];
                                    temp[j] = temp[(j - 1)];
                                    temp[(j - 1)] = data;
                                }
                        }
                    }
                }

                // rank, fully equal results share the same rank
                for (int i = 0; i < temp.length; i++) {
                    int rank = i + 1;
                    databaseReference.child("pairs").child(tourId).child(temp[i][0]).child("rank").setValue(rank);

                    for (int j = rank; j < temp.length; j++) {
                        if (temp[i][1].equals(temp[j][1]) && temp[i][2].equals(temp[j][2]) && temp[i][3].equals(temp[j][3])) {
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
     * so recomputing a board replaces its earlier entries for each pair.
     */
    public void calculateBoard(String _movement, String _session, String _board, Context _context, ProgressDialog _progressDialog) {
        // calculate MP
        String boardUrl = _board;
        if (_movement.contains("swiss_"))
            boardUrl = _session + "/" + _board;
        String finalUrl = boardUrl;
        // Firebase may run doTransaction more than once, so the pair writes it collects are sent
        // only from onComplete once the transaction has committed.
        databaseReference.child("scores").child(tourId).child(boardUrl).runTransaction(new Transaction.Handler() {
            // pair writes collected by the latest doTransaction run
            private Map<String, Object> pendingUpdates;

            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                // Reset at the start of each run so that an early return, or a retried run, never
                // leaves writes based on older data pending.
                pendingUpdates = null;
                Score[] sc = new Score[(int) mutableData.getChildrenCount()];
                int c = 0;
                for (MutableData t : mutableData.getChildren()) {
                    Score s = t.getValue(Score.class);
                    // A child that does not map to a Score ends the run with the data unchanged
                    // and nothing pending.
                    if (s == null)
                        return Transaction.success(mutableData);
                    else {
                        sc[c] = s;
                        c++;
                    }
                }

                Map<String, Object> childUpdates = new HashMap<>();

                // The maximum is 2 for each other result on the board, so three results give 4.
                int score0, score1, mp, maxMP = (sc.length * 2) - 2;
                for (int s0 = 0; s0 < sc.length; s0++) {
                    mp = 0;
                    // Every result is compared with every result, itself included: a higher score
                    // earns 2, an equal one 1 and a lower one 0. The self comparison always adds
                    // exactly 1, which the decrement below takes back.
                    for (int s1 = 0; s1 < sc.length; s1++) {
                        score0 = Integer.parseInt(sc[s0].getScore());
                        score1 = Integer.parseInt(sc[s1].getScore());

                        if (score0 > score1)
                            mp += 2;
                        else if (score0 == score1)
                            mp += 1;
                    }
                    // remove the comparison with itself
                    mp--;

                    // Example: scores 420, 170 and 170 with maximum 4 give 420 a raw 5 and each
                    // 170 a raw 2, so after the decrement they have 4, 1 and 1.
                    mutableData.child(sc[s0].getUsId()).child("mp").setValue(mp);
                    mutableData.child(sc[s0].getUsId()).child("maxMP").setValue(maxMP);

                    String pairMP = "/pairs/" + tourId + "/" + sc[s0].getUsId();
                    String tbMP = "/pairs/" + tourId + "/" + sc[s0].getTbId();
                    childUpdates.put(pairMP + "/played/" + finalUrl, sc[s0].getUsId());
                    childUpdates.put(pairMP + "/MPs/" + finalUrl, mp);
                    childUpdates.put(pairMP + "/maxMPs/" + finalUrl, maxMP);
                    childUpdates.put(tbMP + "/played/" + finalUrl, sc[s0].getUsId());
                    // The opposing tb pair gets the complement of the us pair's MP, so the two
                    // entries for a board add up to maxMP; the 420 pair above scores 4 and its
                    // opponent 0.
                    childUpdates.put(tbMP + "/MPs/" + finalUrl, (maxMP - mp));
                    childUpdates.put(tbMP + "/maxMPs/" + finalUrl, maxMP);
                }

                // Set only after the whole map is built, so onComplete sees either a full set of
                // writes or null.
                pendingUpdates = childUpdates;

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Pair writes go out only after an error-free commit that produced updates. The
                // pair recalculation waits for that write to succeed, so its read includes the new
                // MPs and maxMPs.
                if (databaseError == null && committed && pendingUpdates != null) {
                    databaseReference.updateChildren(pendingUpdates).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            if (!_movement.contains("swiss_"))
                                calculatePair();
                            else
                                calculatePairSwiss();
                        }
                    });
                }

                // Back navigation happens only when not called from PairScoreActivity or
                // PairTourSettingActivity, and the cast requires _context to be an Activity. This
                // runs whether or not the transaction failed.
                if (!_context.getClass().equals(PairScoreActivity.class) && !_context.getClass().equals(PairTourSettingActivity.class))
                    ((Activity) _context).onBackPressed();

                if (_progressDialog!=null)
                    _progressDialog.dismiss();
            }
        });
    }
}
