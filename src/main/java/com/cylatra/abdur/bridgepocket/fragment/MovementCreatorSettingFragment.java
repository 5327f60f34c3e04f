/*
 * Sets up the basic settings of a new movement: its name and its numbers of pairs, rounds and
 * sets. When the view is built it resets the activity's Movement to defaults and shows those
 * numbers in the fields. After that the user either types values or steps them with the plus and
 * minus buttons. The buttons never touch the Movement directly: they rewrite the field text, and
 * the text watchers attached in setViews carry each change into the Movement.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cylatra.abdur.bridgepocket.CreateMovementActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.object.Movement;

/**
 * Edits the activity's Movement in place. Each field's TextWatcher copies the text into it on
 * every change, so the activity's object always holds what is on screen.
 */
public class MovementCreatorSettingFragment extends Fragment {
    /**
     * Bound in setViews, which onCreateView calls before any of these fields is used.
     */
    private EditText etMovement, etPairs, etRounds, etSets;
    private Movement movement;

    public MovementCreatorSettingFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_movement_setting, container, false);
        // Read from the activity, as the round pages do, so a fragment the system recreates edits
        // the same Movement.
        movement = ((CreateMovementActivity) requireActivity()).movement;

        setViews(rootView);

        // Every time the view is built, the Movement is reset to an empty name, 4 pairs, 1 round
        // and 1 set, whatever it held before.
        movement.setName("");
        movement.setPairs("4");
        movement.setRound("1");
        movement.setSets("1");

        // The watchers are already attached at this point, so these setText calls also run
        // onTextChanged and write the same strings back into the Movement. The name field is not
        // filled here, so the name stays empty until the user types one.
        etPairs.setText(movement.getPairs());
        etRounds.setText(movement.getRound());
        etSets.setText(movement.getSets());

        return rootView;
    }

    private void setViews(View root) {
        etMovement = root.findViewById(R.id.etMovementName);
        etPairs = root.findViewById(R.id.etPairs);
        etRounds = root.findViewById(R.id.etRounds);
        etSets = root.findViewById(R.id.etSets);

        Button btnPairsMin = root.findViewById(R.id.btnPairsMin);
        Button btnPairsPlus = root.findViewById(R.id.btnPairsPlus);
        Button btnRoundsMin = root.findViewById(R.id.btnRoundsMin);
        Button btnRoundsPlus = root.findViewById(R.id.btnRoundsPlus);
        Button btnSetsMin = root.findViewById(R.id.btnSetsMin);
        Button btnSetsPlus = root.findViewById(R.id.btnSetsPlus);

        etMovement.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                movement.setName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etPairs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                movement.setPairs(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etRounds.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                movement.setRound(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etSets.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                movement.setSets(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Pairs step down by 2, and only from values above 5. For example 8 gives 6, then 6 gives
        // 4, and 4 or 5 stay unchanged.
        btnPairsMin.setOnClickListener(v -> {
            int pv = parseOr(etPairs, 4);
            if (pv > 5) {
                pv = pv - 2;
                etPairs.setText(String.valueOf(pv));
            }
        });

        // Pairs step up by 2 with no upper limit, so 4 becomes 6 and then 8.
        btnPairsPlus.setOnClickListener(v -> {
            int pv = parseOr(etPairs, 4);
            pv = pv + 2;
            etPairs.setText(String.valueOf(pv));
        });

        // Rounds step by 1 and never drop below 1. Sets below follow the same rule.
        btnRoundsMin.setOnClickListener(v -> {
            int rv = parseOr(etRounds, 1);
            if (rv > 1) {
                rv = rv - 1;
                etRounds.setText(String.valueOf(rv));
            }
        });

        btnRoundsPlus.setOnClickListener(v -> {
            int rv = parseOr(etRounds, 1);
            rv = rv + 1;
            etRounds.setText(String.valueOf(rv));
        });

        btnSetsMin.setOnClickListener(v -> {
            int sv = parseOr(etSets, 1);
            if (sv > 1) {
                sv = sv - 1;
                etSets.setText(String.valueOf(sv));
            }
        });

        btnSetsPlus.setOnClickListener(v -> {
            int sv = parseOr(etSets, 1);
            sv = sv + 1;
            etSets.setText(String.valueOf(sv));
        });
    }

    /**
     * Returns the field's integer value. When the text is not a number, including empty text, it
     * writes the fallback into the field and returns the fallback. That write also goes through
     * the field's watcher, so the Movement gets the fallback too. For example, plus on an empty
     * pairs field first writes "4", then 6.
     */
    private int parseOr(EditText et, int fallback) {
        try {
            return Integer.parseInt(et.getText().toString());
        } catch (NumberFormatException e) {
            et.setText(String.valueOf(fallback));
            return fallback;
        }
    }
}
