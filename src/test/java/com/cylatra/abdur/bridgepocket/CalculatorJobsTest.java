package com.cylatra.abdur.bridgepocket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorJobsTest {

    private CalculatorActivity activity;

    private void tap(int... ids) {
        for (int id : ids) activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scoreImpAndVpPanels() {
        activity = Robolectric.buildActivity(CalculatorActivity.class).setup().get();

        // 4S by a vulnerable side: 620; doubled and one over: 990; doubled two down: -500.
        tap(R.id.btnVul, R.id.btnC4, R.id.btnS);
        assertEquals("620", text(R.id.tvScore));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.include2).getVisibility());
        tap(R.id.btnX, R.id.btnPlus, R.id.btn1);
        assertEquals("4S X + 1", text(R.id.tvContract));
        assertEquals("990", text(R.id.tvScore));
        tap(R.id.btnMinus, R.id.btn2);
        assertEquals("-500", text(R.id.tvScore));

        // A difference of 1010 points is 14 IMPs.
        shadowOf(activity).clickMenuItem(R.id.menuImp);
        assertEquals(View.GONE, activity.findViewById(R.id.vScore).getVisibility());
        tap(R.id.btnIV1, R.id.btnIV0, R.id.btnIV1, R.id.btnIV0);
        assertEquals("1010", text(R.id.tvScore2));
        assertEquals("14", text(R.id.tvImp));

        // 20 IMPs over 16 boards: 15.00 - 5.00 VPs.
        shadowOf(activity).clickMenuItem(R.id.menuVp);
        tap(R.id.btnIV1, R.id.btnIV6, R.id.tvImp2, R.id.btnIV2, R.id.btnIV0);
        assertEquals("16", text(R.id.tvBoard));
        assertEquals("15.00 - 5.00", text(R.id.tvVp));

        // Back on the score panel, the second keypad is still there.
        shadowOf(activity).clickMenuItem(R.id.menuScore);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.include2).getVisibility());
    }

    @Test
    public void scoringRulesAndKeypadLimits() {
        activity = Robolectric.buildActivity(CalculatorActivity.class).setup().get();

        // Not vulnerable 1NT redoubled, one over: 760. Overtricks are capped at 7 - level.
        tap(R.id.btnC1, R.id.btnNT, R.id.btnXX, R.id.btnPlus, R.id.btn1);
        assertEquals("760", text(R.id.tvScore));
        tap(R.id.btn7);
        assertEquals("760", text(R.id.tvScore));
        // Four down doubled, not vulnerable: 800; undoubled: 200.
        tap(R.id.btnX, R.id.btnMinus, R.id.btn4);
        assertEquals("-800", text(R.id.tvScore));
        tap(R.id.btnX);
        assertEquals("-200", text(R.id.tvScore));
        // Back peels the count, then the strain, and the first keypad returns.
        tap(R.id.btnBack, R.id.btnBack);
        assertEquals("1", text(R.id.tvContract));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.include1).getVisibility());
        // 7NT vulnerable: 2220; VUL and NON rescore it.
        tap(R.id.btnVul, R.id.btnC7, R.id.btnNT);
        assertEquals("2220", text(R.id.tvScore));
        tap(R.id.btnNonVul);
        assertEquals("1520", text(R.id.tvScore));
        tap(R.id.btnVul);
        assertEquals("2220", text(R.id.tvScore));
    }

    @Test
    public void downWithoutCountAndOverlongEntries() {
        activity = Robolectric.buildActivity(CalculatorActivity.class).setup().get();

        // Minus chosen but no undertrick count yet: 0, not +100 / +200 for the declarer.
        tap(R.id.btnC4, R.id.btnS, R.id.btnX, R.id.btnMinus);
        assertEquals("0", text(R.id.tvScore));
        tap(R.id.btnVul, R.id.btnXX);
        assertEquals("0", text(R.id.tvScore));
        // A 1-level contract cannot go 8 down: the key is ignored.
        tap(R.id.btnC1, R.id.btn8);
        assertEquals("1S XX -", text(R.id.tvContract));

        // A tenth digit is refused instead of crashing.
        shadowOf(activity).clickMenuItem(R.id.menuImp);
        for (int i = 0; i < 10; i++) tap(R.id.btnIV9);
        assertEquals("999999999", text(R.id.tvScore2));
        assertEquals("24", text(R.id.tvImp));

        // No boards and no IMPs yet: an even 10 - 10, not NaN; the board field is capped too.
        shadowOf(activity).clickMenuItem(R.id.menuVp);
        tap(R.id.tvImp2);
        assertEquals("10.00 - 10.00", text(R.id.tvVp));
        tap(R.id.tvBoard);
        for (int i = 0; i < 10; i++) tap(R.id.btnIV9);
        assertEquals("999999999", text(R.id.tvBoard));
    }
}
