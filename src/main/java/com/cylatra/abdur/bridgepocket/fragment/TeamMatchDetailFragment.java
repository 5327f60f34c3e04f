/*
 * Shows one team match: the home and visiting team names, their IMP and VP totals and each team's
 * four seat names. The starting match, tournament id and two display flags come from the host
 * activity's intent in onCreateView. That must run before onResume, because the live listener's
 * database path is built from that match and id. While resumed, a listener on the match's node
 * copies fresh scores and seats into the held match and redraws; onPause detaches it by rebuilding
 * the same path.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;

import java.util.Locale;

public class TeamMatchDetailFragment extends Fragment {

    private DatabaseReference databaseReference;
    private ValueEventListener matchListener;

    private TeamMatch match;
    private String tourId;
    private boolean isAdmin;
    private boolean showImpVp;

    private TextView tvImp;
    private TextView tvVp;
    private TextView tvHt;
    private TextView tvHtN;
    private TextView tvHtS;
    private TextView tvHtE;
    private TextView tvHtW;
    private TextView tvVt;
    private TextView tvVtN;
    private TextView tvVtS;
    private TextView tvVtE;
    private TextView tvVtW;

    public TeamMatchDetailFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tm_detail, container, false);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        // Without a host activity there is no intent to read, so the inflated layout is returned
        // with no data bound.
        if (getActivity() == null) return view;
        tourId = getActivity().getIntent().getStringExtra("ID");
        isAdmin = getActivity().getIntent().getBooleanExtra("IS_ADMIN", false);
        // Scores default to visible when the extra is absent, while admin rights default to off.
        showImpVp = getActivity().getIntent().getBooleanExtra("SHOW_IMP_VP", true);
        match = (TeamMatch) getActivity().getIntent().getSerializableExtra("TEAM_MATCH");

        setViews(view);
        // For example round "Round 2" and table 3 give the title "Round 2 Table 3".
        String title = match.getRound() + " Table " + match.getTable();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        setMatch();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadMatch();
    }

    public void setViews(View view) {
        tvImp = view.findViewById(R.id.tvImp);
        tvVp = view.findViewById(R.id.tvVp);
        tvHt = view.findViewById(R.id.tvHt);
        tvHtN = view.findViewById(R.id.tvHtN);
        tvHtS = view.findViewById(R.id.tvHtS);
        tvHtE = view.findViewById(R.id.tvHtE);
        tvHtW = view.findViewById(R.id.tvHtW);
        tvVt = view.findViewById(R.id.tvVt);
        tvVtN = view.findViewById(R.id.tvVtN);
        tvVtS = view.findViewById(R.id.tvVtS);
        tvVtE = view.findViewById(R.id.tvVtE);
        tvVtW = view.findViewById(R.id.tvVtW);
    }

    public void setMatch() {
        if (match == null) return;

        // Admins always see scores, and other users only when the flag allows. Otherwise they see
        // the vs text with an empty VP line.
        if (isAdmin || showImpVp) {
            String imp = match.getHtIMP() + " : " + match.getVtIMP();
            // VP values print with two decimals in the device locale, so 12.5 and 7.5 show as
            // "12.50 : 7.50" where the decimal mark is a dot.
            String vp = String.format(Locale.getDefault(), "%.2f : %.2f", match.getHtVP(), match.getVtVP());
            tvImp.setText(imp);
            tvVp.setText(vp);
        } else {
            tvImp.setText(R.string.vs);
            tvVp.setText("");
        }

        tvHt.setText(match.getHt());
        tvVt.setText(match.getVt());
        // A non-null North name stands for the whole seating; if it is null, all four seat views
        // keep whatever they already showed.
        if (match.getHtN() != null) {
            tvHtN.setText(match.getHtN());
            tvHtS.setText(match.getHtS());
            tvHtE.setText(match.getHtE());
            tvHtW.setText(match.getHtW());
        }
        if (match.getVtN() != null) {
            tvVtN.setText(match.getVtN());
            tvVtS.setText(match.getVtS());
            tvVtE.setText(match.getVtE());
            tvVtW.setText(match.getVtW());
        }
    }

    /**
     * Only scores and seats are copied from the database into the match received by intent, so its
     * id, round, table and team names stay as they arrived. A new listener is created on every
     * resume and stored so onPause can remove exactly that one.
     */
    private void loadMatch() {
        matchListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                TeamMatch model = snapshot.getValue(TeamMatch.class);
                // A missing or unreadable node leaves the last shown values in place.
                if (model == null) return;

                match.setHtIMP(model.getHtIMP());
                match.setVtIMP(model.getVtIMP());
                match.setHtVP(model.getHtVP());
                match.setVtVP(model.getVtVP());
                if (model.getHtN() != null) {
                    match.setHtN(model.getHtN());
                    match.setHtS(model.getHtS());
                    match.setHtE(model.getHtE());
                    match.setHtW(model.getHtW());
                }
                if (model.getVtN() != null) {
                    match.setVtN(model.getVtN());
                    match.setVtS(model.getVtS());
                    match.setVtE(model.getVtE());
                    match.setVtW(model.getVtW());
                }

                setMatch();
            }

            // Read errors are ignored and the screen keeps its current data.
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
            }
        };
        databaseReference.child("tournamentTMs").child(tourId)
                .child(match.getRound()).child(match.getId()).addValueEventListener(matchListener);
    }

    @Override
    public void onPause() {
        // The path must match the one used in loadMatch, otherwise the listener stays attached
        // after the screen is paused.
        if (matchListener != null) {
            databaseReference.child("tournamentTMs").child(tourId)
                    .child(match.getRound()).child(match.getId()).removeEventListener(matchListener);
        }
        super.onPause();
    }
}
