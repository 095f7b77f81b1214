/*
 * Shows a splash screen that registers the device for push notifications and waits for the
 * resulting push id before opening EzyProcureHomeActivity. onCreate checks Play services in init;
 * when they are present, the Firebase token is fetched and saved, then posted to the server, whose
 * reply stores a push id under "PUSH_ID". After SPLASH_TIME_OUT, mStatusChecker polls the
 * preferences every mInterval until that id is non-zero, then passes it on and finishes. Token,
 * registration and poll retries all go through mHandler, and onDestroy clears every pending post.
 */
package com.dalsato.crossborder.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalsato.crossborder.R;
import com.dalsato.crossborder.interfaces.RestCallBack;
import com.dalsato.crossborder.model.PushIdResponse;
import com.dalsato.crossborder.rest.RestServiceFactory;
import com.dalsato.crossborder.rest.dto.requests.PushDataDTO;
import com.dalsato.crossborder.utils.AppPreferences;
import com.dalsato.crossborder.utils.NetworkUtils;

public class SplashActivity extends BaseActivity {

    /**
     * Request code passed to the Play services error dialog shown from init.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Delay in milliseconds before the first poll, giving the token fetch and registration a head
     * start.
     */
    private static int SPLASH_TIME_OUT = 3000;

    private AppPreferences appPreferences;

    private Handler mHandler;
    /**
     * Shared delay for rescheduled polls and for token and registration retries.
     */
    private int mInterval = 3000; // 3 seconds
    /**
     * Push id last read from preferences or received from the server; 0 means no registration yet.
     */
    private int pushId = 0;

    // Polls until a push id has been stored, rescheduling itself every interval while Play
    // services are available; without them, the dialogs' cancel and retry reschedule it.
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // A poll posted twice, by both dialogs, runs once.
            stopRepeatingTask();
            // Starts true so that if the availability check throws, the finally block still
            // reschedules the poll.
            boolean servicesAvailable = true;
            try {
                if(servicesAvailable = isGooglePlayServicesAvailable())
                    checkForPushId();
                else
                    showAlertOfNoInternet();
            } finally {
                if (servicesAvailable)
                    mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        // This instance holds both the device token and the push id that the poll reads back.
        appPreferences = new AppPreferences(this, getResources().getString(R.string.app_name));
        // Created without a Looper, so it binds to the main thread and every posted poll or retry
        // runs on the UI thread.
        mHandler = new Handler();

        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, so no poll or retry fires after the screen
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void init() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        // In both failure branches no poll is scheduled; the non-resolvable case closes the screen
        // once its message is dismissed.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.google_play_required)
                        .setOnDismissListener(di -> finish())
                        .show();
            }
        } else  {
            // The token request starts at once while the first poll waits SPLASH_TIME_OUT, e.g.
            // 3000 ms.
            retriveCurrentFirebaseId();
            mHandler.postDelayed(this::startRepeatingTask, SPLASH_TIME_OUT);
        }
    }

    private void retriveCurrentFirebaseId() {
        // The Play services task delivers this listener on the main thread, so it can touch
        // mHandler and preferences directly.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            // A failed token request is made again after mInterval while this screen is open.
            if (!task.isSuccessful()) {
                if (!isDestroyed())
                    mHandler.postDelayed(this::retriveCurrentFirebaseId, mInterval);
                return;
            }

            // Get new Instance ID token
            String token = task.getResult().getToken();

            // Saved before registration, so the token is kept even if the server call fails.
            appPreferences.saveData("KEY_DEVICE_TOKEN", token);
            sendRegistrationToServer(token);
        });
    }

    private void showAlertOfNoInternet() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.no_internet_msg)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Retry reschedules the poll, which checks Play services again before
                        // reading the push id.
                        mHandler.postDelayed(mStatusChecker, mInterval);
                    }
                })
                .show();
    }

    private boolean isGooglePlayServicesAvailable() {
        boolean isServicesAvailable = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            // Unlike init, this dialog has a cancel listener that restarts polling, so a cancelled
            // prompt does not end the loop.
            googleApiAvailability.getErrorDialog(this, status, 1,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mHandler.postDelayed(mStatusChecker, mInterval);
                        }
                    }
            ).show();
            isServicesAvailable = false;
        }
        return isServicesAvailable;
    }

    private void checkForPushId() {
        // A stored 0 is treated the same as no registration, and the poll keeps waiting.
        pushId = appPreferences.getInt("PUSH_ID");
        if (pushId != 0) {
            // Pending polls are dropped before leaving so the loop does not keep reading
            // preferences.
            stopRepeatingTask();
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_PUSH_ID", pushId);
            Intent intent = new Intent(SplashActivity.this, EzyProcureHomeActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            // Finishing removes the splash screen from the back stack.
            finish();
        } else {
            Log.i("***SplashActivity", "Not found checkForPushId");
        }
    }

    void startRepeatingTask() {
        // Runs the first poll synchronously; it then reschedules itself.
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // Removes only pending posts of mStatusChecker; token and registration retries stay
        // queued.
        mHandler.removeCallbacks(mStatusChecker);
    }

    private void sendRegistrationToServer(final String deviceToken) {
        // Checks connectivity first; without it a dialog asks the user to retry instead of
        // scheduling a call.
        if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            PushDataDTO pushDataDTO = new PushDataDTO(deviceToken, "android");
            RestServiceFactory.getInstance().registerToServer(
                    getApplicationContext(), pushDataDTO, new RestCallBack<PushIdResponse>() {
                        @Override
                        public void onSuccess(PushIdResponse pushIdResponse) {
                            // Retrofit gives a null body for non-success HTTP statuses, and then
                            // nothing is saved.
                            if(pushIdResponse != null) {
                                pushId = pushIdResponse.getPushId();
                                // This saved value is what checkForPushId polls for, so it ends
                                // the splash wait.
                                appPreferences.saveInt("PUSH_ID", pushId);
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            try {
                                // Failures are logged and the call is made again after mInterval
                                // while this screen is open.
                                Log.e(getLocalClassName(), e.getMessage(), e);
                            }catch (Exception ex){}
                            if (!isDestroyed())
                                mHandler.postDelayed(() -> sendRegistrationToServer(deviceToken), mInterval);
                        }
                    });
        } else {
            AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
            alertdialog.setMessage(R.string.no_internet_msg);
            alertdialog.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(dialog != null)
                        dialog.dismiss();
                    // Retries at once with the same token, with no mInterval delay.
                    sendRegistrationToServer(deviceToken);
                }
            });

            alertdialog.show();
        }

    }
}
