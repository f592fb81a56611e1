/*
 * Checks the push path. A new token from myFirebaseMessagingService lands in the preferences and
 * is sent with the user's id and OAuth token when the page reports a login. A data-only message
 * ends up as a toast.
 */
package com.evvimex.hispalotoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTestBase {
    @Test
    public void tokenKeptRegisteredAtLoginAndMessageShown() throws Exception {
        // Sets up the default Firebase app, which the messaging service needs before it can be
        // created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        start(new Intent());
        myFirebaseMessagingService service = Robolectric.setupService(myFirebaseMessagingService.class);

        service.onNewToken("push-token-1");
        idle();
        assertEquals("push-token-1", MainActivity.pref.getString("regId", null));

        requests.clear();
        bridge.justLoggedIn("42,tok");
        // The trailing space is the empty body; all ids travel in the query.
        assertTrue(requests.contains("/notif?deviceId=push-token-1&userId=42&oauth_token=tok "));

        service.onMessageReceived(new RemoteMessage.Builder("/topics/global").addData("message", "Draw results are out").build());
        idle();
        assertEquals("Draw results are out", ShadowToast.getTextOfLatestToast());
    }
}
