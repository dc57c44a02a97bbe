/*
 * Checks the launcher's start URL and intent handling, the JavaScript bridge's session and
 * test-sound calls, and that the Application subclass and DelegationService come up. start and
 * loadedUrl are package-level helpers that other tests reuse, for example to follow a
 * notification's tap intent into the launcher.
 */
package com.dorvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.browser.trusted.TrustedWebActivityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Builds LauncherActivity through setup with the given intent (null for a plain launch). It
     * returns the first child of the content frame cast to WebView, which fails if the lock screen
     * is showing instead.
     */
    static WebView start(Intent intent) {
        return LauncherActivityTest.webView(Robolectric.buildActivity(LauncherActivity.class, intent).setup().get());
    }

    static String loadedUrl(Intent intent) {
        return shadowOf(start(intent)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsStartUrlOrOwnIntentUrlWithBridge() {
        WebView webView = start(null);
        assertEquals("https://panel.example/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") instanceof AndroidBridge);
        // A VIEW intent on the app's own host is loaded with its fragment. One for another host
        // falls back to the start URL.
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/index.html#chat"));
        assertEquals("https://panel.example/index.html#chat", loadedUrl(chat));
        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x"));
        assertEquals("https://panel.example/index.html", loadedUrl(other));
    }

    @Test
    public void bridgeStoresSessionAndTestsBankSound() throws Exception {
        // Uses the object registered under the name AndroidBridge, the same instance the page
        // would call.
        AndroidBridge bridge = (AndroidBridge) shadowOf(start(null)).getJavascriptInterface("AndroidBridge");
        Context app = RuntimeEnvironment.getApplication();
        bridge.setJwt("jwt-1");
        assertEquals("jwt-1", FcmTokenSync.getJwt(app));
        // An empty string removes the stored key, so getJwt returns null rather than an empty
        // string.
        bridge.setJwt("");
        assertNull(FcmTokenSync.getJwt(app));

        // testBankSound posts from a thread of its own, so the notification is waited for rather
        // than read at once.
        bridge.testBankSound("BNC", "Banco Nacional");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Wait.until(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // A test alert with no downloaded sound lands on the bank's _sistema channel.
        // PushMessagingServiceTest sees _archivo once a file was fetched.
        assertEquals("banco_BNC_sistema", n.getChannelId());
        assertEquals("\uD83D\uDD14 Prueba — Banco Nacional", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void applicationAndDelegationServiceStart() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        Intent bind = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE);
        // The service is built with the trusted web activity bind action and must hand back a
        // non-null binder for it.
        DelegationService service = Robolectric.buildService(DelegationService.class, bind).create().get();
        assertNotNull(service.onBind(bind));
    }
}
