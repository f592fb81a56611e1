/*
 * Covers the app's jobs against the server: biometric enrolment after a page login, biometric
 * sign-in through the token endpoint, and the update check that downloads and installs a newer
 * build. Each test sets canned answers, starts MainActivity and answers the dialog or biometric
 * prompt through Robolectric's shadows. It then checks the requests sent, the preferences written
 * under "ah_firebase", the toasts and the WebView's last URL.
 */
package com.evvimex.hispalotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.AndroidKeyStore;

public class ServerJobsTest extends AppTestBase {
    private SharedPreferences pref;

    @Before
    public void setUpKeyStore() {
        // Stubs the Android key store so myBiometrics can encrypt and decrypt under the JVM.
        AndroidKeyStore.install();
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
    }

    /**
     * Presses a button on the newest dialog, then lets the looper run what the press started.
     */
    private void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void enrolmentRegistersDeviceAndKeepsTokenEncrypted() throws Exception {
        answer("/register", "");
        start(new Intent());
        // Drops the request sent at start, so the registration becomes requests.get(0).
        requests.clear();

        bridge.justLoggedIn("42,tok");
        idle();
        click(DialogInterface.BUTTON_POSITIVE);

        String body = requests.get(0);
        // The device id is A_v2_ plus 59 hex digits. It is sent together with the user id and
        // OAuth token given to justLoggedIn.
        assertTrue(body, body.matches("/register deviceType=0&deviceId=A_v2_[0-9a-f]{59}&userId=42&oauth_token=tok"));
        String deviceId = body.substring(body.indexOf("deviceId=") + 9, body.indexOf("&userId"));
        // Status 1 means enrolled. The id is kept only in encrypted form under biometricHash, and
        // decrypting it must give back what the server got.
        assertEquals(1, pref.getInt("biometricStatus", -1));
        assertEquals("42", pref.getString("user", null));
        assertEquals(deviceId, new myBiometrics().decrypt(pref.getString("biometricHash", null)));
        assertEquals(1, bridge.getFingerprintStatus());

        // Resetting the status lets a second login ask again; declining stores status 2.
        bridge.setFingerprintStatus(0);
        bridge.justLoggedIn("42,tok");
        idle();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, pref.getInt("biometricStatus", -1));
    }

    @Test
    public void noBiometricsOnDeviceAnswersThree() throws Exception {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With no usable sensor, the bridge reports 3 and a login raises no enrolment dialog.
        biometrics.setCanAuthenticate(false);
        start(new Intent());

        assertEquals(3, bridge.getFingerprintStatus());
        bridge.justLoggedIn("42,tok");
        idle();
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    private void enrol() throws Exception {
        // Set back to its fresh-start value, since some tests call enrol twice.
        Config.biometricStatus = -1;
        // Writes the enrolled state directly, with device-1 as the encrypted id; the login button
        // then brings up the biometric prompt.
        pref.edit().putInt("biometricStatus", 1).putString("user", "42")
                .putString("biometricHash", new myBiometrics().encrypt("device-1")).commit();
        start(new Intent());
        activity.findViewById(R.id.loginBt).performClick();
        idle();
    }

    @Test
    public void biometricLoginOpensReturnedPageWithToken() throws Exception {
        answer("/token", "{\"status\":\"ok\",\"oauth_token\":\"T9\",\"url\":\"https://www.lotteryshop.example/welcome/\"}");
        enrol();

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();

        // The last request trades the decrypted id and the stored user for a token.
        assertEquals("/token deviceType=0&token=device-1&user=42", requests.get(requests.size() - 1));
        // The returned URL is opened with the token appended as oauth_token.
        assertEquals("https://www.lotteryshop.example/welcome/?oauth_token=T9", lastUrl());
    }

    @Test
    public void biometricLoginRefusedOrCancelled() throws Exception {
        answer("/token", "{\"status\":\"error\"}");
        enrol();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(activity.getString(R.string.biometrics_failed), ShadowToast.getTextOfLatestToast());
        // A refused token resets the status to 0.
        assertEquals(0, pref.getInt("biometricStatus", -1));

        enrol();
        // Cancelling the prompt falls back to the login page.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle();
        assertEquals(Config.urlLogin, lastUrl());
    }

    @Test
    public void biometricLoginFailuresHideSplashAndTell() throws Exception {
        // No /token answer is set here, so the server's 404 is the failure.
        enrol();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.splashDiv).getVisibility());
        assertEquals(activity.getString(R.string.biometrics_failed), ShadowToast.getTextOfLatestToast());

        enrol();
        // A missing hash gives the second failure.
        pref.edit().remove("biometricHash").commit();
        ShadowToast.reset();
        // The job now runs on a real background thread that is joined at once. Its failure
        // therefore has to come back to the main thread before idle() shows the toast.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread background = new Thread(task);
            background.start();
            try {
                background.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(activity.getString(R.string.biometrics_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pref.getInt("biometricStatus", -1));
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // Version code 20, with a download URL on the local server, makes the app offer the
        // update.
        answer("/update", "{\"latestVersionCode\":20,\"url\":\"" + base + "/app.apk\"}");
        answer("/app.apk", "APK-BYTES");
        start(new Intent());

        click(DialogInterface.BUTTON_POSITIVE);

        // The APK is saved to the cache as update.apk and handed to the installer through the
        // app's FileProvider URI.
        File apk = new File(activity.getCacheDir(), "update.apk");
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath())));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.evvimex.hispalotoapp.fileprovider/cache/update.apk", install.getDataString());
    }

    @Test
    public void failedDownloadGivesPageBack() {
        answer("/update", "{\"latestVersionCode\":20,\"url\":\"" + base + "/missing.apk\"}");
        start(new Intent());

        // /missing.apk has no answer, so the download gets a 404.
        click(DialogInterface.BUTTON_POSITIVE);

        assertEquals(View.GONE, activity.findViewById(R.id.splashDiv).getVisibility());
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        // The app stays open, with the page shown again in place of the splash.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sameVersionAsksNothing() {
        answer("/update", "{\"latestVersionCode\":19,\"url\":\"" + base + "/app.apk\"}");
        start(new Intent());

        // The update check is the app's first request, and version code 19 raises no dialog.
        assertTrue(requests.get(0).startsWith("/update"));
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
