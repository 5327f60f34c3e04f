/*
 * Exercises the table side of team play under Robolectric. The director binds QR stickers and
 * phones to tables of the open and closed rooms, a bound phone plays and scores a board and then
 * ends its table, and the director monitors tables and ends one. The contract pad is checked to
 * keep undertricks within the contract. startedRound gives each test a started round with two
 * matches, room finds a room's list through nested fragment managers, and cell reads text from a
 * list row. Table numbers in paths join the table and the room digit, so table 2 of the closed
 * room is 21.
 */
package com.cylatra.abdur.bridgepocket;

import static com.cylatra.abdur.bridgepocket.PairJobsTest.button;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.dialog;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.idle;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.list;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.map;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.menu;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.open;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.read;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.tap;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.text;
import static com.cylatra.abdur.bridgepocket.PairJobsTest.write;
import static com.cylatra.abdur.bridgepocket.TableJobsTest.row;
import static com.cylatra.abdur.bridgepocket.TableJobsTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylatra.abdur.bridgepocket.fragment.TeamDeviceListFragment;
import com.cylatra.abdur.bridgepocket.fragment.TeamTableMonitorFragment;
import com.cylatra.abdur.bridgepocket.fragment.TeamTableQRFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Team tables: phones and stickers bound to the tables of both rooms, a table playing its boards, the director's monitor. */
@RunWith(RobolectricTestRunner.class)
public class TeamTableJobsTest {

    /** A started round 1 (boards 1-2) with Ants-Bees at table 1 and Cats-Dogs at table 2; returns {tour, match 1, match 2}. */
    static String[] startedRound() {
        String t = TeamMatchJobsTest.startedTour("Ants", "Bees", "Cats", "Dogs");
        Map<String, String> ids = TeamMatchJobsTest.teamIds(t);
        String m1 = TeamMatchJobsTest.newMatch(t, 1, ids.get("Ants"), ids.get("Bees"));
        String m2 = TeamMatchJobsTest.newMatch(t, 2, ids.get("Cats"), ids.get("Dogs"));
        idle();
        return new String[]{t, m1, m2};
    }

    /** The list of the page for one room, looked up through the nested pagers. */
    static RecyclerView room(FragmentManager fm, Class<? extends Fragment> page, int room) {
        // Searches depth first: each fragment is checked before its children. The first fragment
        // of the page class whose roomType argument equals room gives its list, and null means
        // none matched. In these tests roomType 0 is the open room and 1 the closed room.
        for (Fragment f : fm.getFragments()) {
            if (page.isInstance(f) && f.getArguments().getInt("roomType") == room) return list(f.getView());
            RecyclerView inner = room(f.getChildFragmentManager(), page, room);
            if (inner != null) return inner;
        }
        return null;
    }

    static String cell(RecyclerView rv, int position, int id) {
        // Looks the view up through row and returns its text as a String.
        return ((TextView) row(rv, position, id)).getText().toString();
    }

