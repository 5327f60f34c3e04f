/*
 * Records the calls of a four-seat bridge auction on one screen and offers only the levels and
 * denominations that are still legal. Vulnerability and dealer come from a settings panel or from
 * the board number, and startInitialization resets the state. Each press in onClick sets
 * numSelected or suit and goes through writeBid, which adds a BiddingSheet to the calling seat's
 * list, narrows the offered buttons, pushes the new state onto history stacks and passes the turn
 * clockwise. undoBid pops those same histories and removal stacks in reverse, so writeBid and
 * undoBid must stay mirror images. The field dealer holds the seat whose turn it is, and the show
 * methods read it together with numSelected, contract, doubled and lastBidder.
 */
package com.cylatra.abdur.bridgepocket;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.cylatra.abdur.bridgepocket.adapter.BiddingEastAdapter;
import com.cylatra.abdur.bridgepocket.adapter.BiddingNorthAdapter;
import com.cylatra.abdur.bridgepocket.adapter.BiddingSouthAdapter;
import com.cylatra.abdur.bridgepocket.adapter.BiddingWestAdapter;
import com.cylatra.abdur.bridgepocket.object.BiddingSheet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for every button and as the touch listener that lets the four seat
 * cards be dragged.
 */
public class BiddingActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {
    /**
     * True while the current contract carries a double; a new numbered bid clears it, and
     * showDouble reads it to choose between offering double and redouble.
     */
    private boolean doubled;
    /**
     * One of "no", "ns", "ew" or "all" once chosen; while it is empty, Start ignores the press.
     */
    private String vul="";
    /**
     * Starts as the dealer picked in settings but then holds the seat whose turn it is: writeBid
     * moves it N to E to S to W and back to N, and undoBid moves it back one seat.
     */
    private String dealer="";
    /**
     * The call being made or undone: "C", "D", "H", "S" or "NT" for a numbered bid, or "P", "X" or
     * "XX".
     */
    private String suit="";
    /**
     * Latest numbered bid as level plus denomination, e.g. "3H", which becomes "3HX" after a
     * double and "3HXX" after a redouble; empty until someone bids.
     */
    private String contract="";
    private String lastBidder="";
    /**
     * Zero-based level index into arrayOfNum and the per-level suit lists, so 0 means level 1 and
     * 6 means level 7.
     */
    private int numSelected=0;
    /**
     * Consecutive passes since the last bid, double or redouble; three end the auction once a
     * contract exists, and four end a passed-out board.
     */
    private int passCount=0;
    /**
     * Lowest level index whose buttons are still visible; every level below it has already been
     * outbid.
     */
    private int numMin=0;
    /**
     * Number of calls on the sheet, passes and doubles included; at zero, undoBid returns to the
     * settings panel instead of removing a call.
     */
    private int bidCount=0;
    /**
     * Epoch milliseconds when the interval ad was last shown, or when the activity was created;
     * onClick measures the gap from this value.
     */
    private long lastTime;
    /**
     * Board number, starting at 1; boardAction derives vulnerability and dealer from it.
     */
    private int board=1;

    private TextView btn1N, btn2N, btn3N, btn4N, btn5N, btn6N, btn7N, btnXN, btnXXN, btnNtN, btnPlus, btnMin, tvBoard, btnNext, btnPrev, tvBoardCenter, btnSave, btnHistory;
    private TextView btn1S, btn2S, btn3S, btn4S, btn5S, btn6S, btn7S, btnXS, btnXXS, btnNtS;
    private TextView btn1E, btn2E, btn3E, btn4E, btn5E, btn6E, btn7E, btnXE, btnXXE, btnNtE;
    private TextView btn1W, btn2W, btn3W, btn4W, btn5W, btn6W, btn7W, btnXW, btnXXW, btnNtW;
    /**
     * Settings buttons: the first four pick vulnerability and the next four pick the dealer.
     */
    private TextView btnNo, btnNs, btnEw,btnAll;
    private TextView btnN, btnW, btnS, btnE;
    private Button btnStart;
    private CardView btnPassN, btnUndoN, btnPassS, btnUndoS, btnPassW, btnUndoW, btnPassE, btnUndoE;
    private ImageView btnHN, btnCN, btnDN, btnSN, btnHS, btnCS, btnDS, btnSS, btnHW, btnCW, btnDW, btnSW, btnHE, btnCE, btnDE, btnSE;
    /**
     * The four seat markers at the end of this line are tinted red or grey by setVul.
     */
    private ImageView btnHideN,btnHideS,btnHideW,btnHideE, nVul,sVul,eVul,wVul;
    /**
     * Prompts shown in place of a seat's card until that seat makes its first call.
     */
    private TextView tvTapN, tvTapS, tvTapE, tvTapW;
    private View tapArea;

    /**
     * adClose is shown from the exit dialog and adInterval from onClick after the time gap; each
     * is null until its load succeeds and is set back to null once shown.
     */
    private InterstitialAd adClose,adInterval;
    private CountDownTimer timerAd;

    private View bulletN,bulletS,bulletE,bulletW;
    /**
     * Each RecyclerView lists one seat's calls from the matching listBid list.
     */
    private RecyclerView rvN,rvS,rvE,rvW;
    private View cardN,cardS,cardE,cardW;

    private BiddingNorthAdapter adaptN;
    private BiddingSouthAdapter adaptS;
    private BiddingEastAdapter adaptE;
    private BiddingWestAdapter adaptW;

    private List<View> list1N=new ArrayList<>();
    private List<View> list2N=new ArrayList<>();
    private List<View> list3N=new ArrayList<>();
    private List<View> list4N=new ArrayList<>();
    private List<View> list5N=new ArrayList<>();
    private List<View> list6N=new ArrayList<>();
    private List<View> list7N=new ArrayList<>();
    /**
     * For each level index i, arrayOfListN[i] holds the North denomination buttons still legal at
     * level i+1. listInput fills each list with all five, removeSuit takes them out and addSuit
     * puts them back. The S, E and W arrays are edited in the same steps, so all four keep equal
     * sizes, and showSuit relies on that.
     */
    private List<View>[] arrayOfListN=new List[]{list1N, list2N, list3N, list4N, list5N, list6N, list7N};

    private List<View> list1S=new ArrayList<>();
    private List<View> list2S=new ArrayList<>();
    private List<View> list3S=new ArrayList<>();
    private List<View> list4S=new ArrayList<>();
    private List<View> list5S=new ArrayList<>();
    private List<View> list6S=new ArrayList<>();
    private List<View> list7S=new ArrayList<>();
    private List<View>[] arrayOfListS=new List[]{list1S, list2S, list3S, list4S, list5S, list6S, list7S};

    private List<View> list1E=new ArrayList<>();
    private List<View> list2E=new ArrayList<>();
    private List<View> list3E=new ArrayList<>();
    private List<View> list4E=new ArrayList<>();
    private List<View> list5E=new ArrayList<>();
    private List<View> list6E=new ArrayList<>();
    private List<View> list7E=new ArrayList<>();
    private List<View>[] arrayOfListE=new List[]{list1E, list2E, list3E, list4E, list5E, list6E, list7E};

