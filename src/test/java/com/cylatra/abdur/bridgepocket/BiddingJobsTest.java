package com.cylatra.abdur.bridgepocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BiddingJobsTest {

    private BiddingActivity activity;

    private void tap(int... ids) {
        for (int id : ids) activity.findViewById(id).performClick();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int calls(int rvId) {
        return ((RecyclerView) activity.findViewById(rvId)).getAdapter().getItemCount();
    }

    private PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(activity.getColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void auctionOfOneBoardThenNextBoard() {
        activity = Robolectric.buildActivity(BiddingActivity.class).setup().get();
        // Board 1: North deals; the setup panel is open until Start.
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvBoard)).getText().toString());
        tap(R.id.btnStart);
        assertEquals(View.GONE, shown(R.id.setting));
        assertEquals(View.VISIBLE, shown(R.id.tvTapN));

        // North opens 1H: East may still bid 1S or 1NT, and only East-West may double.
        tap(R.id.tapAreaEnabled, R.id.b1_n, R.id.h_n);
        assertEquals(View.VISIBLE, shown(R.id.bulletE));
        assertEquals(View.GONE, shown(R.id.h_e));
        assertEquals(View.GONE, shown(R.id.c_e));
        assertEquals(View.VISIBLE, shown(R.id.s_e));
        assertEquals(View.VISIBLE, shown(R.id.dbl_e));
        assertEquals(View.GONE, shown(R.id.dbl_s));

        // East doubles: only North-South may redouble. Undo takes the double back.
        tap(R.id.tapAreaEnabled, R.id.dbl_e);
        assertEquals(View.VISIBLE, shown(R.id.redbl_s));
        assertEquals(View.GONE, shown(R.id.redbl_w));
        // South redoubles, West passes: a redoubled contract offers neither X nor XX.
        tap(R.id.tapAreaEnabled, R.id.redbl_s, R.id.tapAreaEnabled, R.id.pass_w);
        assertEquals(View.GONE, shown(R.id.redbl_n));
        assertEquals(View.GONE, shown(R.id.dbl_n));
        tap(R.id.undo_n, R.id.undo_w);
        assertEquals(View.VISIBLE, shown(R.id.redbl_s));
        tap(R.id.tapAreaEnabled, R.id.undo_s);
        assertEquals(0, calls(R.id.rvE));
        assertEquals(View.VISIBLE, shown(R.id.bulletE));
        assertEquals(View.VISIBLE, shown(R.id.dbl_e));

        // East passes, South bids 2NT: levels 1 and 2 are gone for everyone.
        tap(R.id.pass_e, R.id.tapAreaEnabled, R.id.b2_s, R.id.nt_s);
        assertEquals(View.GONE, shown(R.id.b2_w));
        assertEquals(View.VISIBLE, shown(R.id.b3_w));

        // Three passes end the auction.
        tap(R.id.tapAreaEnabled, R.id.pass_w, R.id.pass_n, R.id.pass_e);
        for (int id : new int[]{R.id.bulletN, R.id.bulletE, R.id.bulletS, R.id.bulletW, R.id.cardN, R.id.cardE, R.id.cardS, R.id.cardW}) {
            assertEquals(View.GONE, shown(id));
        }
        assertEquals(2, calls(R.id.rvN));
        assertEquals(2, calls(R.id.rvE));
        assertEquals(1, calls(R.id.rvS));
        assertEquals(1, calls(R.id.rvW));
        shadowOf(Looper.getMainLooper()).idle();
        View tile = ((RecyclerView) activity.findViewById(R.id.rvS)).getChildAt(0);
        assertEquals("2", ((TextView) tile.findViewById(R.id.tvNum)).getText().toString());
        assertEquals(View.VISIBLE, tile.findViewById(R.id.tvNT).getVisibility());

        // Next board: board 2, East deals, North-South vulnerable, the calls are cleared; Prev
        // goes back to board 1.
        tap(R.id.btnNext);
        assertEquals("2", ((TextView) activity.findViewById(R.id.tvBoard)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.bulletE));
        assertEquals(tint(R.color.red_a700), ((ImageView) activity.findViewById(R.id.n_vul)).getColorFilter());
        assertEquals(tint(R.color.colorPrimaryDark), ((ImageView) activity.findViewById(R.id.e_vul)).getColorFilter());
        assertEquals(0, calls(R.id.rvN));
        tap(R.id.btnPrev);
        assertEquals(View.VISIBLE, shown(R.id.bulletN));

        // Leaving asks first; no ad stands in the way.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passOutAndUndoOfABidAndAtTheStart() {
        activity = Robolectric.buildActivity(BiddingActivity.class).setup().get();
        tap(R.id.board_plus, R.id.board_plus, R.id.board_plus);
        // Board 4: West deals. Undo before any call reopens the setup.
        tap(R.id.btnStart);
        assertEquals(View.VISIBLE, shown(R.id.bulletW));
        tap(R.id.undo_w);
        assertEquals(View.VISIBLE, shown(R.id.setting));
        tap(R.id.btnStart);

        // A 1C bid undone gives every suit back at level 1.
        tap(R.id.tapAreaEnabled, R.id.c_w);
        assertEquals(View.GONE, shown(R.id.c_n));
        tap(R.id.tapAreaEnabled, R.id.undo_n);
        assertEquals(View.VISIBLE, shown(R.id.c_w));

        // Three passes do not end a board with no bid; the fourth does.
        tap(R.id.pass_w, R.id.pass_n, R.id.pass_e);
        assertEquals(View.VISIBLE, shown(R.id.bulletS));
        tap(R.id.pass_s);
        assertEquals(View.GONE, shown(R.id.bulletW));
        assertEquals(View.GONE, shown(R.id.bulletS));
    }
}
