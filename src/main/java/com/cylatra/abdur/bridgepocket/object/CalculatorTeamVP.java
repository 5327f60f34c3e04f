/*
 * Computes team-match results: IMPs for each board, then the match's IMP totals and victory
 * points. calculateBoard and swapBoardImp each rewrite one board's htIMP and vtIMP under
 * teamBoards/<match id>/<board> in a transaction. Once that commits, they call calculateImpVp,
 * which rereads every board of the match, converts the IMP margin to VPs through calculateVP and
 * writes the results to tournamentTMs and teamScore. Every entry point reads the TeamMatch from
 * the "TEAM_MATCH" extra of the Activity passed as context.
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
import com.cylatra.abdur.bridgepocket.TeamInputContractActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class CalculatorTeamVP {

    private final DatabaseReference databaseReference;
    private final String tourId;

    public CalculatorTeamVP(String tourId) {
        this.tourId = tourId;
        databaseReference = FirebaseDatabase.getInstance().getReference();
    }

    /**
     * Scores one board of the current match from its two raw scores; idTb is the board key under
     * teamBoards/<match id>, and pd may be null.
     */
    public void calculateBoard(String idTb, Context context, ProgressDialog pd) {

        TeamMatch match = (TeamMatch) ((Activity) context).getIntent().getSerializableExtra("TEAM_MATCH");

        databaseReference.child("teamBoards").child(match.getId()).child(idTb).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(final MutableData currentData) {
                final TeamBoard teamBoard = currentData.getValue(TeamBoard.class);
                // Firebase may run the handler with null before it has the server value; returning
                // the data unchanged lets it retry instead of aborting.
                if (teamBoard == null) {
                    return Transaction.success(currentData);
                }

                // A board missing either score shows "-" for both sides rather than a number.
                if (teamBoard.getScore1() == null || teamBoard.getScore2() == null) {
                    currentData.child("htIMP").setValue("-");
                    currentData.child("vtIMP").setValue("-");
                    return Transaction.success(currentData);
                }
                // Scores are stored as strings and parsed here, so both must be integer text.
                // Example: 420 and 170 give a difference of 250.
                int scoreDiff = Integer.parseInt(teamBoard.getScore1()) - Integer.parseInt(teamBoard.getScore2());
                // The IMP is looked up from the size of the difference only, and the sign picks
                // the side below; 250 maps to 6.
                int winnerImp = calculateIMP(Math.abs(scoreDiff));

                // Only a strictly positive difference credits the home side. A zero IMP is shown
                // as "-", so a tie or a difference under 15 leaves both fields "-".
                currentData.child(scoreDiff > 0 ? "htIMP" : "vtIMP").setValue(winnerImp != 0 ? String.valueOf(winnerImp) : "-");
                currentData.child(scoreDiff > 0 ? "vtIMP" : "htIMP").setValue("-");

                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (context.getClass().equals(TeamInputContractActivity.class)) {
                    ((Activity) context).onBackPressed();
                }
                if (pd != null) {
                    pd.dismiss();
                }
                // Match totals are recomputed only after the board write committed, so
                // calculateImpVp reads the new IMPs.
                if (committed) {
                    calculateImpVp(context);
                } else {
                    Toast.makeText(context, "Calculating Board IMP Failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Exchanges the two IMP fields of one board and then recomputes match totals as calculateBoard
     * does; a board lacking a score is reset to "-" instead.
     */
    public void swapBoardImp(String idTb, Context context, ProgressDialog pd) {
        TeamMatch match = (TeamMatch) ((Activity) context).getIntent().getSerializableExtra("TEAM_MATCH");

        databaseReference.child("teamBoards").child(match.getId()).child(idTb).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(final MutableData currentData) {
                final TeamBoard teamBoard = currentData.getValue(TeamBoard.class);
                if (teamBoard == null) {
                    return Transaction.success(currentData);
                }

                if (teamBoard.getScore1() == null || teamBoard.getScore2() == null) {
                    currentData.child("htIMP").setValue("-");
                    currentData.child("vtIMP").setValue("-");
                    return Transaction.success(currentData);
                }

                // Both values come from the data read at the start of this attempt, so a retried
                // attempt still swaps once; calling the method twice restores the original fields.
                currentData.child("htIMP").setValue(teamBoard.getVtIMP());
                currentData.child("vtIMP").setValue(teamBoard.getHtIMP());

                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (context.getClass().equals(TeamInputContractActivity.class)) {
                    ((Activity) context).onBackPressed();
                }
                if (pd != null) {
                    pd.dismiss();
                }
                if (committed) {
                    calculateImpVp(context);
                } else {
                    Toast.makeText(context, "Calculating Board IMP Failed", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Totals the IMPs of every board in the match, converts the margin to VPs and writes the
     * results out; "BOARD_PER" must parse as an integer.
     */
    public void calculateImpVp(Context context) {
        TeamMatch match = (TeamMatch) ((Activity) context).getIntent().getSerializableExtra("TEAM_MATCH");
        String boardPer = ((Activity) context).getIntent().getStringExtra("BOARD_PER");


        final Map<String, Object> childUpdates = new HashMap<>();
        // The transaction returns the boards unchanged and serves only as a consistent read of all
        // boards of the match.
        databaseReference.child("teamBoards").child(match.getId()).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(final MutableData currentData) {

                int ht = 0;
                int vt = 0;

                for (MutableData data : currentData.getChildren()) {
                    TeamBoard tb = data.getValue(TeamBoard.class);
                    if (tb == null) {
                        continue;
                    }
                    int tmpHt;
                    int tmpVt;
                    // Non-numeric values, such as "-" or a missing field, count as 0 IMPs.
                    try {
                        tmpHt = Integer.parseInt(tb.getHtIMP());
                    } catch (Exception e) {
                        tmpHt = 0;
                    }

                    try {
                        tmpVt = Integer.parseInt(tb.getVtIMP());
                    } catch (Exception e) {
                        tmpVt = 0;
                    }

                    ht = ht + tmpHt;
                    vt = vt + tmpVt;
                }

                int result = ht - vt;
                double htVP, vtVP;

                int per = Integer.parseInt(boardPer);
                // The leader's VP comes from the scale and the other side gets 20 minus it. A zero
                // margin takes the else branch, where calculateVP(per, 0) is 10.00, so both sides
                // get 10.00.
                if (result > 0) {
                    htVP = calculateVP(per, result);
                    vtVP = new BigDecimal((20) - (htVP)).setScale(2, RoundingMode.HALF_UP).doubleValue();
                } else {
                    vtVP = calculateVP(per, result * -1);
                    htVP = new BigDecimal((20) - (vtVP)).setScale(2, RoundingMode.HALF_UP).doubleValue();
                }

                htVP = new BigDecimal(htVP).setScale(2, RoundingMode.HALF_UP).doubleValue();
                vtVP = new BigDecimal(vtVP).setScale(2, RoundingMode.HALF_UP).doubleValue();

                // Firebase may run doTransaction more than once, so only the last attempt's
                // entries must reach onComplete.
                childUpdates.clear();
                String keyBracketTeam = "/tournamentTMs/" + tourId + "/" + match.getRound() + "/" + match.getId();

                childUpdates.put(keyBracketTeam + "/htIMP", ht);
                childUpdates.put(keyBracketTeam + "/vtIMP", vt);
                childUpdates.put(keyBracketTeam + "/htVP", htVP);
                childUpdates.put(keyBracketTeam + "/vtVP", vtVP);

                // A team id of "bye" gets no teamScore entry; the other team still does, with the
                // opponent's IMPs stored as impThey.
                if (!match.getHtId().equals("bye")) {
                    String keyTeamScore1 = "/teamScore/" + tourId + "/" + match.getHtId() + "/" + match.getRound();
                    childUpdates.put(keyTeamScore1 + "/idTeamMatch", match.getId());
                    childUpdates.put(keyTeamScore1 + "/vp", htVP);
                    childUpdates.put(keyTeamScore1 + "/impWe", ht);
                    childUpdates.put(keyTeamScore1 + "/impThey", vt);
                }

                if (!match.getVtId().equals("bye")) {
                    String keyTeamScore2 = "/teamScore/" + tourId + "/" + match.getVtId() + "/" + match.getRound();
                    childUpdates.put(keyTeamScore2 + "/idTeamMatch", match.getId());
                    childUpdates.put(keyTeamScore2 + "/vp", vtVP);
                    childUpdates.put(keyTeamScore2 + "/impWe", vt);
                    childUpdates.put(keyTeamScore2 + "/impThey", ht);
                }

                // Set value and report transaction success
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (committed) {
                    // All paths go out in one multi-path update, applied together or not at all;
                    // only a failure is reported.
                    databaseReference.updateChildren(childUpdates).addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Toast.makeText(context, "Calculate IMP VP Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps an IMP margin to the winner's VP on a 20-point scale whose length depends on ukuran;
     * the table is rebuilt on each call.
     */
    public double calculateVP(int ukuran, int result) {

        // Example: ukuran 16 gives samples 60.0 and a table of 62 entries for margins 0 to 61.
        double samples = 15 * Math.sqrt(ukuran);
        int upper = 2000;
        int size = (int) samples + 2;
        int[] data = new int[size];
        for (int i = 0; i < size; ++i) {
            int score = convert(i, samples);
            // Entries are in hundredths of a VP, so the cap of 2000 is 20.00.
            data[i] = Math.min(upper, score);
        }
        // Raise points until the scale has no increasing steps left
        int sum;
        // Each raise of data[i] shrinks the step after it and grows the step before it; afterwards
        // steps never grow, and the first and last entries are untouched.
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
        if (result > size - 1) {
            return 20;
        } else {
            return BigDecimal.valueOf((double) data[result] / 100).setScale(2, RoundingMode.HALF_UP).doubleValue();
        }
    }

    /**
     * Builds one raw entry in hundredths: x 0 gives 1000 (10.00 VP) and x equal to samples gives
     * 2000 (20.00 VP), since the bracket and the divisor then cancel; larger x exceeds 2000.
     */
    public int convert(int x, double samples) {
        double inversePhi = (Math.sqrt(5.0) - 1.0) / 2.0;
        double b = x * 3.0 / samples;
        return (int) ((1.0 - Math.pow(inversePhi, b)) * 1000.0 / (1.0 - inversePhi * inversePhi * inversePhi) + 1000.5);
    }


    /**
     * Converts a point difference to IMPs with fixed bands; a negative input is measured by its
     * size and the result is never negative.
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

        // Each bound is exclusive: 14 gives 0, 15 gives 1, 250 gives 6, and 3995 or more gives 24.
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

        return imp;
    }
}
