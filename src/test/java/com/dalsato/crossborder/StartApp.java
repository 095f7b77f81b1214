/*
 * Drives the app from the splash screen to the home screen against a local ApiServer. Each 50 ms
 * pass moves the main looper forward and sleeps the same real time, so answers from background
 * HTTP threads can arrive. It prints each new dialog and builds the next activity when the current
 * one finishes. It stops at the home screen, when a finishing activity starts nothing, or after 30
 * seconds.
 */
package com.dalsato.crossborder;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalsato.crossborder.activities.EzyProcureHomeActivity;
import com.dalsato.crossborder.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.ApiServer;

/**
 * The app's start, run by name outside the suite (see README): Robolectric stands for the phone
 * with Play services present, ApiServer for the backend. The main looper runs in real time; an
 * activity that finishes is destroyed and the one it started is opened, and what a user would see
 * is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // A null release means the server answers release-trackers/latest with 404 and an empty
        // body.
        ApiServer backend = new ApiServer(null);
        // Set before the splash is built, so the app's first calls already go to this server's
        // port.
        System.setProperty("crossborder.baseUrl", backend.url());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog seen = null;
        // Real-time limit; when it runs out, the loop ends and whatever screen is current is
        // printed.
        long end = System.currentTimeMillis() + 30_000;
        while (!(screen.get() instanceof EzyProcureHomeActivity) && System.currentTimeMillis() < end) {
            // idleFor runs the tasks due in the next 50 ms of looper time; the sleep gives the
            // HTTP threads the same 50 ms of real time to post their answers.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Comparing with seen prints each dialog once, although getLatestDialog keeps
            // returning it on every pass.
            if (dialog != null && dialog != seen && dialog.isShowing()) {
                seen = dialog;
                System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
            if (screen.get().isFinishing()) {
                // Read before destroy, while the shadow still holds the intent the finishing
                // activity started.
                Intent next = shadowOf(screen.get()).getNextStartedActivity();
                screen.pause().stop().destroy();
                if (next == null) {
                    System.out.println("the app closed");
                    return;
                }
                // Passing next keeps its extras, so the KEY_PUSH_ID printed below is the one the
                // splash sent; 0 means the extra is missing.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            }
        }
        System.out.println("screen: " + screen.get().getClass().getSimpleName()
                + ", KEY_PUSH_ID: " + screen.get().getIntent().getIntExtra("KEY_PUSH_ID", 0));
        backend.stop();
    }
}
