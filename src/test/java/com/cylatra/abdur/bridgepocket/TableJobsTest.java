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
import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.cylatra.abdur.bridgepocket.fragment.DeviceListFragment;
import com.cylatra.abdur.bridgepocket.fragment.TableQRFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Pair tables: phones and stickers bound to tables, playing a round at a table, the director's monitor. */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {

    /** A 5-pair tournament started by its director on a 6-seat movement (3 boards a set, matchpoints): tables 1-3, pair 6 is the bye. */
    static void started(String t) {
        account("Dora", "dora" + System.nanoTime());
        PairJobsTest.tournament(t);
        PairJobsTest.pairs(t, 5);
        PairJobsTest.movement("mv6" + t);
        Activity start = open(PairStartTournamentActivity.class, new Intent().putExtra("ID", t));
        Spinner movements = start.findViewById(R.id.spinnerMovement);
        for (int i = 0; i < movements.getCount(); i++) if (("mv6" + t).equals(movements.getItemAtPosition(i))) movements.setSelection(i);
        idle();
        type(start, R.id.etBoard, "3");
        start.findViewById(R.id.rdBtnMP).performClick();
        start.findViewById(R.id.start_tour_btn).performClick();
        idle();
        shadowOf(start.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static RecyclerView rows(Activity activity, Class<? extends Fragment> page) {
        for (Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return list(f.getView());
        return null;
    }

    static View row(RecyclerView rv, int position, int id) {
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /** Opens the scanner as the tapped row asked and shows it a QR code, decoded on the camera's own thread. */
    static Activity scan(Intent intent, String qr) throws InterruptedException {
        Activity scanner = open(ScannerActivity.class, intent);
        CodeScanner camera = ((CodeScannerView) scanner.findViewById(R.id.scanner_view)).getCodeScanner();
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

        Map<?, ?> before = map("tableQR");
        tap(menu(activity), "Create Table QR");
        type(dialog(), R.id.etNumberOfTables, "1");
        dialog().findViewById(R.id.btnTablePlus).performClick();
        dialog().findViewById(R.id.btnCreate).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(50); idle(); }
        assertEquals("2 QR Saved, check your Gallery", ShadowToast.getTextOfLatestToast());
        assertEquals((before == null ? 0 : before.size()) + 2, map("tableQR").size());

        RecyclerView stickers = rows(activity, TableQRFragment.class);
        assertEquals(3, stickers.getAdapter().getItemCount());
        assertEquals("No Table QR Connected", ((android.widget.TextView) row(stickers, 0, R.id.tvDeviceId)).getText().toString());
        row(stickers, 0, R.id.btnScanner).performClick();
        Intent toScanner = shadowOf(activity).getNextStartedActivity();
        assertEquals("tableQRList", toScanner.getStringExtra("CALLER"));
        Activity scanner = scan(toScanner, "tableQR/stickerA");
        assertTrue(scanner.isFinishing());
        assertEquals("stickerA", read("table/dv1/1/tableQR"));
        assertEquals("1", read("tableQR/stickerA/tableNum"));
        assertEquals("stickerA", ((android.widget.TextView) row(list(stickers), 0, R.id.tvDeviceId)).getText().toString());
        row(stickers, 0, R.id.imgDisconnect).performClick();
        idle();
        assertNull(read("table/dv1/1/tableQR"));
        assertNull(read("tableQR/stickerA/tourId"));

        RecyclerView devices = rows(activity, DeviceListFragment.class);
        assertEquals(3, devices.getAdapter().getItemCount());
        row(devices, 1, R.id.btnScanner).performClick();
        Intent deviceScan = shadowOf(activity).getNextStartedActivity();
        assertEquals("deviceList", deviceScan.getStringExtra("CALLER"));
        assertEquals("2", deviceScan.getStringExtra("TABLE_NUM"));
        assertTrue(scan(deviceScan, "tableQR/stickerA").isFinishing());
        assertEquals("Invalid QR", ShadowToast.getTextOfLatestToast());
        scan(deviceScan, "phone42/Pixel 7");
        assertEquals("phone42", read("table/dv1/2/deviceId"));
        Map<?, ?> device = map("device/phone42");
        assertEquals("dv1", device.get("tourId"));
        assertEquals("2", device.get("tableNum"));
        list(devices);
        assertEquals("Pixel 7", ((android.widget.TextView) row(devices, 1, R.id.tvDeviceName)).getText().toString());

        row(devices, 1, R.id.imgDisconnect).performClick();
        idle();
        assertNull(read("device/phone42"));
        assertNull(read("table/dv1/2/deviceId"));
        list(devices);
        assertEquals(View.VISIBLE, row(devices, 1, R.id.btnScanner).getVisibility());
    }

    @Test
    public void directorWatchesAndMovesTables() {
        started("mo1");
        String us1 = (String) read("pairNum/mo1/" + read("table/mo1/1/US"));
        Intent intent = new Intent().putExtra("ID", "mo1").putExtra("MOVEMENT", "mv6mo1").putExtra("LOW", 1L).putExtra("BOARD", "3")
                .putExtra("MAX_ROUND", "2").putExtra("IS_ADMIN", true);
        Activity activity = open(TableMonitorActivity.class, intent);
        RecyclerView rv = list(activity);
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("Running Round 1", ((android.widget.TextView) row(rv, 0, R.id.tvTitle)).getText().toString());
        assertEquals("0/3", ((android.widget.TextView) row(rv, 0, R.id.tvBoardProgress)).getText().toString());

        write("/scores/mo1/2/" + us1 + "/score", "420", "/scores/mo1/2/" + us1 + "/board", "2");
        list(activity);
        assertEquals("1/3", ((android.widget.TextView) row(rv, 0, R.id.tvBoardProgress)).getText().toString());
        assertEquals("1, 3", ((android.widget.TextView) row(rv, 0, R.id.tvDescription)).getText().toString());

        longPress(activity, 1, R.id.menuSetEnded);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ended", read("table/mo1/2/status"));

        longPress(activity, 2, R.id.menuSetRound);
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
}
