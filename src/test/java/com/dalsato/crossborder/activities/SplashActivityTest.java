/*
 * Checks SplashActivity's start under Robolectric: the Play services check through the shadow, the
 * network check with its retry dialog, registering with a local ApiServer, storing PUSH_ID and
 * KEY_DEVICE_TOKEN, and opening the home screen with KEY_PUSH_ID. Each test gets a fresh server
 * and a reset shadow status. Main-looper time is moved forward by hand, while HTTP answers arrive
 * on real threads, so the tests mix idleFor with real waiting through waitFor and sleep.
 */
package com.dalsato.crossborder.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dalsato.crossborder.R;
import com.dalsato.crossborder.ShadowGoogleApiAvailability;
import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference file the activity is checked through, opened under the app_name string; tests
     * seed it with commit and read PUSH_ID and KEY_DEVICE_TOKEN from it.
     */
    private final SharedPreferences preferences = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    private ApiServer backend;

    @Before
    public void startBackend() throws Exception {
        // Reset because status is static and two tests change it; without this, a failed Play
        // services check would carry over into later tests.
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS;
        backend = new ApiServer(null);
        System.setProperty("crossborder.baseUrl", backend.url());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Checks up to 100 times, 50 ms apart, which is about 5 s of real time; the final assert fails
     * the test if the condition is still false.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Assumes the dialog's message sits in android.R.id.message, as in the AlertDialog layouts
     * used here.
     */
    private static CharSequence message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void firstLaunchRegistersAndOpensHomeWithTheBackendsId() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Runs the start-up tasks that were posted, which starts the register call; its answer
        // comes back on another thread, hence the waitFor.
        shadowOf(getMainLooper()).idle();
        waitFor(() -> preferences.getInt("PUSH_ID", 0) != 0);
        // Only after PUSH_ID is stored does 3 s of looper time let the poll see it and open home.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(EzyProcureHomeActivity.class.getName(), home.getComponent().getClassName());
        // ApiServer gives the first token registered id 1, its index 0 plus one.
        assertEquals(1, home.getIntExtra("KEY_PUSH_ID", 0));
        assertEquals(backend.tokens.get(0), preferences.getString("KEY_DEVICE_TOKEN", null));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void laterLaunchOpensHomeWithTheStoredIdOnTheFirstPoll() {
        // With the server stopped, home must open from the stored id alone, so no network call is
        // needed on this path.
        backend.stop();
        // commit writes synchronously, so the value is in place before onCreate reads it.
        preferences.edit().putInt("PUSH_ID", 7).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent home = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(7, home.getIntExtra("KEY_PUSH_ID", 0));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void offlineLaunchShowsRetryWhichRegistersOnceOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same connected network can be restored before the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network makes NetworkUtils.isNetworkAvailable return false, which brings
        // up the no-internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_internet_msg), message(dialog));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The positive button is the retry; the network is back by then, so the retry registers
        // and gets id 1.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        waitFor(() -> preferences.getInt("PUSH_ID", 0) == 1);
        assertEquals(backend.tokens.get(0), preferences.getString("KEY_DEVICE_TOKEN", null));
    }

    @Test
    public void missingPlayServicesShowsGooglesDialogAndRegistersNothing() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(preferences.getString("KEY_DEVICE_TOKEN", null));
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void unresolvablePlayServicesShowsItsMessageAndClosesOnDismiss() {
        // A status set before setup is seen by the first check; the dialog is shown during setup,
        // which is why there is no idle before getLatestDialog.
        ShadowGoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING_PERMISSION;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.google_play_required), message(dialog));
        assertFalse(splash.get().isFinishing());

        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertTrue(splash.get().isFinishing());
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void registerErrorLeavesPushIdAtZeroAndTheSplashOpen() throws Exception {
        // The extra path segment turns requests into missing/notifications/create, which ApiServer
        // answers with 404.
        System.setProperty("crossborder.baseUrl", backend.url() + "missing/");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        waitFor(() -> backend.requestsHandled == 1);
        // Gives the error answer time to be posted to the main looper after the server has counted
        // the request.
        Thread.sleep(200);
        // Six seconds of looper time covers more than one poll period, and still no home screen
        // opens.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertEquals(0, preferences.getInt("PUSH_ID", 0));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertFalse(splash.get().isFinishing());
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void registerFailureIsTriedAgainUntilTheBackendAnswers() throws Exception {
        // The first register attempt fails against the stopped server. The new server gets another
        // port, so the property is set again before the retries run.
        backend.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        backend = new ApiServer(null);
        System.setProperty("crossborder.baseUrl", backend.url());
        waitFor(() -> {
            // Each check moves the looper forward 3 s so a retry can fire; there are up to 100
            // checks.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            return preferences.getInt("PUSH_ID", 0) == 1;
        });
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void leavingBeforeTheFirstPollOpensNothing() {
        preferences.edit().putInt("PUSH_ID", 7).commit();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Destroyed before the 3 s poll, so the stored id 7 must not open home from a dead
        // activity.
        splash.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void playServicesLostWhilePollingShowOneRoundOfDialogsPerRetry() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Changed after setup, so the start-up check passes and the failure only shows while
        // polling.
        ShadowGoogleApiAvailability.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Nine seconds of looper time after the change produce exactly two dialogs, one round.
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking the latest dialog's positive button and cancelling the first one must bring
        // exactly one more round of two, making four in all.
        ShadowDialog.getShownDialogs().get(0).cancel();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(4, ShadowDialog.getShownDialogs().size());
    }
}
