/*
 * Tests the Odnoklassniki sign-in, friend-invite and help-request flows through the Device
 * helpers. friends waits for the invite dialog's list to appear, names reads the rows it has laid
 * out, and records gathers everything logged under the "Odnoklassniki" tag so tests can check
 * which calls went out. From these tests, the first row is Anna Petrova with uid 101, and Gleb
 * Orlov has uid 104. One test holds the background tasks in a list to close the dialog at each
 * loading stage.
 */
package com.zalriza.slot_machine;

import static com.zalriza.slot_machine.Device.chooseMenuItem;
import static com.zalriza.slot_machine.Device.click;
import static com.zalriza.slot_machine.Device.clickInDialog;
import static com.zalriza.slot_machine.Device.dialog;
import static com.zalriza.slot_machine.Device.idle;
import static com.zalriza.slot_machine.Device.start;
import static com.zalriza.slot_machine.Device.text;
import static com.zalriza.slot_machine.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalriza.slot_machine.helper.HelpRequestSender;
import com.zalriza.slotto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OdnoklassnikiTest {

    private static ListView friends() throws Exception {
        // The list becomes visible only once loading ends, so this polls the looper and background
        // threads until it does.
        waitFor(() -> dialog().findViewById(R.id.list_ask_help).getVisibility() == View.VISIBLE);
        return dialog().findViewById(R.id.list_ask_help);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads laid-out child rows, so it returns only the rows the ListView has built.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_friend)).getText().toString());
        }
        return names;
    }

    private static String records() {
        StringBuilder records = new StringBuilder();
        // Joined into one string so tests can search it with contains.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Odnoklassniki")) {
            records.append(item.msg).append('\n');
        }
        return records.toString();
    }

    /** Runs the oldest held background tasks, each followed by the main looper. */
    private static void runTasks(List<Runnable> tasks, int count) {
        // Takes the oldest task first and idles after each, so that task's results reach the main
        // thread before the next one runs; count must not exceed the tasks held.
        for (int i = 0; i < count; i++) {
            tasks.remove(0).run();
            idle();
        }
    }

    @Test
    public void okButtonSignsInAndStaysHiddenAfterARestart() {
        SlotActivity activity = start();
        click(activity, R.id.btn_ok);

        assertEquals(activity.getString(R.string.ok_success_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_ok).getVisibility());
        // A second start also hides the button, so sign-in outlasts the activity.
        assertEquals(View.GONE, start().findViewById(R.id.btn_ok).getVisibility());
    }

    @Test
    public void askForHelpSignsInThenListsFriendsWithoutTheAppNotInvitedBefore() throws Exception {
        // Marks uid 104 as invited before the start, in the stored form of a uid followed by a
        // space.
        Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("invited_uids", "104 ").commit();
        SlotActivity activity = start();
        // The first choice of item 0 only signs in, shown by the hidden OK button; the second
        // opens the list.
        chooseMenuItem(activity, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_ok).getVisibility());

        chooseMenuItem(activity, 0);
        // Gleb Orlov, uid 104, is left out as already invited.
        assertEquals(List.of("Anna Petrova", "Vera Sokolova"), names(friends()));
    }

    @Test
    public void sendPaysForTheCheckedFriendsWhoAreNotOfferedAgain() throws Exception {
        SlotActivity activity = start();
        click(activity, R.id.btn_ok);
        click(activity, R.id.btn_menu);
        clickInDialog(R.id.btn_menu_ask);
        ListView list = friends();
        // Rows 0 and 2 check Anna Petrova (101) and Gleb Orlov (104).
        list.getChildAt(0).performClick();
        list.getChildAt(2).performClick();
        clickInDialog(R.id.btn_ask_send);

        waitFor(() -> !dialog().isShowing());
        // 20.00 at start plus the 40 the toast names for the two invited friends.
        assertEquals("60.00", text(activity, R.id.txt_sum));
        assertEquals(activity.getString(R.string.invite_won, 40), ShadowToast.getTextOfLatestToast());
        assertTrue(records().contains("inviteFriends [101, 104]"));
        chooseMenuItem(activity, 0);
        // Both invited friends are gone from the next list.
        assertEquals(List.of("Vera Sokolova"), names(friends()));
    }

    @Test
    public void sendWithNoneCheckedInvitesNobodyAndCloses() throws Exception {
        SlotActivity activity = start();
        click(activity, R.id.btn_ok);
        // Clears the sign-in toast, so assertNull below sees only what sending left.
        ShadowToast.reset();
        chooseMenuItem(activity, 0);
        // Waits for the list so that send acts on a loaded, empty selection.
        friends();
        clickInDialog(R.id.btn_ask_send);

        waitFor(() -> !dialog().isShowing());
        assertEquals("20.00", text(activity, R.id.txt_sum));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(records().contains("inviteFriends"));
    }

    @Test
    public void closingTheFriendsDialogWhileItLoadsOrSendsCrashesNothing() throws Exception {
        // The background tasks wait here until the test runs them.
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTasks go into the list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        SlotActivity activity = start();
        click(activity, R.id.btn_ok);

        // Closed before friends.get, before users.getInfo and before the invites went.
        chooseMenuItem(activity, 0);
        clickInDialog(R.id.btn_ask_close);
        // The first task finishes after its dialog closed.
        runTasks(tasks, 1);

        chooseMenuItem(activity, 0);
        // The first task loads; the dialog then closes before the second runs.
        runTasks(tasks, 1);
        clickInDialog(R.id.btn_ask_close);
        runTasks(tasks, 1);

        chooseMenuItem(activity, 0);
        // Two tasks load the list; the invite task is left waiting while the dialog closes.
        runTasks(tasks, 2);
        friends().getChildAt(0).performClick();
        clickInDialog(R.id.btn_ask_send);
        clickInDialog(R.id.btn_ask_close);
        runTasks(tasks, 1);
        // Nothing else was queued by the late tasks, no invite was logged and the balance stayed
        // at 20.00.
        assertTrue(tasks.isEmpty());
        assertFalse(records().contains("inviteFriends"));
        assertEquals("20.00", text(activity, R.id.txt_sum));
    }

    @Test
    public void insufficientDialogAsksWhileSignedOutAndTheListLoadsAfterTheRefresh() throws Exception {
        // A zero balance makes Spin open the insufficient dialog, whose ask button is pressed
        // while signed out.
        SlotActivity activity = start(0);
        click(activity, R.id.btn_spin);
        clickInDialog(R.id.btn_insufficient_ask);

        // All three friends appear once sign-in has refreshed, with no earlier invites stored.
        assertEquals(List.of("Anna Petrova", "Vera Sokolova", "Gleb Orlov"), names(friends()));
        assertTrue(activity.isOkAuthorized());
    }

    @Test
    public void helpRequestSenderSendsTheMassNotification() throws Exception {
        SlotActivity activity = start();
        click(activity, R.id.btn_ok);
        // Run directly on the signed-in activity's Odnoklassniki object; the result is waited for
        // because the sender logs from a background task.
        new HelpRequestSender(activity.getOdnoklassniki()).execute();

        waitFor(() -> records().contains("notification.sendMass"));
    }
}
