/*
 * Shows one pair's scores board by board, seen from that pair's side. For each Score it checks
 * whether the pair was the us side or the tb side, flips the score and the IMP or matchpoint
 * figures to match, and fetches the opposing pair's names from the database. Tournament id, pair
 * id, scoring method and the show-points flag are read from the hosting Activity's intent when the
 * adapter is built, so the context must be that Activity. Tapping a row shows or hides the view
 * that holds the opponent details.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.Score;

import java.util.List;

public class MyScoreListAdapter extends RecyclerView.Adapter<MyScoreListAdapter.ViewHolder> {

  private Context context;
  private List<Score> mMyScoreList;
  private DatabaseReference databaseReference;

  private String tourId;
  private String pairId;
  private String scoring;
  private boolean showMP;

  public MyScoreListAdapter(List<Score> mMyScoreList, Context context) {
    this.context = context;
    this.mMyScoreList = mMyScoreList;

    Activity activity = (Activity) context;
    tourId = activity.getIntent().getStringExtra("ID");
    pairId = activity.getIntent().getStringExtra("PAIR_ID");
    scoring = activity.getIntent().getStringExtra("SCORING");
    // If the intent has no "SHOW_MP" extra, the points are shown.
    showMP = activity.getIntent().getBooleanExtra("SHOW_MP", true);

    databaseReference = FirebaseDatabase.getInstance().getReference();
  }

  @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_my_score, parent, false);
    return new ViewHolder(view);
  }

  @Override public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    final Score score = mMyScoreList.get(position);
    // Null entries in the list are skipped without binding.
    if (score == null) return;

    holder.tvBoard.setText(score.getBoard());
    holder.tvContract.setText(score.getContract());
    // The other side's IMPs are the negation of this score's IMP. Its matchpoints are what is left
    // of the maximum: with maxMP 10 and MP 7, the other side has 3.
    float impThey = score.getIMP() * -1;
    String mpThey = String.valueOf(score.getMaxMP() - score.getMP());

    // When the viewer's pair is the us side, the score is shown as stored and the opponent is the
    // tb pair. Otherwise the score is negated ("420" shows -420), the opponent is the us pair, and
    // the we and they point columns swap. getScore must hold an integer string for that negation.
    if (pairId.equals(score.getUsId())) {
      holder.tvWe.setText(score.getScore());
      holder.tvNum.setText(score.getTbNum());
      loadPairName(score.getTbId(), holder.tvName1, holder.tvName2);
      if (showMP) {
        // A scoring value other than these three leaves the point columns untouched.
        if (scoring.equals("IMPs")) {
          holder.tvMpWe.setText(String.format("%.2f", score.getIMP()));
          holder.tvMpThey.setText(String.format("%.2f", impThey));
        } else if (scoring.equals("Matchpoints")) {
          holder.tvMpWe.setText(String.valueOf(score.getMP()));
          holder.tvMpThey.setText(mpThey);
        } else if (scoring.equals("VPs")) {
          // For VPs the int cast drops the fraction toward zero, so 3.7 shows as 3 and -3.7 as -3.
          holder.tvMpWe.setText(String.format("%d", (int) score.getIMP()));
          holder.tvMpThey.setText(String.format("%d", (int) impThey));
        }
      }
    } else {
      holder.tvWe.setText(String.valueOf(Integer.parseInt(score.getScore()) * -1));
      holder.tvNum.setText(score.getUsNum());
      loadPairName(score.getUsId(), holder.tvName1, holder.tvName2);
      if (showMP) {
        if (scoring.equals("IMPs")) {
          holder.tvMpWe.setText(String.format("%.2f", impThey));
          holder.tvMpThey.setText(String.format("%.2f", score.getIMP()));
        } else if (scoring.equals("Matchpoints")) {
          holder.tvMpWe.setText(mpThey);
          holder.tvMpThey.setText(String.valueOf(score.getMP()));
        } else if (scoring.equals("VPs")) {
          holder.tvMpWe.setText(String.format("%d", (int) impThey));
          holder.tvMpThey.setText(String.format("%d", (int) score.getIMP()));
        }
      }
    }
    // The point columns are cleared when points are hidden, because recycled holders may still
    // hold text from an earlier row.
    if (!showMP) {
      holder.tvMpWe.setText("");
      holder.tvMpThey.setText("");
    }

    holder.itemView.setOnClickListener(v -> {
      // isShown is true only when the view and all its ancestors are visible.
      if (holder.vOpponent.isShown()) {
        holder.vOpponent.setVisibility(View.GONE);
      } else {
        holder.vOpponent.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Reads pairs/<tourId>/<pairId> once and writes the two names into the views. The pair id is
   * stored as the first view's tag before the request. If the holder is rebound to another row
   * before the answer arrives, the tag no longer matches and the late answer is dropped.
   */
  public void loadPairName(String pairId, TextView tvName1, TextView tvName2) {
    tvName1.setTag(pairId);
    databaseReference.child("pairs").child(tourId).child(pairId).addListenerForSingleValueEvent(new ValueEventListener() {
      @Override public void onDataChange(@NonNull DataSnapshot snapshot) {
        Pair pair = snapshot.getValue(Pair.class);
        if (pair == null || !pairId.equals(tvName1.getTag())) return;

        tvName1.setText(pair.getName1());
        tvName2.setText(pair.getName2());
      }

      // A failed read leaves the name views as they were.
      @Override public void onCancelled(@NonNull DatabaseError error) {

      }
    });
  }

  @Override public int getItemCount() {
    return mMyScoreList.size();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public TextView tvBoard;
    public TextView tvContract;
    public TextView tvWe;
    public TextView tvMpWe;
    public TextView tvMpThey;
    public TextView tvNum;
    public TextView tvName1;
    public TextView tvName2;
    public View vOpponent;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      tvBoard = itemView.findViewById(R.id.tvBoard);
      tvContract = itemView.findViewById(R.id.tvContract);
      tvWe = itemView.findViewById(R.id.tvScoreWe);
      tvMpWe = itemView.findViewById(R.id.tvMpWe);
      tvMpThey = itemView.findViewById(R.id.tvMpThey);
      tvNum = itemView.findViewById(R.id.tvOppNum);
      tvName1 = itemView.findViewById(R.id.tvOpp1);
      tvName2 = itemView.findViewById(R.id.tvOpp2);
      vOpponent = itemView.findViewById(R.id.vOpp);
    }
  }
}
