/*
 * Lists the board results of one team match for a single room, chosen by table: 1 reads the first
 * contract, score and link, any other value the second set. Each row shows that room's contract
 * and score with both teams' IMPs, and opens WebViewActivity when that room has a link. For
 * admins, a long press offers edit, delete or IMP swap. Edit reopens TeamInputContractActivity
 * with the current intent's extras. Delete and swap change data and then hand recalculation to
 * CalculatorTeamVP together with a progress dialog; delete first writes the board under teamBoards
 * in the database. Tournament id, match and admin flag are read once from the hosting activity's
 * intent.
 */
package com.cylatra.abdur.bridgepocket.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.TeamInputContractActivity;
import com.cylatra.abdur.bridgepocket.WebViewActivity;
import com.cylatra.abdur.bridgepocket.object.CalculatorTeamVP;
import com.cylatra.abdur.bridgepocket.object.TeamBoard;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamBoardAdapter extends RecyclerView.Adapter<TeamBoardAdapter.ViewHolder> {

    /**
     * Shared root reference; board writes go under teamBoards, then the match id, then the board.
     */
    private DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
    private Context context;
    private List<TeamBoard> boardList;
    /**
     * Room selector: 1 picks contract1, score1 and link1; any other value picks the second set.
     */
    private int table;
    private boolean isAdmin;
    private String tourId;
    /**
     * Read from the TEAM_MATCH extra; its id keys the board node, so delete needs it present.
     */
    private TeamMatch match;

    public TeamBoardAdapter(Context context, List<TeamBoard> boardList, int table) {
        this.context = context;
        this.boardList = boardList;
        this.table = table;

        // The context must be an Activity whose intent carries ID and TEAM_MATCH, and optionally
        // IS_ADMIN, which defaults to false.
        Activity activity = (Activity) context;
        this.tourId = activity.getIntent().getStringExtra("ID");
        this.match = (TeamMatch) activity.getIntent().getSerializableExtra("TEAM_MATCH");
        this.isAdmin = activity.getIntent().getBooleanExtra("IS_ADMIN", false);
    }

    @NonNull
    @Override
    public TeamBoardAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_team_board, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TeamBoardAdapter.ViewHolder holder, int position) {
        TeamBoard board = boardList.get(position);

        // Odd positions get grey and even positions white for striped rows; both branches set a
        // background because holders are recycled.
        if (position%2 == 1)
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.color.grey_100));
        else
            holder.itemView.setBackground(ContextCompat.getDrawable(context, R.color.white));

        holder.tvBoard.setText(board.getBoard());
        // Example: with table 2, the row shows contract2 and score2.
        holder.tvContract.setText(table == 1 ? board.getContract1() : board.getContract2());
        holder.tvScore.setText(table == 1 ? board.getScore1() : board.getScore2());

        // The IMP strings must be non-null; an empty one shows as a dash.
        holder.tvImpHt.setText(board.getHtIMP().equals("") ? "-" : board.getHtIMP());
        holder.tvImpVt.setText(board.getVtIMP().equals("") ? "-" : board.getVtIMP());

        // Clears any click listener left from a recycled row, so rows without a link do nothing on
        // tap.
        holder.itemView.setOnClickListener(null);
        if (table == 1) {
            // A null link hides the arrow and leaves the row without a click action.
            if (board.getLink1() == null) holder.imgArrow.setVisibility(View.GONE);
            else {
                holder.imgArrow.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(view -> {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    // The title names both rooms' contracts whichever room is shown.
                    intent.putExtra("TITLE", board.getContract1() + " and " + board.getContract2());
                    intent.putExtra("LINK", board.getLink1());
                    context.startActivity(intent);
                });
            }
        } else {
            if (board.getLink2() == null) holder.imgArrow.setVisibility(View.GONE);
            else {
                holder.imgArrow.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(view -> {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("TITLE", board.getContract1() + " and " + board.getContract2());
                    intent.putExtra("LINK", board.getLink2());
                    context.startActivity(intent);
                });
            }
        }

        // Only admins get the long-press menu; the flag is fixed per adapter, so every row behaves
        // alike.
        if (isAdmin) {
            holder.itemView.setOnLongClickListener(view -> {
                PopupMenu popupMenu = new PopupMenu(context, holder.itemView);
                popupMenu.inflate(R.menu.list_team_board);
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.menuEdit: {
                            // setClass changes and returns the hosting activity's own intent, so
                            // its extras such as ID, TEAM_MATCH and IS_ADMIN go along to the input
                            // screen.
                            Intent intent = ((Activity) context).getIntent().setClass(context, TeamInputContractActivity.class);
                            intent.putExtra("BOARD", board.getBoard());
                            // The room is sent as the string of table - 1; example: table 1 sends
                            // "0" and table 2 sends "1".
                            intent.putExtra("ROOM_TYPE", String.valueOf(table - 1));
                            context.startActivity(intent);
                            return true;
                        }
                        case R.id.menuDelete: {
                            showDialogDelete(board);
                            return true;
                        }
                        case R.id.menuSwapIMPs: {
                            showDialogSwap(board);
                            return true;
                        }
                        default:
                            return false;
                    }
                });
                popupMenu.show();

                // Returning true consumes the long press so no click follows it.
                return true;
            });
        }
    }

    /**
     * Confirms deleting one room's result. If the other room has no score, the whole board node is
     * removed; otherwise only this room's contract and score are cleared. In both cases
     * CalculatorTeamVP then recalculates the board.
     */
    private void showDialogDelete(TeamBoard board) {
        String title = "Delete board " + board.getBoard() + (table == 1 ? " in Open Room?" : " in Closed Room");

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setNegativeButton("CANCEL", (dialogInterface, i) -> {
                    dialogInterface.cancel();
                })
                .setPositiveButton("DELETE", (dialogInterface, i) -> {
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Deleting Board Result..");
                    // The user cannot dismiss the progress dialog; this adapter dismisses it on a
                    // failed write, and on success it is passed to the calculator.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // In the Realtime Database, null values in updateChildren delete those
                    // children.
                    Map<String, Object> newBoard = new HashMap<>();
                    // If the other room has no score either, the whole board is removed
                    if (table == 1) {
                        // Example: deleting in room 1 while score2 is null deletes the whole board
                        // node for this match.
                        if (board.getScore2() == null) {
                            deleteBoard(board, progressDialog);
                            return;
                        } else {
                            newBoard.put("contract1", null);
                            newBoard.put("score1", null);
                        }
                    } else {
                        if (board.getScore1() == null) {
                            deleteBoard(board, progressDialog);
                            return;
                        } else {
                            newBoard.put("contract2", null);
                            newBoard.put("score2", null);
                        }
                    }

                    // Only the listed children change; the other room's contract and score stay.
                    databaseReference.child("teamBoards").child(match.getId()).child(board.getBoard())
                            .updateChildren(newBoard)
                            .addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    // Recalculation starts only after the write succeeds, so it
                                    // sees the updated board.
                                    new CalculatorTeamVP(tourId).calculateBoard(board.getBoard(), context, progressDialog);
                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(context, "Input Score Failed", Toast.LENGTH_SHORT).show();
                                }
                            });
                })
                .create();

        dialog.show();
    }

    /**
     * Removes the entire board node for this match and then recalculates, like the partial delete;
     * the caller's progress dialog is dismissed here only on failure.
     */
    private void deleteBoard(TeamBoard board, ProgressDialog progressDialog) {
        databaseReference.child("teamBoards").child(match.getId()).child(board.getBoard())
                .removeValue()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        new CalculatorTeamVP(tourId).calculateBoard(board.getBoard(), context, progressDialog);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(context, "Input Score Failed", Toast.LENGTH_SHORT).show();
                    }

                });
    }

    /**
     * Asks for confirmation, then lets CalculatorTeamVP swap the board's IMPs and passes it the
     * progress dialog it shows.
     */
    private void showDialogSwap(TeamBoard board) {
        String title = "Swap IMPs of board " + board.getBoard() + "?";

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setNegativeButton("CANCEL", (dialogInterface, i) -> {
                    dialogInterface.cancel();
                })
                .setPositiveButton("SWAP", (dialogInterface, i) -> {
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Swapping IMPs");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    new CalculatorTeamVP(tourId).swapBoardImp(board.getBoard(), context, progressDialog);

                })
                .create();

        dialog.show();
    }

    @Override
    public int getItemCount() {
        return boardList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvBoard;
        private TextView tvContract;
        private TextView tvScore;
        private TextView tvImpHt;
        private TextView tvImpVt;
        private ImageView imgArrow;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tvBoard = itemView.findViewById(R.id.tvBoard);
            this.tvContract = itemView.findViewById(R.id.tvContract);
            this.tvScore = itemView.findViewById(R.id.tvScore);
            this.tvImpHt = itemView.findViewById(R.id.tvImpHt);
            this.tvImpVt = itemView.findViewById(R.id.tvImpVt);
            this.imgArrow = itemView.findViewById(R.id.imgArrow);
        }
    }
}