    @Test
    public void directorBindsStickersAndPhonesInBothRooms() throws Exception {
        String t = startedRound()[0];
        FragmentActivity activity = open(TeamDeviceListActivity.class, new Intent().putExtra("ID", t));
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        android.app.AppOpsManager ops = activity.getSystemService(android.app.AppOpsManager.class);
        shadowOf(ops).setMode(92, activity.getApplicationInfo().uid, activity.getPackageName(), android.app.AppOpsManager.MODE_DEFAULT);
        // Camera and all-files storage are granted before any action that may ask for them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE);

        // The tableQR node may not exist yet, so its count before is taken as 0 when it is null.
        Map<?, ?> before = map("tableQR");
        tap(menu(activity), "Create Table QR");
        dialog().findViewById(R.id.btnCreate).performClick();
        // Saving the code runs in the background; the loop idles and polls every 50 ms, up to 100
        // times, until a toast appears.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(50); idle(); }
        assertEquals("1 QR Saved, check your Gallery", ShadowToast.getTextOfLatestToast());
        // Exactly one new tableQR entry is expected for the one code created.
        assertEquals((before == null ? 0 : before.size()) + 1, map("tableQR").size());

        // a sticker on table 1 of the open room
        RecyclerView stickers = room(activity.getSupportFragmentManager(), TeamTableQRFragment.class, 0);
        // The open room has one row per match, so there are two tables.
        assertEquals(2, stickers.getAdapter().getItemCount());
        row(stickers, 0, R.id.btnScanner).performClick();
        Intent toScanner = shadowOf(activity).getNextStartedActivity();
        assertEquals("tableQRList", toScanner.getStringExtra("CALLER"));
        // Table 1 of the open room is "10": the table digit followed by the room digit.
        assertEquals("10", toScanner.getStringExtra("TABLE_NUM"));
        assertTrue(scan(toScanner, "tableQR/stk" + t).isFinishing());
        // The scanned code is stored on the table node under tableQR.
        assertEquals("stk" + t, read("table/" + t + "/10/tableQR"));
        // The list is fetched again through list before the row is read, so the check sees the
        // updated row.
        assertEquals("stk" + t, cell(list(stickers), 0, R.id.tvDeviceId));

        // a phone on table 2 of the closed room
        RecyclerView phones = room(activity.getSupportFragmentManager(), TeamDeviceListFragment.class, 1);
        row(phones, 1, R.id.btnScanner).performClick();
        Intent deviceScan = shadowOf(activity).getNextStartedActivity();
        assertEquals("deviceList", deviceScan.getStringExtra("CALLER"));
        // Row 1 of the closed room is table 2, so the number is "21".
        assertEquals("21", deviceScan.getStringExtra("TABLE_NUM"));
        // The scan payload is the device id and the device name separated by "/"; the id lands on
        // the table and the table number on the device.
        scan(deviceScan, "ph" + t + "/Pixel 8");
        assertEquals("ph" + t, read("table/" + t + "/21/deviceId"));
        assertEquals("21", map("device/ph" + t).get("tableNum"));
        assertEquals("Pixel 8", cell(list(phones), 1, R.id.tvDeviceName));
        // Disconnecting removes the device node and shows the scan button again on that row.
        row(phones, 1, R.id.imgDisconnect).performClick();
        idle();
        assertEquals(null, read("device/ph" + t));
        assertEquals(View.VISIBLE, row(list(phones), 1, R.id.btnScanner).getVisibility());
    }

    @Test
    public void tablePlaysBoardAndEnds() {
        String[] r = startedRound();
        String t = r[0], m = r[1];
        write("tournaments/" + t + "/miniBridge", true);
        // the phone bound to table 1 of the open room, as the scanner binds it; the closed room has played board 2
        String phone = "ph" + t;
        // ANDROID_ID is set to the same id as the device node below, so this emulated phone
        // matches the device bound to table 10.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, phone);
        write("/device/" + phone, Map.of("id", phone, "deviceName", "Pixel", "tourId", t, "tableNum", "10"), "/table/" + t + "/10/deviceId", phone);
        // The closed room has already scored board 2 with 110, so the open room's result can be
        // turned into an IMP difference.
        write("/teamBoards/" + m + "/2", Map.of("board", "2", "contract2", "N 2S =", "score2", "110"));

        Activity pre = open(TeamTablePreActivity.class, new Intent().putExtra("ID", t).putExtra("TABLE_NUM", "10"));
        assertEquals("Ants", text(pre, R.id.tvHTTeam));
        assertEquals("Bees", text(pre, R.id.tvVT1));
        // The board range reads "1 - 2" for boards 1 and 2 of the round.
        assertEquals("1 - 2", text(pre, R.id.tvBoard));
        pre.findViewById(R.id.button).performClick();
        Intent toMain = shadowOf(pre).getNextStartedActivity();
        assertEquals(TeamTableMainActivity.class.getName(), toMain.getComponent().getClassName());

        Activity main = open(TeamTableMainActivity.class, toMain);
        RecyclerView boards = main.findViewById(R.id.rvBoard);
        // Measuring and laying out the list creates its view holders, which
        // findViewHolderForAdapterPosition needs.
        boards.measure(0, 0);
        boards.layout(0, 0, 320, 2000);
        assertEquals(2, boards.getAdapter().getItemCount());
        boards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cv1).performClick();
        Intent toInput = shadowOf(main).getNextStartedActivity();
        assertEquals("2", toInput.getStringExtra("BOARD"));