    private List<View> list1W=new ArrayList<>();
    private List<View> list2W=new ArrayList<>();
    private List<View> list3W=new ArrayList<>();
    private List<View> list4W=new ArrayList<>();
    private List<View> list5W=new ArrayList<>();
    private List<View> list6W=new ArrayList<>();
    private List<View> list7W=new ArrayList<>();

    private List<View>[] arrayOfListW=new List[]{list1W,list2W,list3W,list4W,list5W,list6W,list7W};

    /**
     * Calls made by each seat, in order, as shown in that seat's RecyclerView; undoBid takes the
     * last element of the seat before the current one.
     */
    private List<BiddingSheet> listBidN =new ArrayList<>();
    private List<BiddingSheet> listBidS =new ArrayList<>();
    private List<BiddingSheet> listBidE =new ArrayList<>();
    private List<BiddingSheet> listBidW =new ArrayList<>();

    /**
     * Panel for vulnerability, dealer and Start; visible on launch, and reopened by undo at zero
     * calls or by a tap on the board number.
     */
    private View vSetting;

    /**
     * Level buttons indexed [level][seat], with seats in the order N, E, W, S; null until
     * listInput builds it.
     */
    private View[][] arrayOfNum;

    /**
     * History stacks with one starting entry from startInitialization plus one entry per call.
     * After writeBid the last entry is the current state, so undoBid restores the second-to-last
     * entry and drops the last.
     */
    private List<String> contractHistory=new ArrayList<>();
    private List<Boolean> doubleHistory=new ArrayList<>();
    private List<Integer> passCountHistory=new ArrayList<>();
    private List<String>lastBidderHistory=new ArrayList<>();

    /**
     * Undo stacks with one entry per numbered bid: the numMin before the bid, the level bid, the
     * denomination bid, and the lowest denomination removeSuit took from that level. addSuit and
     * addNum pop them.
     */
    private List<Integer>numMinRemoved=new ArrayList<>();
    private List<Integer>numOfSuitRemoved=new ArrayList<>();
    private List<String>suitOfSuitRemoved=new ArrayList<>();
    private List<String>suitMinRemoved=new ArrayList<>();

    /**
     * Offset between a dragged card's position and the raw touch point, captured on ACTION_DOWN so
     * the card keeps that offset while it moves.
     */
    private float dX,dY;
    /**
     * Last drag event seen, used on ACTION_UP to tell a plain tap from a drag.
     */
    private int lastAction;

    /**
     * Light grey tint that resetColor restores on unselected vulnerability and dealer buttons.
     */
    private final ColorStateList COLOR_RESET= ColorStateList.valueOf(Color.parseColor("#ffE0E0E0"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bidding);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getResources().getColor(R.color.grey_1000));

        // Starts the interval-ad clock at creation, so no interval ad can show until more than 20
        // whole minutes have passed.
        lastTime=Calendar.getInstance().getTimeInMillis();

        // Must run before everything below, which reads the views that setView looks up.
        setView();
        // Shows the settings panel so that vulnerability and dealer are confirmed before any call
        // is made.
        vSetting.setVisibility(View.VISIBLE);

        setRecyclerView();

