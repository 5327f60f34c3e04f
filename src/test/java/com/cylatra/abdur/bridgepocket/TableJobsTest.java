/*
 * Robolectric tests for pair tournament tables, built on PairJobsTest's helpers for accounts,
 * database reads and writes, dialogs and menu taps. Each test first calls started with its own
 * tournament id, so their table/ and scores/ nodes stay apart. Tests then drive the director's
 * sticker and device lists and table monitor, or a table phone's pre-round, board, score input and
 * post-round screens, and check the table/, device/, tableQR/ and scores/ nodes those screens
 * write. A screen opened by a tap is built with next() from the last started intent, and phone()
 * sets the device id the app reads.
 */
package com.cylatra.abdur.bridgepocket;

import static com.cylatra.abdur.bridgepocket.PairJobsTest.account;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.button;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.dialog;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.idle;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.list;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.longPress;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.map;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.menu;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.open;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.read;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.tap;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.text;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.type;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.cylatra.abdur.bridgepocket.fragment.DeviceListFragment;
import com.cylatra.abdur.bridgepocket.fragment.TableQRFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Pair tables: phones and stickers bound to tables, playing a round at a table, the director's monitor. */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {

    /** A 5-pair tournament started by its director on a 6-seat movement (3 boards a set, matchpoints): tables 1-3, pair 6 is the bye. */
    static void started(String t) {
        // The director's username gets a nanoTime suffix so repeated runs don't clash.
        account("Dora", "dora" + System.nanoTime());
        PairJobsTest.tournament(t);
        PairJobsTest.pairs(t, 5);
        PairJobsTest.movement("mv6" + t);
        Activity start = open(PairStartTournamentActivity.class, new Intent().putExtra("ID", t));
        Spinner movements = start.findViewById(R.id.spinnerMovement);
        // Selects the spinner entry whose value equals this tournament's movement id.
        for (int i = 0; i < movements.getCount(); i++) if (("mv6" + t).equals(movements.getItemAtPosition(i))) movements.setSelection(i);
        idle();
        // Three boards per set, scored by matchpoints, before starting.
        type(start, R.id.etBoard, "3");
        start.findViewById(R.id.rdBtnMP).performClick();
        start.findViewById(R.id.start_tour_btn).performClick();
        idle();
        // Grants camera and storage permissions up front for the scanner screens these tests open.
        shadowOf(start.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static RecyclerView rows(Activity activity, Class<? extends Fragment> page) {
        // Finds the fragment of the given class among the activity's attached fragments and
        // returns the list in its view; null if none is attached.
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return list(f.getView());
        return null;
    }

    static View row(RecyclerView rv, int position, int id) {
        // Throws if the row at that position is not bound, so callers lay the list out first.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Opens the scanner as the tapped row asked and shows it a QR code, decoded on the camera's own thread. */
    static Activity scan(Intent intent, String qr) throws InterruptedException {
        Activity scanner = open(ScannerActivity.class, intent);
        CodeScanner camera = ((CodeScannerView) scanner.findViewById(R.id.scanner_view)).getCodeScanner();
        // The decode runs on a separate thread, as a camera frame would. join() waits for it, and
        // idle() then runs the main-looper work the result posted.
        Thread decoder = new Thread(() -> camera.decode(qr));
        decoder.start();
        decoder.join();
        idle();
        return scanner;
    }

    @Test
    public void directorBindsStickersAndDevicesToTables() throws Exception {
        started("dv1");
        Activity activity = open(DeviceListActivity.class, new Intent().putExtra("ID", "dv1"));

        // May be null when no sticker exists yet, hence the null check below.
        Map<?, ?> before = map("tableQR");
        tap(menu(activity), "Create Table QR");
        // One table plus one tap of the plus button makes two stickers, matching the toast text.
        type(dialog(), R.id.etNumberOfTables, "1");
        dialog().findViewById(R.id.btnTablePlus).performClick();
        dialog().findViewById(R.id.btnCreate).performClick();
        // QR images are saved off the main thread, so this polls up to 100 times, 50 ms apart, for
        // the toast.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(50); idle(); }
        assertEquals("2 QR Saved, check your Gallery", ShadowToast.getTextOfLatestToast());
        assertEquals((before == null ? 0 : before.size()) + 2, map("tableQR").size());

        RecyclerView stickers = rows(activity, TableQRFragment.class);
        // One row per table, tables 1 to 3.
        assertEquals(3, stickers.getAdapter().getItemCount());
        assertEquals("No Table QR Connected", ((TextView) row(stickers, 0, R.id.tvDeviceId)).getText().toString());
        row(stickers, 0, R.id.btnScanner).performClick();
        Intent toScanner = shadowOf(activity).getNextStartedActivity();
        assertEquals("tableQRList", toScanner.getStringExtra("CALLER"));
        Activity scanner = scan(toScanner, "tableQR/stickerA");
        assertTrue(scanner.isFinishing());
        // Scanning binds the sticker both ways: the table records the sticker id, and the sticker
        // records the table number.
        assertEquals("stickerA", read("table/dv1/1/tableQR"));
        assertEquals("1", read("tableQR/stickerA/tableNum"));
        assertEquals("stickerA", ((TextView) row(list(stickers), 0, R.id.tvDeviceId)).getText().toString());
        assertTrue(scan(toScanner, "tableQR/stickerA").isFinishing()); // the same sticker again: table 1 keeps it
        assertEquals("stickerA", read("table/dv1/1/tableQR"));
        // Disconnecting clears both sides of the binding.
        row(stickers, 0, R.id.imgDisconnect).performClick();
        idle();
        assertNull(read("table/dv1/1/tableQR"));
        assertNull(read("tableQR/stickerA/tourId"));

        RecyclerView devices = rows(activity, DeviceListFragment.class);
        assertEquals(3, devices.getAdapter().getItemCount());
        row(devices, 1, R.id.btnScanner).performClick();
        Intent deviceScan = shadowOf(activity).getNextStartedActivity();
        assertEquals("deviceList", deviceScan.getStringExtra("CALLER"));
        // Row 1 of the device list stands for table 2.
        assertEquals("2", deviceScan.getStringExtra("TABLE_NUM"));
        // A sticker code is rejected by the device scanner; the screen still finishes with an
        // "Invalid QR" toast.
        assertTrue(scan(deviceScan, "tableQR/stickerA").isFinishing());
        assertEquals("Invalid QR", ShadowToast.getTextOfLatestToast());
        // A device code is an id and a name joined by "/"; the id binds to the table and the name
        // shows in the row.
        scan(deviceScan, "phone42/Pixel 7");
        assertEquals("phone42", read("table/dv1/2/deviceId"));
        Map<?, ?> device = map("device/phone42");
        assertEquals("dv1", device.get("tourId"));
        assertEquals("2", device.get("tableNum"));
        list(devices);
        assertEquals("Pixel 7", ((TextView) row(devices, 1, R.id.tvDeviceName)).getText().toString());

        // Unbinding removes the device node and the table's device id, and the row shows its
        // scanner button again.
        row(devices, 1, R.id.imgDisconnect).performClick();
        idle();
        assertNull(read("device/phone42"));
        assertNull(read("table/dv1/2/deviceId"));
        list(devices);
        assertEquals(View.VISIBLE, row(devices, 1, R.id.btnScanner).getVisibility());
        scan(deviceScan, "phone42/Pixel 7"); // phone42 on table 2 again
        // Row 2 is table 3; scanning a phone already bound elsewhere moves it and clears table 2's
        // device id.
        row(list(devices), 2, R.id.btnScanner).performClick();
        Intent move = shadowOf(activity).getNextStartedActivity();
        assertEquals("3", move.getStringExtra("TABLE_NUM"));
        scan(move, "phone42/Pixel 7"); // and moved to table 3
        assertEquals("phone42", read("table/dv1/3/deviceId"));
        assertNull(read("table/dv1/2/deviceId"));
    }

    @Test
    public void directorWatchesAndMovesTables() {
        started("mo1");
        // Table 1's US holds a pair number, and pairNum maps that number to the pair id used under
        // scores.
        String us1 = (String) read("pairNum/mo1/" + read("table/mo1/1/US"));
        // The monitor gets the tournament, movement, board count, last round and admin flag from
        // these extras.
        Intent intent = new Intent().putExtra("ID", "mo1").putExtra("MOVEMENT", "mv6mo1").putExtra("LOW", 1L).putExtra("BOARD", "3")
                .putExtra("MAX_ROUND", "2").putExtra("IS_ADMIN", true);
        Activity activity = open(TableMonitorActivity.class, intent);
        RecyclerView rv = list(activity);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Running Round 1", ((TextView) row(rv, 0, R.id.tvTitle)).getText().toString());
        assertEquals("0/3", ((TextView) row(rv, 0, R.id.tvBoardProgress)).getText().toString());

        // A score for board 2 in round 1's set moves progress to 1/3 and leaves boards 1 and 3
        // listed.
        write("/scores/mo1/2/" + us1 + "/score", "420", "/scores/mo1/2/" + us1 + "/board", "2");
        list(activity);
        assertEquals("1/3", ((TextView) row(rv, 0, R.id.tvBoardProgress)).getText().toString());
        assertEquals("1, 3", ((TextView) row(rv, 0, R.id.tvDescription)).getText().toString());

        // The long-press menu on row 1 (table 2) sets that table ended once the dialog is
        // confirmed.
        longPress(activity, 1, R.id.menuSetEnded);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ended", read("table/mo1/2/status"));

        longPress(activity, 2, R.id.menuSetRound);
        // After two taps on plus the round field reads "2". Saving then rewrites table 3's pairs,
        // boards and status for that round.
        dialog().findViewById(R.id.btnCurrentRoundPlus).performClick();
        dialog().findViewById(R.id.btnCurrentRoundPlus).performClick();
        assertEquals("2", text(dialog(), R.id.etCurrentRound));
        dialog().findViewById(R.id.btnSave).performClick();
        idle();
        Map<?, ?> table3 = map("table/mo1/3");
        assertEquals("2", table3.get("round"));
        assertEquals("5", table3.get("US"));
        assertEquals("2", table3.get("TB"));
        assertEquals("1,2,3", table3.get("board"));
        assertEquals("running", table3.get("status"));
    }

    static Activity next(Activity from) {
        // Builds the activity named by the last intent the given screen started, passing that
        // intent along.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return open(classOf(intent), intent);
    }

    @SuppressWarnings("unchecked")
    static Class<Activity> classOf(Intent intent) {
        // Resolves the intent's target class by name; a missing class is rethrown unchecked so
        // helpers need no throws clause.
        try { return (Class<Activity>) Class.forName(intent.getComponent().getClassName()); } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    static RecyclerView laid(Activity activity, int id) {
        RecyclerView rv = activity.findViewById(id);
        // Zero specs measure unbounded; laying out in a 320 by 2000 box then binds rows, so row()
        // can find them.
        rv.measure(0, 0);
        rv.layout(0, 0, 320, 2000);
        return rv;
    }

    static void phone(String androidId) {
        // Sets ANDROID_ID in secure settings, which the app reads as this phone's id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void phoneScansTableStickerAndOpensItsTable() throws Exception {
        started("ph1");
        // Sticker P is seeded as already bound to table 2, so scanning it from the main screen
        // sends the phone to that table.
        write("/tableQR/stickerP/id", "stickerP", "/tableQR/stickerP/tourId", "ph1", "/tableQR/stickerP/tableNum", "2", "/table/ph1/2/tableQR", "stickerP");
        phone("phoneP");
        Activity main = open(MainActivity.class, new Intent());
        tap((MenuBuilder) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu(), "Scan Table QR");
        Intent toScanner = shadowOf(main).getNextStartedActivity();
        assertEquals("mainActivity", toScanner.getStringExtra("CALLER"));
        assertTrue(scan(toScanner, "tableQR/stickerP").isFinishing());
        // Scanning from the main screen binds this phone's id to the sticker's table.
        assertEquals("phoneP", read("table/ph1/2/deviceId"));

        Activity pre = next(main);
        assertEquals(TablePreActivity.class, pre.getClass());
        assertEquals("TABLE 2 - ROUND 1", pre.getTitle().toString());
        assertEquals("Start", text(pre, R.id.button));
        // Leaving the pre-round screen with Back unbinds the phone: its device node and the
        // table's device id are both removed.
        pre.onBackPressed();
        idle();
        assertTrue(pre.isFinishing());
        assertNull(read("device/phoneP"));
        assertNull(read("table/ph1/2/deviceId"));
    }

    @Test
    public void tablePlaysItsBoardsAndMovesOn() {
        started("tp1");
        phone("phoneT");
        // Binds the phone to table 1 by direct writes instead of scanning.
        write("/device/phoneT/id", "phoneT", "/device/phoneT/tourId", "tp1", "/device/phoneT/tableNum", "1", "/table/tp1/1/deviceId", "phoneT");
        String usId = (String) read("pairNum/tp1/1");
        Activity pre = open(TablePreActivity.class, new Intent().putExtra("ID", "tp1").putExtra("TABLE_NUM", "1"));
        // Table 1 plays boards 1 to 3 in round 1; the opponents' first name comes from pair 2's
        // record.
        assertEquals("1 - 3", text(pre, R.id.tvBoard));
        assertEquals(read("pairs/tp1/" + read("pairNum/tp1/2") + "/name1"), text(pre, R.id.tvTb1));
        pre.findViewById(R.id.button).performClick();
        Activity table = next(pre);
        assertEquals(3, laid(table, R.id.rvBoard).getAdapter().getItemCount());
        table.findViewById(R.id.btnCallDirector).performClick();
        assertEquals("Table 1 calling director!", ((Map<?, ?>) map("notifications/tp1/director/unread").values().iterator().next()).get("description"));

        row(laid(table, R.id.rvBoard), 0, R.id.cv1).performClick();
        Activity input = next(table);
        // Enters a contract and result and submits. The score, 420, is stored under round 1's set
        // for the NS pair.
        for (int id : new int[]{R.id.btnNS, R.id.btnC4, R.id.btnS, R.id.btnEqual, R.id.btnSubmit}) input.findViewById(id).performClick();
        idle();
        assertEquals("420", read("scores/tp1/1/" + usId + "/score"));
        RecyclerView played = laid(table, R.id.rvContractPlayed);
        assertEquals("+420", ((TextView) row(played, 0, R.id.tvScore)).getText().toString());
        // A played board leaves the board list, so two of three remain.
        assertEquals(2, laid(table, R.id.rvBoard).getAdapter().getItemCount());

        table.findViewById(R.id.btnEnd).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Ending the round moves the table to round 2 with pair 4 as its new opponents.
        assertEquals("2", read("table/tp1/1/round"));
        assertEquals("4", read("table/tp1/1/TB"));
        Activity post = next(table);
        assertEquals("to Table 1 NS", text(post, R.id.tvNSNext));
        assertEquals("to Table 2 EW", text(post, R.id.tvEWNext));
        post.findViewById(R.id.btnNext).performClick();
        Activity round2 = next(post);
        assertEquals("TABLE 1 - ROUND 2", round2.getTitle().toString());
        assertEquals("4", text(round2, R.id.tvTbNum));
    }

    @Test
    public void byeTableSkipsToNextRoundAndLastRoundEnds() {
        started("by1");
        phone("phoneB");
        write("/device/phoneB/id", "phoneB", "/device/phoneB/tourId", "by1", "/device/phoneB/tableNum", "3");
        Activity pre = open(TablePreActivity.class, new Intent().putExtra("ID", "by1").putExtra("TABLE_NUM", "3"));
        // Table 3 has the bye pair in round 1, so its button ends the table without play and the
        // round advances to 2.
        assertEquals("BYE", text(pre, R.id.tvTb1));
        assertEquals("END TABLE", text(pre, R.id.button));
        pre.findViewById(R.id.button).performClick();
        idle();
        assertEquals("2", read("table/by1/3/round"));
        assertEquals("running", read("table/by1/3/status"));
        Activity post = next(pre);
        assertEquals("to Table 3 NS", text(post, R.id.tvNSNext));

        Activity last = open(TablePreActivity.class, new Intent().putExtra("ID", "by1").putExtra("TABLE_NUM", "3"));
        // In round 2 the table's opponent is pair 2.
        assertEquals("2", text(last, R.id.tvTbNum));
        last.findViewById(R.id.button).performClick();
        Activity table = next(last);
        table.findViewById(R.id.btnEnd).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        // Ending the last round marks the table ended; reopening an ended table goes straight to
        // the post-round screen.
        assertEquals("ended", read("table/by1/3/status"));
        assertEquals(TablePostActivity.class, next(table).getClass());
        Activity ended = open(TablePreActivity.class, new Intent().putExtra("ID", "by1").putExtra("TABLE_NUM", "3"));
        ended.findViewById(R.id.button).performClick();
        assertEquals(TablePostActivity.class, next(ended).getClass());

        // With the device node removed, the pre-round screen finishes as soon as it opens.
        write("/device/phoneB", null);
        assertTrue(open(TablePreActivity.class, new Intent().putExtra("ID", "by1").putExtra("TABLE_NUM", "3")).isFinishing());
    }
}
