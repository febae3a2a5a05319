/*
 * Tests the slot screen: start state, stake buttons and the drawn pay lines, spin timing, payouts,
 * level awards, saving, the two menus, sound and the tracker's events. Native graphics mode lets
 * the tests read real pixels, which lineColor uses to sample the line overlay at points given in
 * fractions of its size. spin presses Spin and runs enough device time for the reels to stop, and
 * pay recomputes a line's win independently from FACTORS, so the expected wins come from the same
 * counting rule the tests check. Tests start from the Device helpers, so each reads the saved
 * settings that earlier steps wrote.
 */
package com.zalriza.slot_machine;

import static com.zalriza.slot_machine.Device.chooseMenuItem;
import static com.zalriza.slot_machine.Device.click;
import static com.zalriza.slot_machine.Device.clickInDialog;
import static com.zalriza.slot_machine.Device.dialog;
import static com.zalriza.slot_machine.Device.picture;
import static com.zalriza.slot_machine.Device.run;
import static com.zalriza.slot_machine.Device.start;
import static com.zalriza.slot_machine.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalriza.slot_machine.view.Roller;
import com.zalriza.slotto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlotActivityTest {

    /**
     * The eight symbol pictures a reel may show at start.
     */
    private static final int[] PICTURES = {R.drawable.pic_a1, R.drawable.pic_a2, R.drawable.pic_a3, R.drawable.pic_a4,
            R.drawable.pic_cherry, R.drawable.pic_gold, R.drawable.pic_seven, R.drawable.pic_shoe};
    /**
     * Indexed by how many times one symbol appears on the five-symbol line and multiplied by the
     * bet: two alike pay 0.5, three 1.25, four 2.5, five 10; index 0 is never reached because a
     * counted symbol appears at least once.
     */
    private static final float[] FACTORS = {0, 0, 0.5f, 1.25f, 2.5f, 10};
    /**
     * Longer than the roughly 10 s a spin takes left alone, so the reels are surely at rest
     * afterwards.
     */
    private static final int SPIN_MILLIS = 15000;

    /** The colour of the line overlay at a point given in fractions of its size. */
    private static int lineColor(SlotActivity activity, float x, float y) {
        ViewGroup content = activity.findViewById(R.id.content);
        // The overlay is the last child of the content view; a pixel value of 0 means no line is
        // drawn there.
        Bitmap lines = picture(content.getChildAt(content.getChildCount() - 1));
        return lines.getPixel((int) (x * lines.getWidth()), (int) (y * lines.getHeight()));
    }

    private static int color(SlotActivity activity, int id) {
        return activity.getResources().getColor(id);
    }

    private static Roller roller(SlotActivity activity, int i) {
        return activity.findViewById(new int[]{R.id.roller1, R.id.roller2, R.id.roller3, R.id.roller4, R.id.roller5}[i]);
    }

    private static ShadowSoundPool loadedSounds(SlotActivity activity) {
        // Reads the activity's private sounds object and its soundPool by field name, so those
        // names must stay as they are.
        SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "sounds"), "soundPool");
        ShadowSoundPool sounds = shadowOf(pool);
        // Marks bet_up as loaded before the clicks that play it.
        sounds.notifyResourceLoaded(R.raw.bet_up, true);
        return sounds;
    }

    private static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /** A whole spin of the bet shown, from the Spin toggle until the reels rest. */
    private static void spin(SlotActivity activity) {
        click(activity, R.id.btn_spin);
        run(SPIN_MILLIS);
    }

    /** Pays one line of symbols as calcWin's rules say: a symbol's count picks its factor. */
    private static float pay(int[] line, int bet) {
        float win = 0;
        List<Integer> seen = new ArrayList<>();
        for (int id : line) {
            // seen keeps a symbol from being counted more than once; for {a, a, b, c, d} at bet 1,
            // a counts 2 and pays 0.5, b, c and d count 1 and pay 0, total 0.5.
            if (!seen.contains(id)) {
                seen.add(id);
                int count = 0;
                for (int other : line) {
                    count += other == id ? 1 : 0;
                }
                win += bet * FACTORS[count];
            }
        }
        return win;
    }

    @Test
    public void startShowsAFreshGame() {
        SlotActivity activity = start();

        // A fresh game shows 20.00, a bet of 1 on one of nine lines, and no experience out of the
        // 15 points that level 2 needs.
        assertEquals("20.00", text(activity, R.id.txt_sum));
        assertEquals("1", text(activity, R.id.txt_bet));
        assertEquals("1/9", text(activity, R.id.txt_lines));
        assertEquals("45", text(activity, R.id.txt_max));
        assertEquals("0", text(activity, R.id.txt_exp));
        assertEquals(15, ((ProgressBar) activity.findViewById(R.id.progress_exp)).getMax());
        for (int i = 0; i < 5; i++) {
            for (int id : roller(activity, i).getCenteredResourceIds()) {
                assertTrue(contains(PICTURES, id));
            }
            // Every placeholder symbol covers the point a little above its centre.
            Bitmap reel = picture(roller(activity, i));
            assertTrue(Color.alpha(reel.getPixel(reel.getWidth() / 2, reel.getHeight() / 2 - 15)) > 0);
        }
        assertEquals(color(activity, R.color.line_1), lineColor(activity, 0.2f, 0.5f));
        assertEquals(0, lineColor(activity, 0.2f, 1 / 6f));
    }

    @Test
    public void stakeButtonsCycleAndDrawTheLines() {
        SlotActivity activity = start();
        ShadowSoundPool sounds = loadedSounds(activity);

        // Each press from one line to nine adds a line and plays bet_up, eight plays in all.
        for (int i = 2; i <= 9; i++) {
            click(activity, R.id.btn_lines);
            assertEquals(i + "/9", text(activity, R.id.txt_lines));
            if (i == 4) {
                assertEquals(color(activity, R.color.line_2), lineColor(activity, 0.2f, 1 / 6f));
                assertEquals(color(activity, R.color.line_3), lineColor(activity, 0.2f, 5 / 6f));
                assertEquals(color(activity, R.color.line_4), lineColor(activity, 0.2f, 1 / 3f));
            }
        }
        assertEquals(8, sounds.getResourcePlaybacks(R.raw.bet_up).size());
        click(activity, R.id.btn_lines);
        assertEquals("1/9", text(activity, R.id.txt_lines));
        assertTrue(sounds.wasResourcePlayed(R.raw.bet_down));
        assertEquals(0, lineColor(activity, 0.2f, 1 / 6f));

        // The bet cycles 1, 2, 5 and back to 1; that wrap plays the second bet_down.
        click(activity, R.id.btn_bet);
        assertEquals("2", text(activity, R.id.txt_bet));
        click(activity, R.id.btn_bet);
        assertEquals("5", text(activity, R.id.txt_bet));
        click(activity, R.id.btn_bet);
        assertEquals("1", text(activity, R.id.txt_bet));
        assertEquals(2, sounds.getResourcePlaybacks(R.raw.bet_down).size());

        // Max sets bet 5 and all nine lines.
        click(activity, R.id.btn_max);
        assertEquals("5", text(activity, R.id.txt_bet));
        assertEquals("9/9", text(activity, R.id.txt_lines));
        assertEquals(color(activity, R.color.line_9), lineColor(activity, 0.8f, 1 / 6f));
    }

    @Test
    public void spinPaysTheLineTheReelsStopOnAndTheLevelAward() {
        // One point short of level 2, which any spin gives.
        Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("exp_cur", 14).putFloat("sum", 100).commit();
        ActivityController<SlotActivity> controller = Device.launch();
        SlotActivity activity = controller.get();
        ToggleButton spin = activity.findViewById(R.id.btn_spin);

        click(activity, R.id.btn_spin);
        // The bet of 1 is taken as soon as Spin is pressed.
        assertEquals("99.00", text(activity, R.id.txt_sum));
        assertTrue(spin.isChecked());
        run(SPIN_MILLIS);

        int[] line = new int[5];
        for (int i = 0; i < 5; i++) {
            line[i] = roller(activity, i).getCenteredResourceIds()[1];
        }
        float win = pay(line, 1);
        // The balance gains the line's win plus the level award of 20.
        assertEquals(String.format("%.2f", 99 + win + 20), text(activity, R.id.txt_sum));
        assertEquals(String.format("Win: %.2f", win), text(activity, R.id.txt_win));
        // Experience then reads 3 after a winning spin and 1 after a losing one.
        assertEquals(win > 0 ? "3" : "1", text(activity, R.id.txt_exp));
        // The preview of line 1 went at the start; it is drawn again only as a winning line.
        assertEquals(win > 0 ? color(activity, R.color.line_1) : 0, lineColor(activity, 0.2f, 0.5f));
        assertEquals(activity.getString(R.string.new_level, 2, 20), ((TextView) dialog().findViewById(R.id.txt_level_message)).getText().toString());
        assertFalse(spin.isChecked());
        assertTrue(spin.isEnabled());

        // Turning the device recreates the level dialog, which keeps its level and award.
        controller.recreate();
        Device.idle();
        assertEquals(activity.getString(R.string.new_level, 2, 20), ((TextView) dialog().findViewById(R.id.txt_level_message)).getText().toString());
    }

    @Test
    public void calcWinCountsEachSymbolOnThePlayedLine() {
        SlotActivity activity = start();
        // One press makes the bet 2, so each expected win is twice the factor sum; a full spin
        // first leaves the game at rest before onSpinEnd is called directly.
        click(activity, R.id.btn_bet);
        spin(activity);
        int a = R.drawable.pic_seven, b = R.drawable.pic_cherry, c = R.drawable.pic_gold, d = R.drawable.pic_a1;
        int other = R.drawable.pic_shoe;

        // The six lines show counts of two, two pairs, five, three, four and all different, paying
        // 1.00, 2.00, 20.00, 2.50, 5.00 and 0.00 at bet 2.
        int[][] lines = {{a, a, b, c, d}, {a, b, a, b, c}, {a, a, a, a, a}, {b, a, c, a, a}, {a, a, b, a, a}, {a, b, c, d, other}};
        String[] wins = {"1.00", "2.00", "20.00", "2.50", "5.00", "0.00"};
        for (int i = 0; i < lines.length; i++) {
            int[][] ids = new int[5][];
            for (int j = 0; j < 5; j++) {
                // The rows above and below hold five alike, but only the played line 1 pays.
                ids[j] = new int[]{other, lines[i][j], other};
            }
            activity.onSpinEnd(ids);
            assertEquals("Win: " + wins[i], text(activity, R.id.txt_win));
        }
        assertEquals(0, lineColor(activity, 0.2f, 1 / 6f));
    }

    @Test
    public void tooSmallBalanceOpensTheInsufficientDialog() {
        // A balance of 3 against the Max stake is refused: nothing is taken, Spin stays unchecked
        // and the insufficient dialog opens.
        SlotActivity activity = start(3);
        click(activity, R.id.btn_max);
        click(activity, R.id.btn_spin);

        assertEquals("3.00", text(activity, R.id.txt_sum));
        assertFalse(((ToggleButton) activity.findViewById(R.id.btn_spin)).isChecked());
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.btn_insufficient_buy));
        clickInDialog(R.id.btn_insufficient_close);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void spinStopsEarlyWhenPressedAgainAtFullSpeed() {
        SlotActivity activity = start();
        ToggleButton spin = activity.findViewById(R.id.btn_spin);
        click(activity, R.id.btn_spin);
        // Spin is disabled while the reels speed up and is enabled again within 1.5 s.
        assertFalse(spin.isEnabled());

        run(1500);
        assertTrue(spin.isEnabled());
        click(activity, R.id.btn_spin);
        // A second press at full speed disables it until the reels stop, which happens well inside
        // 6 s.
        assertFalse(spin.isEnabled());
        // Left alone, the reels would turn for some 10 s of the device's time.
        run(6000);
        assertTrue(spin.isEnabled());
        assertFalse(spin.isChecked());
        assertTrue(text(activity, R.id.txt_win).startsWith("Win: "));
    }

    @Test
    public void progressIsSavedWhenTheScreenPausesAndBackOnTheNextStart() {
        ActivityController<SlotActivity> first = Device.launch();
        spin(first.get());
        String sum = text(first.get(), R.id.txt_sum);
        String exp = text(first.get(), R.id.txt_exp);
        // The whole shutdown is run so progress is saved at pause before the next start reads it.
        first.pause().stop().destroy();

        SlotActivity next = start();
        assertEquals(sum, text(next, R.id.txt_sum));
        assertEquals(exp, text(next, R.id.txt_exp));
    }

    @Test
    public void bothMenusShareThroughTheChooser() {
        SlotActivity activity = start();
        // Options item 1 shares through a chooser wrapping a plain-text send; the dialog's share
        // button does the same and closes the dialog.
        chooseMenuItem(activity, 1);
        assertShared(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.btn_menu);
        clickInDialog(R.id.btn_menu_share);
        assertShared(shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog().isShowing());
    }

    private static void assertShared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Device.app().getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundSwitchIsSavedNamedInBothMenusAndStopsTheSpinMusic() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every media player made, so players.get(0) is the spin music started by Spin.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SlotActivity activity = start();
        click(activity, R.id.btn_spin);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Options item 3 mutes: the music player ends and both menus switch their titles to
        // enable_sounds.
        chooseMenuItem(activity, 3);
        assertTrue(activity.isSilent());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(activity.getString(R.string.enable_sounds), optionsMenu(activity).findItem(3).getTitle());
        click(activity, R.id.btn_menu);
        assertEquals(activity.getString(R.string.enable_sounds), buttonText(R.id.btn_menu_mute));

        SlotActivity next = start();
        // Silence is saved and holds on the next start; the dialog's mute button then turns sound
        // back on and closes the dialog.
        assertTrue(next.isSilent());
        click(next, R.id.btn_menu);
        clickInDialog(R.id.btn_menu_mute);
        assertFalse(next.isSilent());
        assertFalse(dialog().isShowing());
    }

    /** The options menu as the window asks the activity for it. */
    private static Menu optionsMenu(SlotActivity activity) {
        Menu menu = new RoboMenu(activity);
        // Built fresh each call, so titles show the activity's current state.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static String buttonText(int id) {
        return ((Button) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void menuButtonAndMenuKeyOpenTheGameMenu() {
        SlotActivity activity = start();
        click(activity, R.id.btn_menu);
        assertEquals(activity.getString(R.string.ask_for_help), buttonText(R.id.btn_menu_ask));
        assertEquals(activity.getString(R.string.disable_sounds), buttonText(R.id.btn_menu_mute));
        clickInDialog(R.id.btn_menu_close);
        assertFalse(dialog().isShowing());

        // The menu key opens the same game dialog as the menu button.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Device.idle();
        assertTrue(dialog().isShowing());
        assertNotNull(dialog().findViewById(R.id.btn_menu_share));

        Menu menu = optionsMenu(activity);
        // Four items with ids 0 to 3 in the order the other tests use: ask for help, share, buy
        // coins, sound.
        assertEquals(4, menu.size());
        int[] titles = {R.string.ask_for_help, R.string.share, R.string.buy_coins, R.string.disable_sounds};
        for (int i = 0; i < 4; i++) {
            assertEquals(activity.getString(titles[i]), menu.findItem(i).getTitle());
        }
    }

    @Test
    public void everyPressAndIntentSendsItsEventThroughTheTracker() {
        SlotActivity activity = start();
        // The menu dialog opened by the last press is the one whose share button is clicked next.
        for (int id : new int[]{R.id.btn_lines, R.id.btn_bet, R.id.btn_max, R.id.btn_spin, R.id.btn_add, R.id.btn_menu}) {
            click(activity, id);
        }
        clickInDialog(R.id.btn_menu_share);

        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // Every hit logged under GAv4 must carry this tracking id.
            assertTrue(item.msg.contains("&tid=UA-00000000-0"));
            hits.append(item.msg).append('\n');
        }
        for (String label : new String[]{"Lines", "Bet", "Max bet", "Purchase", "Menu", "Share"}) {
            // Each button press is one event hit labelled by its button.
            assertTrue(label, hits.toString().contains("&ea=Button pressed, &ec=UI Action, &el=" + label + ", &t=event"));
        }
        // The Spin event carries a value of 1 here, while sharing is logged as an intent action
        // rather than a press.
        assertTrue(hits.toString().contains("&el=Spin, &ev=1"));
        assertTrue(hits.toString().contains("&ea=Intent performed, &ec=UI Action, &el=Android sharing"));
    }
}
