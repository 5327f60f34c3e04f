/*
 * Lists movements in a RecyclerView, showing each one's name with its round and set counts, and
 * opens PairMovementActivity when a row is tapped. Each row inflates list_name_desc, and the
 * ViewHolder caches the two text views, so binding only sets text and a click listener. The
 * launched activity gets the movement id and its round count as the maximum round. It also gets
 * fixed starting values for round, board and "LOW", and a false admin flag.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.PairMovementActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Movement;

import java.util.List;

public class MovementListAdapter extends RecyclerView.Adapter<MovementListAdapter.ViewHolder> {

  private Context context;
  private List<Movement> movementList;
  private DatabaseReference databaseReference;

  public MovementListAdapter(Context context, List<Movement> movementList) {
    this.context = context;
    this.movementList = movementList;
    this.databaseReference = FirebaseDatabase.getInstance().getReference();
  }

  @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_name_desc, parent, false);
    return new ViewHolder(view);
  }

  @Override public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    final Movement movement = movementList.get(position);

    holder.tvName.setText(movement.getName());

    // For example, a movement with 7 rounds and 3 sets shows "7 Rounds | 3 Sets".
    String desc = movement.getRound() + " Rounds | " + movement.getSets() + " Sets";
    holder.tvDesc.setText(desc);

    // The listener is attached again on every bind, so a recycled holder always opens the movement
    // now at its position, captured as final above.
    holder.itemView.setOnClickListener(v -> {
      Intent intent = new Intent(context, PairMovementActivity.class);
      intent.putExtra("MOVEMENT", movement.getId());
      // "LOW" is put as an int and "BOARD" and "CURRENT_ROUND" as strings, so the receiving
      // activity must read each with the getter of the same type.
      intent.putExtra("LOW", 1);
      intent.putExtra("BOARD", "1");
      intent.putExtra("CURRENT_ROUND", "1");
      intent.putExtra("MAX_ROUND", movement.getRound());
      intent.putExtra("IS_ADMIN", false);
      context.startActivity(intent);
    });
  }

  @Override public int getItemCount() {
    return movementList.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    private TextView tvName, tvDesc;

    public ViewHolder(@NonNull View itemView) {
      super(itemView);
      tvName = itemView.findViewById(R.id.tvName);
      tvDesc = itemView.findViewById(R.id.tvDesc);
    }
  }
}
