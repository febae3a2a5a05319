/*
 * Tests the coin purchase dialog and the store round trip. offers waits for the dialog's content
 * and returns the container with one child per offer, and buy presses an offer's button, then
 * plays the host by building PurchaseActivity from the intent the game started and handing its
 * result back. BillingService.setPaid decides whether that store screen reports a payment; it is
 * static, so unpaid resets it after every test. Balances start at 20.00 unless start is given
 * another sum.
 */
package com.zalriza.slot_machine;

import static com.zalriza.slot_machine.Device.chooseMenuItem;
import static com.zalriza.slot_machine.Device.click;
import static com.zalriza.slot_machine.Device.clickInDialog;
import static com.zalriza.slot_machine.Device.dialog;
import static com.zalriza.slot_machine.Device.start;
import static com.zalriza.slot_machine.Device.text;
import static com.zalriza.slot_machine.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;
import com.zalriza.slotto.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @After
    public void unpaid() {
        // Without this, a paid test would make later tests in the run pay too.
        BillingService.setPaid(false);
    }

    private static LinearLayout offers() throws Exception {
        // Polls until the content is visible, then returns the container holding the offer rows.
        waitFor(() -> dialog().findViewById(R.id.purchase_content).getVisibility() == View.VISIBLE);
        return dialog().findViewById(R.id.purchase_lines_container);
    }

    private static String offerText(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** Buys an offer from the "+" button; the host hands the store screen's result back. */
    private static void buy(SlotActivity activity, int offer) throws Exception {
        click(activity, R.id.btn_add);
        offers().getChildAt(offer).findViewById(R.id.btn_purchase_buy).performClick();
        Device.idle();
        // The purchase dialog must be closed once an offer is chosen.
        assertFalse(dialog().isShowing());

        // The store screen's start is captured here rather than run by the framework.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Only create is run; the result code and intent are read from its shadow afterwards.
        Activity store = Robolectric.buildActivity(PurchaseActivity.class, started.intent).create().get();
        // Delivered as the answer to the start just captured, so the game receives it with that
        // start's request code.
        shadowOf(activity).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        Device.idle();
    }

    @Test
    public void everyWayInListsTheSixOffersOfTheCatalogue() throws Exception {
        SlotActivity activity = start(0);
        click(activity, R.id.btn_add);
        LinearLayout offers = offers();
        // The \A delimiter makes the whole resource one token, so next returns the full JSON text.
        JSONArray catalogue = new JSONArray(new Scanner(getClass().getResourceAsStream("/billing_catalogue.json")).useDelimiter("\\A").next());
        assertEquals(6, offers.getChildCount());
        for (int i = 0; i < 6; i++) {
            // Each description starts with the gold amount and has the percent, with a % sign, as
            // its third word.
            String[] words = catalogue.getJSONObject(i).getString("description").split(" ");
            int gold = Integer.parseInt(words[0]);
            int percent = Integer.parseInt(words[2].replace("%", ""));
            assertEquals(Integer.toString(gold), offerText(offers.getChildAt(i), R.id.txt_purchase_gold));
            assertEquals("+" + percent + "%", offerText(offers.getChildAt(i), R.id.txt_purchase_percent));
            // The total is gold plus the integer share of the bonus; for 25 gold at 10 % that is
            // 25 + 250 / 100 = 27.
            assertEquals(Integer.toString(gold + gold * percent / 100), offerText(offers.getChildAt(i), R.id.txt_purchase_sum));
        }
        clickInDialog(R.id.btn_purchase_close);

        // The same six offers must come from the menu dialog, options item 2 and the insufficient
        // dialog.
        click(activity, R.id.btn_menu);
        clickInDialog(R.id.btn_menu_buy);
        assertEquals(6, offers().getChildCount());
        clickInDialog(R.id.btn_purchase_close);

        chooseMenuItem(activity, 2);
        assertEquals(6, offers().getChildCount());
        clickInDialog(R.id.btn_purchase_close);

        // The zero balance makes Spin open the insufficient dialog, whose buy button opens the
        // offers.
        click(activity, R.id.btn_spin);
        clickInDialog(R.id.btn_insufficient_buy);
        assertEquals(6, offers().getChildCount());
    }

    @Test
    public void anUnpaidPurchaseCreditsNothing() throws Exception {
        SlotActivity activity = start();
        buy(activity, 3);

        // Without payment the balance stays at 20.00 and no toast is shown.
        assertEquals("20.00", text(activity, R.id.txt_sum));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPaidPurchaseIsConsumedCreditedSavedAndCanBeBoughtAgain() throws Exception {
        BillingService.setPaid(true);
        SlotActivity activity = start();
        buy(activity, 3);

        // The credit arrives after a background step, so the sum is polled; offer 3 adds 1150,
        // making 20 + 1150 = 1170.
        waitFor(() -> text(activity, R.id.txt_sum).equals("1170.00"));
        assertEquals(activity.getString(R.string.congratulations_buy, 1150), ShadowToast.getTextOfLatestToast());
        float saved = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getFloat("sum", 0);
        // The balance is in the settings file at once, with no pause needed to save it.
        assertEquals(1170f, saved, 0);

        buy(activity, 3);
        // A second purchase of the same offer is credited again: 1170 + 1150 = 2320.
        waitFor(() -> text(activity, R.id.txt_sum).equals("2320.00"));
    }
}
