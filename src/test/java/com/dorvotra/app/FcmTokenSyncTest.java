/*
 * Checks that FcmTokenSync sends the stored FCM token through PUT /api/push/fcm-token once per
 * session token. After a success it records that jwt under fcm_token_registrado_con_jwt, and it
 * tries again whenever the current jwt differs. Sends happen off the calling thread, so the marker
 * and the log are waited for.
 */
package com.dorvotra.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import backend.ApiStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmTokenSyncTest extends WithStandIn {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("arbitraje_prefs", Context.MODE_PRIVATE);
    private String marker() {
        return prefs.getString("fcm_token_registrado_con_jwt", null);
    }

    @Test
    public void tokenSentOncePerJwtAndRetriedAfterFailure() throws Exception {
        ApiStandIn.User ana = api.addUser("jwt-ana");
        prefs.edit().putString("jwt", "jwt-ana").commit();
        FcmTokenSync.saveFcmToken(app, "tok-1");
        Wait.until(() -> "jwt-ana".equals(marker()));
        assertEquals("tok-1", ana.fcmToken);

        // The jwt matches the marker, so no request is sent and the log still holds one entry.
        FcmTokenSync.registerFcmToken(app);
        assertEquals(1, api.log().size());

        // An unknown jwt gets 401. The marker stays on the old jwt, so a later call retries.
        prefs.edit().putString("jwt", "jwt-bob").commit();
        FcmTokenSync.registerFcmToken(app);
        Wait.until(() -> api.log().contains("PUT /api/push/fcm-token 401"));
        // Leaves time for any late marker write before asserting that none happened.
        Thread.sleep(300);
        assertEquals("jwt-ana", marker());

        ApiStandIn.User bob = api.addUser("jwt-bob");
        FcmTokenSync.registerFcmToken(app);
        Wait.until(() -> "jwt-bob".equals(marker()));
        assertEquals("tok-1", bob.fcmToken);
    }
}
