/*
 * Collects the result of one board in a team match through a keypad of buttons, shows the contract
 * text and its score as they are built, and then writes both to Firebase. Every press goes to
 * onClick, which changes five string fields (level, suit, make/down sign, trick count, doubling)
 * and the declarer label. After each change, writeContract rebuilds the contract text and
 * writeScore picks one of two score tables from the board number and the declarer's side. The text
 * in tvScore is the value that gets submitted, so it must be recomputed after every change.
 * Submitting runs validateContract and then writeToDatabase, which stores the entry and, on
 * success, passes the board to CalculatorTeamVP.
 */
package com.cylatra.abdur.bridgepocket;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.object.CalculatorTeamVP;
import com.cylatra.abdur.bridgepocket.object.TeamMatch;

import java.util.HashMap;
import java.util.Map;

public class TeamInputContractActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * tvScore is both display and data: writeToDatabase reads the score back from its text rather
     * than recomputing it.
     */
    private TextView tvContract, tvScore;
    /**
     * Entry state as strings, with "" meaning not chosen yet. cNum holds the level text from
     * btnC1..btnC7, suit is one of C/D/H/S/NT, extra is the text of the +, - or = button, eNum
     * holds the digits of the trick count, and doub is "", "X" or "XX".
     */
    private String cNum = "", suit = "", extra = "", eNum = "", doub = "";
    private View view1, view2;
    private TextView btnNS, btnEW;
    /**
     * Its text is also the declarer state ("", N, S, E or W), which writeScore and writeToDatabase
     * read directly.
     */
    private TextView tvDeclarer;
    private TextView btnPassOut, btnC1, btnC2, btnC3, btnC4, btnC5, btnC6, btnC7;
    private View btnC, btnD, btnH, btnS;
    private Button btnSubmit;
    private TextView btnNT;
    private View btnBack;
    private TextView btnPlus, btnMin, btnEqual;
    private TextView btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0;
    private TextView btnX, btnXX;
    private String board;
    /**
     * When true, writeScore always uses the nonVulnerable table, whatever the board or declarer.
     */
    private boolean isMiniBridge;
    private DatabaseReference databaseReference;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_contract);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        // The board string is used in the title, as a database key, and parsed as an integer by
        // writeScore, so it must be numeric.
        board = getIntent().getStringExtra("BOARD");
        isMiniBridge = getIntent().getBooleanExtra("MINI_BRIDGE",false);

        setTitle("BOARD " + board);

        setViews();
    }

    public void setViews() {
        tvContract = (TextView) findViewById(R.id.tvContract);
        tvScore = (TextView) findViewById(R.id.tvScore);
        tvDeclarer = (TextView) findViewById(R.id.tvDeclarer);
        btnPassOut = (TextView) findViewById(R.id.btnPassOut);
        btnNS = (TextView) findViewById(R.id.btnNS);
        btnEW = (TextView) findViewById(R.id.btnEW);
        btnC = findViewById(R.id.btnC);
        btnD = findViewById(R.id.btnD);
        btnH = findViewById(R.id.btnH);
        btnS = findViewById(R.id.btnS);
        btnNT = (TextView) findViewById(R.id.btnNT);
        btnC1 = (TextView) findViewById(R.id.btnC1);
        btnC2 = (TextView) findViewById(R.id.btnC2);
        btnC3 = (TextView) findViewById(R.id.btnC3);
        btnC4 = (TextView) findViewById(R.id.btnC4);
        btnC5 = (TextView) findViewById(R.id.btnC5);
        btnC6 = (TextView) findViewById(R.id.btnC6);
        btnC7 = (TextView) findViewById(R.id.btnC7);
        btnPlus = (TextView) findViewById(R.id.btnPlus);
        btnMin = (TextView) findViewById(R.id.btnMinus);
        btnEqual = (TextView) findViewById(R.id.btnEqual);
        btn1 = (TextView) findViewById(R.id.btn1);
        btn2 = (TextView) findViewById(R.id.btn2);
        btn3 = (TextView) findViewById(R.id.btn3);
        btn4 = (TextView) findViewById(R.id.btn4);
        btn5 = (TextView) findViewById(R.id.btn5);
        btn6 = (TextView) findViewById(R.id.btn6);
        btn7 = (TextView) findViewById(R.id.btn7);
        btn8 = (TextView) findViewById(R.id.btn8);
        btn9 = (TextView) findViewById(R.id.btn9);
        btn0 = (TextView) findViewById(R.id.btn0);
        btnX = (TextView) findViewById(R.id.btnX);
        btnXX = (TextView) findViewById(R.id.btnXX);
        btnBack = findViewById(R.id.btnBack);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        // Two panels: view1 is hidden and view2 shown once level, suit and declarer are all set;
        // the last back step reverses this.
        view1 = findViewById(R.id.include1);
        view2 = findViewById(R.id.include2);

        btnNS.setOnClickListener(this);
        btnEW.setOnClickListener(this);
        btnPassOut.setOnClickListener(this);
        btnC.setOnClickListener(this);
        btnD.setOnClickListener(this);
        btnH.setOnClickListener(this);
        btnS.setOnClickListener(this);
        btnNT.setOnClickListener(this);
        btnC1.setOnClickListener(this);
        btnC2.setOnClickListener(this);
        btnC3.setOnClickListener(this);
        btnC4.setOnClickListener(this);
        btnC5.setOnClickListener(this);
        btnC6.setOnClickListener(this);
        btnC7.setOnClickListener(this);
        btnPlus.setOnClickListener(this);
        btnMin.setOnClickListener(this);
        btnEqual.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btn8.setOnClickListener(this);
        btn9.setOnClickListener(this);
        btn0.setOnClickListener(this);
        btnX.setOnClickListener(this);
        btnXX.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    private void writeContract() {
        // Blank parts add no space, so level "4", suit "S", doub "X", extra "-", eNum "2" gives
        // "4S X - 2", and level "3" with suit "NT" alone gives "3NT".
        String contract = cNum + suit + (doub.equals("") ? "" : " ") + doub + (extra.equals("") ? "" : " ") + extra + (eNum.equals("") ? "" : " ") + eNum;
        tvContract.setText(contract);
    }

    /**
     * Computes the score from the first of the two tables: made contracts when the sign is not "-"
     * (both "+" and "="), undertricks otherwise, split by doubling and suit. It assumes cNum is
     * set, because parseInt fails on "".
     */
    private void nonVulnerable() {

        int level = Integer.parseInt(cNum);
        // This local int shadows the field extra: here it is the trick count from eNum (0 when
        // nothing is typed), while this.extra is still the sign string.
        int extra = (eNum.equals("") ? 0 : Integer.parseInt(eNum));
        int result = 0;

        if (!this.extra.equals("-")) {

            if (doub.equals("")) {
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 5) {
                            // Example: 2C made with one overtrick gives (2-1)*20 + 70 + 20 = 110.
                            // From level 5, fixed bases take over, such as 400 for 5C/5D.
                            result = (level - 1) * 20 + 70 + (extra * 20);
                        } else if (level < 6) {
                            result = 400 + (extra * 20);
                        } else if (level < 7) {
                            result = 920 + (extra * 20);
                        } else {
                            result = 1440 + (extra * 20);
                        }
                        break;
                    case "H":
                    case "S":
                        if (level < 4) {
                            result = (level - 1) * 30 + 80 + (extra * 30);
                        } else if (level < 6) {
                            // Levels 4 and 5 share this branch: 4S with one overtrick gives
                            // (4-4)*30 + 420 + 30 = 450.
                            result = (level - 4) * 30 + 420 + (extra * 30);
                        } else if (level < 7) {
                            result = 980 + (extra * 30);
                        } else {
                            result = 1510 + (extra * 30);
                        }
                        break;
                    case "NT":
                        if (level < 3) {
                            // 1NT gives 90 and 2NT gives (2-1)*30 + 90 = 120. From level 3 the
                            // base jumps, so 3NT gives (3-3)*30 + 400 = 400.
                            result = (level - 1) * 30 + 90 + (extra * 30);
                        } else if (level < 6) {
                            result = (level - 3) * 30 + 400 + (extra * 30);
                        } else if (level < 7) {
                            result = 990 + (extra * 30);
                        } else {
                            result = 1520 + (extra * 30);
                        }
                        break;
                }
            } else if (doub.equals("X")) {
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 3) {
                            // Doubled overtricks add 100 each whatever the suit. Example: 3D
                            // doubled with no overtrick gives (3-3)*40 + 470 = 470.
                            result = (level - 1) * 40 + 140 + (extra * 100);
                        } else if (level < 6) {
                            result = (level - 3) * 40 + 470 + (extra * 100);
                        } else if (level < 7) {
                            result = 1090 + (extra * 100);
                        } else {
                            result = 1630 + (extra * 100);
                        }
                        break;
                    case "H":
                    case "S":
                        if (level < 2) {
                            result = 160 + (extra * 100);
                        } else if (level < 6) {
                            // Example: 4H doubled exactly gives (4-2)*60 + 470 = 590.
                            result = (level - 2) * 60 + 470 + (extra * 100);
                        } else if (level < 7) {
                            result = 1210 + (extra * 100);
                        } else {
                            result = 1770 + (extra * 100);
                        }
                        break;
                    case "NT":
                        if (level < 2) {
                            result = 180 + (extra * 100);
                        } else if (level < 6) {
                            result = (level - 2) * 60 + 490 + (extra * 100);
                        } else if (level < 7) {
                            result = 1230 + (extra * 100);
                        } else {
                            result = 1790 + (extra * 100);
                        }
                        break;
                }
            } else {
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 2) {
                            result = 230 + (extra * 200);
                        } else if (level < 6) {
                            // Redoubled overtricks add 200 each. Example: 2C redoubled gives
                            // (2-2)*80 + 560 = 560.
                            result = (level - 2) * 80 + 560 + (extra * 200);
                        } else if (level < 7) {
                            result = 1380 + (extra * 200);
                        } else {
                            result = 1960 + (extra * 200);
                        }
                        break;
                    case "H":
                    case "S":
                        if (level < 3) {
                            result = (level - 1) * 120 + 520 + (extra * 200);
                        } else if (level < 6) {
                            result = (level - 3) * 120 + 760 + (extra * 200);
                        } else if (level < 7) {
                            result = 1620 + (extra * 200);
                        } else {

                            result = 2240 + (extra * 200);
                        }
                        break;
                    case "NT":
                        if (level < 6) {
                            // One formula covers NT levels 1 to 5: 3NT redoubled gives (3-1)*120 +
                            // 560 = 800.
                            result = (level - 1) * 120 + 560 + (extra * 200);
                        } else if (level < 7) {
                            result = 1660 + (extra * 200);
                        } else {

                            result = 2280 + (extra * 200);
                        }
                        break;
                }
            }
        } else {
            if (!doub.equals("")) {
                if (doub.equals("X")) {
                    // Doubled undertricks cost 100 for the first, 200 each for the second and
                    // third, and 300 from the fourth on. This gives 2 down = 300, 3 down = 600 -
                    // 100 = 500 and 4 down = 800.
                    if (extra < 3) {
                        // No count typed yet (0) scores 0, not a gain.
                        result = Math.max(0, extra * 200 - 100);
                        result *= -1;
                    } else {
                        // Example: 5 down doubled gives 5*200 + (5-4)*100 = 1100, stored as -1100.
                        result = (extra * 200) + ((extra - 4) * 100);
                        result *= -1;
                    }
                } else {
                    if (extra < 3) {
                        // Redoubled, the earlier doubled rule is scaled by two: 1 down gives 200
                        // and 2 down gives 600. From 3 down the next branch applies, so 3 down
                        // gives 1200 - 200 = 1000.
                        result = Math.max(0, extra * 400 - 200);
                        result *= -1;
                    } else {
                        result = extra * 400 + (extra - 4) * 200;
                        result *= -1;
                    }
                }
            } else {
                // Undoubled undertricks cost 50 each here, so 3 down gives -150.
                result = extra * 50;
                result *= -1;
            }
        }
        tvScore.setText(Integer.toString(result));
    }

    /**
     * Same layout and branches as nonVulnerable but with the second table's numbers. It shares the
     * same precondition that cNum is set.
     */
    private void vulnerable() {

        int level = Integer.parseInt(cNum);
        int extra = (eNum.equals("") ? 0 : Integer.parseInt(eNum));
        int result = 0;

        if (!this.extra.equals("-")) {

            if (doub.equals("")) {
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 5) {
                            result = (level - 1) * 20 + 70 + (extra * 20);
                        } else if (level < 6) {
                            // Compared with nonVulnerable, the level-5 minor base is 600 instead
                            // of 400. 4C and below use the same formula in both tables.
                            result = 600 + (extra * 20);
                        } else if (level < 7) {
                            result = 1370 + (extra * 20);
                        } else {
                            result = 2140 + (extra * 20);
                        }
                        break;
                    case "H":
                    case "S":
                        if (level < 4) {
                            result = (level - 1) * 30 + 80 + (extra * 30);
                        } else if (level < 6) {
                            // Example: 4S made exactly gives (4-4)*30 + 620 = 620.
                            result = (level - 4) * 30 + 620 + (extra * 30);
                        } else if (level < 7) {
                            result = 1430 + (extra * 30);
                        } else {
                            result = 2210 + (extra * 30);
                        }
                        break;
                    case "NT":
                        if (level < 3) {
                            result = (level - 1) * 30 + 90 + (extra * 30);
                        } else if (level < 6) {
                            result = (level - 3) * 30 + 600 + (extra * 30);
                        } else if (level < 7) {
                            result = 1440 + (extra * 30);
                        } else {
                            result = 2220 + (extra * 30);
                        }
                        break;
                }
            } else if (doub.equals("X")) {
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 3) {
                            // Doubled overtricks add 200 each in this table, for example 2D
                            // doubled with one overtrick gives 40 + 140 + 200 = 380.
                            result = (level - 1) * 40 + 140 + (extra * 200);
                        } else if (level < 6) {
                            result = (level - 3) * 40 + 670 + (extra * 200);
                        } else if (level < 7) {
                            result = 1540 + (extra * 200);
                        } else {
                            result = 2330 + (extra * 200);
                        }
                        break;
                    case "H":
                    case "S":
                        if (level < 2) {
                            result = 160 + (extra * 200);
                        } else if (level < 6) {
                            result = (level - 2) * 60 + 670 + (extra * 200);
                        } else if (level < 7) {
                            result = 1660 + (extra * 200);
                        } else {
                            result = 2470 + (extra * 200);
                        }
                        break;
                    case "NT":
                        if (level < 2) {
                            result = 180 + (extra * 200);
                        } else if (level < 6) {
                            result = (level - 2) * 60 + 690 + (extra * 200);
                        } else if (level < 7) {
                            result = 1680 + (extra * 200);
                        } else {
                            result = 2490 + (extra * 200);
                        }
                        break;
                }
            } else {
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 2) {
                            result = 230 + (extra * 400);
                        } else if (level < 6) {
                            // Example: 5C redoubled gives (5-2)*80 + 760 = 1000.
                            result = (level - 2) * 80 + 760 + (extra * 400);
                        } else if (level < 7) {
                            result = 1830 + (extra * 400);
                        } else {
                            result = 2660 + (extra * 400);
                        }
                        break;
                    case "H":
                    case "S":
                        if (level < 3) {
                            result = (level - 1) * 120 + 720 + (extra * 400);
                        } else if (level < 6) {
                            result = (level - 3) * 120 + 960 + (extra * 400);
                        } else if (level < 7) {
                            result = 2070 + (extra * 400);
                        } else {
                            result = 2940 + (extra * 400);
                        }
                        break;
                    case "NT":
                        if (level < 6) {
                            // Example: 1NT redoubled gives 760 and 3NT redoubled gives 2*120 + 760
                            // = 1000.
                            result = (level - 1) * 120 + 760 + (extra * 400);
                        } else if (level < 7) {
                            result = 2110 + (extra * 400);
                        } else {
                            result = 2980 + (extra * 400);
                        }
                        break;
                }
            }
        } else {
            if (doub.equals("")) {
                // Undoubled undertricks cost 100 each here, so 2 down gives -200.
                result = extra * 100;
                result *= -1;
            } else if (doub.equals("X")) {
                // 1 down gives 200 and 2 down gives 500. Math.max keeps an empty count (0) at 0
                // instead of +100 after negation.
                result = Math.max(0, extra * 300 - 100);
                result *= -1;
            } else {
                // 1 down gives 500 - 100 = 400 and 3 down gives 1500 + 100 = 1600. With a count of
                // 0 the sum is -200, which Math.max turns into 0.
                result = Math.max(0, extra * 500 + (extra - 2) * 100);
                result *= -1;
            }
        }
        tvScore.setText(Integer.toString(result));
    }

    /**
     * Clears the highlight from all five suit buttons so that only the one onClick then marks
     * stays highlighted.
     */
    private void netralizeSuit() {
        setTransparent(btnC);
        setTransparent(btnD);
        setTransparent(btnH);
        setTransparent(btnS);
        setTransparent(btnNT);
    }

    private void netralizeNum() {
        setTransparent(btnC1);
        setTransparent(btnC2);
        setTransparent(btnC3);
        setTransparent(btnC4);
        setTransparent(btnC5);
        setTransparent(btnC6);
        setTransparent(btnC7);
    }


    private void netralizeExtra() {
        setTransparent(btnPlus);
        setTransparent(btnMin);
        setTransparent(btnEqual);
    }

    /**
     * Clears the NS, EW and Pass Out highlights; onClick calls setClicked afterwards on the chosen
     * one.
     */
    public void netralizeDeclarer() {
        setTransparent(btnNS);
        setTransparent(btnEW);
        setTransparent(btnPassOut);
    }

    /**
     * The first press on NS sets N, the next switches to S, and a further press goes back to N. A
     * press while E or W is set resets to N.
     */
    public void nsAction() {
        netralizeDeclarer();
        switch (tvDeclarer.getText().toString()) {
            case "":
            case "E":
            case "S":
            case "W":
                tvDeclarer.setText("N");
                break;
            case "N":
                tvDeclarer.setText("S");
                break;
        }

        // Scoring needs level, suit and declarer, so the score is only written and the second
        // panel only opened once all three are set.
        if (!cNum.equals("") && !suit.equals("")) {
            writeScore();
            view1.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors nsAction for East/West: "" or N/S/W becomes E, and E becomes W.
     */
    public void ewAction() {

        netralizeDeclarer();
        switch (tvDeclarer.getText().toString()) {
            case "":
            case "N":
            case "S":
            case "W":
                tvDeclarer.setText("E");
                break;
            case "E":
                tvDeclarer.setText("W");
                break;
        }

        if (!cNum.equals("") && !suit.equals("")) {
            writeScore();
            view1.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after onClick has set suit. It refreshes the text and, if level and declarer are
     * already set, the score and panels.
     */
    private void suitAction() {
        writeContract();
        netralizeSuit();
        if (!cNum.equals("") && !tvDeclarer.getText().toString().equals("")) {
            writeScore();
            view1.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as suitAction, but triggered by a level change, so it checks suit and declarer instead.
     */
    private void cNumAction() {
        writeContract();
        netralizeNum();
        if (!suit.equals("") && !tvDeclarer.getText().toString().equals("")) {
            writeScore();
            view1.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses the score table. In mini-bridge it always uses nonVulnerable; otherwise it uses the
     * declarer's side and the board number modulo 16. Example: board 16 gives b = 0, which uses
     * nonVulnerable for N/S and, since 0 is not in the E/W list, vulnerable for E/W.
     */
    private void writeScore() {
        // Vulnerability depends on the board number within the 16-board cycle
        int b = Integer.parseInt(board) % 16;

        if (isMiniBridge) {
            nonVulnerable();
        } else if (tvDeclarer.getText().toString().equals("N") || tvDeclarer.getText().toString().equals("S")) {
            if (b == 1 || b == 3 || b == 6 || b == 8 || b == 9 || b == 11 || b == 14 || b == 0) {
                nonVulnerable();
            } else {
                vulnerable();
            }
        } else {
            // Any declarer text other than N or S lands here, including the empty text left by
            // Pass Out.
            if (b == 1 || b == 2 || b == 5 || b == 8 || b == 11 || b == 12 || b == 14 || b == 15) {
                nonVulnerable();
            } else {
                vulnerable();
            }
        }
    }

    public void setTransparent(View view) {
        view.setBackgroundColor(Color.parseColor("#00ffffff"));
    }

    public void setClicked(View view) {
        view.setBackgroundColor(Color.parseColor("#E6DA7A"));
    }

    /**
     * Pass Out skips the three checks. Otherwise the first missing item, in the order declarer,
     * level, suit, shows a toast and stops the submit.
     */
    public void validateContract() {

        if (!tvContract.getText().toString().equals("Pass Out")) {
            if (tvDeclarer.getText().toString().equals("")) {
                Toast.makeText(TeamInputContractActivity.this, "Please Input The Declarer", Toast.LENGTH_SHORT).show();
                return;
            } else if (cNum.equals("")) {
                Toast.makeText(TeamInputContractActivity.this, "Please Input Suit Level", Toast.LENGTH_SHORT).show();
                return;
            } else if (suit.equals("")) {
                Toast.makeText(TeamInputContractActivity.this, "Please Input The Suit", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Submitting Contract..");
        // The dialog cannot be cancelled, so the screen stays blocked until the write's completion
        // listener runs.
        progressDialog.setCancelable(false);
        progressDialog.show();

        writeToDatabase();

    }

    /**
     * Reads the room type, match id and TeamMatch from the launching Intent, builds a partial
     * update for this board and merges it into the database.
     */
    private void writeToDatabase() {
        String roomType = getIntent().getStringExtra("ROOM_TYPE");
        String matchId = getIntent().getStringExtra("ID");
        TeamMatch teamMatch = (TeamMatch) getIntent().getSerializableExtra("TEAM_MATCH");

        String score = tvScore.getText().toString();
        String declarer = tvDeclarer.getText().toString();
        // Scores are stored from the N/S point of view
        if (!declarer.equals("N") && !declarer.equals("S") && !score.equals("0"))
            score = String.valueOf(Integer.parseInt(score) * -1);

        Map<String, Object> map = new HashMap<>();
        map.put("board", board);

        // Room type "0" writes contract1/score1 and any other value writes contract2/score2.
        // Because updateChildren only sets the given keys, the other room's entry on the same
        // board is kept.
        if (roomType.equals("0")) {
            // The stored contract is the declarer text, a space, then the contract text, such as
            // "N 4S X - 2".
            map.put("contract1", declarer + " " + tvContract.getText().toString());
            map.put("score1", score);
        } else {
            map.put("contract2", declarer + " " + tvContract.getText().toString());
            map.put("score2", score);
        }

        // The path uses the id from the serialized TeamMatch, while the "ID" extra (matchId) goes
        // to CalculatorTeamVP. Both must refer to the same match.
        databaseReference.child("teamBoards").child(teamMatch.getId())
                .child(board).updateChildren(map)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // On success, the dialog is passed on to CalculatorTeamVP rather than
                        // dismissed here.
                        new CalculatorTeamVP(matchId).calculateBoard(board, this, progressDialog);
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(TeamInputContractActivity.this, "Input Score Failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onClick(final View view) {
        // Each branch runs its action first and then setClicked, because the actions clear the
        // highlights of their button group.
        if (view == btnNS) {
            nsAction();
            setClicked(btnNS);
        } else if (view == btnEW) {
            ewAction();
            setClicked(btnEW);
        } else if (view == btnPassOut) {
            // Pass Out clears the declarer and replaces the contract text, but leaves level, suit
            // and the other fields as they were.
            tvDeclarer.setText("");
            tvContract.setText("Pass Out");
            netralizeDeclarer();
            setClicked(btnPassOut);
        } else if (view == btnC) {
            suit = "C";
            suitAction();
            setClicked(btnC);
        } else if (view == btnD) {
            suit = "D";
            suitAction();
            setClicked(btnD);
        } else if (view == btnH) {
            suit = "H";
            suitAction();
            setClicked(btnH);
        } else if (view == btnS) {
            suit = "S";
            suitAction();
            setClicked(btnS);
        } else if (view == btnNT) {
            suit = "NT";
            suitAction();
            setClicked(btnNT);
        } else if (view == btnC1 || view == btnC2 || view == btnC3 || view == btnC4 || view == btnC5 || view == btnC6 || view == btnC7) {
            // The level comes from the button's text, so the layout labels of btnC1..btnC7 must
            // parse as integers.
            cNum = ((TextView) view).getText().toString();
            cNumAction();
            setClicked(view);
        } else if (view == btnPlus || view == btnMin || view == btnEqual) {
            // Changing the sign drops the typed count, because its meaning depends on the sign.
            extra = ((TextView) view).getText().toString();
            eNum = "";
            writeContract();
            writeScore();
            netralizeExtra();
            setClicked(view);
        } else if (view == btnX) {
            // X and XX exclude each other: choosing one clears the other's highlight, and pressing
            // the active one again returns to undoubled.
            if (doub.equals("") || doub.equals("XX")) {
                doub = "X";
                writeContract();
                writeScore();
                setClicked(btnX);
                setTransparent(btnXX);
            } else {
                doub = "";
                writeContract();
                writeScore();
                setTransparent(btnX);
            }
        } else if (view == btnXX) {
            if (doub.equals("") || doub.equals("X")) {
                doub = "XX";
                writeContract();
                writeScore();
                setClicked(btnXX);
                setTransparent(btnX);
            } else {
                doub = "";
                writeContract();
                writeScore();
                setTransparent(btnXX);
            }
        } else if (view == btnBack) {
            // Back undoes in three stages: first the trick count, then the doubling, then the sign
            // and suit, returning to the first panel. Level and declarer survive all three stages.
            if (!eNum.equals("")) {
                eNum = "";
                writeContract();
                writeScore();
            } else if (!doub.equals("")) {
                doub = "";
                writeContract();
                writeScore();
                setTransparent(btnX);
                setTransparent(btnXX);
            } else {
                extra = "";
                suit = "";
                writeContract();
                writeScore();
                netralizeExtra();
                netralizeSuit();
                view2.setVisibility(View.GONE);
                view1.setVisibility(View.VISIBLE);
            }
        } else if (view == btn1 || view == btn2 || view == btn3 || view == btn4 || view == btn5 || view == btn6 || view == btn7 || view == btn8 || view == btn9) {
            // With "=" or no sign, digits change nothing, so a made contract has an overtrick
            // count of 0 unless "+" is chosen.
            if (extra.equals("+")) {
                // The overtrick digit replaces the previous one and may not exceed 7 minus the
                // level, so at level 4 only 1 to 3 are accepted.
                if (Integer.parseInt(((TextView) view).getText().toString()) <= (7 - Integer.parseInt(cNum)))
                    eNum = ((TextView) view).getText().toString();
            } else if (extra.equals("-")) {
                // Undertrick digits are appended while the number stays within level + 6;
                // otherwise entry restarts with the new digit if it fits that bound. At level 7,
                // "1" then "3" gives 13, while "1" then "4" gives 4.
                if (Integer.parseInt(eNum + (((TextView) view).getText().toString())) <= (Integer.parseInt(cNum) + 6))
                    eNum += ((TextView) view).getText().toString();
                else if (Integer.parseInt(((TextView) view).getText().toString()) <= (Integer.parseInt(cNum) + 6))
                    eNum = ((TextView) view).getText().toString();
            }

            writeContract();
            writeScore();
        } else if (view == btn0 && extra.equals("-")) {
            if (!eNum.equals("")) {
                if (Integer.parseInt((eNum + "0")) <= (Integer.parseInt(cNum) + 6)) {
                    eNum = eNum + "0";
                    writeContract();
                    writeScore();
                }

            }
        } else if (view == btnSubmit) {
            validateContract();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate just closes this screen without saving.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