        // Presets board 1, i.e. no side vulnerable and North dealing, by simulating clicks on the
        // matching settings buttons.
        boardAction();
    }

    /**
     * Looks up every view of the layout, sends all button clicks to onClick and card touches to
     * onTouch, then starts loading both interstitial ads.
     */
    private void setView(){
        btn1N=findViewById(R.id.b1_n); btn2N=findViewById(R.id.b2_n); btn3N=findViewById(R.id.b3_n);
        btn4N=findViewById(R.id.b4_n); btn5N=findViewById(R.id.b5_n); btn6N=findViewById(R.id.b6_n);
        btn7N=findViewById(R.id.b7_n); btnCN=findViewById(R.id.c_n); btnDN=findViewById(R.id.d_n);
        btnHN=findViewById(R.id.h_n); btnSN=findViewById(R.id.s_n); btnNtN=findViewById(R.id.nt_n);
        btnPassN=findViewById(R.id.pass_n); btnXN=findViewById(R.id.dbl_n); btnXXN=findViewById(R.id.redbl_n);
        btnUndoN=findViewById(R.id.undo_n);

        btn1S=findViewById(R.id.b1_s); btn2S=findViewById(R.id.b2_s); btn3S=findViewById(R.id.b3_s);
        btn4S=findViewById(R.id.b4_s); btn5S=findViewById(R.id.b5_s); btn6S=findViewById(R.id.b6_s);
        btn7S=findViewById(R.id.b7_s); btnCS=findViewById(R.id.c_s); btnDS=findViewById(R.id.d_s);
        btnHS=findViewById(R.id.h_s); btnSS=findViewById(R.id.s_s); btnNtS=findViewById(R.id.nt_s);
        btnPassS=findViewById(R.id.pass_s); btnXS=findViewById(R.id.dbl_s); btnXXS=findViewById(R.id.redbl_s);
        btnUndoS=findViewById(R.id.undo_s);

        btn1E=findViewById(R.id.b1_e); btn2E=findViewById(R.id.b2_e); btn3E=findViewById(R.id.b3_e);
        btn4E=findViewById(R.id.b4_e); btn5E=findViewById(R.id.b5_e); btn6E=findViewById(R.id.b6_e);
        btn7E=findViewById(R.id.b7_e); btnCE=findViewById(R.id.c_e); btnDE=findViewById(R.id.d_e);
        btnHE=findViewById(R.id.h_e); btnSE=findViewById(R.id.s_e); btnNtE=findViewById(R.id.nt_e);
        btnPassE=findViewById(R.id.pass_e); btnXE=findViewById(R.id.dbl_e); btnXXE=findViewById(R.id.redbl_e);
        btnUndoE=findViewById(R.id.undo_e);

        btn1W=findViewById(R.id.b1_w); btn2W=findViewById(R.id.b2_w); btn3W=findViewById(R.id.b3_w);
        btn4W=findViewById(R.id.b4_w); btn5W=findViewById(R.id.b5_w); btn6W=findViewById(R.id.b6_w);
        btn7W=findViewById(R.id.b7_w); btnCW=findViewById(R.id.c_w); btnDW=findViewById(R.id.d_w);
        btnHW=findViewById(R.id.h_w); btnSW=findViewById(R.id.s_w); btnNtW=findViewById(R.id.nt_w);
        btnPassW=findViewById(R.id.pass_w); btnXW=findViewById(R.id.dbl_w); btnXXW=findViewById(R.id.redbl_w);
        btnUndoW=findViewById(R.id.undo_w);

        cardN=findViewById(R.id.cardN); cardS=findViewById(R.id.cardS);
        cardE=findViewById(R.id.cardE); cardW=findViewById(R.id.cardW);

        vSetting=findViewById(R.id.setting);
        btnNo=findViewById(R.id.vul_none); btnNs=findViewById(R.id.vul_ns);
        btnEw=findViewById(R.id.vul_ew); btnAll=findViewById(R.id.vull_all);
        btnN=findViewById(R.id.deal_n); btnS=findViewById(R.id.deal_s);
        btnE=findViewById(R.id.deal_e); btnW=findViewById(R.id.deal_w);
        btnStart=findViewById(R.id.btnStart);

        nVul=findViewById(R.id.n_vul); sVul=findViewById(R.id.s_vul); eVul=findViewById(R.id.e_vul); wVul=findViewById(R.id.w_vul);
        rvN=findViewById(R.id.rvN); rvS=findViewById(R.id.rvS);
        rvE=findViewById(R.id.rvE); rvW=findViewById(R.id.rvW);
        
        btnMin=findViewById(R.id.board_min); btnPlus=findViewById(R.id.board_plus);
        tvBoard=findViewById(R.id.tvBoard); tvBoardCenter=findViewById(R.id.board_center);
        btnNext=findViewById(R.id.btnNext); btnPrev=findViewById(R.id.btnPrev);
        bulletN=findViewById(R.id.bulletN); bulletS=findViewById(R.id.bulletS); 
        bulletE=findViewById(R.id.bulletE); bulletW=findViewById(R.id.bulletW);

        tvTapN=findViewById(R.id.tvTapN); tvTapS=findViewById(R.id.tvTapS); 
        tvTapE=findViewById(R.id.tvTapE); tvTapW=findViewById(R.id.tvTapW);

        btnHideN=findViewById(R.id.imgHideN); btnHideS=findViewById(R.id.imgHideS); 
        btnHideE=findViewById(R.id.imgHideE); btnHideW=findViewById(R.id.imgHideW);

        tapArea=findViewById(R.id.tapAreaEnabled);
        
        btnSave=findViewById(R.id.btnSave);
        btnHistory=findViewById(R.id.btnHistory);

        btn1N.setOnClickListener(this); btn2N.setOnClickListener(this); btn3N.setOnClickListener(this);
        btn4N.setOnClickListener(this); btn5N.setOnClickListener(this); btn6N.setOnClickListener(this);
        btn7N.setOnClickListener(this); btnCN.setOnClickListener(this); btnDN.setOnClickListener(this);
        btnHN.setOnClickListener(this); btnSN.setOnClickListener(this); btnNtN.setOnClickListener(this);
        btnXN.setOnClickListener(this); btnXXN.setOnClickListener(this); btnPassN.setOnClickListener(this);
        btnUndoN.setOnClickListener(this);

        btn1S.setOnClickListener(this); btn2S.setOnClickListener(this); btn3S.setOnClickListener(this);
        btn4S.setOnClickListener(this); btn5S.setOnClickListener(this); btn6S.setOnClickListener(this);
        btn7S.setOnClickListener(this); btnCS.setOnClickListener(this); btnDS.setOnClickListener(this);
        btnHS.setOnClickListener(this); btnSS.setOnClickListener(this); btnNtS.setOnClickListener(this);
        btnXS.setOnClickListener(this); btnXXS.setOnClickListener(this); btnPassS.setOnClickListener(this);
        btnUndoS.setOnClickListener(this);

        btn1E.setOnClickListener(this); btn2E.setOnClickListener(this); btn3E.setOnClickListener(this);
        btn4E.setOnClickListener(this); btn5E.setOnClickListener(this); btn6E.setOnClickListener(this);
        btn7E.setOnClickListener(this); btnCE.setOnClickListener(this); btnDE.setOnClickListener(this);
        btnHE.setOnClickListener(this); btnSE.setOnClickListener(this); btnNtE.setOnClickListener(this);
        btnXE.setOnClickListener(this); btnXXE.setOnClickListener(this); btnPassE.setOnClickListener(this);
        btnUndoE.setOnClickListener(this);

        btn1W.setOnClickListener(this); btn2W.setOnClickListener(this); btn3W.setOnClickListener(this);
        btn4W.setOnClickListener(this); btn5W.setOnClickListener(this); btn6W.setOnClickListener(this);
        btn7W.setOnClickListener(this); btnCW.setOnClickListener(this); btnDW.setOnClickListener(this);
        btnHW.setOnClickListener(this); btnSW.setOnClickListener(this); btnNtW.setOnClickListener(this);
        btnXW.setOnClickListener(this); btnXXW.setOnClickListener(this); btnPassW.setOnClickListener(this);
        btnUndoW.setOnClickListener(this);

        btnNo.setOnClickListener(this); btnNs.setOnClickListener(this); btnEw.setOnClickListener(this);
        btnAll.setOnClickListener(this); btnN.setOnClickListener(this); btnS.setOnClickListener(this);
        btnE.setOnClickListener(this); btnW.setOnClickListener(this); btnStart.setOnClickListener(this);
        btnMin.setOnClickListener(this); btnPlus.setOnClickListener(this); 
        tvBoardCenter.setOnClickListener(this); btnNext.setOnClickListener(this); btnPrev.setOnClickListener(this);

        // Only the four cards get the touch listener, which is what makes them draggable.
        cardN.setOnTouchListener(this); cardS.setOnTouchListener(this); cardE.setOnTouchListener(this); cardW.setOnTouchListener(this);
        btnHideN.setOnClickListener(this); btnHideS.setOnClickListener(this);
        btnHideE.setOnClickListener(this); btnHideW.setOnClickListener(this); tapArea.setOnClickListener(this);
        
        btnSave.setOnClickListener(this); btnHistory.setOnClickListener(this);

        AdRequest adRequest = new AdRequest.Builder().build();
        // The close ad is requested only here; if the load fails, adClose stays null and the exit
        // dialog goes on without an ad.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                adClose=interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adClose=null;
            }
        });

        loadIntervalAd();
    }

    /**
     * Requests the interval ad; called during setup and again right after each interval ad is
     * shown, so the single field holds at most one loaded ad.
     */
    private void loadIntervalAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/1111111111", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                adInterval=interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adInterval=null;
            }
        });
    }

    /**
     * Gives each seat's list its own layout: North and South run horizontally, East and West keep
     * the default vertical orientation, North and East also reverse the item order, and all four
     * stack from the end.
     */
    private void setRecyclerView(){

        rvN.setHasFixedSize(true);
        LinearLayoutManager layoutManagerN=new LinearLayoutManager(this);
        layoutManagerN.setReverseLayout(true);
        layoutManagerN.setStackFromEnd(true);
        layoutManagerN.setOrientation(RecyclerView.HORIZONTAL);
        rvN.setLayoutManager(layoutManagerN);

        rvS.setHasFixedSize(true);
        LinearLayoutManager layoutManagerS=new LinearLayoutManager(this);
        layoutManagerS.setStackFromEnd(true);
        layoutManagerS.setOrientation(RecyclerView.HORIZONTAL);
        rvS.setLayoutManager(layoutManagerS);

        rvE.setHasFixedSize(true);
        LinearLayoutManager layoutManagerE=new LinearLayoutManager(this);
        layoutManagerE.setReverseLayout(true);
        layoutManagerE.setStackFromEnd(true);
        rvE.setLayoutManager(layoutManagerE);

        rvW.setHasFixedSize(true);
        LinearLayoutManager layoutManagerW=new LinearLayoutManager(this);
        layoutManagerW.setStackFromEnd(true);
        rvW.setLayoutManager(layoutManagerW);
    }

    /**
     * Shows the board number in both labels and selects the board's vulnerability and dealer
     * through callOnClick. Each of these runs onClick just as a user tap would, including its
     * interval-ad check.
     */
    private void boardAction(){
        // Sixteen-board vulnerability cycle indexed by (board-1)%16; e.g. board 6 gives index 5,
        // btnEw, so "ew", and board 18 gives index 1, btnNs.
        TextView[] arrayVul={btnNo,btnNs,btnEw,btnAll,btnNs,btnEw,btnAll,btnNo,btnEw,btnAll,btnNo,btnNs,btnAll,btnNo,btnNs,btnEw};
        tvBoard.setText(String.valueOf(board));
        tvBoardCenter.setText(String.valueOf(board));

        int index= (board-1)%16;
        arrayVul[index].callOnClick();

        // Dealer rotates N, E, S, W with the board; e.g. board 6 gives index 1, so East deals.
        index= (board-1)%4;
        switch (index){
            case 0: btnN.callOnClick(); break;
            case 1: btnE.callOnClick(); break;
            case 2: btnS.callOnClick(); break;
            case 3: btnW.callOnClick(); break;
        }
    }

    /**
     * Restores the start-of-auction offer: each seat's level lists are emptied and refilled with
     * all five denominations, the seven-by-four level grid is rebuilt, and every level button is
     * made visible again.
     */
    private void listInput(){

        // Clearing first keeps repeated calls from adding the same button to a list twice.
        for(int i=0;i<7;i++){
            arrayOfListN[i].clear(); arrayOfListE[i].clear(); arrayOfListS[i].clear(); arrayOfListW[i].clear();
        }

        for(List<View> list: arrayOfListN){
            list.add(btnCN); list.add(btnDN); list.add(btnHN); list.add(btnSN); list.add(btnNtN);
        }

        for(List<View> list:arrayOfListS){
            list.add(btnCS); list.add(btnDS); list.add(btnHS); list.add(btnSS); list.add(btnNtS);
        }

        for(List<View> list:arrayOfListE){
            list.add(btnCE); list.add(btnDE); list.add(btnHE); list.add(btnSE); list.add(btnNtE);
        }

        for(List<View> list:arrayOfListW){
            list.add(btnCW); list.add(btnDW); list.add(btnHW); list.add(btnSW); list.add(btnNtW);
        }

        arrayOfNum=new View[][]{
                {btn1N,btn1E,btn1W,btn1S},
                {btn2N,btn2E,btn2W,btn2S},
                {btn3N,btn3E,btn3W,btn3S},
                {btn4N,btn4E,btn4W,btn4S},
                {btn5N,btn5E,btn5W,btn5S},
                {btn6N,btn6E,btn6W,btn6S},
                {btn7N,btn7E,btn7W,btn7S}
        };

        for(View[] arrayBtn :arrayOfNum){
            for(int i=0;i<arrayOfNum[0].length;i++){
                arrayBtn[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets all auction state for a new deal: fresh adapters over the emptied seat lists, empty
     * history and removal stacks, zeroed counters, vulnerability markers, and the full set of
     * level and denomination buttons.
     */
    private void startInitialization() {

        listBidN.clear();
        adaptN =new BiddingNorthAdapter(listBidN,this);
        rvN.setAdapter(adaptN);
        adaptN.notifyDataSetChanged();

        listBidS.clear();
        adaptS =new BiddingSouthAdapter(listBidS,this);
        rvS.setAdapter(adaptS);
        adaptS.notifyDataSetChanged();

        listBidE.clear();
        adaptE =new BiddingEastAdapter(listBidE,this);
        rvE.setAdapter(adaptE);
        adaptE.notifyDataSetChanged();

        listBidW.clear();
        adaptW =new BiddingWestAdapter(listBidW,this);
        rvW.setAdapter(adaptW);
        adaptW.notifyDataSetChanged();

        contractHistory.clear();
        lastBidderHistory.clear();
        doubleHistory.clear();
        passCountHistory.clear();

        suitOfSuitRemoved.clear();
        suitMinRemoved.clear();
        numMinRemoved.clear();
        numOfSuitRemoved.clear();

        numSelected=0; passCount=0; numMin=0; bidCount=0; suit="";
        contract=""; doubled=false; lastBidder="";
        setVul();
        listInput();

        // Pushes the starting state as the first history entry, so each history list holds two
        // entries after one call and undoBid can read the one before the last.
        passCountHistory.add(0);
        contractHistory.add("");
        lastBidderHistory.add("");
        doubleHistory.add(false);
    }

    /**
     * Tints each seat marker red when that seat's side is vulnerable and grey otherwise; any other
     * value of vul leaves the tints as they were.
     */
    private void setVul(){
        int red=this.getResources().getColor(R.color.red_a700); int grey=this.getResources().getColor(R.color.colorPrimaryDark);
        switch (vul){
            case "no": nVul.setColorFilter(grey); sVul.setColorFilter(grey); wVul.setColorFilter(grey); eVul.setColorFilter(grey); break;
            case "ns": nVul.setColorFilter(red); sVul.setColorFilter(red); wVul.setColorFilter(grey); eVul.setColorFilter(grey); break;
            case "ew": nVul.setColorFilter(grey); sVul.setColorFilter(grey); wVul.setColorFilter(red); eVul.setColorFilter(red); break;
            case "all": nVul.setColorFilter(red); sVul.setColorFilter(red); wVul.setColorFilter(red); eVul.setColorFilter(red); break;
            default: break;
        }
    }

    /**
     * Marks only the seat in dealer: its bullet becomes visible, then either its tap prompt, when
     * it has no calls yet, or its card. It then refreshes the offered denominations and double
     * buttons. A dealer value other than N, S, E or W leaves every seat hidden.
     */
    private void showBidder(){
        bulletN.setVisibility(View.GONE); bulletS.setVisibility(View.GONE); bulletE.setVisibility(View.GONE); bulletW.setVisibility(View.GONE);
        cardN.setVisibility(View.GONE); cardS.setVisibility(View.GONE); cardE.setVisibility(View.GONE); cardW.setVisibility(View.GONE);
        tvTapN.setVisibility(View.GONE); tvTapS.setVisibility(View.GONE); tvTapE.setVisibility(View.GONE); tvTapW.setVisibility(View.GONE);
        switch (dealer){
            case "N":
                bulletN.setVisibility(View.VISIBLE);
                if(listBidN.size()==0) tvTapN.setVisibility(View.VISIBLE);
                else cardN.setVisibility(View.VISIBLE);
                break;
            case "S":
                bulletS.setVisibility(View.VISIBLE);
                if(listBidS.size()==0) tvTapS.setVisibility(View.VISIBLE);
                else  cardS.setVisibility(View.VISIBLE);
                break;
            case "E":
                bulletE.setVisibility(View.VISIBLE);
                if(listBidE.size()==0) tvTapE.setVisibility(View.VISIBLE);
                else  cardE.setVisibility(View.VISIBLE);
                break;
            case "W":
                bulletW.setVisibility(View.VISIBLE);
                if(listBidW.size()==0) tvTapW.setVisibility(View.VISIBLE);
                else  cardW.setVisibility(View.VISIBLE);
                break;
        }

        showSuit(); showDouble();
    }

    /**
     * Reveals the current seat's card and hides every tap prompt, leaving the bullets as they are;
     * used when the tap area is pressed while a seat is marked.
     */
    private void showCard(){
        cardN.setVisibility(View.GONE); cardS.setVisibility(View.GONE); cardE.setVisibility(View.GONE); cardW.setVisibility(View.GONE);
        tvTapN.setVisibility(View.GONE); tvTapS.setVisibility(View.GONE); tvTapE.setVisibility(View.GONE); tvTapW.setVisibility(View.GONE);
        switch (dealer){
            case "N": cardN.setVisibility(View.VISIBLE); break;
            case "S": cardS.setVisibility(View.VISIBLE); break;
            case "E": cardE.setVisibility(View.VISIBLE); break;
            case "W": cardW.setVisibility(View.VISIBLE); break;
        }
    }

    /**
     * Offers only the denominations still legal at the selected level and tints that level's
     * buttons yellow.
     */
    private void showSuit(){

        btnCN.setVisibility(View.GONE); btnDN.setVisibility(View.GONE); btnHN.setVisibility(View.GONE); btnSN.setVisibility(View.GONE); btnNtN.setVisibility(View.GONE);
        btnCS.setVisibility(View.GONE); btnDS.setVisibility(View.GONE); btnHS.setVisibility(View.GONE); btnSS.setVisibility(View.GONE); btnNtS.setVisibility(View.GONE);
        btnCE.setVisibility(View.GONE); btnDE.setVisibility(View.GONE); btnHE.setVisibility(View.GONE); btnSE.setVisibility(View.GONE); btnNtE.setVisibility(View.GONE);
        btnCW.setVisibility(View.GONE); btnDW.setVisibility(View.GONE); btnHW.setVisibility(View.GONE); btnSW.setVisibility(View.GONE); btnNtW.setVisibility(View.GONE);

        // The North list size bounds all four seats, which works because the four lists for a
        // level are always edited together.
        for(int i=0;i<arrayOfListN[numSelected].size();i++){
            arrayOfListN[numSelected].get(i).setVisibility(View.VISIBLE);
            arrayOfListS[numSelected].get(i).setVisibility(View.VISIBLE);
            arrayOfListE[numSelected].get(i).setVisibility(View.VISIBLE);
            arrayOfListW[numSelected].get(i).setVisibility(View.VISIBLE);
        }

        // Clears the tint on every level button first, so only the selected level's row stays
        // highlighted.
        resetColor("num");

        for(int i=0;i<arrayOfNum[i].length;i++){
            arrayOfNum[numSelected][i].setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.yellow_2)));
        }
    }

    /**
     * Hides every double and redouble button, then offers X or XX to the seats that lastBidder and
     * doubled allow.
     */
    private void showDouble(){
        btnXN.setVisibility(View.GONE); btnXS.setVisibility(View.GONE); btnXE.setVisibility(View.GONE); btnXW.setVisibility(View.GONE);
        btnXXN.setVisibility(View.GONE); btnXXS.setVisibility(View.GONE); btnXXE.setVisibility(View.GONE); btnXXW.setVisibility(View.GONE);
        // An undoubled contract can be doubled by the opponents of the seat in lastBidder. A
        // doubled one can be redoubled by that seat's side. With an empty lastBidder, or a
        // redoubled contract, neither option is offered.
        if(contract.endsWith("XX")) return;
        if(doubled){
            if(lastBidder.equals("N")||lastBidder.equals("S")){
                btnXXN.setVisibility(View.VISIBLE); btnXXS.setVisibility(View.VISIBLE);
            }
            else if(lastBidder.equals("E")||lastBidder.equals("W")){
                btnXXW.setVisibility(View.VISIBLE); btnXXE.setVisibility(View.VISIBLE);
            }
        }else{
            if(lastBidder.equals("N")||lastBidder.equals("S")){
                btnXW.setVisibility(View.VISIBLE); btnXE.setVisibility(View.VISIBLE);
            }
            else if(lastBidder.equals("E")||lastBidder.equals("W")){
                btnXN.setVisibility(View.VISIBLE); btnXS.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * After a numbered bid, takes the bid denomination and the lower ones out of all four seat
     * lists for that level, and records what it removed so that addSuit can put it back.
     */
    private void removeSuit(){
        // Rows are levels and columns are seats N, S, E, W, which is a different column order from
        // arrayOfNum.
        List<View>[][] arrayOfListSuit=new List[][]{
                {list1N,list1S,list1E,list1W},
                {list2N,list2S,list2E,list2W},
                {list3N,list3S,list3E,list3W},
                {list4N,list4S,list4E,list4W},
                {list5N,list5S,list5E,list5W},
                {list6N,list6S,list6E,list6W},
                {list7N,list7S,list7E,list7W}
        };

        // Pushed before the switch, so each numbered bid adds exactly one entry to each of the
        // three removal stacks.
        numOfSuitRemoved.add(numSelected);
        suitOfSuitRemoved.add(suit);

        // Removes the bid suit at this level, then falls through to lower suits while they are still offered
        String minSuit="NT";
        // The isShown checks see the buttons showSuit last drew for this level, since nothing has
        // been redrawn yet. E.g. on a fresh level 1, bidding 1H removes H, then D and C, which are
        // still shown, and records "C". A later 1S removes S, finds hearts hidden, and records
        // "S".
        switch (suit){
            case "NT":
                arrayOfListSuit[numSelected][0].remove(btnNtN); arrayOfListSuit[numSelected][1].remove(btnNtS); arrayOfListSuit[numSelected][2].remove(btnNtE); arrayOfListSuit[numSelected][3].remove(btnNtW);
                if(!btnSN.isShown()&&!btnSS.isShown()&&!btnSE.isShown()&&!btnSW.isShown()){
                    break;
                }
            case "S":
                arrayOfListSuit[numSelected][0].remove(btnSN); arrayOfListSuit[numSelected][1].remove(btnSS); arrayOfListSuit[numSelected][2].remove(btnSE); arrayOfListSuit[numSelected][3].remove(btnSW);
                if(!btnHN.isShown()&&!btnHS.isShown()&&!btnHE.isShown()&!btnHW.isShown()){
                    minSuit="S";
                    break;
                }
            case "H":
                arrayOfListSuit[numSelected][0].remove(btnHN); arrayOfListSuit[numSelected][1].remove(btnHS); arrayOfListSuit[numSelected][2].remove(btnHE); arrayOfListSuit[numSelected][3].remove(btnHW);
                if(!btnDN.isShown()&&!btnDS.isShown()&&!btnDE.isShown()&&!btnDW.isShown()){
                    minSuit="H";
                    break;
                }
            case "D":
                arrayOfListSuit[numSelected][0].remove(btnDN); arrayOfListSuit[numSelected][1].remove(btnDS); arrayOfListSuit[numSelected][2].remove(btnDE); arrayOfListSuit[numSelected][3].remove(btnDW);
                if(!btnCN.isShown()&&!btnCS.isShown()&&!btnCE.isShown()&&!btnCW.isShown()){
                    minSuit="D";
                    break;
                }
            // Clubs are the lowest denomination, so falling through to default records "C".
            case "C":
                arrayOfListSuit[numSelected][0].remove(btnCN); arrayOfListSuit[numSelected][1].remove(btnCS); arrayOfListSuit[numSelected][2].remove(btnCE); arrayOfListSuit[numSelected][3].remove(btnCW);
            default:
                minSuit="C";
                break;
        }

        suitMinRemoved.add(minSuit);
    }

    /**
     * Hides every level row below the new lowest level and stores that level in numMin. A no-trump
     * bid moves the level index up one, since nothing is left at its own level. At index 6 it
     * stays, because no higher level exists.
     */
    private void removeNum(){

        if(suit.equals("NT")&&numSelected!=6) numSelected++;

        int temp=numSelected;

        // E.g. with numMin 0, bidding 3C gives temp 2 and hides rows 0 and 1; bidding 1NT instead
        // raises numSelected to 1 and hides only row 0.
        for(int i=numMin;i<temp;i++){
            for(int j=0;j<arrayOfNum[0].length;j++){
                arrayOfNum[i][j].setVisibility(View.GONE);
            }
        }

        numMin=temp;
    }

    /**
     * Applies the call in suit for the seat in dealer, pushes the resulting state onto the history
     * stacks, appends the call to that seat's list and passes the turn. It then either ends the
     * auction or shows the next seat.
     */
    private void writeBid(){

        BiddingSheet bid;

        switch (suit){
            case "X":
                // Doubles, redoubles and passes put the call in the first field and a run of
                // spaces in the second. undoBid recognises them by these exact space strings, so
                // the two must keep matching.
                bid=new BiddingSheet(suit,"   ");
                contract+="X";
                doubled=true;
                passCount=0;
                break;
            case "XX":
                bid=new BiddingSheet(suit,"     ");
                // E.g. "4SX" becomes "4SXX".
                contract=contract.replace("X","XX");
                passCount=0;
                break;
            case "P":
                bid=new BiddingSheet(suit,"   ");
                // A pass leaves contract, doubled and lastBidder unchanged.
                passCount++;
                break;
            default:
                // The sheet entry and contract are built from numSelected before removeNum can
                // raise it after a no-trump bid; numMin is saved before removeNum changes it.
                bid=new BiddingSheet(String.valueOf(numSelected+1),suit);
                contract=(numSelected+1)+suit;
                // Holds the seat that made the last numbered bid.
                // showDouble uses it to decide which side may double or redouble.
                lastBidder=dealer;
                doubled=false;
                passCount=0;
                numMinRemoved.add(numMin);
                removeSuit();
                removeNum();
                break;
        }

        // Pushed after the call is applied, so the last entry of each history is always the
        // current state.
        contractHistory.add(contract);
        doubleHistory.add(doubled);
        passCountHistory.add(passCount);
        lastBidderHistory.add(lastBidder);

        // The turn moves clockwise, N to E, E to S, S to W, W to N; each seat's adapter is
        // recreated over its list rather than updated in place.
        switch (dealer){
            case "N":
                listBidN.add(bid);
                adaptN =new BiddingNorthAdapter(listBidN,this);
                rvN.setAdapter(adaptN);
                adaptN.notifyDataSetChanged();
                dealer="E";
                break;
            case "S":
                listBidS.add(bid);
                adaptS =new BiddingSouthAdapter(listBidS,this);
                rvS.setAdapter(adaptS);
                adaptS.notifyDataSetChanged();
                dealer="W";
                break;
            case "E":
                listBidE.add(bid);
                adaptE =new BiddingEastAdapter(listBidE,this);
                rvE.setAdapter(adaptE);
                adaptE.notifyDataSetChanged();
                dealer="S";
                break;
            case "W":
                listBidW.add(bid);
                adaptW =new BiddingWestAdapter(listBidW,this);
                rvW.setAdapter(adaptW);
                adaptW.notifyDataSetChanged();
                dealer="N";
                break;
        }

        // Three passes end the auction only after a bid, e.g. 1C followed by three passes gives
        // passCount 3 and contract "1C". With no bid, it takes four passes.
        if(passCount==3&&!contract.equals("")){
            endBid();
        }else if(passCount==4){
            endBid();
        }else {
            showBidder();
        }

        bidCount++;
    }

    /**
     * Removes the latest call and restores the state from before it; when no calls remain, it
     * resets the offered buttons and reopens settings instead.
     */
    private void undoBid(){
        if(bidCount==0) {
            listInput();
            vSetting.setVisibility(View.VISIBLE);
        }
        else{
            // The previous caller is the seat before the current one: W before N, N before E, E
            // before S, S before W.
            switch (dealer){
                case "N":
                    suit=listBidW.get(listBidW.size()-1).getSuit();
                    // For passes, doubles and redoubles the call sits in the number field; for
                    // bids the level is turned back into the zero-based index, e.g. "4" gives 3.
                    if(suit.equals("   ")||suit.equals("     ")){
                        suit=listBidW.get(listBidW.size()-1).getNum();
                    }else
                        numSelected=Integer.parseInt(listBidW.get(listBidW.size()-1).getNum())-1;

                    listBidW.remove(listBidW.size()-1);

                    adaptW =new BiddingWestAdapter(listBidW,this);
                    rvW.setAdapter(adaptW);
                    adaptW.notifyDataSetChanged();
                    dealer="W";
                    break;
                case "E":
                    suit=listBidN.get(listBidN.size()-1).getSuit();
                    if(suit.equals("   ")||suit.equals("     ")){
                        suit=listBidN.get(listBidN.size()-1).getNum();
                    }else
                        numSelected=Integer.parseInt(listBidN.get(listBidN.size()-1).getNum())-1;

                    listBidN.remove(listBidN.size()-1);

                    adaptN =new BiddingNorthAdapter(listBidN,this);
                    rvN.setAdapter(adaptN);
                    adaptN.notifyDataSetChanged();
                    dealer="N";
                    break;
                case "S":
                    suit=listBidE.get(listBidE.size()-1).getSuit();
                    if(suit.equals("   ")||suit.equals("     ")){
                        suit=listBidE.get(listBidE.size()-1).getNum();
                    }else
                        numSelected=Integer.parseInt(listBidE.get(listBidE.size()-1).getNum())-1;

                    listBidE.remove(listBidE.size()-1);

                    adaptE =new BiddingEastAdapter(listBidE,this);
                    rvE.setAdapter(adaptE);
                    adaptE.notifyDataSetChanged();
                    dealer="E";
                    break;
                case "W":
                    suit=listBidS.get(listBidS.size()-1).getSuit();
                    if(suit.equals("   ")||suit.equals("     ")){
                        suit=listBidS.get(listBidS.size()-1).getNum();
                    }else
                        numSelected=Integer.parseInt(listBidS.get(listBidS.size()-1).getNum())-1;

                    listBidS.remove(listBidS.size()-1);

                    adaptS =new BiddingSouthAdapter(listBidS,this);
                    rvS.setAdapter(adaptS);
                    adaptS.notifyDataSetChanged();
                    dealer="S";
                    break;
            }
            bidCount--;

            // Only numbered bids pushed removal entries, so only they pop them back.
            if(!suit.equals("XX")&&!suit.equals("P")&&!suit.equals("X")){
                addSuit();
                addNum();
            }

            // Reads the entry before the last, which is the state before the undone call, then
            // drops the last. The starting entry from startInitialization keeps at least two
            // entries while bidCount is above zero.
            contract=contractHistory.get(contractHistory.size()-2);
            contractHistory.remove(contractHistory.size()-1);
            lastBidder=lastBidderHistory.get(lastBidderHistory.size()-2);
            lastBidderHistory.remove(lastBidderHistory.size()-1);
            passCount=passCountHistory.get(passCountHistory.size()-2);
            passCountHistory.remove(passCountHistory.size()-1);
            doubled=doubleHistory.get(doubleHistory.size()-2);
            doubleHistory.remove(doubleHistory.size()-1);
            showBidder();
        }
    }

    /**
     * Reverses removeNum: it repeats the no-trump step to recover the index removeNum hid up to,
     * shows rows from the saved numMin up to that index, and then selects the saved numMin. E.g.
     * undoing 1NT from numMin 0 raises numSelected from 0 to 1, shows row 0, and sets numMin and
     * numSelected back to 0.
     */
    private void addNum(){

        if(suit.equals("NT")&&numSelected!=6) numSelected++;

        int temp=numMinRemoved.remove(numMinRemoved.size()-1);

        for(int i=temp;i<numSelected;i++){
            for(int j=0;j<arrayOfNum[0].length;j++){
                arrayOfNum[i][j].setVisibility(View.VISIBLE);
            }
        }

        numMin=temp;
        // After a bid is undone, the lowest level still offered becomes the selected one.
        numSelected=temp;
    }

    /**
     * Pops the level, the lowest removed denomination and the bid denomination that removeSuit
     * pushed for the undone bid. Buttons are appended at the end of each list, so their order may
     * differ from listInput's; showSuit only sets visibility, so it does not depend on that order.
     */
    private void addSuit(){
        List<View>[][] arrayOfListSuit=new List[][]{
                {list1N,list1S,list1E,list1W},
                {list2N,list2S,list2E,list2W},
                {list3N,list3S,list3E,list3W},
                {list4N,list4S,list4E,list4W},
                {list5N,list5S,list5E,list5W},
                {list6N,list6S,list6E,list6W},
                {list7N,list7S,list7E,list7W}
        };

        int bidNum=numOfSuitRemoved.remove(numOfSuitRemoved.size()-1);
        String minSuit=suitMinRemoved.remove(suitMinRemoved.size()-1);
        String sheetSuit=suitOfSuitRemoved.remove(suitOfSuitRemoved.size()-1);

        // Puts back the suits removed by the undone bid, down to the lowest one removed
        switch (sheetSuit){
            // E.g. undoing a 1H that removed H, D and C, with "C" recorded, re-adds H, then D,
            // then C; undoing a 1S with "S" recorded re-adds only spades.
            case "NT": arrayOfListSuit[bidNum][0].add(btnNtN); arrayOfListSuit[bidNum][1].add(btnNtS); arrayOfListSuit[bidNum][2].add(btnNtE); arrayOfListSuit[bidNum][3].add(btnNtW); if(minSuit.equals("NT")) break;
            case "S": arrayOfListSuit[bidNum][0].add(btnSN); arrayOfListSuit[bidNum][1].add(btnSS); arrayOfListSuit[bidNum][2].add(btnSE); arrayOfListSuit[bidNum][3].add(btnSW); if(minSuit.equals("S")) break;
            case "H": arrayOfListSuit[bidNum][0].add(btnHN); arrayOfListSuit[bidNum][1].add(btnHS); arrayOfListSuit[bidNum][2].add(btnHE); arrayOfListSuit[bidNum][3].add(btnHW); if(minSuit.equals("H")) break;
            case "D": arrayOfListSuit[bidNum][0].add(btnDN); arrayOfListSuit[bidNum][1].add(btnDS); arrayOfListSuit[bidNum][2].add(btnDE); arrayOfListSuit[bidNum][3].add(btnDW); if(minSuit.equals("D")) break;
            case "C": arrayOfListSuit[bidNum][0].add(btnCN); arrayOfListSuit[bidNum][1].add(btnCS); arrayOfListSuit[bidNum][2].add(btnCE); arrayOfListSuit[bidNum][3].add(btnCW); break;
        }
    }

    /**
     * Hides every bullet, card and tap prompt, so no seat is offered a call; the calls stay in the
     * seat lists and their RecyclerViews.
     */
    private void endBid(){
        bulletN.setVisibility(View.GONE); bulletS.setVisibility(View.GONE);
        bulletE.setVisibility(View.GONE); bulletW.setVisibility(View.GONE);
        cardN.setVisibility(View.GONE); cardS.setVisibility(View.GONE); cardE.setVisibility(View.GONE); cardW.setVisibility(View.GONE);
        tvTapN.setVisibility(View.GONE); tvTapS.setVisibility(View.GONE); tvTapE.setVisibility(View.GONE); tvTapW.setVisibility(View.GONE);
    }

    /**
     * "vul" and "dealer" set their four buttons back to COLOR_RESET, while "num" clears the tint
     * on all 28 level buttons; any other option does nothing.
     */
    private void resetColor(String option){
        switch (option){
            case "vul": btnAll.setBackgroundTintList(COLOR_RESET); btnNs.setBackgroundTintList(COLOR_RESET); btnEw.setBackgroundTintList(COLOR_RESET); btnNo.setBackgroundTintList(COLOR_RESET); break;
            case "dealer": btnN.setBackgroundTintList(COLOR_RESET); btnS.setBackgroundTintList(COLOR_RESET); btnE.setBackgroundTintList(COLOR_RESET); btnW.setBackgroundTintList(COLOR_RESET); break;
            case "num": for(View[] arrayBtn :arrayOfNum){
                for(int i=0;i<arrayOfNum[0].length;i++){
                    arrayBtn[i].setBackgroundTintList(null);
                }
            }
            break;
        }
    }

    /**
     * Dispatches on which view was pressed. Settings, level and call buttons change state, and
     * then, whatever was pressed, the interval-ad check at the end runs.
     */
    @Override
    public void onClick(View view) {
        if(view==btnAll){
            vul="all";  resetColor("vul"); btnAll.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fffcaaaa")));
        }else if(view== btnNs){
            vul="ns"; resetColor("vul"); btnNs.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fffcaaaa")));
        }else if(view== btnEw){
            vul="ew"; resetColor("vul"); btnEw.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fffcaaaa")));
        }else if(view== btnNo){
            vul="no"; resetColor("vul"); btnNo.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fffcaaaa")));
        }else if(view==btnN){
            dealer="N"; resetColor("dealer"); btnN.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fffcaaaa")));
        }else if(view==btnS){
            dealer="S"; resetColor("dealer"); btnS.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fffcaaaa")));
        }else if(view==btnE){
            dealer="E"; resetColor("dealer"); btnE.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fffcaaaa")));
        }else if(view==btnW){
            dealer="W"; resetColor("dealer"); btnW.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#fffcaaaa")));
        }else if(view==btnStart) {
            // Start needs both a vulnerability and a dealer; otherwise the press does nothing.
            if(!dealer.equals("")&&!vul.equals("")){
                vSetting.setVisibility(View.GONE);
                startInitialization(); showBidder();
            }
        }else if(view==btn1N||view==btn1E||view==btn1S||view==btn1W){
            numSelected=0;
            showSuit();
        }else if(view==btn2N||view==btn2E||view==btn2S||view==btn2W){
            numSelected=1;
            showSuit();
        }else if(view==btn3N||view==btn3E||view==btn3S||view==btn3W){
            numSelected=2;
            showSuit();
        }else if(view==btn4N||view==btn4E||view==btn4S||view==btn4W){
            numSelected=3;
            showSuit();
        }else if(view==btn5N||view==btn5E||view==btn5S||view==btn5W){
            numSelected=4;
            showSuit();
        }else if(view==btn6N||view==btn6E||view==btn6S||view==btn6W){
            numSelected=5;
            showSuit();
        }else if(view==btn7N||view==btn7E||view==btn7S||view==btn7W){
            numSelected=6;
            showSuit();
        }else if(view==btnCN||view==btnCE||view==btnCS||view==btnCW){
            suit="C"; writeBid();
        }else if(view==btnDN||view==btnDE||view==btnDS||view==btnDW){
            suit="D"; writeBid();
        }else if(view==btnHN||view==btnHE||view==btnHS||view==btnHW){
            suit="H"; writeBid();
        }else if(view==btnSN||view==btnSE||view==btnSS||view==btnSW){
            suit="S"; writeBid();
        }else if(view==btnNtN||view==btnNtE||view==btnNtS||view==btnNtW){
            suit="NT"; writeBid();
        }else if(view==btnPassE||view==btnPassN||view==btnPassS||view==btnPassW){
            suit="P"; writeBid();
        }else if(view==btnXE||view==btnXN||view==btnXS||view==btnXW){
            suit="X";  writeBid();
        }else if(view==btnXXE||view==btnXXN||view==btnXXS||view==btnXXW){
            suit="XX"; writeBid();
        }else if(view==btnUndoE||view==btnUndoN||view==btnUndoS||view==btnUndoW){
            undoBid();
        }else if(view==btnMin){
            // Minus and plus change the board and its preset vulnerability and dealer without
            // clearing the calls, while Next and Prev also restart the auction. The board never
            // drops below 1 and has no upper limit.
            if(board!=1){
                board--;
                boardAction();
            }
        }else if(view==btnPlus){
            board++;
            boardAction();
        }else if(view==btnNext){
            board++;
            boardAction(); startInitialization(); showBidder();
        }else if(view==btnPrev){
            if(board!=1){
                board--;
                boardAction(); startInitialization(); showBidder();
            }
        }else if(view==tvBoardCenter){
            // Reselects the board's preset vulnerability and dealer and reopens settings; the
            // auction restarts only when Start is pressed.
            boardAction(); vSetting.setVisibility(View.VISIBLE);
        }else if(view==tapArea){
            // With a card up, showBidder redraws the current seat, which hides the card only when
            // that seat has no calls yet. Otherwise, while a seat is marked, the tap reveals its
            // card; after endBid neither applies, so the tap does nothing.
            if(cardN.isShown()||cardS.isShown()||cardE.isShown()||cardW.isShown()){
                showBidder();
            }else if(bulletN.isShown()||bulletS.isShown()||bulletE.isShown()||bulletW.isShown()){
                showCard();
            }
        }else if(view==btnHideN){
            // Hiding a card brings back the seat's tap prompt only if that seat has made no calls
            // yet.
            cardN.setVisibility(View.GONE);
            if(listBidN.size()==0) tvTapN.setVisibility(View.VISIBLE);
        }else if(view==btnHideS){
            cardS.setVisibility(View.GONE);
            if(listBidS.size()==0) tvTapS.setVisibility(View.VISIBLE);
        }else if(view==btnHideE){
            cardE.setVisibility(View.GONE);
            if(listBidE.size()==0) tvTapE.setVisibility(View.VISIBLE);
        }else if(view==btnHideW){
            cardW.setVisibility(View.GONE);
            if(listBidW.size()==0) tvTapW.setVisibility(View.VISIBLE);
        }

        long START_MILLS = Calendar.getInstance().getTimeInMillis();
        // Shows the interval ad only when one is loaded and the whole minutes since lastTime
        // exceed 20. toMinutes truncates, so 20 min 59 s counts as 20 and shows nothing. After
        // showing, a new ad is requested and the clock restarts.
        if(adInterval!=null&&TimeUnit.MILLISECONDS.toMinutes(START_MILLS-lastTime)>20){
            Log.d("AD", "show");
            adInterval.show(this);
            adInterval=null;
            loadIntervalAd();
            lastTime=START_MILLS;
        }else{
            Log.d("AD", "not show");
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for ACTION_DOWN is what lets the card receive the move events
                // that follow.
                dX = view.getX()-event.getRawX();
                dY = view.getY()-event.getRawY();
                lastAction=MotionEvent.ACTION_DOWN;
                return true;
            case MotionEvent.ACTION_MOVE:
                view.setY(event.getRawY()+dY);
                view.setX(event.getRawX()+dX);
                lastAction=MotionEvent.ACTION_MOVE;
                return true;
            case MotionEvent.ACTION_UP:
                // A release right after a press, with no movement between, is consumed; a release
                // after a drag falls through to default and returns false.
                if (lastAction==MotionEvent.ACTION_DOWN){
                    return true;
                }
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(BiddingActivity.this)
                .setTitle("Exit Bidding?")
                .setMessage("Are you sure you want to exit?")
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(adClose!=null){
                            Log.d("AD", "show");
                            adClose.show(BiddingActivity.this);
                            adClose=null;
                        }
                        BiddingActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

    }
}
