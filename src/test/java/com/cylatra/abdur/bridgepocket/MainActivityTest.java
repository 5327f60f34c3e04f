/*
 * Launches MainActivity with the home-screen launch intent under Robolectric, idles the main
 * looper, and checks the toolbar title, the visible home view and that the bottom navigation has
 * at least one item.
 */
package com.cylatra.abdur.bridgepocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsHome() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent the system launcher sends.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Bridge Pocket", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.homeView).getVisibility());
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        assertTrue(nav.getMenu().size() >= 1);
    }
}
