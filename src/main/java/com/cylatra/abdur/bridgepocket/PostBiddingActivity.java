/*
 * Records a bridge auction as a grid of call strings. Level buttons store a pending level, and
 * suit or call buttons then append one string to listBid through writeBid. Choosing a dealer seat
 * prepends zero to three blank strings so the bids start in that seat's slot. The vulnerability
 * spinner tints the seat lines. A "BID" list and "VULNERABILITY" text can arrive in the starting
 * intent to restore an earlier auction, and the done menu returns both in the result intent.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.cylatra.abdur.bridgepocket.adapter.PostBiddingAdapter;
import com.cylatra.abdur.bridgepocket.layout.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.List;

public class PostBiddingActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Spinner spinner;
    private View lineN, lineE, lineS, lineW;
    private TextView tvN, tvE, tvS, tvW, tvDealerN, tvDealerE, tvDealerS, tvDealerW;
    private TextView btn1, btn2, btn3, btn4, btn5, btn6, btn7;
    private ImageView btnC, btnD, btnH, btnS;
    private TextView btnNt, btnX, btnXX;
    private CardView btnPass, btnUndo;
    private TextView btnQuest;

    /**
     * Holds the auction as the grid shows it: leading "" padding first, then calls such as "3NT",
     * "P" or "X". It is passed to the adapter, and each change to it is followed by
     * notifyDataSetChanged.
     */
    private List<String> listBid = new ArrayList<>();
    private PostBiddingAdapter adapter;
	
	/**
	 * numSelected is the pending level text, with "" meaning none is chosen. suit is the call code
	 * set in onClick just before writeBid reads it.
	 */
	private String numSelected, suit;
	/**
	 * Equals the number of leading blanks in listBid (W=0, N=1, E=2, S=3), which is how undo knows
	 * where real bids begin.
	 */
	private int dealer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_bidding);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Starting from "" rather than null lets writeBid call equals before any level has been
		// tapped.
		numSelected = "";
		dealer = 1;
		
		setViews();
    }

    private void setViews() {
        spinner = findViewById(R.id.spinner);
        lineN = findViewById(R.id.lineN);
        lineE = findViewById(R.id.lineE);
        lineS = findViewById(R.id.lineS);
        lineW = findViewById(R.id.lineW);

        tvN = findViewById(R.id.tvN);
        tvE = findViewById(R.id.tvE);
        tvS = findViewById(R.id.tvS);
        tvW = findViewById(R.id.tvW);
        tvDealerN = findViewById(R.id.tvDealerN);
        tvDealerE = findViewById(R.id.tvDealerE);
        tvDealerS = findViewById(R.id.tvDealerS);
        tvDealerW = findViewById(R.id.tvDealerW);

        btn1 = findViewById(R.id.btn1);
        btn2 = findViewById(R.id.btn2);
        btn3 = findViewById(R.id.btn3);
        btn4 = findViewById(R.id.btn4);
        btn5 = findViewById(R.id.btn5);
        btn6 = findViewById(R.id.btn6);
        btn7 = findViewById(R.id.btn7);
        btnC = findViewById(R.id.btnC);
        btnD = findViewById(R.id.btnD);
        btnH = findViewById(R.id.btnH);
        btnS = findViewById(R.id.btnS);
        btnNt = findViewById(R.id.btnNT);
        btnPass = findViewById(R.id.btnPass);
        btnX = findViewById(R.id.btnX);
        btnXX = findViewById(R.id.btnXX);
        btnUndo = findViewById(R.id.btnUndo);
        btnQuest = findViewById(R.id.btnQuestion);

        tvN.setOnClickListener(this);
        tvS.setOnClickListener(this);
        tvE.setOnClickListener(this);
        tvW.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        btn5.setOnClickListener(this);
        btn6.setOnClickListener(this);
        btn7.setOnClickListener(this);
        btnC.setOnClickListener(this);
        btnD.setOnClickListener(this);
        btnH.setOnClickListener(this);
        btnS.setOnClickListener(this);
        btnNt.setOnClickListener(this);
        btnX.setOnClickListener(this);
        btnXX.setOnClickListener(this);
        btnPass.setOnClickListener(this);
        btnUndo.setOnClickListener(this);
        btnQuest.setOnClickListener(this);
        spinner.setOnItemSelectedListener(this);

        // The grid is display-only: it is disabled and not clickable, so bids change only through
        // the buttons.
        ExpandableHeightGridView gridview = findViewById(R.id.gridview);
        adapter = new PostBiddingAdapter(this, R.id.gridview, listBid);
        gridview.setAdapter(adapter);
        gridview.setClickable(false);
        gridview.setPressed(false);
        gridview.setEnabled(false);
        gridview.setExpanded(true);

        List<String> listSpinner = new ArrayList<>();
        listSpinner.add("No All");
        listSpinner.add("N-S");
        listSpinner.add("E-W");
        listSpinner.add("All");
        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, listSpinner);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // When a list is passed in, the dealer is recovered from the padding instead of being
        // reset to North.
        if(getIntent().getStringArrayListExtra("BID") != null) {
            listBid.addAll(getIntent().getStringArrayListExtra("BID"));
            adapter.notifyDataSetChanged();

            // The spinner is selected by matching the passed text against the four labels above.
            int vul = listSpinner.indexOf(getIntent().getStringExtra("VULNERABILITY"));
            spinner.setSelection(vul);

            tvDealerN.setVisibility(View.GONE);
            tvDealerE.setVisibility(View.GONE);
            tvDealerS.setVisibility(View.GONE);
            tvDealerW.setVisibility(View.GONE);
            // The pad sits at the front, so the last blank's index is pad count minus one. For
            // example, two blanks give i=1, dealer 2 and East. No blank gives -1, which means
            // West.
            int i = listBid.lastIndexOf("");
            // the number of leading blanks is the dealer index
            dealer = i + 1;

            if(i != -1) {
                switch (i) {
                    case 0:
                        tvDealerN.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        tvDealerE.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tvDealerS.setVisibility(View.VISIBLE);
                        break;
                }
            } else
                tvDealerW.setVisibility(View.VISIBLE);
        } else {
            // The listeners were attached above, so this click goes through onClick to
            // setDealer(1, ...). A new auction therefore starts with North as dealer and one
            // blank.
            tvN.performClick();
        }
    }

    /**
     * Clears the highlight that onClick puts on the chosen level button.
     */
    private void resetColor() {
        btn1.setBackgroundTintList(null);
        btn2.setBackgroundTintList(null);
        btn3.setBackgroundTintList(null);
        btn4.setBackgroundTintList(null);
        btn5.setBackgroundTintList(null);
        btn6.setBackgroundTintList(null);
        btn7.setBackgroundTintList(null);
    }
	
	/**
	 * Level and suit are joined, so level "3" with suit "NT" gives "3NT". Pass, X, XX and "?" are
	 * stored alone, and any pending level is dropped.
	 */
	private void writeBid(View view) {
		if (view == btnC || view == btnD || view == btnH || view == btnS || view == btnNt){
			// a suit bid needs a level selected first
			if (numSelected.equals(""))
				return;
			listBid.add(numSelected + suit);
		}
		else {
			listBid.add(suit);
		}
		// A level applies to one bid only, so it is cleared and its highlight removed after each
		// entry.
		numSelected = "";
		adapter.notifyDataSetChanged();
        resetColor();
	}
	
	/**
	 * Swaps the dealer marker to tv and rebuilds the padding to n blanks.
	 */
	private void setDealer(int n, TextView tv) {
		dealer = n;
		tvDealerN.setVisibility(View.GONE);
		tvDealerE.setVisibility(View.GONE);
		tvDealerS.setVisibility(View.GONE);
		tvDealerW.setVisibility(View.GONE);
		tv.setVisibility(View.VISIBLE);

        // blank entries pad the grid so the first bid lands in the dealer's column
        listBid.remove("");
        listBid.remove("");
        listBid.remove("");
        for(int i = 0; i < n; i++)
            listBid.add(0, "");
        adapter.notifyDataSetChanged();

	}

    @Override
    public void onClick(View view) {
        if (view == btn1 || view == btn2 || view == btn3 || view == btn4 || view == btn5 || view == btn6 || view == btn7){
            // The level is taken from the button's own label, so the stored digit is whatever text
            // the button shows.
            numSelected = ((TextView)view).getText().toString();

            resetColor();
            view.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow_2)));
        }
        else if (view == btnC) {
			suit = "C";
            writeBid(view);
        }
        else if (view == btnD) {
			suit = "D";
            writeBid(view);
        }
        else if (view == btnH) {
			suit = "H";
				writeBid(view);			
        }
        else if (view == btnS) {
			suit = "S";
            writeBid(view);
        }
		else if (view == btnNt) {
			suit = "NT";
			writeBid(view);
		}
        else if (view == btnPass) {
			suit = "P";
            writeBid(view);
        }
		else if (view == btnX) {
			suit = "X";
			writeBid(view);
		}
		else if (view == btnXX) {
			suit = "XX";
			writeBid(view);
		}
        else if (view == btnQuest) {
			suit = "?";
            writeBid(view);
        }
        else if (view == btnUndo) {
			// The size must stay above dealer, the pad length, so undo never removes a padding
			// blank. With dealer 3 and one bid entered, the size is 4 and one removal is allowed.
			if (listBid.size() > dealer) {
                listBid.remove(listBid.size() - 1);
                adapter.notifyDataSetChanged();
            }
			// An undo also cancels any level that was picked but not yet used.
			numSelected = "";
            resetColor();
        }
		else if (view == tvW)
			setDealer(0, tvDealerW);
		else if (view == tvN) {
			setDealer(1, tvDealerN);
		}
		else if (view == tvE)
			setDealer(2, tvDealerE);
		else if (view == tvS)
			setDealer(3, tvDealerS);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The chosen label is compared as text with the same four strings used to fill the
        // spinner.
        String tempSpinner = parent.getItemAtPosition(pos).toString();

        // All four lines are reset first, so a pair that is no longer vulnerable loses its red
        // tint.
        lineN.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        lineS.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        lineE.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        lineW.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

        // "All" matches both conditions, so all four lines turn red.
        if (tempSpinner.equals("N-S") || tempSpinner.equals("All")) {
            lineN.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
            lineS.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
        }
        if (tempSpinner.equals("E-W") || tempSpinner.equals("All")) {
            lineE.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
            lineW.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.red_a700)));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else if(item.getItemId() == R.id.menuDone) {
			// The result uses the same "BID" and "VULNERABILITY" keys that setViews reads, so the
			// auction can be sent back here for editing.
			Intent data = new Intent();
            // The cast holds because listBid is created as an ArrayList. The padding blanks go
            // with it, and setViews rebuilds the dealer from them.
            data.putStringArrayListExtra("BID", (ArrayList<String>) listBid);
			data.putExtra("VULNERABILITY", spinner.getSelectedItem().toString());
			setResult(RESULT_OK, data);
           finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.toolbar_done, menu);
		return super.onCreateOptionsMenu(menu);
	}

}