        // N 4S = on a board where N/S are vulnerable, scored non-vulnerable in mini bridge: 420 against 110
        Activity input = open(TeamInputContractActivity.class, toInput);
        for (int id : new int[]{R.id.btnNS, R.id.btnC4, R.id.btnS, R.id.btnEqual}) input.findViewById(id).performClick();
        assertEquals("420", text(input, R.id.tvScore));
        input.findViewById(R.id.btnSubmit).performClick();
        idle();
        assertTrue(input.isFinishing());
        Map<?, ?> board = map("teamBoards/" + m + "/2");
        assertEquals("N 4S =", board.get("contract1"));
        // 420 - 110 = 310, which is 7 IMPs to the home team on the standard scale; the board
        // stores it as text and the match as a long.
        assertEquals("7", board.get("htIMP"));
        Map<?, ?> match = map("tournamentTMs/" + t + "/Round 1/" + m);
        assertEquals(7L, match.get("htIMP"));
        // htVP is only checked to be above 10, half of the 20 split between the teams.
        assertTrue(((Number) match.get("htVP")).doubleValue() > 10);
        // The scored board leaves the table's list, so one board is left.
        assertEquals(1, boards.getAdapter().getItemCount());

        main.findViewById(R.id.btnCallDirector).performClick();
        // Calling the director adds exactly one unread notification for the director.
        assertEquals(1, map("notifications/" + t + "/director/unread").size());
        main.findViewById(R.id.btnEnd).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("ended", read("table/" + t + "/10/status"));
        Intent toPost = shadowOf(main).getNextStartedActivity();
        assertEquals(TeamTablePostActivity.class.getName(), toPost.getComponent().getClassName());

        // a table without a sticker goes on to its next round
        Activity post = open(TeamTablePostActivity.class, toPost);
        // With no sticker bound to table 10, Next leads back to the pre-game screen of the same
        // table.
        post.findViewById(R.id.btnNext).performClick();
        Intent next = shadowOf(post).getNextStartedActivity();
        assertEquals(TeamTablePreActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("10", next.getStringExtra("TABLE_NUM"));
    }

    @Test
    public void directorWatchesTablesOfBothRooms() {
        String[] r = startedRound();
        String t = r[0];
        // Devices are bound to tables 10 and 20, closed-room table 21 is marked ended, and match 1
        // has board 1 scored in the open room.
        write("/table/" + t + "/10/deviceId", "a" + t, "/table/" + t + "/20/deviceId", "b" + t, "/table/" + t + "/21/status", "ended",
                "/teamBoards/" + r[1] + "/1", Map.of("board", "1", "contract1", "N 3NT =", "score1", "400"));
        // LOWEST_BOARD goes in as a long and BOARD_PER as text.
        Intent intent = new Intent().putExtra("ID", t).putExtra("CURRENT_ROUND", "1").putExtra("LOWEST_BOARD", 1L).putExtra("BOARD_PER", "2");
        FragmentActivity activity = open(TeamTableMonitorActivity.class, intent);

        RecyclerView open = room(activity.getSupportFragmentManager(), TeamTableMonitorFragment.class, 0);
        assertEquals(2, open.getAdapter().getItemCount());
        // One of the two boards of open-room table 1 has contract1, so it shows 1/2; table 2 has
        // none, so it shows 0/2.
        assertEquals("1/2", cell(open, 0, R.id.tvBoardProgress));
        assertEquals("2", cell(open, 0, R.id.tvDescription));
        assertEquals("0/2", cell(open, 1, R.id.tvBoardProgress));
        RecyclerView closed = room(activity.getSupportFragmentManager(), TeamTableMonitorFragment.class, 1);
        assertEquals("Ended", cell(closed, 1, R.id.tvTitle));

        // the director ends table 2 of the open room
        open.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuSetEnded));
        button(DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("ended", read("table/" + t + "/20/status"));
        assertEquals("Ended", cell(list(open), 1, R.id.tvTitle));
    }

    @Test
    public void undertricksStayWithinTheContract() {
        Activity input = open(TeamInputContractActivity.class, new Intent().putExtra("BOARD", "1"));
        // 1NT by NS needs seven tricks, so down can go no further than 7, and the 8 key is
        // ignored.
        for (int id : new int[]{R.id.btnNS, R.id.btnC1, R.id.btnNT, R.id.btnMinus, R.id.btn8}) input.findViewById(id).performClick();
        assertEquals("0", text(input, R.id.tvScore));          // 8 down is impossible in 1NT: the digit is ignored
        input.findViewById(R.id.btn7).performClick();
        assertEquals("-350", text(input, R.id.tvScore));       // 7 down, not vulnerable
        input.findViewById(R.id.btnX).performClick();
        assertEquals("-1700", text(input, R.id.tvScore));      // 100 + 200 + 200 + 4 * 300
        input.findViewById(R.id.btnBack).performClick();       // clears the count, keeps X and "-"
        assertEquals("0", text(input, R.id.tvScore));          // was "100" on main
    }
}
