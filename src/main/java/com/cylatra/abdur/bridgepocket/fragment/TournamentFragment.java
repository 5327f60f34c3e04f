/*
 * Lists tournaments in tabs and handles joining, creating and merging tournaments through dialogs
 * that read and write the Firebase Realtime Database. Joining stores the typed id in tourId, then
 * checkUserJoin, checkTournament and joinTournament each run only after the previous database step
 * succeeds, and the last one opens a pair or team screen. Merging collects pair tournaments in a
 * list, then mergeTournament runs four chained read stages over that list (pairs, pair numbers,
 * scores, directors), each passing its maps forward. writeMergedTournament then stores the
 * combined result under a new id in one multi-path update. onCreateView must run first, because it
 * sets the shared database and auth references that every later step uses.
 */
package com.cylatra.abdur.bridgepocket.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.cylatra.abdur.bridgepocket.CreateTournamentActivity;
import com.cylatra.abdur.bridgepocket.PairDirectorActivity;
import com.cylatra.abdur.bridgepocket.PairJoinActivity;
import com.cylatra.abdur.bridgepocket.R;
import com.cylatra.abdur.bridgepocket.SignInActivity;
import com.cylatra.abdur.bridgepocket.TeamKibitzerActivity;
import com.cylatra.abdur.bridgepocket.TournamentArchivedActivity;
import com.cylatra.abdur.bridgepocket.adapter.MergeTournamentsAdapter;
import com.cylatra.abdur.bridgepocket.object.Pair;
import com.cylatra.abdur.bridgepocket.object.Score;
import com.cylatra.abdur.bridgepocket.object.Tournament;
import com.cylatra.abdur.bridgepocket.pageradapter.TournamentPagerAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TournamentFragment extends Fragment {

    /**
     * Input of the add dialog; set on each showDialogAdd call and used by the join chain to show
     * its errors.
     */
    private EditText etId;
    private DatabaseReference databaseReference;
    private FirebaseAuth auth;
    /**
     * Normalised id typed in the add dialog; the join chain reads this field instead of taking a
     * parameter, so it must be set before checkUserJoin runs.
     */
    private String tourId;
    /**
     * Child key under the urlLink node that holds the user guide address opened from the help menu
     * item.
     */
    private static final String USER_GUIDE_KEY = "tournamentUserGuide";
    /**
     * Kept as a field so joinTournament can dismiss the add dialog after it launches the
     * tournament screen.
     */
    private AlertDialog dialogAdd;

    public TournamentFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment for options-menu callbacks; the toolbar items themselves are
        // wired in setToolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_tournament, container, false);
        setToolbar(view);
        // These references are created here and shared by every later dialog and database
        // callback, so nothing else may run before onCreateView.
        databaseReference = FirebaseDatabase.getInstance().getReference();
        auth = FirebaseAuth.getInstance();
        // Uses the child fragment manager because the pager pages are nested inside this fragment.
        TournamentPagerAdapter pagerAdapter = new TournamentPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Binds the tabs to the pager so that tab titles and selection follow the pager adapter.
        tabLayout.setupWithViewPager(viewPager);
        FloatingActionButton fab = view.findViewById(R.id.fab);

        fab.setOnClickListener(view1 -> showDialogAdd());

        return view;
    }


    /**
     * Builds the add dialog with three actions: join an existing tournament, create a new one, or
     * open the merge dialog.
     */
    public void showDialogAdd() {
        dialogAdd = new AlertDialog.Builder(getContext()).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_add_tournament, null);

        etId = view.findViewById(R.id.etId);
        Button btnJoin = view.findViewById(R.id.btnRegister);
        Button btnCreate = view.findViewById(R.id.btnCreate);
        Button btnMerge = view.findViewById(R.id.btnMerge);

        btnJoin.setOnClickListener(view1 -> {
            // Trimmed and lowercased before validation, so " AB12 " is stored as "ab12".
            tourId = etId.getText().toString().trim().toLowerCase();

            if (tourId.equals("")) {
                etId.setError("Required");
            } else {
                // Any character other than a letter or digit fails, for example "ab-12" is
                // rejected while "ab12" passes on to checkUserJoin.
                Pattern p = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(tourId);

                if (m.find()) {
                    etId.setError("Must not contain special character");
                } else {
                    etId.setError(null);
                    checkUserJoin();
                }
            }
        });

        btnCreate.setOnClickListener(view12 -> {
            // Creating needs a signed-in user; either way the add dialog is dismissed after the
            // activity starts.
            if (auth.getCurrentUser() == null) {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            } else {
                startActivity(new Intent(getContext(), CreateTournamentActivity.class));
            }
            dialogAdd.dismiss();
        });

        // Opens the merge dialog on top; the add dialog stays open underneath.
        btnMerge.setOnClickListener(view13 -> showDialogMerge());

        dialogAdd.setView(view);
        dialogAdd.show();
    }

    /**
     * tourList belongs to this dialog only; the input dialog appends to it and the adapter shows
     * it, and the merge button reads it.
     */
    private void showDialogMerge() {
        AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_merge_tournament, null);

        EditText etTourId = view.findViewById(R.id.etTourId);
        EditText etTourName = view.findViewById(R.id.etTourName);
        Button btnMerge = view.findViewById(R.id.btnMerge);
        FloatingActionButton fabTournament = view.findViewById(R.id.fabTournament);
        RecyclerView rvTournaments = view.findViewById(R.id.rvTournaments);
        rvTournaments.setHasFixedSize(true);
        rvTournaments.setLayoutManager(new LinearLayoutManager(getContext()));
        List<Tournament> tourList = new ArrayList<>();
        MergeTournamentsAdapter adapter = new MergeTournamentsAdapter(getContext(), tourList);
        rvTournaments.setAdapter(adapter);

        // Passes the list and its adapter so a tournament added in the input dialog appears in
        // this dialog's list.
        fabTournament.setOnClickListener(view1 -> showDialogInputTournament(tourList, adapter));

        btnMerge.setOnClickListener(view12 -> {
            // The id is used as typed; it is trimmed only for the empty check, not for the
            // database path.
            String mergeId = etTourId.getText().toString();
            // Checks run in order: sign-in, a non-empty id, no forbidden characters, at least one
            // tournament in the list, then the database lookup.
            if (auth.getCurrentUser() == null) {
                startActivity(new Intent(getActivity(), SignInActivity.class));
            } else if (mergeId.trim().equals("")) {
                etTourId.setError("Required");
            } else if (Pattern.compile("[.#$\\[\\]/]").matcher(mergeId).find()) {
                etTourId.setError("Must not contain special character");
            } else if (tourList.isEmpty()) {
                Toast.makeText(getContext(), "Add a tournament to merge", Toast.LENGTH_SHORT).show();
            } else {
                // Reads the target id once; the merge only starts when no tournament exists there,
                // so an existing tournament is never overwritten.
                databaseReference.child("tournaments").child(mergeId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            etTourId.setError("Id Exists");
                        } else {
                            etTourId.setError(null);
                            // The name is taken from the field at the moment the lookup returns.
                            mergeTournament(mergeId, etTourName.getText().toString(), tourList);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Toast.makeText(getContext(), "Failed to Merge Tournament", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * One Tournament object serves the whole dialog: loadTournament fills it and Add appends that
     * same reference to the merge list.
     */
    private void showDialogInputTournament(List<Tournament> tournamentList, MergeTournamentsAdapter adapter) {
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        View view = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.dialog_input_tournament, null);

        EditText etTourId = view.findViewById(R.id.etTourId);
        View viewTournament = view.findViewById(R.id.viewTournament);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvCategory = view.findViewById(R.id.tvCategory);
        TextView tvLevel = view.findViewById(R.id.tvLevel);
        Button btnCheck = view.findViewById(R.id.btnCheck);
        Button btnAdd = view.findViewById(R.id.btnAdd);

        Tournament tournament = new Tournament();

        btnCheck.setOnClickListener(view1 -> {
            // Hides the soft keyboard from whichever view has focus before starting the lookup.
            View vKeyboard = ((Activity) getContext()).getCurrentFocus();
            if (vKeyboard != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(vKeyboard.getWindowToken(), 0);
            }
            loadTournament(tournament, etTourId, viewTournament, tvName, tvCategory, tvLevel);
        });

        btnAdd.setOnClickListener(view12 -> {
            // The result card only becomes visible after a successful check, so a tournament can
            // be added only once it has been loaded; otherwise the error says which step is
            // missing.
            if (viewTournament.isShown()) {
                tournamentList.add(tournament);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            } else {
                if (etTourId.getText().toString().trim().equals("")) {
                    etTourId.setError("Required!");
                } else {
                    etTourId.setError("Click Check");
                }
            }

        });

        dialog.setView(view);
        dialog.show();
    }

    private void loadTournament(Tournament tournament, EditText etTourId, View viewTournament, TextView tvName, TextView tvCategory, TextView tvLevel) {
        // A local id, lowercased and trimmed; it does not change the tourId field used by the join
        // chain.
        String tourId = etTourId.getText().toString().trim().toLowerCase();
        if (tourId.equals("")) {
            etTourId.setError("Required");
        } else if (Pattern.compile("[.#$\\[\\]/]").matcher(tourId).find()) {
            etTourId.setError("Must not contain special character");
        } else {
            etTourId.setError(null);
            // The transaction is used only as an existence check. When the node is absent, the
            // handler commits null and b is true. When it exists, the handler aborts, b is false
            // and dataSnapshot holds the stored tournament. b is also false when the transaction
            // fails with databaseError, which shows its own error.
            databaseReference.child("tournaments").child(tourId).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        return Transaction.success(mutableData);
                    } else {
                        return Transaction.abort();
                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    if (databaseError != null) {
                        etTourId.setError("Failed to Check Tournament");
                    } else if (committed) {
                        etTourId.setError("Tournament not found");
                    } else {
                        // The stored value is accepted only if it deserialises, has a category
                        // containing "pair" in any case, and a movement without "swiss_".
                        Tournament newTour = dataSnapshot.getValue(Tournament.class);

                        if (newTour == null) {
                            etTourId.setError("Tournament not found");
                        } else if (!newTour.getCategory().toLowerCase().contains("pair")) {
                            etTourId.setError("This feature just compatible with pair tournament");
                        } else if (newTour.getMovement().contains("swiss_")) {
                            etTourId.setError("This feature is not compatible with swiss tournament");
                        } else {
                            // Copies into the existing object instead of replacing it, because the
                            // Add listener holds this same reference.
                            tournament.setId(tourId);
                            tournament.setName(newTour.getName());
                            tournament.setLevel(newTour.getLevel());
                            tournament.setDate(newTour.getDate());
                            tournament.setCategory(newTour.getCategory());
                            tournament.setFrom(newTour.getFrom());
                            tournament.setMovement(newTour.getMovement());
                            tournament.setScoring(newTour.getScoring());
                            tournament.setLowestBoard(newTour.getLowestBoard());
                            tournament.setBoardPer(newTour.getBoardPer());
                            tournament.setDropAmount(newTour.getDropAmount());
                            tournament.setCurrentRound(newTour.getCurrentRound());
                            tournament.setMaxRound(newTour.getMaxRound());

                            tvName.setText(tournament.getName());
                            tvCategory.setText(tournament.getCategory());
                            tvLevel.setText(tournament.getLevel());

                            viewTournament.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * The progress dialog cannot be cancelled; a failed read or the completion of the final write
     * in writeMergedTournament dismisses it.
     */
    private void mergeTournament(String tourId, String tourName, List<Tournament> tournamentList) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Merging Tournament");
        progressDialog.show();

        // Starts the read chain at index 0 with an empty pair map; the merge button guarantees the
        // list is not empty.
        loadTournamentPairs(tourId, tourName, tournamentList, progressDialog, 0, new HashMap<>());
    }

    /**
     * Stage one: reads every pair of the tournament at index into pairMap, keyed by pair id and
     * with that id stored on the pair. A pair id seen again in a later tournament replaces the
     * earlier entry.
     */
    private void loadTournamentPairs(String tourId, String tourName, List<Tournament> tournamentList, ProgressDialog progressDialog, int index, Map<String, Pair> pairMap) {
        Tournament tournament = tournamentList.get(index);
        // Null entries are skipped by moving to the next index or the next stage; all four stages
        // handle them the same way.
        if (tournament == null) {
            if (index < tournamentList.size() - 1) {
                loadTournamentPairs(tourId, tourName, tournamentList, progressDialog, index + 1, pairMap);
            } else {
                loadTournamentPairNum(tourId, tourName, tournamentList, progressDialog, 0, pairMap, new HashMap<>());
            }
            return;
        }

        databaseReference.child("pairs").child(tournament.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    Pair pair = data.getValue(Pair.class);
                    if (pair == null) continue;
                    pair.setPairId(data.getKey());
                    pairMap.put(data.getKey(), pair);
                }

                // Each stage advances only from inside its read callback, so the reads run one at
                // a time and the next stage starts after the last tournament.
                if (index < tournamentList.size() - 1) {
                    loadTournamentPairs(tourId, tourName, tournamentList, progressDialog, index + 1, pairMap);
                } else {
                    loadTournamentPairNum(tourId, tourName, tournamentList, progressDialog, 0, pairMap, new HashMap<>());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Failed to Merge Tournament", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stage two: gives pairs new numbers running across all tournaments in list order, and builds
     * pairNumMap from the new number to the pair id.
     */
    private void loadTournamentPairNum(String tourId, String tourName, List<Tournament> tournamentList, ProgressDialog progressDialog, int index, Map<String, Pair> pairMap, Map<String, String> pairNumMap) {
        Tournament tournament = tournamentList.get(index);
        if (tournament == null) {
            if (index < tournamentList.size() - 1) {
                loadTournamentPairNum(tourId, tourName, tournamentList, progressDialog, index + 1, pairMap, pairNumMap);
            } else {
                loadTournamentScores(tourId, tourName, tournamentList, progressDialog, 0, pairMap, pairNumMap, new HashMap<>());
            }
            return;
        }

        databaseReference.child("pairNum").child(tournament.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // The number is the map size plus one, so the stored number keys are ignored.
                    // For example, tournament A with two entries and B with one give 1 and 2 to
                    // A's pairs and 3 to B's pair.
                    int pairNum = pairNumMap.size() + 1;
                    String pairId = data.getValue(String.class);
                    pairNumMap.put(String.valueOf(pairNum), pairId);

                    // Only pairs read in stage one get the new number; an id with no pair in
                    // pairMap is still counted in pairNumMap.
                    Pair pair = pairMap.get(pairId);
                    if (pair != null) {
                        pair.setPairNum(pairNum);
                    }
                }

                if (index < tournamentList.size() - 1) {
                    loadTournamentPairNum(tourId, tourName, tournamentList, progressDialog, index + 1, pairMap, pairNumMap);
                } else {
                    loadTournamentScores(tourId, tourName, tournamentList, progressDialog, 0, pairMap, pairNumMap, new HashMap<>());
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Failed to Merge Tournament", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stage three: groups scores by the board key of each child, so the same board from several
     * tournaments ends up in one combined list.
     */
    private void loadTournamentScores(String tourId, String tourName, List<Tournament> tournamentList, ProgressDialog progressDialog, int index, Map<String, Pair> pairMap, Map<String, String> pairNumMap, Map<String, List<Score>> scoreMap) {
        Tournament tournament = tournamentList.get(index);
        if (tournament == null) {
            if (index < tournamentList.size() - 1) {
                loadTournamentScores(tourId, tourName, tournamentList, progressDialog, index + 1, pairMap, pairNumMap, scoreMap);
            } else {
                loadTournamentDirectors(tourId, tourName, tournamentList, progressDialog, 0, pairMap, pairNumMap, scoreMap, new HashMap<>());
            }
            return;
        }

        databaseReference.child("scores").child(tournament.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    List<Score> scores = scoreMap.get(data.getKey());
                    if (scores == null) {
                        scores = new ArrayList<>();
                        scoreMap.put(data.getKey(), scores);
                    }

                    for (DataSnapshot data2 : data.getChildren()) {
                        Score score = data2.getValue(Score.class);

                        if (score == null) continue;
                        // Replaces each side's number with the new pair number from stage two; if
                        // a pair id is not in pairMap, the score keeps the number it was read
                        // with.
                        Pair pairUS = pairMap.get(score.getUsId());
                        if (pairUS != null) {
                            score.setUsNum(String.valueOf(pairUS.getPairNum()));
                        }

                        Pair pairTB = pairMap.get(score.getTbId());
                        if (pairTB != null) {
                            score.setTbNum(String.valueOf(pairTB.getPairNum()));
                        }

                        scores.add(score);
                    }
                }

                if (index < tournamentList.size() - 1) {
                    loadTournamentScores(tourId, tourName, tournamentList, progressDialog, index + 1, pairMap, pairNumMap, scoreMap);
                } else {
                    loadTournamentDirectors(tourId, tourName, tournamentList, progressDialog, 0, pairMap, pairNumMap, scoreMap, new HashMap<>());
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Failed to Merge Tournament", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stage four: copies the directors of every source tournament straight into the write map,
     * which becomes the update map for the final write.
     */
    private void loadTournamentDirectors(String tourId, String tourName, List<Tournament> tournamentList, ProgressDialog progressDialog, int index, Map<String, Pair> pairMap, Map<String, String> pairNumMap, Map<String, List<Score>> scoreMap, Map<String, Object> valueMap) {
        Tournament tournament = tournamentList.get(index);
        if (tournament == null) {
            if (index < tournamentList.size() - 1) {
                loadTournamentDirectors(tourId, tourName, tournamentList, progressDialog, index + 1, pairMap, pairNumMap, scoreMap, valueMap);
            } else {
                writeMergedTournament(tourId, tourName, tournamentList, progressDialog, pairMap, pairNumMap, scoreMap, valueMap);
            }
            return;
        }

        databaseReference.child("tournaments").child(tournament.getId()).child("directors").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // Each director keeps its stored value under the new tournament and also gets
                    // a "director" entry under their user node; the same user in several sources
                    // collapses into one path.
                    valueMap.put("/tournaments/" + tourId + "/directors/" + data.getKey(), data.getValue());
                    valueMap.put("/users/" + data.getKey() + "/tournaments/" + tourId, "director");
                }

                if (index < tournamentList.size() - 1) {
                    loadTournamentDirectors(tourId, tourName, tournamentList, progressDialog, index + 1, pairMap, pairNumMap, scoreMap, valueMap);
                } else {
                    writeMergedTournament(tourId, tourName,tournamentList, progressDialog, pairMap, pairNumMap, scoreMap, valueMap);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Failed to Merge Tournament", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Adds pairs, pair numbers, scores and tournament metadata to valueMap, then writes everything
     * in one updateChildren call.
     */
    private void writeMergedTournament(String tourId, String tourName, List<Tournament> tournamentList, ProgressDialog progressDialog, Map<String, Pair> pairMap, Map<String, String> pairNumMap, Map<String, List<Score>> scoreMap, Map<String, Object> valueMap) {
        int maxRound = 0;
        for (Tournament tournament: tournamentList) {
            // Takes the largest round count of all tournaments: maxRound values "5" and "7" give
            // 7. Each value must parse as an integer.
            maxRound = Math.max(Integer.parseInt(tournament.getMaxRound()), maxRound);
        }

        for (String key : pairMap.keySet()) {
            Pair pair = pairMap.get(key);

            if (pair == null) continue;
            // Pairs keep their original id as key under the new tournament, and pairNum is written
            // both on the pair and as a reverse index from number to id.
            valueMap.put("/pairs/" + tourId + "/" + key + "/" + "name1", pair.getName1());
            valueMap.put("/pairs/" + tourId + "/" + key + "/" + "name2", pair.getName2());
            valueMap.put("/pairs/" + tourId + "/" + key + "/" + "from", pair.getFrom());
            valueMap.put("/pairs/" + tourId + "/" + key + "/" + "user1", pair.getUser1());
            valueMap.put("/pairs/" + tourId + "/" + key + "/" + "user2", pair.getUser2());
            valueMap.put("/pairs/" + tourId + "/" + key + "/" + "pairNum", pair.getPairNum());
            valueMap.put("/pairNum/" + tourId + "/" + pair.getPairNum(), key);
        }

        int maxBoard = 0;
        for (String board : scoreMap.keySet()) {
            // Board keys must be integers; the largest becomes boardPer. Boards 1 to 16 and 1 to
            // 24 give "24", with lowestBoard set to 1.
            maxBoard = Math.max(Integer.parseInt(board), maxBoard);

            List<Score> scoreList = scoreMap.get(board);
            if (scoreList == null) continue;

            for (Score score : scoreList) {
                // The path uses the board and the usId, so two scores for the same board and the
                // same us pair end up at one path, and the one added later to the map wins.
                String keyScore = "/scores/" + tourId + "/" + board + "/" + score.getUsId();
                valueMap.put(keyScore + "/" + "board", score.getBoard());
                valueMap.put(keyScore + "/" + "usNum", score.getUsNum());
                valueMap.put(keyScore + "/" + "tbNum", score.getTbNum());
                valueMap.put(keyScore + "/" + "usId", score.getUsId());
                valueMap.put(keyScore + "/" + "tbId", score.getTbId());
                valueMap.put(keyScore + "/" + "contract", score.getContract());
                valueMap.put(keyScore + "/" + "score", score.getScore());
            }
        }

        // The last-update time uses the device's default locale.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());

        valueMap.put("/tournaments/" + tourId + "/" + "name", tourName);
        // Date, level, category, origin, scoring and drop amount all come from the first
        // tournament in the list.
        valueMap.put("/tournaments/" + tourId + "/" + "date", tournamentList.get(0).getDate());
        valueMap.put("/tournaments/" + tourId + "/" + "level", tournamentList.get(0).getLevel());
        valueMap.put("/tournaments/" + tourId + "/" + "category", tournamentList.get(0).getCategory());
        valueMap.put("/tournaments/" + tourId + "/" + "from", tournamentList.get(0).getFrom());
        valueMap.put("/tournaments/" + tourId + "/" + "scoring", tournamentList.get(0).getScoring());
        // The movement points to a new movements node written below, with one set and as many
        // rounds as the largest source.
        valueMap.put("/tournaments/" + tourId + "/" + "movement", "merge_" + tourId);
        valueMap.put("/tournaments/" + tourId + "/" + "lowestBoard", 1);
        valueMap.put("/tournaments/" + tourId + "/" + "boardPer", String.valueOf(maxBoard));
        valueMap.put("/tournaments/" + tourId + "/" + "dropAmount", tournamentList.get(0).getDropAmount());
        // The merged tournament starts at round 1 whatever round the sources had reached.
        valueMap.put("/tournaments/" + tourId + "/" + "currentRound", "1");
        valueMap.put("/tournaments/" + tourId + "/" + "maxRound", String.valueOf(maxRound));
        valueMap.put("/tournaments/" + tourId + "/" + "lastUpdate", date);
        valueMap.put("/tournaments/" + tourId + "/" + "status", "Round 1");

        valueMap.put("/movements/merge_" + tourId + "/sets", "1");
        valueMap.put("/movements/merge_" + tourId + "/round", String.valueOf(maxRound));

        // The merge button only reaches this point with a signed-in user, who is added as a
        // director alongside the copied ones.
        valueMap.put("/tournaments/" + tourId + "/directors/" + auth.getUid(), auth.getCurrentUser().getDisplayName());
        valueMap.put("/users/" + auth.getUid() + "/tournaments/" + tourId, "director");

        // Flags the tournament for the stream both on the tournament itself and in the
        // tournamentOnStream index.
        valueMap.put("/tournaments/" + tourId + "/showOnStream", true);
        valueMap.put("/tournamentOnStream/" + tourId, true);

        // The progress dialog is dismissed for either outcome; on success the director screen
        // opens with the new id as the "ID" extra.
        databaseReference.updateChildren(valueMap).addOnCompleteListener(task -> {
            progressDialog.dismiss();
            if (task.isSuccessful()) {
                Toast.makeText(getContext(), "Tournament Merged", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(getContext(), PairDirectorActivity.class);
                intent.putExtra("ID", tourId);
                startActivity(intent);
            } else {
                Toast.makeText(getContext(), "Failed to Merge Tournament", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses a transaction on the user's entry for this tournament only as an existence test: it
     * returns the data unchanged when absent and aborts when present. So committed means the user
     * has not joined yet and the chain moves on to checkTournament.
     */
    private void checkUserJoin() {
        if (auth.getUid() == null) {
            // Without a signed-in user the join stops here and the sign-in screen opens instead.
            startActivity(new Intent(getActivity(), SignInActivity.class));
        } else {
            databaseReference.child("users").child(auth.getUid()).child("tournaments").child(tourId).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        return Transaction.success(mutableData);
                    }

                    return Transaction.abort();
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    if (databaseError != null) {
                        etId.setError("Failed to join, try again");
                    } else if (committed) {
                        checkTournament();
                    } else {
                        etId.setError("You're already Joined");
                    }
                }
            });
        }
    }

    /**
     * Same existence test on the tournament node: committed means no tournament has that id, and
     * an abort returns the stored tournament in dataSnapshot.
     */
    private void checkTournament() {
        databaseReference.child("tournaments").child(tourId).runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                if (mutableData.getValue() == null) {
                    return Transaction.success(mutableData);
                }

                return Transaction.abort();
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    etId.setError("Failed to join, try again");
                } else if (committed) {
                    etId.setError("Tournament not found");
                } else {
                    // Joining is allowed only while status is exactly "Preparing.."; any other
                    // status is reported as already started.
                    String status = dataSnapshot.child("status").getValue().toString();
                    if (status.equals("Preparing..")) {
                        joinTournament();
                    } else {
                        etId.setError("Tournament Already Started");
                    }
                }
            }
        });
    }

    /**
     * Reads the tournament again to choose the screen: a category containing "Pair"
     * (case-sensitive) opens the pair join screen, and any other category opens the team kibitzer
     * screen.
     */
    public void joinTournament() {
        databaseReference.child("tournaments").child(tourId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Intent intent;
                if (dataSnapshot.child("category").getValue().toString().contains("Pair")) {
                    intent = new Intent(getContext(), PairJoinActivity.class);
                } else {
                    intent = new Intent(getContext(), TeamKibitzerActivity.class);
                }
                intent.putExtra("ID", tourId);
                startActivity(intent);
                // The add dialog is dismissed only after the new screen has been started.
                dialogAdd.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }

    /**
     * Reads a URL string stored under urlLink/key and opens it with a view intent; a missing value
     * or a failed read does nothing.
     */
    private void openUrlLink(String key) {
        databaseReference.child("urlLink").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String uri = dataSnapshot.getValue(String.class);

                if (uri == null) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Sets up the toolbar menu directly on the toolbar: help opens the user guide link through
     * openUrlLink, and archive opens the archived tournaments screen.
     */
    private void setToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.toolbar_tournament);
        toolbar.setTitle("Tournaments");
        Menu menu = toolbar.getMenu();
        MenuItem menuHelp = menu.findItem(R.id.menuHelp);
        MenuItem menuArchive = menu.findItem(R.id.menuArchive);

        menuHelp.setOnMenuItemClickListener(menuItem -> {
            openUrlLink(USER_GUIDE_KEY);
            return true;
        });

        menuArchive.setOnMenuItemClickListener(menuItem -> {
            startActivity(new Intent(getContext(), TournamentArchivedActivity.class));
            return false;
        });
    }
}
