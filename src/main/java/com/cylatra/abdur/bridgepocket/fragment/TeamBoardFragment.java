/*
 * Shows the boards of one match, read from teamBoards/<matchId>, in two lists that share one
 * backing list and scroll together. The match id and role flags come from the host activity's
 * intent in onCreateView. A live listener is attached in onResume and removed in onPause, so it
 * runs only while the fragment is resumed. Admins get two buttons that open a dialog for choosing
 * a board number. The dialog then starts TeamInputContractActivity with the chosen board and a
 * room type of "0" or "1".
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.TeamInputContractActivity;
import com.cylatra.abdur.bridgepocket.adapter.TeamBoardAdapter;
import com.cylatra.abdur.bridgepocket.object.TeamBoard;

import java.util.ArrayList;
import java.util.List;

public class TeamBoardFragment extends Fragment {
    private final List<TeamBoard> boardList = new ArrayList<>();
    private DatabaseReference databaseReference;
    private FragmentActivity fragmentActivity;

    private RecyclerView rv1, rv2;
    private TeamBoardAdapter adapter1, adapter2;
    private ValueEventListener teamBoardsListener;
    private String matchId;
    private boolean isAdmin, isMiniBridge;
    private boolean showBoards;

    public TeamBoardFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tm_board, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Without a host activity no extras can be read, so the bare layout is returned and the
        // fields keep their defaults.
        if (getActivity() == null) {
            return view;
        }
        fragmentActivity = getActivity();
        matchId = fragmentActivity.getIntent().getStringExtra("ID_MATCH");
        isAdmin = fragmentActivity.getIntent().getBooleanExtra("IS_ADMIN", false);
        // When the extra is missing, the lists are shown.
        showBoards = getActivity().getIntent().getBooleanExtra("SHOW_BOARDS", true);
        isMiniBridge = getActivity().getIntent().getBooleanExtra("MINI_BRIDGE", false);

        setRecyclerView(view);

        return view;
    }

    //when scrolling rv1, rv2 is scrolled to same position and vice versa
    private int draggingView = -1;
    /**
     * draggingView holds the list the user last started dragging: 1 or 2, or -1 before any drag.
     * Only scrolls of that list are mirrored, so the scrollBy on the other list, which fires
     * onScrolled there too, is not mirrored back. The value isn't reset when scrolling stops, so a
     * fling that follows a drag is mirrored as well.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Only the start of a finger drag changes which list leads. Settling and idle states
            // leave it unchanged.
            if (rv1 == recyclerView && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                draggingView = 1;
            } else if (rv2 == recyclerView && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                draggingView = 2;
            }
        }

        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (draggingView == 1 && recyclerView == rv1) {
                // Applies the same pixel offsets to the other list.
                rv2.scrollBy(dx, dy);
            } else if (draggingView == 2 && recyclerView == rv2) {
                rv1.scrollBy(dx, dy);
            }
        }
    };

    private void setRecyclerView(View view) {
        rv1 = view.findViewById(R.id.rv1);
        rv1.setHasFixedSize(true);
        rv1.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Both adapters get the same boardList, so one reload followed by a notify on each adapter
        // refreshes both lists. The last argument, 1 or 2, is the only thing that differs between
        // the two adapters.
        adapter1 = new TeamBoardAdapter(getActivity(), boardList, 1);
        rv1.setAdapter(adapter1);
        rv1.addOnScrollListener(scrollListener);

        rv2 = view.findViewById(R.id.rv2);
        rv2.setHasFixedSize(true);
        rv2.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter2 = new TeamBoardAdapter(getActivity(), boardList, 2);
        rv2.setAdapter(adapter2);
        rv2.addOnScrollListener(scrollListener);

        FloatingActionButton fab1 = view.findViewById(R.id.fab1);
        FloatingActionButton fab2 = view.findViewById(R.id.fab2);
        // For admins, both add buttons are shown and the lists keep the visibility the layout
        // gives them. Other users never see the buttons, and see the lists only when SHOW_BOARDS
        // is true.
        if (isAdmin) {
            fab1.setVisibility(View.VISIBLE);
            fab2.setVisibility(View.VISIBLE);
            fab1.setOnClickListener(view1 -> showDialogAdd("0"));
            fab2.setOnClickListener(view1 -> showDialogAdd("1"));
        }  else {
            fab1.setVisibility(View.GONE);
            fab2.setVisibility(View.GONE);
            if (showBoards) {
                rv1.setVisibility(View.VISIBLE);
                rv2.setVisibility(View.VISIBLE);
            } else {
                rv1.setVisibility(View.GONE);
                rv2.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attached on every resume to pair with its removal in onPause.
        loadBoards();
    }

    public void loadBoards() {
        // A new listener object is made on each call. The field holds the latest one, so onPause
        // detaches exactly that listener.
        teamBoardsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Each callback delivers the full node, so the list is rebuilt.
                boardList.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    TeamBoard board = snapshot.getValue(TeamBoard.class);
                    boardList.add(board);
                }

                adapter1.notifyDataSetChanged();
                adapter2.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        };

        databaseReference.child("teamBoards").child(matchId)
                .addValueEventListener(teamBoardsListener);

    }

    public void showDialogAdd(String roomType) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragmentActivity);
        final AlertDialog alertDialog = dialogBuilder.create();
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_team_add_board, null);

        final EditText etBoard = dialogView.findViewById(R.id.etBoard);
        Button btnBoardMin = dialogView.findViewById(R.id.btnBoardMin);
        Button btnBoardPlus = dialogView.findViewById(R.id.btnBoardPlus);
        Button btnNext = dialogView.findViewById(R.id.btnNext);

        // The board number starts at 1.
        etBoard.setText("1");
        btnBoardMin.setOnClickListener(view -> {
            int board = parseBoard(etBoard);
            // The minus button never goes below 1. If the text isn't a number, parseBoard gives 0,
            // and minus leaves the text unchanged.
            if (board > 1) {
                board--;
                etBoard.setText(String.valueOf(board));
            }
        });

        btnBoardPlus.setOnClickListener(view -> {
            // From "5" this gives "6". From a non-numeric field it gives "1" (0 + 1).
            int board = parseBoard(etBoard);
            board++;
            etBoard.setText(String.valueOf(board));
        });

        btnNext.setOnClickListener(view -> {
            // setClass changes the host activity's own Intent and returns it, so every extra
            // already on it, such as ID_MATCH and IS_ADMIN, goes along to the new screen. BOARD is
            // sent as the raw field text, not as a parsed number.
            Intent intent = fragmentActivity.getIntent().setClass(fragmentActivity, TeamInputContractActivity.class);
            intent.putExtra("BOARD", etBoard.getText().toString());
            intent.putExtra("ROOM_TYPE", roomType);
            intent.putExtra("MINI_BRIDGE", isMiniBridge);
            startActivity(intent);
            alertDialog.dismiss();
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Returns 0 instead of throwing for empty or non-numeric text; for example, "" and "abc" both
     * give 0.
     */
    private int parseBoard(EditText etBoard) {
        try {
            return Integer.parseInt(etBoard.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is null until the first loadBoards, which runs in onResume.
        if (teamBoardsListener != null) {
            databaseReference.child("teamBoards").child(matchId)
                    .removeEventListener(teamBoardsListener);
        }
    }
}
