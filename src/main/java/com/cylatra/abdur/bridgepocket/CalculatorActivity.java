/*
 * An activity that works as a three-mode calculator: the score of a contract, a score difference
 * converted to IMPs, and an IMP margin over a number of boards converted to a pair of VP results.
 * Every tap goes to onClick, which picks the mode from whichever of vScore, vImp or vVp is shown;
 * the options menu switches between these panels. In score mode, taps edit five string fields that
 * describe the contract. Each edit rebuilds the contract text with writeContract and recomputes
 * with writeScore, which picks vulnerable or nonVulnerable from the tvVul label. The IMP and VP
 * modes keep their typed numbers only as TextView text, so setView must bind the views before any
 * tap arrives.
 */
package com.cylatra.abdur.bridgepocket;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;
import java.util.Objects;

/**
 * The activity is its own click listener, so onClick tells the buttons apart by comparing the
 * tapped view with these fields by reference.
 */
public class CalculatorActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Several of these views double as data: the label of a level or extra button becomes state
     * text, tvVul's text decides vulnerability, and tvScore2, tvBoard and tvImp2 hold the numbers
     * typed in the IMP and VP modes. tvClicked stays null until the VP menu item sets it, and it
     * then always points at either tvBoard or tvImp2.
     */
    private TextView tvContract, tvScore, tvVul, btnVul, btnNon, btnCon1, btnCon2, btnCon3, btnCon4, btnCon5, btnCon6,
            btnCon7, btnPlus, btnMin, btnEqual, btn1, btn2, btn3, btn4,
            btn5, btn6, btn7, btn8, btn9, btn0, btnNT, btnX, btnXX, tvScore2, tvImp,
            tvBoard, tvVp, tvImp2, btnIV1, btnIV2, btnIV3, btnIV4, btnIV5, btnIV6,
            btnIV7, btnIV8, btnIV9, btnIV0, btnAC, tvClicked;
    /**
     * These views are used only for identity, visibility and highlighting. merge1 and merge2 are
     * the two steps of score entry. lastView records which of them was showing when score mode was
     * left, and it is null until the first switch.
     */
    private View btnC, btnD, btnH, btnS, btnBack, merge1, merge2, include3, vScore, vImp,
            lastView, btnIVBack, vVp;

    /**
     * The margin is scaled by the square root of the board count, so the same IMPs are worth less
     * over more boards. The result is capped at 20 but not floored, and the caller shows it beside
     * 20 minus it.
     */
    public double calculateVP(int jumlahBoard, int selisihImp) {
        // x is (√5 − 1) / 2 ≈ 0.618, and the divisor 1 − x³ ≈ 0.764 makes an exponent of exactly 3
        // land on 20.
        double x = (Math.pow(5, 0.5) - 1) / 2;
        // The formula would also give 10 here, but returning early avoids 0 / 0.0 = NaN when the
        // board count is 0 as well.
        if (selisihImp == 0)
            return 10;
        // 3 * selisihImp is int arithmetic, but dividing by the double makes the exponent
        // fractional. Worked example with 16 boards and 10 IMPs: the exponent is 30 / 60 = 0.5,
        // x^0.5 ≈ 0.786, (1 − 0.786) / 0.764 ≈ 0.280, and vp ≈ 12.80.
        double vp = 10 + 10 * (1 - Math.pow(x, (3 * selisihImp / (15 * Math.pow(jumlahBoard, 0.5)))))
                / (1 - Math.pow(x, 3));
        // The exponent passes 3 once selisihImp exceeds 15 × √jumlahBoard, for example more than
        // 60 IMPs over 16 boards. With 0 boards and a positive margin the exponent is infinite,
        // which gives about 23.09, so this cap also applies there.
        if (vp > 20)
            vp = 20;
        return vp;
    }

    /**
     * This is the contract state as text. cNum is the level label, suit is one of C, D, H, S or
     * NT, doub is "", "X" or "XX", extra is the label of the plus, minus or equal button, and eNum
     * is the typed trick count. An empty string means nothing has been chosen yet.
     */
    private String cNum = "", suit = "", extra = "", eNum = "", doub = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculator);
        // requireNonNull fails fast if the theme gives no action bar. Zero elevation removes the
        // shadow under the bar.
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);
        // All view fields stay null until this call, and onClick dereferences them.
        setView();
    }

    /**
     * Binds every view once and registers this activity for each tappable one, then starts an ad
     * request.
     */
    public void setView() {
        tvContract = (TextView) findViewById(R.id.tvContract);
        tvScore = (TextView) findViewById(R.id.tvScore);
        // tvVul is bound to R.id.tvDeclarer. Its text, "VUL" or "NON", is what writeScore reads to
        // choose the scoring method.
        tvVul = (TextView) findViewById(R.id.tvDeclarer);
        btnVul = (TextView) findViewById(R.id.btnVul);
        btnNon = (TextView) findViewById(R.id.btnNonVul);
        btnC = findViewById(R.id.btnC);
        btnD = findViewById(R.id.btnD);
        btnH = findViewById(R.id.btnH);
        btnS = findViewById(R.id.btnS);
        btnNT = (TextView) findViewById(R.id.btnNT);
        btnCon1 = (TextView) findViewById(R.id.btnC1);
        btnCon2 = (TextView) findViewById(R.id.btnC2);
        btnCon3 = (TextView) findViewById(R.id.btnC3);
        btnCon4 = (TextView) findViewById(R.id.btnC4);
        btnCon5 = (TextView) findViewById(R.id.btnC5);
        btnCon6 = (TextView) findViewById(R.id.btnC6);
        btnCon7 = (TextView) findViewById(R.id.btnC7);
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
        merge1 = findViewById(R.id.include1);
        merge2 = findViewById(R.id.include2);
        include3 = findViewById(R.id.include3);
        vScore = findViewById(R.id.vScore);
        vImp = findViewById(R.id.vImp);
        vVp = findViewById(R.id.vVp);
        tvScore2 = (TextView) findViewById(R.id.tvScore2);
        tvImp = (TextView) findViewById(R.id.tvImp);
        tvBoard = (TextView) findViewById(R.id.tvBoard);
        tvImp2 = (TextView) findViewById(R.id.tvImp2);
        tvVp = (TextView) findViewById(R.id.tvVp);
        btnIV1 = (TextView) findViewById(R.id.btnIV1);
        btnIV2 = (TextView) findViewById(R.id.btnIV2);
        btnIV3 = (TextView) findViewById(R.id.btnIV3);
        btnIV4 = (TextView) findViewById(R.id.btnIV4);
        btnIV5 = (TextView) findViewById(R.id.btnIV5);
        btnIV6 = (TextView) findViewById(R.id.btnIV6);
        btnIV7 = (TextView) findViewById(R.id.btnIV7);
        btnIV8 = (TextView) findViewById(R.id.btnIV8);
        btnIV9 = (TextView) findViewById(R.id.btnIV9);
        btnIV0 = (TextView) findViewById(R.id.btnIV0);
        btnIVBack = findViewById(R.id.btnIVBack);
        btnAC = (TextView) findViewById(R.id.btnAC);

        btnVul.setOnClickListener(this);
        btnNon.setOnClickListener(this);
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
        // tvBoard and tvImp2 are display fields, but they are clickable so that tapping one makes
        // it the target of digit entry in VP mode.
        tvBoard.setOnClickListener(this);
        tvImp2.setOnClickListener(this);
        btnIV1.setOnClickListener(this);
        btnIV2.setOnClickListener(this);
        btnIV3.setOnClickListener(this);
        btnIV4.setOnClickListener(this);
        btnIV5.setOnClickListener(this);
        btnIV6.setOnClickListener(this);
        btnIV7.setOnClickListener(this);
        btnIV8.setOnClickListener(this);
        btnIV9.setOnClickListener(this);
        btnIV0.setOnClickListener(this);
        btnIVBack.setOnClickListener(this);
        btnAC.setOnClickListener(this);

        // The ad loads asynchronously after layout, and it plays no part in any calculation.
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

    }

    /**
     * Each optional part gets a leading space only when it is non-empty. For example, level "4",
     * suit "S", doub "X", extra "-" and eNum "2" give "4S X - 2", and "3" "NT" with "=" gives "3NT
     * =".
     */
    private void writeContract() {
        String conTract = cNum
                + suit
                + (doub.equals("") ? "" : " ") + doub
                + (extra.equals("") ? "" : " ") + extra
                + (eNum.equals("") ? "" : " ") + eNum;
        tvContract.setText(conTract);
    }

    /**
     * Scores the contract as not vulnerable and writes the signed result to tvScore. z is the
     * level, and z2 is the number of overtricks or undertricks.
     */
    private void nonVulnerable() {
        // Integer.parseInt throws on an empty cNum, so a level must be chosen before any score is
        // computed. This holds even when the contract went down, although the level then does not
        // affect the result.
        int z = Integer.parseInt(cNum);
        // An empty count means zero. This covers "=" and a "+" or "-" with no digit typed yet.
        int z2 = eNum.equals("") ? 0 : Integer.parseInt(eNum);
        int hasil;
        // Any extra other than "-" (including "" before one is picked) is scored as a made
        // contract.
        if (!extra.equals("-")) {
            if (doub.equals("")) {
                switch (suit) {
                    case "S":
                    case "H":
                        // The constants are the level-1 value and the game value, with trick
                        // values added on top. For example, 2S is 80 + 30 = 110, and 4S +1 is 420
                        // + 0 + 30 = 450.
                        if (z < 4)
                            hasil = 80 + 30 * (z - 1) + 30 * z2;
                        else if (z < 6)
                            hasil = 420 + 30 * (z - 4) + 30 * z2;
                        else if (z < 7)
                            hasil = 980 + 30 * z2;
                        else
                            hasil = 1510 + 30 * z2;
                        break;
                    case "NT":
                        // 1NT is 90 and 3NT is 400, so 4NT +1 is 400 + 30 + 30 = 460.
                        if (z < 3)
                            hasil = 90 + 30 * (z - 1) + 30 * z2;
                        else if (z < 6)
                            hasil = 400 + 30 * (z - 3) + 30 * z2;
                        else if (z < 7)
                            hasil = 990 + 30 * z2;
                        else
                            hasil = 1520 + 30 * z2;
                        break;
                    case "C":
                    case "D":
                        // Minors reach game only at level 5: 2D is 70 + 20 = 90, while 5C is 400.
                        if (z < 5)
                            hasil = 70 + 20 * (z - 1) + 20 * z2;
                        else if (z < 6)
                            hasil = 400 + 20 * z2;
                        else if (z < 7)
                            hasil = 920 + 20 * z2;
                        else
                            hasil = 1440 + 20 * z2;
                        break;
                    default: //error case
                        hasil = 0;
                }
            } else if (doub.equals("X")) {
                switch (suit) {
                    case "C":
                    case "D":
                        // Each doubled overtrick adds 100 here. For example, 2C X made is 140 + 40
                        // = 180, and 3D X +1 is 470 + 100 = 570.
                        if (z < 3)
                            hasil = 140 + 40 * (z - 1) + 100 * z2;
                        else if (z < 6)
                            hasil = 470 + 40 * (z - 3) + 100 * z2;
                        else if (z < 7)
                            hasil = 1090 + 100 * z2;
                        else
                            hasil = 1630 + 100 * z2;
                        break;
                    case "S":
                    case "H":
                        // 1H X is 160, and 4S X is 470 + 60 × 2 = 590.
                        if (z < 2)
                            hasil = 160 + 100 * z2;
                        else if (z < 6)
                            hasil = 470 + 60 * (z - 2) + 100 * z2;
                        else if (z < 7)
                            hasil = 1210 + 100 * z2;
                        else
                            hasil = 1770 + 100 * z2;
                        break;
                    case "NT":
                        if (z < 2)
                            hasil = 180 + 100 * z2;
                        else if (z < 6)
                            hasil = 490 + 60 * (z - 2) + 100 * z2;
                        else if (z < 7)
                            hasil = 1230 + 100 * z2;
                        else
                            hasil = 1790 + 100 * z2;
                        break;
                    default: //error case
                        hasil = 0;
                }
            } else {
                switch (suit) {
                    case "C":
                    case "D":
                        // In the redoubled tables each overtrick adds 200. For example, 1C XX is
                        // 230, and 2D XX is 560.
                        if (z < 2)
                            hasil = 230 + 200 * z2;
                        else if (z < 6)
                            hasil = 560 + 80 * (z - 2) + 200 * z2;
                        else if (z < 7)
                            hasil = 1380 + 200 * z2;
                        else
                            hasil = 1960 + 200 * z2;
                        break;
                    case "S":
                    case "H":
                        if (z < 3)
                            hasil = 520 + 120 * (z - 1) + 200 * z2;
                        else if (z < 6)
                            hasil = 760 + 120 * (z - 3) + 200 * z2;
                        else if (z < 7)
                            hasil = 1620 + 200 * z2;
                        else
                            hasil = 2240 + 200 * z2;
                        break;
                    case "NT":
                        // A single formula covers 1NT to 5NT: 1NT XX is 560, and 3NT XX is 560 +
                        // 240 = 800.
                        if (z < 6)
                            hasil = 560 + 120 * (z - 1) + 200 * z2;
                        else if (z < 7)
                            hasil = 1660 + 200 * z2;
                        else
                            hasil = 2280 + 200 * z2;
                        break;
                    default: //error case
                        hasil = 0;
                }

            }
        } else {
            // Undertricks depend only on the count and the doubling. The suit and level are
            // ignored here.
            if (!doub.equals("")) {
                if (doub.equals("X")) {
                    // The doubled penalty rises from 100 to 200 and then to 300 per trick: down 1
                    // is 100, down 2 is 300, down 3 is 500 and down 4 is 800. Math.max keeps a
                    // zero count at 0 instead of +100.
                    if (z2 < 3)
                        hasil = -1 * Math.max(0, 200 * z2 - 100);
                    else
                        hasil = -1 * (200 * z2 + 100 * (z2 - 4));
                } else {
                    // The redoubled penalty is twice the doubled one: down 1 is 200, down 3 is
                    // 1000 and down 4 is 1600.
                    if (z2 < 3)
                        hasil = -1 * Math.max(0, 400 * z2 - 200);
                    else
                        hasil = -1 * (400 * z2 + 200 * (z2 - 4));
                }
            } else {
                // Undoubled, each undertrick costs 50, so down 3 is −150.
                hasil = -1 * (50 * z2);
            }
        }
        // Locale.getDefault formats the digits for the device locale.
        tvScore.setText(String.format(Locale.getDefault(), "%d", hasil));
    }

    /**
     * Has the same structure and inputs as nonVulnerable, with the vulnerable game and slam
     * bonuses and higher doubled overtrick and undertrick values.
     */
    private void vulnerable() {
        int z = Integer.parseInt(cNum);
        int z2 = eNum.equals("") ? 0 : Integer.parseInt(eNum);
        int hasil;
        if (!extra.equals("-")) {
            if (doub.equals("")) {
                switch (suit) {
                    case "NT":
                        if (z < 3)
                            hasil = 90 + 30 * (z - 1) + 30 * z2;
                        else if (z < 6)
                            hasil = 600 + 30 * (z - 3) + 30 * z2;
                        else if (z < 7)
                            hasil = 1440 + 30 * z2;
                        else
                            hasil = 2220 + 30 * z2;
                        break;
                    case "S":
                    case "H":
                        // 4H vulnerable is 620, and 4H +2 is 620 + 60 = 680.
                        if (z < 4)
                            hasil = 80 + 30 * (z - 1) + 30 * z2;
                        else if (z < 6)
                            hasil = 620 + 30 * (z - 4) + 30 * z2;
                        else if (z < 7)
                            hasil = 1430 + 30 * z2;
                        else
                            hasil = 2210 + 30 * z2;
                        break;
                    case "C":
                    case "D":
                        if (z < 5)
                            hasil = 70 + 20 * (z - 1) + 20 * z2;
                        else if (z < 6)
                            hasil = 600 + 20 * z2;
                        else if (z < 7)
                            hasil = 1370 + 20 * z2;
                        else
                            hasil = 2140 + 20 * z2;
                        break;
                    default: //error case
                        hasil = 0;
                }
            } else if (doub.equals("X")) {
                switch (suit) {
                    case "C":
                    case "D":
                        // Doubled vulnerable overtricks add 200 each: 2C X +1 is 180 + 200 = 380.
                        if (z < 3)
                            hasil = 140 + 40 * (z - 1) + 200 * z2;
                        else if (z < 6)
                            hasil = 670 + 40 * (z - 3) + 200 * z2;
                        else if (z < 7)
                            hasil = 1540 + 200 * z2;
                        else
                            hasil = 2330 + 200 * z2;
                        break;
                    case "S":
                    case "H":
                        if (z < 2)
                            hasil = 160 + 200 * z2;
                        else if (z < 6)
                            hasil = 670 + 60 * (z - 2) + 200 * z2;
                        else if (z < 7)
                            hasil = 1660 + 200 * z2;
                        else
                            hasil = 2470 + 200 * z2;
                        break;
                    case "NT":
                        if (z < 2)
                            hasil = 180 + 200 * z2;
                        else if (z < 6)
                            hasil = 690 + 60 * (z - 2) + 200 * z2;
                        else if (z < 7)
                            hasil = 1680 + 200 * z2;
                        else
                            hasil = 2490 + 200 * z2;
                        break;
                    default: //error case
                        hasil = 0;
                }
            } else {
                switch (suit) {
                    case "C":
                    case "D":
                        if (z < 2)
                            hasil = 230 + 400 * z2;
                        else if (z < 6)
                            hasil = 760 + 80 * (z - 2) + 400 * z2;
                        else if (z < 7)
                            hasil = 1830 + 400 * z2;
                        else
                            hasil = 2660 + 400 * z2;
                        break;
                    case "S":
                    case "H":
                        // 1H XX is 720 and 3S XX is 960, so 2H XX is 840.
                        if (z < 3)
                            hasil = 720 + 120 * (z - 1) + 400 * z2;
                        else if (z < 6)
                            hasil = 960 + 120 * (z - 3) + 400 * z2;
                        else if (z < 7)
                            hasil = 2070 + 400 * z2;
                        else
                            hasil = 2940 + 400 * z2;
                        break;
                    case "NT":
                        if (z < 6)
                            hasil = 760 + 120 * (z - 1) + 400 * z2;
                        else if (z < 7)
                            hasil = 2110 + 400 * z2;
                        else
                            hasil = 2980 + 400 * z2;
                        break;
                    default: //error case
                        hasil = 0;
                }

            }
        } else {
            if (!doub.equals("")) {
                if (doub.equals("X")) {
                    // Doubled vulnerable: down 1 is 200, down 2 is 500 and down 3 is 800. A zero
                    // count stays at 0.
                    hasil = -1 * Math.max(0, 300 * z2 - 100);
                } else {
                    // Redoubled vulnerable: down 1 is 500 − 100 = 400, down 2 is 1000 and down 3
                    // is 1600.
                    hasil = -1 * Math.max(0, 500 * z2 + 100 * (z2 - 2));
                }
            } else {
                // Undoubled vulnerable costs 100 per undertrick.
                hasil = -1 * (100 * z2);
            }
        }
        tvScore.setText(String.format(Locale.getDefault(), "%d", hasil));
    }

    /**
     * The netralize methods clear a whole button group so that the caller can then highlight only
     * the chosen member.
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
     * Runs after suit has changed. Once a level is also set, it shows the score and swaps the
     * first entry step for the second.
     */
    private void suitAction() {
        writeContract();
        netralizeSuit();
        if (!cNum.equals("")) {
            writeScore();
            merge1.setVisibility(View.INVISIBLE);
            merge2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The mirror of suitAction, for a level choice. Whichever of level or suit is picked second
     * triggers the first score and the panel change.
     */
    private void cNumAction() {
        writeContract();
        netralizeNum();
        if (!suit.equals("")) {
            writeScore();
            merge1.setVisibility(View.INVISIBLE);
            merge2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repaints both VP fields white and then tvClicked yellow, so tvClicked must be non-null
     * before this runs.
     */
    public void vpAction() {
        tvBoard.setTextColor(getResources().getColor(android.R.color.white));
        tvImp2.setTextColor(getResources().getColor(android.R.color.white));
        tvClicked.setTextColor(getResources().getColor(R.color.yellow_a700));
    }

    /**
     * Any label other than exactly "VUL" is scored as not vulnerable.
     */
    private void writeScore() {
        if (tvVul.getText().toString().equals("VUL"))
            vulnerable();
        else
            nonVulnerable();
    }

    public void setTransparent(View view) {
        // An alpha of 00 makes the background fully transparent, which shows a button as
        // unselected.
        view.setBackgroundColor(Color.parseColor("#00ffffff"));
    }

    public void setClicked(View view) {
        view.setBackgroundColor(Color.parseColor("#E6DA7A"));
    }

    /**
     * The same digit, back and AC buttons serve both the IMP and VP panels, so the visible panel,
     * not the button, decides what a tap means.
     */
    @Override
    public void onClick(View view) {
        if (vScore.isShown()) {
            if (view == btnVul) {
                tvVul.setText("VUL");
                setClicked(btnVul);
                setTransparent(btnNon);
                // The score is redrawn only when level and suit both exist, because writeScore
                // needs them.
                if (!cNum.equals("") && !suit.equals("")) writeScore();
            } else if (view == btnNon) {
                tvVul.setText("NON");
                setClicked(btnNon);
                setTransparent(btnVul);
                if (!cNum.equals("") && !suit.equals("")) writeScore();
            } else if (view == btnC) {
                suit = "C";
                // suitAction clears every suit highlight, so setClicked must come after it or the
                // chosen button would lose its highlight.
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
            } else if (view == btnCon1 || view == btnCon2 || view == btnCon3 || view == btnCon4 || view == btnCon5 || view == btnCon6 || view == btnCon7) {
                // The level is the button's own label text, which nonVulnerable and vulnerable
                // later parse as an integer.
                cNum = ((TextView) view).getText().toString();
                cNumAction();
                setClicked(view);
            } else if (view == btnPlus || view == btnMin || view == btnEqual) {
                // Switching among plus, minus and equal drops any count typed so far, because a
                // count does not carry over between them.
                extra = ((TextView) view).getText().toString();
                eNum = "";
                writeContract();
                writeScore();
                netralizeExtra();
                setClicked(view);
            } else if (view == btnX) {
                // X toggles: from nothing or XX it becomes X, and from X it goes back to nothing.
                // XX works the same way in reverse.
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
                    merge2.setVisibility(View.GONE);
                    merge1.setVisibility(View.VISIBLE);
                }
            } else if (view == btn1 || view == btn2 || view == btn3 || view == btn4 || view == btn5 || view == btn6 || view == btn7 || view == btn8 || view == btn9) {
                // With "+", a digit replaces the count only if the total stays within 7 tricks
                // above book. At level 4, for example, only 1 to 3 are accepted. With "=", digits
                // are ignored.
                if (extra.equals("+")) {
                    if (Integer.parseInt(((TextView) view).getText().toString()) <= 7 - Integer.parseInt(cNum))
                        eNum = ((TextView) view).getText().toString();
                } else if (extra.equals("-")) {
                    // Undertricks append digits while the total stays at or below level + 6.
                    // Otherwise the digit starts a new count if it alone stays within that limit.
                    // At the 7 level, "1" then "3" gives
                    // 13, but "1" then "4" gives 4.
                    if (Integer.parseInt(eNum + ((TextView) view).getText().toString()) <= Integer.parseInt(cNum) + 6) {
                        eNum = eNum + ((TextView) view).getText().toString();
                    } else if (Integer.parseInt(((TextView) view).getText().toString()) <= Integer.parseInt(cNum) + 6) {
                        eNum = ((TextView) view).getText().toString();
                    }
                }
                writeContract();
                writeScore();
            } else if (view == btn0) {
                // Zero can only extend an existing undertrick count, so a lone 0 is never stored.
                // At level 4 the limit is 10, so "1" then "0" gives 10.
                if (extra.equals("-") && !eNum.equals("") && Integer.parseInt(eNum + "0") <= (Integer.parseInt(cNum) + 6)) {
                    eNum = eNum + "0";
                    writeContract();
                    writeScore();
                }
            }
        } else if (vImp.isShown()) {
            // In IMP mode the score difference lives only in tvScore2's text, and "0" marks the
            // empty state.
            String tempS = tvScore2.getText().toString();
            // the new score; stays "0" for AC and for deleting the last digit
            String newS = "0";
            if (view == btnIV0) {
                // A leading zero is never added. The first non-zero digit replaces the "0" instead
                // of being appended.
                newS = tempS.equals("0") ? tempS :
                        tempS + "0";
            } else if (view == btnIV1 || view == btnIV2 || view == btnIV3 || view == btnIV4
                    || view == btnIV5 || view == btnIV6 || view == btnIV7 || view == btnIV8 || view == btnIV9) {
                newS = tempS.equals("0") ? ((TextView) view).getText().toString() :
                        tempS + ((TextView) view).getText().toString();
            } else if (view == btnIVBack) {
                // Deleting the only remaining digit leaves newS at its default "0".
                if (tempS.equals("0"))
                    newS = tempS;
                else if (tempS.length() > 1)
                    newS = tempS.substring(0, tempS.length() - 1);
            } else if (view != btnAC) {
                newS = tempS;
            }
            // If appending a digit would pass Integer.MAX_VALUE, parsing fails and the previous
            // value is kept.
            try {
                Integer.parseInt(newS);
            } catch (NumberFormatException e) {
                newS = tempS;
            }
            tvScore2.setText(newS);
            // Only non-negative differences can be typed here, although calculateIMP accepts
            // negative ones.
            tvImp.setText(String.valueOf(calculateIMP(Integer.parseInt(newS))));
        } else if (vVp.isShown()) {
            // clicked keeps the field's previous text so that it can be restored if the edit does
            // not parse.
            String clicked = tvClicked.getText().toString();
            if (view == btnIV0) {
                if (!clicked.equals("0"))
                    tvClicked.setText(clicked + "0");
            } else if (view == btnIV1 || view == btnIV2 || view == btnIV3 || view == btnIV4
                    || view == btnIV5 || view == btnIV6 || view == btnIV7 || view == btnIV8 || view == btnIV9) {
                tvClicked.setText(clicked.equals("0") ? ((TextView) view).getText().toString() :
                        clicked + ((TextView) view).getText().toString());
            } else if (view == btnIVBack) {
                if (!clicked.equals("0")) {
                    // Removing the last digit leaves "0" and not an empty field, which keeps both
                    // fields parseable below.
                    tvClicked.setText(clicked.length() > 1 ? clicked.substring(0, clicked.length() - 1) : "0");
                }
            } else if (view == btnAC) {
                clicked = "0";
                tvClicked.setText(clicked);
            } else if (view == tvBoard || view == tvImp2) {
                // Tapping a field only retargets input. Its value stays as it was and the result
                // is recomputed unchanged.
                tvClicked = (TextView) view;
                vpAction();
            }
            // Overflow on append is rolled back to the previous text, as in IMP mode.
            try {
                Integer.parseInt(tvClicked.getText().toString());
            } catch (NumberFormatException e) {
                tvClicked.setText(clicked);
            }
            double vp = calculateVP(Integer.parseInt(tvBoard.getText().toString()),
                    Integer.parseInt(tvImp2.getText().toString()));

            // The two sides always sum to 20. With 16 boards and 10 IMPs this shows "12.80 -
            // 7.20", with separators set by the locale.
            String vpS = String.format(Locale.getDefault(), "%.2f - %.2f", vp, 20.0 - vp);
            tvVp.setText(vpS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_calculator, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Switches among the score, IMP and VP panels. include3 is the shared number pad, and leaving
     * score mode records the visible entry step in lastView.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menuVp) {
            // Assigning lastView inside the condition remembers whichever step was visible, so
            // returning to score mode restores the same step.
            if (merge1.isShown())
                (lastView = merge1).setVisibility(View.GONE);
            if (merge2.isShown())
                (lastView = merge2).setVisibility(View.GONE);
            vImp.setVisibility(View.GONE);
            vScore.setVisibility(View.GONE);
            include3.setVisibility(View.VISIBLE);
            vVp.setVisibility(View.VISIBLE);
            // VP mode always opens with the board count as the input target. This must be set
            // before vpAction, which reads tvClicked.
            tvClicked = tvBoard;
            vpAction();
        } else if (itemId == R.id.menuImp) {
            if (merge1.isShown())
                (lastView = merge1).setVisibility(View.GONE);
            if (merge2.isShown())
                (lastView = merge2).setVisibility(View.GONE);
            vVp.setVisibility(View.GONE);
            vScore.setVisibility(View.GONE);
            include3.setVisibility(View.VISIBLE);
            vImp.setVisibility(View.VISIBLE);
        } else if (itemId == R.id.menuScore) {
            include3.setVisibility(View.GONE);
            vImp.setVisibility(View.GONE);
            vVp.setVisibility(View.GONE);
            vScore.setVisibility(View.VISIBLE);
            // If score mode was never left, lastView is null and the entry steps keep whatever
            // visibility they already have.
            if (lastView != null)
                lastView.setVisibility(View.VISIBLE);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps a score difference to IMPs with a step table on its absolute value, then restores the
     * sign. For example, 420 gives 9 and −650 gives −12.
     */
    public int calculateIMP(int score) {
        int temp_score = score;
        int imp = 0;
        boolean minus = false;
        if (temp_score < 0) {
            temp_score = temp_score * -1;
            minus = true;
        }

        // Each bound is exclusive: 19 gives 0, 20 gives 1, and anything from 3995 upward gives the
        // maximum of 24.
        if (temp_score < 20)
            imp = 0;
        else if (temp_score < 45)
            imp = 1;
        else if (temp_score < 85)
            imp = 2;
        else if (temp_score < 125)
            imp = 3;
        else if (temp_score < 165)
            imp = 4;
        else if (temp_score < 215)
            imp = 5;
        else if (temp_score < 265)
            imp = 6;
        else if (temp_score < 315)
            imp = 7;
        else if (temp_score < 365)
            imp = 8;
        else if (temp_score < 425)
            imp = 9;
        else if (temp_score < 495)
            imp = 10;
        else if (temp_score < 595)
            imp = 11;
        else if (temp_score < 745)
            imp = 12;
        else if (temp_score < 895)
            imp = 13;
        else if (temp_score < 1095)
            imp = 14;
        else if (temp_score < 1295)
            imp = 15;
        else if (temp_score < 1495)
            imp = 16;
        else if (temp_score < 1745)
            imp = 17;
        else if (temp_score < 1995)
            imp = 18;
        else if (temp_score < 2245)
            imp = 19;
        else if (temp_score < 2495)
            imp = 20;
        else if (temp_score < 2995)
            imp = 21;
        else if (temp_score < 3495)
            imp = 22;
        else if (temp_score < 3995)
            imp = 23;
        else
            imp = 24;

        return minus ? imp * -1 : imp;
    }
}
