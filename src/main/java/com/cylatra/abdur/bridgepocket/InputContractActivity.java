/*
 * Lets the user build a bridge contract from keypad taps, shows its score as the contract grows,
 * and submits the result to Firebase. Each tap updates the string fields for level, suit,
 * doubling, result sign and trick count, or the declarer text view. writeContract then redraws the
 * contract text, and writeScore picks the vulnerable or non-vulnerable table from the board number
 * and the declarer's side, writing the score into tvScore. Once level, suit and declarer are all
 * set, the first keypad panel is swapped for the second. Submitting validates the input, stores
 * the score under the board's path, and on success starts the calculator that matches the scoring
 * mode.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cylatra.abdur.bridgepocket.object.CalculatorIMP;
import com.cylatra.abdur.bridgepocket.object.CalculatorMP;
import com.cylatra.abdur.bridgepocket.object.CalculatorVP;

import java.util.HashMap;
import java.util.Map;

/**
 * The screen's views and fields hold all input state; tvDeclarer, tvContract and tvScore are read
 * back as values, not only shown, so their text must stay in the formats set here.
 */
public class InputContractActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvContract,tvScore,tvDeclarer;
    private TextView btnNS,btnEW,btnPassOut,btnNT;
    private TextView btnCon1,btnCon2,btnCon3,btnCon4,btnCon5,btnCon6,btnCon7;
    private View btnC,btnD,btnH,btnS;
    private TextView btnPlus,btnMin,btnEqual;
    private TextView btnX,btnXX;
    private TextView btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,btn0;
    private View btnBack;
    private Button btnSubmit;
    private View view1,view2;
    private DatabaseReference databaseReference;
    /**
     * Copied once from the launching intent in onCreate; board must parse as an integer because
     * writeScore uses it for vulnerability, and movement is tested for "swiss_" to decide the
     * database path.
     */
    private String tourId,movement,scoring,round,board,usId,usNum,tbId,tbNum;
    private boolean isMiniBridge;
    /**
     * Passed only to the VP calculator on submit.
     */
    private long dropAmount;
    private ProgressDialog progressDialog;
    /**
     * Contract state as strings: level, suit, doubling ("", "X" or "XX"), the result sign compared
     * with "+" and "-", and the over- or undertrick count; an empty string means not yet chosen.
     */
    private String cNum = "", suit = "", extra = "", eNum = "", doub = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_contract);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);
        actionBar.setDisplayHomeAsUpEnabled(true);

        databaseReference = FirebaseDatabase.getInstance().getReference();
        tourId = getIntent().getStringExtra("ID");
        movement = getIntent().getStringExtra("MOVEMENT");
        scoring = getIntent().getStringExtra("SCORING");
        // Accepts the round either as a string extra or as a long extra, defaulting to 1; a long
        // extra of 3 becomes "3", so round is always a string afterwards.
        round = getIntent().getStringExtra("ROUND") == null ? String.valueOf(getIntent().getLongExtra("ROUND",1)) : getIntent().getStringExtra("ROUND");
        board = getIntent().getStringExtra("BOARD");
        // Defaults to 0 when the extra is absent.
        dropAmount = getIntent().getLongExtra("DROP_AMOUNT",0);
        // When true, writeScore always uses the non-vulnerable table, whatever the board.
        isMiniBridge = getIntent().getBooleanExtra("MINI_BRIDGE",false);
        usId =getIntent().getStringExtra("US_ID");
        usNum = getIntent().getStringExtra("US_NUM");
        tbId = getIntent().getStringExtra("TB_ID");
        tbNum = getIntent().getStringExtra("TB_NUM");
        setTitle("BOARD "+board);
        setViews();
    }
    public void setViews() {
        tvContract = findViewById(R.id.tvContract);
        tvScore = findViewById(R.id.tvScore);
        tvDeclarer = findViewById(R.id.tvDeclarer);
        btnPassOut = findViewById(R.id.btnPassOut);
        btnNS = findViewById(R.id.btnNS);
        btnEW = findViewById(R.id.btnEW);
        btnC = findViewById(R.id.btnC);
        btnD = findViewById(R.id.btnD);
        btnH = findViewById(R.id.btnH);
        btnS = findViewById(R.id.btnS);
        btnNT = findViewById(R.id.btnNT);
        btnCon1 = findViewById(R.id.btnC1);
        btnCon2 = findViewById(R.id.btnC2);
        btnCon3 = findViewById(R.id.btnC3);
        btnCon4 = findViewById(R.id.btnC4);
        btnCon5 = findViewById(R.id.btnC5);
        btnCon6 = findViewById(R.id.btnC6);
        btnCon7 = findViewById(R.id.btnC7);
        btnPlus = findViewById(R.id.btnPlus);
        btnMin = findViewById(R.id.btnMinus);
        btnEqual = findViewById(R.id.btnEqual);
        btn1 = findViewById(R.id.btn1);
        btn2 = findViewById(R.id.btn2);
        btn3 = findViewById(R.id.btn3);
        btn4 = findViewById(R.id.btn4);
        btn5 = findViewById(R.id.btn5);
        btn6 = findViewById(R.id.btn6);
        btn7 = findViewById(R.id.btn7);
        btn8 = findViewById(R.id.btn8);
        btn9 = findViewById(R.id.btn9);
        btn0 = findViewById(R.id.btn0);
        btnX = findViewById(R.id.btnX);
        btnXX = findViewById(R.id.btnXX);
        btnBack = findViewById(R.id.btnBack);
        btnSubmit = findViewById(R.id.btnSubmit);

        // These two panels are toggled: view1 is hidden and view2 shown once the contract is
        // complete, and Back on a bare contract reverses that.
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
        btnCon1.setOnClickListener(this);
        btnCon2.setOnClickListener(this);
        btnCon3.setOnClickListener(this);
        btnCon4.setOnClickListener(this);
        btnCon5.setOnClickListener(this);
        btnCon6.setOnClickListener(this);
        btnCon7.setOnClickListener(this);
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
        // Spaces are added only before parts that are set; level "4", suit "H", doubling "X", sign
        // "-" and count "2" give "4H X - 2", and without doubling "4H - 2".
        String contract = cNum+suit+(doub.equals("") ? "" : " ")+doub+(extra.equals("") ? "" : " ")+extra+(eNum.equals("") ? "" : " ")+eNum;
        tvContract.setText(contract);
    }
    /**
     * Writes the non-vulnerable score into tvScore. A result sign of "-" scores undertricks as a
     * negative number; any other sign scores a made contract, using the level plus extra_n
     * overtricks. An empty suit matches no case and leaves 0.
     */
    private void nonVulnerable() {
        // Parses cNum, so a level must already be chosen before this runs; an empty eNum counts as
        // 0 tricks.
        int level = Integer.parseInt(cNum);
        int extra_n = (eNum.equals("") ? 0 : Integer.parseInt(eNum));
        int result = 0;

        if (extra.equals("-")) {
            if (doub.equals("")) {
                // 50 per undertrick, so 3 down gives -150; no count entered gives 0.
                result = extra_n*50*-1;
            }
            else if (doub.equals("X")) {
                if (extra_n < 3) {
                    // Down 1 gives -(200-100) = -100 and down 2 gives -300; Math.max keeps a
                    // missing count at 0 instead of +100.
                    result = Math.max(0, extra_n*200-100)*-1;
                }else {
                    // From 3 down the per-trick step rises; 3 down gives -(600-100) = -500 and 4
                    // down -800.
                    result = (extra_n*200+(extra_n-4)*100)*-1;
                }
            }
            else {
                if (extra_n < 3) {
                    // Redoubled values are twice the doubled ones: down 1 gives -200 and down 2
                    // gives -600.
                    result = Math.max(0, extra_n*400-200)*-1;
                }else {
                    result = (extra_n*400+(extra_n-4)*200)*-1;
                }
            }
        }
        else {
            if (doub.equals("")) {
                switch (suit) {
                    case "C":
                    case "D":
                        // Below level 5 the score is a partscore of 70 plus 20 per level; 3D gives
                        // 110 and 3D with 1 overtrick gives 130. Levels 5, 6 and 7 use fixed bases
                        // of 400, 920 and 1440.
                        if (level < 5) {
                            result = (70+(level-1)*20+extra_n*20);
                        }else if (level < 6) {
                            result = 400+extra_n*20;
                        }else if (level < 7) {
                            result = 920+extra_n*20;
                        }else {
                            result = 1440+extra_n*20;
                        }
                        break;
                    case "H":
                    case "S":
                        // 1H gives 80, 2H 110, 3H 140; from level 4 the base jumps to 420, so 4S
                        // gives 420 and 5S 450.
                        if (level < 4) {
                            result = (80+(level-1)*30+extra_n*30);
                        }else if (level < 6) {
                            result = (420+(level-4)*30+extra_n*30);
                        }else if (level < 7) {
                            result = 980+extra_n*30;
                        }else {
                            result = 1510+extra_n*30;
                        }
                        break;
                    case "NT":
                        // 1NT gives 90 and 2NT 120; from level 3 the base is 400, so 3NT gives 400
                        // and 3NT with 1 overtrick gives 430.
                        if (level < 3) {
                            result = (90+(level-1)*30+extra_n*30);
                        }else if (level < 6) {
                            result = (400+(level-3)*30+extra_n*30);
                        }else if (level < 7) {
                            result = 990+extra_n*30;
                        }else {
                            result = 1520+extra_n*30;
                        }
                        break;
                }
            }
            else if (doub.equals("X")) {
                // Doubled made contracts add 100 per overtrick here instead of the trick value; 2C
                // doubled with 1 overtrick gives 180+100 = 280, and 3C doubled gives 470.
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 3) {
                            result = (140+(level-1)*40+extra_n*100);
                        }else if (level < 6) {
                            result = (470+(level-3)*40+extra_n*100);
                        }else if (level < 7) {
                            result = 1090+extra_n*100;
                        }else {
                            result = 1630+extra_n*100;
                        }
                        break;
                    case "H":
                    case "S":
                        // Level 1 has a fixed 160; from level 2 the base is 470 plus 60 per level,
                        // so 4H doubled gives 590.
                        if (level < 2) {
                            result = (160+extra_n*100);
                        }else if (level < 6) {
                            result = (470+(level-2)*60+extra_n*100);
                        }else if (level < 7) {
                            result = 1210+extra_n*100;
                        }else {
                            result = 1770+extra_n*100;
                        }
                        break;
                    case "NT":
                        if (level < 2) {
                            result = (180+extra_n*100);
                        }else if (level < 6) {
                            result = (490+(level-2)*60+extra_n*100);
                        }else if (level < 7) {
                            result = 1230+extra_n*100;
                        }else {
                            result = 1790+extra_n*100;
                        }
                        break;
                }
            }
            else {
                switch (suit) {
                    case "C":
                    case "D":
                        // Redoubled overtricks add 200 each; 1C redoubled gives 230 and 2C
                        // redoubled 560.
                        if (level < 2) {
                            result = (230+extra_n*200);
                        }else if (level < 6) {
                            result = (560+(level-2)*80+extra_n*200);
                        }else if (level < 7) {
                            result = 1380+extra_n*200;
                        }else {
                            result = 1960+extra_n*200;
                        }
                        break;
                    case "H":
                    case "S":
                        // 1S redoubled gives 520, 2S 640 and 3S 760.
                        if (level < 3) {
                            result = (520+(level-1)*120+extra_n*200);
                        }else if (level < 6) {
                            result = (760+(level-3)*120+extra_n*200);
                        }else if (level < 7) {
                            result = 1620+extra_n*200;
                        }else {
                            result = 2240+extra_n*200;
                        }
                        break;
                    case "NT":
                        // Covers levels 1 to 5 in one formula: 1NT redoubled gives 560 and 5NT
                        // redoubled 1040.
                        if (level < 6) {
                            result = (560+(level-1)*120+extra_n*200);
                        }else if (level < 7) {
                            result = 1660+extra_n*200;
                        }else {
                            result = 2280+extra_n*200;
                        }
                        break;
                }
            }
        }
        // The score lives only as this text; writeToDatabase reads it back on submit.
        tvScore.setText(Integer.toString(result));
    }
    /**
     * Same structure as nonVulnerable but with vulnerable values, writing into tvScore; both must
     * be kept in step when the scoring rules change.
     */
    private void vulnerable() {
        int level = Integer.parseInt(cNum);
        int extra_n = (eNum.equals("") ? 0 : Integer.parseInt(eNum));
        int result = 0;

        // Undertricks: undoubled 100 each; doubled max(0, 300n-100), so down 1 is -200 and down 2
        // is -500; redoubled 500n+(n-2)*100, so down 1 is -400 and down 2 is -1000.
        if (extra.equals("-")) {
            if (doub.equals("")) {
                result = extra_n*100*-1;
            }
            else if (doub.equals("X")) {
                // With no count entered, Math.max yields 0 rather than a positive value.
                result = Math.max(0, extra_n*300-100)*-1;
            }
            else {
                result = Math.max(0, extra_n*500+(extra_n-2)*100)*-1;
            }
        }
        else {
            // Partscores match the non-vulnerable table, while game and slam bases are higher; 4S
            // gives 620, 3NT 600 and 6C 1370.
            if (doub.equals("")) {
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 5) {
                            result = (70+(level-1)*20+extra_n*20);
                        }else if (level < 6) {
                            result = 600+extra_n*20;
                        }else if (level < 7) {
                            result = 1370+extra_n*20;
                        }else {
                            result = 2140+extra_n*20;
                        }
                        break;
                    case "H":
                    case "S":
                        if (level < 4) {
                            result = (80+(level-1)*30+extra_n*30);
                        }else if (level < 6) {
                            result = (620+(level-4)*30+extra_n*30);
                        }else if (level < 7) {
                            result = 1430+extra_n*30;
                        }else {
                            result = 2210+extra_n*30;
                        }
                        break;
                    case "NT":
                        if (level < 3) {
                            result = (90+(level-1)*30+extra_n*30);
                        }else if (level < 6) {
                            result = (600+(level-3)*30+extra_n*30);
                        }else if (level < 7) {
                            result = 1440+extra_n*30;
                        }else {
                            result = 2220+extra_n*30;
                        }
                        break;
                }
            }
            else if (doub.equals("X")) {
                // Doubled overtricks are worth 200 each; 2D doubled with 1 overtrick gives 180+200
                // = 380.
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 3) {
                            result = (140+(level-1)*40+extra_n*200);
                        }else if (level < 6) {
                            result = (670+(level-3)*40+extra_n*200);
                        }else if (level < 7) {
                            result = 1540+extra_n*200;
                        }else {
                            result = 2330+extra_n*200;
                        }
                        break;
                    case "H":
                    case "S":
                        if (level < 2) {
                            result = (160+extra_n*200);
                        }else if (level < 6) {
                            result = (670+(level-2)*60+extra_n*200);
                        }else if (level < 7) {
                            result = 1660+extra_n*200;
                        }else {
                            result = 2470+extra_n*200;
                        }
                        break;
                    case "NT":
                        if (level < 2) {
                            result = (180+extra_n*200);
                        }else if (level < 6) {
                            result = (690+(level-2)*60+extra_n*200);
                        }else if (level < 7) {
                            result = 1680+extra_n*200;
                        }else {
                            result = 2490+extra_n*200;
                        }
                        break;
                }
            }
            else {
                // Redoubled overtricks are worth 400 each; 1C redoubled gives 230 and 2C redoubled
                // 760.
                switch (suit) {
                    case "C":
                    case "D":
                        if (level < 2) {
                            result = (230+extra_n*400);
                        }else if (level < 6) {
                            result = (760+(level-2)*80+extra_n*400);
                        }else if (level < 7) {
                            result = 1830+extra_n*400;
                        }else {
                            result = 2660+extra_n*400;
                        }
                        break;
                    case "H":
                    case "S":
                        if (level < 3) {
                            result = (720+(level-1)*120+extra_n*400);
                        }else if (level < 6) {
                            result = (960+(level-3)*120+extra_n*400);
                        }else if (level < 7) {
                            result = 2070+extra_n*400;
                        }else {
                            result = 2940+extra_n*400;
                        }
                        break;
                    case "NT":
                        if (level < 6) {
                            result = (760+(level-1)*120+extra_n*400);
                        }else if (level < 7) {
                            result = 2110+extra_n*400;
                        }else {
                            result = 2980+extra_n*400;
                        }
                        break;
                }
            }
        }
        tvScore.setText(Integer.toString(result));
    }
    /**
     * The five netralize helpers clear the highlight of a whole button group, so that only the
     * button then passed to setClicked stays marked.
     */
    private void netralizeSuit() {
        setTransparent(btnC);
        setTransparent(btnD);
        setTransparent(btnH);
        setTransparent(btnS);
        setTransparent(btnNT);
    }
    private void netralizeNum() {
        setTransparent(btnCon1);
        setTransparent(btnCon2);
        setTransparent(btnCon3);
        setTransparent(btnCon4);
        setTransparent(btnCon5);
        setTransparent(btnCon6);
        setTransparent(btnCon7);
    }
    private void netralizeExtra() {
        setTransparent(btnPlus);
        setTransparent(btnMin);
        setTransparent(btnEqual);
    }
    /**
     * Clears the NS, EW and Pass Out buttons as one group, so choosing a side also unmarks Pass
     * Out.
     */
    public void netralizeDeclarer() {
        setTransparent(btnNS);
        setTransparent(btnEW);
        setTransparent(btnPassOut);
    }
    /**
     * Repeated presses cycle the declarer N, S, N; an empty, E or W declarer becomes N. Values not
     * listed in the switch leave the text unchanged.
     */
    public void nsAction() {
        netralizeDeclarer();
        switch (tvDeclarer.getText().toString()) {
            case "E":
            case "W":
            case "":
            case "S":
                tvDeclarer.setText("N");
                break;
            case "N":
                tvDeclarer.setText("S");
                break;
        }
        // Level, suit and declarer can be chosen in any order; whichever of nsAction, ewAction,
        // suitAction or cNumAction sees the other two already set computes the score and swaps the
        // panels.
        if (!cNum.equals("") && !suit.equals("")) {
            writeScore();
            view1.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Mirrors nsAction for the East-West side, cycling E, W, E.
     */
    public void ewAction() {
        netralizeDeclarer();
        switch (tvDeclarer.getText().toString()) {
            case "N":
            case "W":
            case "":
            case "S":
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
    private void suitAction() {
        writeContract();
        netralizeSuit();
        // Needs a level and a declarer as well as the suit that was just set.
        if (!cNum.equals("") && !tvDeclarer.getText().toString().equals("")) {
            writeScore();
            view1.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Called after cNum is set from the tapped button's text.
     */
    private void cNumAction() {
        writeContract();
        netralizeNum();
        // Needs a suit and a declarer as well as the level that was just set.
        if (!suit.equals("") && !tvDeclarer.getText().toString().equals("")){
            writeScore();
            view1.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Picks the table by board number modulo 16 and the declarer's side; a declarer other than N
     * or S, including an empty one, is treated as East-West.
     */
    private void writeScore() {
        // Vulnerability follows the standard 16-board cycle
        int n= (Integer.parseInt(board))%16;
        if (isMiniBridge) {
            nonVulnerable();
        }
        else {
            if (tvDeclarer.getText().toString().equals("N") || tvDeclarer.getText().toString().equals("S")) {
                // NS is non-vulnerable on these slots; board 2 gives n = 2, which is absent here,
                // so NS scores vulnerable.
                if (n==1 || n==3 || n==6 || n==8 || n==9 || n==11 || n==14 || n==0) {
                    nonVulnerable();
                }
                else {
                    vulnerable();
                }
            }
            else {
                // EW is non-vulnerable on these slots; board 2 is listed here, so EW scores
                // non-vulnerable on it.
                if (n==1 || n==2 || n==5 || n==8 || n==11 || n==12 || n==14 || n==15) {
                    nonVulnerable();
                }
                else {
                    vulnerable();
                }
            }
        }
    }
    public void setTransparent(View view) {
        // Parsed as #AARRGGBB, so alpha 00 makes the background fully transparent.
        view.setBackgroundColor(Color.parseColor("#00ffffff"));
    }
    /**
     * Highlight background for the selected button of each group.
     */
    public void setClicked(View view) {
        view.setBackgroundColor(Color.parseColor("#E6DA7A"));
    }
    /**
     * Pass Out skips every check because it has no declarer, level or suit; otherwise the first
     * missing part stops the submit with a toast.
     */
    public void validateContract() {
        if (!tvContract.getText().toString().equals("Pass Out")) {
            if (tvDeclarer.getText().toString().equals("")) {
                Toast.makeText(this,"Please Input The Declarer",Toast.LENGTH_SHORT).show();
                return;
            }
            else if (cNum.equals("")) {
                Toast.makeText(this,"Please Input Suit Level",Toast.LENGTH_SHORT).show();
                return;
            }
            else if (suit.equals("")) {
                Toast.makeText(this,"Please Input The Suit",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The dialog cannot be dismissed by the user; it stays up across the asynchronous write
        // and is handed to the calculator on success.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Submitting Contract..");
        progressDialog.setCancelable(false);
        progressDialog.show();
        writeToDatabase();
    }
    /**
     * Reads the declarer and score back from the text views, builds a map of board, table, pair
     * and result fields, and merges it into the entry under scores, tournament, board and this
     * pair's id.
     */
    private void writeToDatabase() {
        String score = tvScore.getText().toString();
        String decla = tvDeclarer.getText().toString();
        // Scores are stored from the NS point of view
        if (!decla.equals("N") && !decla.equals("S") && !score.equals("0")) {
            // An East-West declarer's score is negated; E making 4H non-vulnerable, shown as 420,
            // is stored as -420. The "0" check leaves a Pass Out score unchanged.
            score = String.valueOf(Integer.parseInt(score)*-1);
        }

        Map<String,Object> map = new HashMap<>();
        map.put("board",board);
        // Non-swiss movements put null here; in Firebase, a null value in updateChildren removes
        // that child instead of storing it.
        map.put("round",movement.contains("swiss_") ? round : null);
        map.put("usNum",usNum);
        map.put("tbNum",tbNum);
        map.put("usId",usId);
        map.put("tbId",tbId);
        // A Pass Out has an empty declarer, so this stores " Pass Out" with a leading space.
        map.put("contract",decla+" "+tvContract.getText().toString());
        map.put("score",score);

        // Swiss movements nest the board under its round, as round/board; others key directly by
        // board. updateChildren merges these fields and leaves other children of the entry as they
        // are.
        databaseReference.child("scores").child(tourId).child(movement.contains("swiss_") ? round+"/"+board : board).child(usId).updateChildren(map).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Any scoring value other than these three runs no calculator.
                switch (scoring) {
                    case "Matchpoints":
                        CalculatorMP calculatorMP = new CalculatorMP(tourId);
                        calculatorMP.calculateBoard(movement,round,board,this,progressDialog);
                        break;
                    case "VPs":
                        CalculatorVP calculatorVP = new CalculatorVP(tourId);
                        // Only the VP calculator takes the drop amount.
                        calculatorVP.calculateBoard(movement,round,board,dropAmount,this,progressDialog);
                        break;
                    case "IMPs":
                        CalculatorIMP calculatorIMP = new CalculatorIMP(tourId);
                        calculatorIMP.calculateBoard(movement,round,board,this,progressDialog);
                        break;
                }
            }else {
                // The progress dialog is dismissed on this path.
                progressDialog.dismiss();
                Toast.makeText(this,"Input Score Failed",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == btnNS) {
            nsAction();
            // Each group's action first clears the whole group and only then highlights the tapped
            // button; reversing the order would clear the new highlight.
            setClicked(btnNS);
        }
        else if (v == btnEW){
            ewAction();
            setClicked(btnEW);
        }
        else if (v == btnPassOut) {
            // Pass Out does not reset the level, suit or doubling fields; only the three text
            // views and the declarer highlights change.
            tvDeclarer.setText("");
            tvContract.setText("Pass Out");
            tvScore.setText("0");
            netralizeDeclarer();
            setClicked(btnPassOut);
        }
        else if (v == btnC) {
            suit = "C";
            suitAction();
            setClicked(btnC);
        }
        else if (v == btnD) {
            suit = "D";
            suitAction();
            setClicked(btnD);
        }
        else if (v == btnH) {
            suit = "H";
            suitAction();
            setClicked(btnH);
        }
        else if (v == btnS) {
            suit = "S";
            suitAction();
            setClicked(btnS);
        }
        else if (v == btnNT) {
            suit = "NT";
            suitAction();
            setClicked(btnNT);
        }
        else if (v == btnCon1 || v == btnCon2 || v == btnCon3 || v == btnCon4 || v == btnCon5 || v == btnCon6 || v == btnCon7) {
            // Uses the button's own text as the level, so these buttons' labels must be the digits
            // 1 to 7.
            cNum = ((TextView) v).getText().toString();
            cNumAction();
            setClicked(v);
        }
        else if (v == btnPlus || v == btnMin || v == btnEqual) {
            extra = ((TextView) v).getText().toString();
            // Changing the sign clears the trick count, since a count valid for "-" may exceed the
            // overtrick limit for "+".
            eNum = "";
            writeContract();
            writeScore();
            netralizeExtra();
            setClicked(v);
        }
        else if (v == btnX) {
            // X and XX exclude each other: pressing X sets "X" from empty or "XX" and unmarks XX,
            // while pressing it again when already "X" clears the doubling.
            if (doub.equals("")||doub.equals("XX")) {
                doub = "X";
                writeContract();
                writeScore();
                setClicked(btnX);
                setTransparent(btnXX);
            }else {
                doub = "";
                writeContract();
                writeScore();
                setTransparent(btnX);
            }
        }
        else if (v == btnXX) {
            if (doub.equals("") || doub.equals("X")) {
                doub = "XX";
                writeContract();
                writeScore();
                setClicked(btnXX);
                setTransparent(btnX);
            }else {
                doub = "";
                writeContract();
                writeScore();
                setTransparent(btnXX);
            }
        }
        else if (v == btnBack) {
            // Back undoes one layer per press in this order: trick count, then doubling, then sign
            // and suit together. The level stays set.
            if (!eNum.equals("")) {
                eNum = "";
                writeContract();
                writeScore();
            }
            else if (!doub.equals("")) {
                doub = "";
                writeContract();
                writeScore();
                setTransparent(btnX);
                setTransparent(btnXX);
            }
            else {
                extra = "";
                suit = "";
                writeContract();
                writeScore();
                netralizeExtra();
                netralizeSuit();
                // Hiding view2 with GONE and showing view1 returns to the first panel, so a suit
                // can be chosen again.
                view2.setVisibility(View.GONE);
                view1.setVisibility(View.VISIBLE);
            }
        }
        else if (v == btn1 || v == btn2 || v == btn3 || v == btn4 || v == btn5 || v == btn6 || v == btn7 || v == btn8 || v == btn9) {
            if (extra.equals("+")) {
                // Overtricks are a single digit capped at 7 minus the level; at level 4 the digits
                // 1 to 3 are accepted and larger ones ignored.
                if (Integer.parseInt(((TextView) v).getText().toString()) <= 7-Integer.parseInt(cNum)) {
                    eNum = ((TextView) v).getText().toString();
                }
            }else if (extra.equals("-")){
                // Undertricks may take two digits, capped at the level plus 6. At level 4,
                // pressing 1 then 0 gives "10", which is accepted; pressing 1 then 2 gives "12",
                // which is over the cap, so the second branch replaces the count with "2".
                if (Integer.parseInt(eNum+((TextView) v).getText().toString()) <= Integer.parseInt(cNum)+6) {
                    eNum+=((TextView) v).getText().toString();
                }else if (Integer.parseInt(((TextView) v).getText().toString()) <= Integer.parseInt(cNum)+6) {
                    eNum = ((TextView) v).getText().toString();
                }
            }
            // The contract and score are redrawn even when the digit was rejected or no sign is
            // set.
            writeContract();
            writeScore();
        }
        else if (v == btn0) {
            // Zero only extends an existing undertrick count, so no count can start with 0 and
            // overtricks never take a 0.
            if (extra.equals("-")) {
                if (!eNum.equals("")) {
                    if (Integer.parseInt(eNum+"0") <= Integer.parseInt(cNum)+6) {
                        eNum+="0";
                        writeContract();
                        writeScore();
                    }
                }
            }
        }
        else if (v == btnSubmit) {
            validateContract();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, enabled in onCreate, closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
