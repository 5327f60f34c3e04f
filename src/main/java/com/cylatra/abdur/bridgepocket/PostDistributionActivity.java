/*
 * Lets the user enter a bridge deal by hand. Tapping a direction's layout selects that hand,
 * tapping a keyboard card adds it to the hand, and tapping a deck slot returns the card to the
 * keyboard. Each hand is a list of codes made of a suit letter s, h, d or c plus a rank from num,
 * kept sorted and capped at 13. setDeck redraws the selected hand from its list into the 13 deck
 * slots and that hand's per-suit summary lines, and hides every keyboard card the hand holds.
 * Hands arrive and leave through the same four intent extras, so a passed-in deal can be reopened
 * and edited.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One listener serves every tappable view, and onClick tells them apart by identity against the
 * stored fields and lists. A view must be registered in setViews before tapping it does anything.
 */
public class PostDistributionActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout vNorth;
    private LinearLayout vEast;
    private LinearLayout vSouth;
    private LinearLayout vWest;

    /**
     * Layout of the hand being edited, compared by reference against vNorth to vWest. It is null
     * until a direction is tapped or onCreate loads a deal, and every branch chain below treats
     * anything other than North, East or South as West.
     */
    private LinearLayout vSelected;

    private TextView tvNorth;
    private TextView tvEast;
    private TextView tvSouth;
    private TextView tvWest;

    /**
     * Per-suit summary lines for North; setDeck rebuilds only those of the selected hand, as ranks
     * separated by spaces.
     */
    private TextView tvNorthS;
    private TextView tvNorthH;
    private TextView tvNorthD;
    private TextView tvNorthC;

    private TextView tvEastS;
    private TextView tvEastH;
    private TextView tvEastD;
    private TextView tvEastC;

    private TextView tvSouthS;
    private TextView tvSouthH;
    private TextView tvSouthD;
    private TextView tvSouthC;

    private TextView tvWestS;
    private TextView tvWestH;
    private TextView tvWestD;
    private TextView tvWestC;

    private FloatingActionButton fab;
    private Button btnClear;
    private TextView tvTapToRemove;

    /**
     * Keyboard and deck panels, shown together while a hand is being edited; the floating button
     * hides both.
     */
    private View vKeyboard, vDeck;

    /**
     * Keyboard cards per suit, filled in setViews in the same A-to-2 order as num, so a rank's
     * index in num is also the index of its CardView.
     */
    private List<CardView> listS = new ArrayList<>();
    private List<CardView> listH = new ArrayList<>();
    private List<CardView> listD = new ArrayList<>();
    private List<CardView> listC = new ArrayList<>();
    /**
     * The 13 deck slots, with listTvDeck and listImgDeck as parallel lists: slot i shows card i of
     * the selected hand's list.
     */
    private List<CardView> listDeck = new ArrayList<>();
    private List<TextView> listTvDeck = new ArrayList<>();
    private List<ImageView> listImgDeck = new ArrayList<>();

    /**
     * Ranks from high to low. A rank's position here drives both the keyboard lookup and the sort
     * order, so A at index 0 sorts first and 2 at index 12 sorts last.
     */
    private List<String> num = Arrays.asList("A", "K", "Q", "J",
            "10", "9", "8", "7",
            "6", "5", "4", "3", "2");

    /**
     * Hands as codes such as "sA" or "h10"; each list stays an ArrayList, which the casts in
     * onOptionsItemSelected depend on.
     */
    private List<String> listNorth = new ArrayList<>();
    private List<String> listEast = new ArrayList<>();
    private List<String> listSouth = new ArrayList<>();
    private List<String> listWest = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_distribution);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setViews();

        // When a deal is passed in, all four lists are replaced and each hand is drawn once with
        // setDeck, so its cards leave the keyboard and its summary lines fill. hideMark then
        // clears the highlight setDeck leaves on the last label, and vSelected stays on West.
        if(getIntent().getStringArrayListExtra("LIST_NORTH") != null) {
            listNorth = getIntent().getStringArrayListExtra("LIST_NORTH");
            listEast = getIntent().getStringArrayListExtra("LIST_EAST");
            listSouth = getIntent().getStringArrayListExtra("LIST_SOUTH");
            listWest = getIntent().getStringArrayListExtra("LIST_WEST");

            vSelected = vNorth;
            setDeck();
            vSelected = vEast;
            setDeck();
            vSelected = vSouth;
            setDeck();
            vSelected = vWest;
            setDeck();
            hideMark();
        }
    }

    /**
     * Binds every view and registers this activity as the click listener. Each suit list must be
     * filled in num's order and the deck lists from slot 1 to 13, because every lookup is by
     * index.
     */
    private void setViews() {
        tvNorth = findViewById(R.id.tvN);
        tvEast = findViewById(R.id.tvE);
        tvSouth = findViewById(R.id.tvS);
        tvWest = findViewById(R.id.tvW);
        tvTapToRemove = findViewById(R.id.tapToRemove);

        tvNorthS = findViewById(R.id.tvNorthS);
        tvNorthH = findViewById(R.id.tvNorthH);
        tvNorthD = findViewById(R.id.tvNorthD);
        tvNorthC = findViewById(R.id.tvNorthC);
        tvEastS = findViewById(R.id.tvEastS);
        tvEastH = findViewById(R.id.tvEastH);
        tvEastD = findViewById(R.id.tvEastD);
        tvEastC = findViewById(R.id.tvEastC);
        tvSouthS = findViewById(R.id.tvSouthS);
        tvSouthH = findViewById(R.id.tvSouthH);
        tvSouthD = findViewById(R.id.tvSouthD);
        tvSouthC = findViewById(R.id.tvSouthC);
        tvWestS = findViewById(R.id.tvWestS);
        tvWestH = findViewById(R.id.tvWestH);
        tvWestD = findViewById(R.id.tvWestD);
        tvWestC = findViewById(R.id.tvWestC);

        vNorth = findViewById(R.id.linearN);
        vEast = findViewById(R.id.linearE);
        vSouth = findViewById(R.id.linearS);
        vWest = findViewById(R.id.linearW);

        fab = findViewById(R.id.fab);
        vKeyboard = findViewById(R.id.keyboard);
        vDeck = findViewById(R.id.deck);
        btnClear = findViewById(R.id.btnClear);

        listS.add((CardView) findViewById(R.id.sA));
        listS.add((CardView) findViewById(R.id.sK));
        listS.add((CardView) findViewById(R.id.sQ));
        listS.add((CardView) findViewById(R.id.sJ));
        listS.add((CardView) findViewById(R.id.s10));
        listS.add((CardView) findViewById(R.id.s9));
        listS.add((CardView) findViewById(R.id.s8));
        listS.add((CardView) findViewById(R.id.s7));
        listS.add((CardView) findViewById(R.id.s6));
        listS.add((CardView) findViewById(R.id.s5));
        listS.add((CardView) findViewById(R.id.s4));
        listS.add((CardView) findViewById(R.id.s3));
        listS.add((CardView) findViewById(R.id.s2));

        listH.add((CardView) findViewById(R.id.hA));
        listH.add((CardView) findViewById(R.id.hK));
        listH.add((CardView) findViewById(R.id.hQ));
        listH.add((CardView) findViewById(R.id.hJ));
        listH.add((CardView) findViewById(R.id.h10));
        listH.add((CardView) findViewById(R.id.h9));
        listH.add((CardView) findViewById(R.id.h8));
        listH.add((CardView) findViewById(R.id.h7));
        listH.add((CardView) findViewById(R.id.h6));
        listH.add((CardView) findViewById(R.id.h5));
        listH.add((CardView) findViewById(R.id.h4));
        listH.add((CardView) findViewById(R.id.h3));
        listH.add((CardView) findViewById(R.id.h2));

        listD.add((CardView) findViewById(R.id.dA));
        listD.add((CardView) findViewById(R.id.dK));
        listD.add((CardView) findViewById(R.id.dQ));
        listD.add((CardView) findViewById(R.id.dJ));
        listD.add((CardView) findViewById(R.id.d10));
        listD.add((CardView) findViewById(R.id.d9));
        listD.add((CardView) findViewById(R.id.d8));
        listD.add((CardView) findViewById(R.id.d7));
        listD.add((CardView) findViewById(R.id.d6));
        listD.add((CardView) findViewById(R.id.d5));
        listD.add((CardView) findViewById(R.id.d4));
        listD.add((CardView) findViewById(R.id.d3));
        listD.add((CardView) findViewById(R.id.d2));

        listC.add((CardView) findViewById(R.id.cA));
        listC.add((CardView) findViewById(R.id.cK));
        listC.add((CardView) findViewById(R.id.cQ));
        listC.add((CardView) findViewById(R.id.cJ));
        listC.add((CardView) findViewById(R.id.c10));
        listC.add((CardView) findViewById(R.id.c9));
        listC.add((CardView) findViewById(R.id.c8));
        listC.add((CardView) findViewById(R.id.c7));
        listC.add((CardView) findViewById(R.id.c6));
        listC.add((CardView) findViewById(R.id.c5));
        listC.add((CardView) findViewById(R.id.c4));
        listC.add((CardView) findViewById(R.id.c3));
        listC.add((CardView) findViewById(R.id.c2));

        listDeck.add((CardView) findViewById(R.id.deck1));
        listDeck.add((CardView) findViewById(R.id.deck2));
        listDeck.add((CardView) findViewById(R.id.deck3));
        listDeck.add((CardView) findViewById(R.id.deck4));
        listDeck.add((CardView) findViewById(R.id.deck5));
        listDeck.add((CardView) findViewById(R.id.deck6));
        listDeck.add((CardView) findViewById(R.id.deck7));
        listDeck.add((CardView) findViewById(R.id.deck8));
        listDeck.add((CardView) findViewById(R.id.deck9));
        listDeck.add((CardView) findViewById(R.id.deck10));
        listDeck.add((CardView) findViewById(R.id.deck11));
        listDeck.add((CardView) findViewById(R.id.deck12));
        listDeck.add((CardView) findViewById(R.id.deck13));

        listTvDeck.add((TextView) findViewById(R.id.tvDeck1));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck2));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck3));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck4));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck5));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck6));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck7));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck8));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck9));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck10));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck11));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck12));
        listTvDeck.add((TextView) findViewById(R.id.tvDeck13));

        listImgDeck.add((ImageView) findViewById(R.id.imgDeck1));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck2));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck3));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck4));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck5));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck6));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck7));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck8));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck9));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck10));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck11));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck12));
        listImgDeck.add((ImageView) findViewById(R.id.imgDeck13));

        for(CardView v : listS) v.setOnClickListener(this);
        for(CardView v : listH) v.setOnClickListener(this);
        for(CardView v : listD) v.setOnClickListener(this);
        for(CardView v : listC) v.setOnClickListener(this);
        for(CardView v : listDeck) v.setOnClickListener(this);

        vNorth.setOnClickListener(this);
        vEast.setOnClickListener(this);
        vSouth.setOnClickListener(this);
        vWest.setOnClickListener(this);
        fab.setOnClickListener(this);
        btnClear.setOnClickListener(this);
    }

    /**
     * Adds the tapped keyboard card to the selected hand. The suit comes from which list holds the
     * view, and the rank from that view's index mapped through num. Example: the fifth card of
     * listH has index 4, num gives "10", so "h10" is appended. A hand that already holds 13
     * returns early and leaves the card in place; otherwise the hand is sorted and redrawn.
     */
    private void arrangeCard(CardView v) {
        if(vSelected == vNorth) {
            if(listNorth.size() == 13) return;
            if(listS.contains(v)) listNorth.add("s"+num.get(listS.indexOf(v)));
            else if(listH.contains(v)) listNorth.add("h"+num.get(listH.indexOf(v)));
            else if(listD.contains(v)) listNorth.add("d"+num.get(listD.indexOf(v)));
            else listNorth.add("c"+num.get(listC.indexOf(v)));
            sortCard(listNorth);
        } else if(vSelected == vEast) {
            if(listEast.size() == 13) return;
            if(listS.contains(v)) listEast.add("s"+num.get(listS.indexOf(v)));
            else if(listH.contains(v)) listEast.add("h"+num.get(listH.indexOf(v)));
            else if(listD.contains(v)) listEast.add("d"+num.get(listD.indexOf(v)));
            else listEast.add("c"+num.get(listC.indexOf(v)));
            sortCard(listEast);
        } else if(vSelected == vSouth) {
            if(listSouth.size() == 13) return;
            if(listS.contains(v)) listSouth.add("s"+num.get(listS.indexOf(v)));
            else if(listH.contains(v)) listSouth.add("h"+num.get(listH.indexOf(v)));
            else if(listD.contains(v)) listSouth.add("d"+num.get(listD.indexOf(v)));
            else listSouth.add("c"+num.get(listC.indexOf(v)));
            sortCard(listSouth);
        } else {
            if(listWest.size() == 13) return;
            if(listS.contains(v)) listWest.add("s"+num.get(listS.indexOf(v)));
            else if(listH.contains(v)) listWest.add("h"+num.get(listH.indexOf(v)));
            else if(listD.contains(v)) listWest.add("d"+num.get(listD.indexOf(v)));
            else listWest.add("c"+num.get(listC.indexOf(v)));
            sortCard(listWest);
        }
        setDeck();
        v.setVisibility(View.INVISIBLE);
    }

    /**
     * Sorts a hand in place. Suits go by descending letter code, so spades, hearts, diamonds, then
     * clubs; within a suit a lower index in num comes first, so higher ranks lead. Example: c3,
     * sK, hA, sA becomes sA, sK, hA, c3. The comparator never returns 0, so it assumes no code
     * appears twice in one list.
     */
    private void sortCard(List<String> list){
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(final String o1, final String o2) {
                if(o1.charAt(0) == o2.charAt(0)){
                    if(num.indexOf(o1.substring(1)) > num.indexOf(o2.substring(1)))
                        return 1;
                    else
                        return -1;
                } else if(o1.charAt(0) > o2.charAt(0))
                    return -1;
                else
                    return 1;
            }
        });
    }

    /**
     * Redraws the selected hand. All slots are hidden first, so slots past the list's size stay
     * hidden when the hand shrinks; then slot i gets card i's rank and suit icon and is made
     * visible.
     */
    private void setDeck() {
        for(CardView c : listDeck) c.setVisibility(View.INVISIBLE);
        tvTapToRemove.setVisibility(View.VISIBLE);
        // Clears every label's highlight before the selected one is marked below, so only one
        // label is marked at a time.
        hideMark();
        List<String> list;
        TextView tvS, tvH, tvD, tvC;

        if(vSelected == vNorth) {
            tvNorth.setBackgroundResource(R.drawable.shape_pill_black_stroke);

            list = listNorth;
            tvS = tvNorthS;
            tvH = tvNorthH;
            tvD = tvNorthD;
            tvC = tvNorthC;
        } else if(vSelected == vEast) {
            tvEast.setBackgroundResource(R.drawable.shape_pill_black_stroke);

            list = listEast;
            tvS = tvEastS;
            tvH = tvEastH;
            tvD = tvEastD;
            tvC = tvEastC;
        } else if (vSelected == vSouth) {
            tvSouth.setBackgroundResource(R.drawable.shape_pill_black_stroke);

            list = listSouth;
            tvS = tvSouthS;
            tvH = tvSouthH;
            tvD = tvSouthD;
            tvC = tvSouthC;
        } else {
            tvWest.setBackgroundResource(R.drawable.shape_pill_black_stroke);

            list = listWest;
            tvS = tvWestS;
            tvH = tvWestH;
            tvD = tvWestD;
            tvC = tvWestC;
        }

        // The summaries are built by appending, so they must be emptied first or ranks from the
        // previous draw would repeat.
        tvS.setText("");
        tvH.setText("");
        tvD.setText("");
        tvC.setText("");

        // Example: the list sA, sK, h10 fills slots 0 to 2, sets the spade summary to "A K " and
        // the heart summary to "10 ". Each card is also hidden on the keyboard, which is how
        // loaded hands disappear from it.
        for(int i = 0; i<list.size(); i++) {
            String str = list.get(i).substring(1);
            listTvDeck.get(i).setText(str);

            switch (list.get(i).charAt(0)) {
                case 's':
                    listImgDeck.get(i).setImageResource(R.drawable.ic_spade);
                    listS.get(num.indexOf(str)).setVisibility(View.INVISIBLE);
                    tvS.setText(tvS.getText()+str+" ");
                    break;
                case 'h':
                    listImgDeck.get(i).setImageResource(R.drawable.ic_heart);
                    listH.get(num.indexOf(str)).setVisibility(View.INVISIBLE);
                    tvH.setText(tvH.getText()+str+" ");
                    break;
                case 'd':
                    listImgDeck.get(i).setImageResource(R.drawable.ic_diamond);
                    listD.get(num.indexOf(str)).setVisibility(View.INVISIBLE);
                    tvD.setText(tvD.getText()+str+" ");
                    break;
                case 'c':
                    listImgDeck.get(i).setImageResource(R.drawable.ic_clover);
                    listC.get(num.indexOf(str)).setVisibility(View.INVISIBLE);
                    tvC.setText(tvC.getText()+str+" ");
                    break;
            }
            listDeck.get(i).setVisibility(View.VISIBLE);
        }

        // An empty hand has nothing to tap, so the removal hint is hidden and the heart summary
        // line shows the edit prompt instead.
        if (list.size() == 0) {
            tvTapToRemove.setVisibility(View.GONE);
            tvH.setText("Tap to edit");
        }
    }

    /**
     * Removes the tapped slot's card from the selected hand. The slot index equals the list index
     * because setDeck fills slots in list order, and passing an int selects List.remove(int),
     * which removes by position. The card is shown again on the keyboard before the redraw.
     */
    private void arrangeDeck(CardView v) {
        String str;
        if(vSelected == vNorth) {
            str = listNorth.get(listDeck.indexOf(v));
            listNorth.remove(listDeck.indexOf(v));
        } else if(vSelected == vEast) {
            str = listEast.get(listDeck.indexOf(v));
            listEast.remove(listDeck.indexOf(v));
        } else if(vSelected == vSouth) {
            str = listSouth.get(listDeck.indexOf(v));
            listSouth.remove(listDeck.indexOf(v));
        } else {
            str = listWest.get(listDeck.indexOf(v));
            listWest.remove(listDeck.indexOf(v));
        }
        bringBackCard(str);
        setDeck();
    }

    /**
     * Returns every card of the selected hand to the keyboard before clearing the list, because
     * the codes are needed to find their keyboard views. The redraw then leaves all slots hidden.
     */
    private void clearDeck() {
        if(vSelected == vNorth) {
            for (String str : listNorth) bringBackCard(str);
            listNorth.clear();
        } else if(vSelected == vEast) {
            for (String str : listEast) bringBackCard(str);
            listEast.clear();
        } else if(vSelected == vSouth) {
            for (String str : listSouth) bringBackCard(str);
            listSouth.clear();
        } else {
            for (String str : listWest) bringBackCard(str);
            listWest.clear();
        }
        setDeck();
    }

    /**
     * Decodes a card code into its keyboard view and shows it again; any first letter other than
     * s, h or d is treated as clubs.
     */
    private void bringBackCard(String str) {
        if(str.charAt(0) == 's') listS.get(num.indexOf(str.substring(1))).setVisibility(View.VISIBLE);
        else if(str.charAt(0) == 'h') listH.get(num.indexOf(str.substring(1))).setVisibility(View.VISIBLE);
        else if(str.charAt(0) == 'd') listD.get(num.indexOf(str.substring(1))).setVisibility(View.VISIBLE);
        else listC.get(num.indexOf(str.substring(1))).setVisibility(View.VISIBLE);
    }

    /**
     * Removes the selection highlight from all four direction labels.
     */
    private void hideMark() {
        tvNorth.setBackground(null);
        tvEast.setBackground(null);
        tvSouth.setBackground(null);
        tvWest.setBackground(null);
    }

    /**
     * Dispatches by identity. The floating button closes the editor, the clear button empties the
     * selected hand, and a direction layout selects that hand and opens the editor. A deck slot
     * removes a card, and any other view is taken as a keyboard card, since only views registered
     * in setViews reach here.
     */
    @Override
    public void onClick(View v) {
        if(v == fab) {
            hideMark();
            vKeyboard.setVisibility(View.GONE);
            vDeck.setVisibility(View.GONE);
        } else if(v == btnClear) {
            clearDeck();
        } else if(v == vNorth || v == vEast || v == vSouth || v == vWest){
            // The selection must be set before setDeck, which reads it to choose the hand to draw.
            vSelected = (LinearLayout) v;
            setDeck();
            vKeyboard.setVisibility(View.VISIBLE);
            vDeck.setVisibility(View.VISIBLE);
        } else if(listDeck.contains(v))
            arrangeDeck((CardView) v);
        else
            arrangeCard((CardView) v);
    }

    /**
     * While the keyboard is showing, back closes the editor through the floating button's click
     * path instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (vKeyboard.isShown())
            fab.performClick();
        else
            super.onBackPressed();
    }

    /**
     * Home finishes without setting a result. Done returns all four hands with RESULT_OK under the
     * same extra keys that onCreate reads, then falls through to the superclass return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if(item.getItemId() == R.id.menuDone) {
            Intent i = new Intent();
            // The casts hold because each list is either its initial ArrayList or the ArrayList
            // returned by getStringArrayListExtra.
            i.putStringArrayListExtra("LIST_NORTH", (ArrayList<String>) listNorth);
            i.putStringArrayListExtra("LIST_EAST", (ArrayList<String>) listEast);
            i.putStringArrayListExtra("LIST_SOUTH", (ArrayList<String>) listSouth);
            i.putStringArrayListExtra("LIST_WEST", (ArrayList<String>) listWest);
            setResult(RESULT_OK, i);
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
