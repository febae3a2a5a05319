package com.zalriza.slot_machine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalriza.slotto.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The device's part in the tests: starts the game from its launcher intent, runs the main looper,
 * plays the spin music and reads what the screen shows.
 */
final class Device {

    private Device() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<SlotActivity> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + R.raw.spin),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<SlotActivity> controller = Robolectric.buildActivity(SlotActivity.class, launch).setup();
        idle();
        return controller;
    }

    static SlotActivity start() {
        return launch().get();
    }

    /** Starts the game on a saved balance. */
    static SlotActivity start(float sum) {
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putFloat("sum", sum).commit();
        return start();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for that much of the device's time. */
    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, background threads included, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    static String text(SlotActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(SlotActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Chooses an item of the options menu. */
    static void chooseMenuItem(SlotActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    static Bitmap picture(View view) {
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }
}
