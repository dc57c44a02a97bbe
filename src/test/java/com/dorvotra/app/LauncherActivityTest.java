/*
 * Exercises LauncherActivity: the fingerprint lock shown when a session exists and strong
 * biometrics are available, which links stay in the WebView, back handed first to the page, which
 * page requests reach the microphone, the file chooser round trip and the notification permission
 * asked at start. content returns the first child of the content frame, either the lock layout or
 * the WebView. AppTest reuses these helpers.
 */
package com.dorvotra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    private static LauncherActivity launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity activity) {
        return (WebView) content(activity);
    }

    /**
     * Stores a jwt and makes biometrics available. strong picks BIOMETRIC_STRONG, otherwise
     * BIOMETRIC_WEAK, which the activity does not accept for the lock.
     */
    private static void sessionAndBiometrics(boolean strong) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("arbitraje_prefs", Context.MODE_PRIVATE).edit().putString("jwt", "jwt-1").apply();
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(strong ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                : BiometricManager.Authenticators.BIOMETRIC_WEAK);
    }

    @Test
    public void fingerprintLockGuardsStoredSession() {
        sessionAndBiometrics(true);
        LauncherActivity activity = launch();
        // The lock's children are read by index as title, prompt, retry button and manual-login
        // button, so reordering the layout breaks these checks.
        ViewGroup lock = (ViewGroup) content(activity);
        assertEquals("Control de Arbitraje", ((TextView) lock.getChildAt(0)).getText().toString());
        assertEquals("Verificá tu huella para entrar", ((TextView) lock.getChildAt(1)).getText().toString());
        assertEquals("Reintentar huella", ((Button) lock.getChildAt(2)).getText().toString());
        Button manual = (Button) lock.getChildAt(3);
        assertEquals("Usar usuario y contraseña", manual.getText().toString());
        assertEquals("Control de Arbitraje", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());

        // Success is delivered through the main looper, which must be idled before the WebView
        // replaces the lock.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://panel.example/index.html", shadowOf(webView(activity)).getLastLoadedUrl());

        // A fresh activity: the manual button loads the start URL with the #forzar-login fragment.
        // That activity's WebView is reached through the button's context.
        manual = (Button) ((ViewGroup) content(launch())).getChildAt(3);
        manual.performClick();
        assertEquals("https://panel.example/index.html#forzar-login",
                shadowOf(webView((Activity) manual.getContext())).getLastLoadedUrl());

        // When the launch intent already carries a fragment, the manual button keeps it instead of
        // adding #forzar-login.
        Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/index.html#chat"));
        LauncherActivity withFragment = Robolectric.buildActivity(LauncherActivity.class, chat).setup().get();
        ((ViewGroup) content(withFragment)).getChildAt(3).performClick();
        assertEquals("https://panel.example/index.html#chat", shadowOf(webView(withFragment)).getLastLoadedUrl());
    }

    @Test
    public void noLockWithoutStrongBiometrics() {
        sessionAndBiometrics(false);
        // Weak biometrics skip the lock, so the WebView is shown directly.
        assertTrue(content(launch()) instanceof WebView);
    }

    /**
     * A main-frame GET with a user gesture; only the URL varies between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void linksOnOwnHostsStayOthersAndApksLeave() {
        LauncherActivity activity = launch();
        WebView view = webView(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Consumes that intent so the navigation checks below see only their own starts.
        shadow.getNextStartedActivity(); // the notification permission dialog
        // panel.example and portal.example stay in the WebView: the client returns false and
        // nothing is started.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://panel.example/a")));
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://portal.example/b")));
        assertNull(shadow.getNextStartedActivity());

        // Other hosts go to an ACTION_VIEW intent, and the client returns true so the WebView does
        // not load them.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://bank.example/x")));
        Intent out = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://bank.example/x", out.getDataString());

        // An .apk path leaves the WebView even on the app's own host.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://panel.example/app.apk")));
        assertEquals("https://panel.example/app.apk", shadow.getNextStartedActivity().getDataString());

        // With activity checking on, an intent nothing can handle is not started. The call still
        // returns true, so the WebView does not load the link either.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request("https://bank.example/y")));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void backAsksPageThenHistoryThenFinishes() {
        LauncherActivity activity = launch();
        WebView view = webView(activity);
        activity.onBackPressed();
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("manejarBotonAtrasNativo"));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(view).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(view).setCanGoBack(false);
        activity.onBackPressed();
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    /** A page's permission request that records the answer. */
    private static class PageRequest extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return resources; }
        public void grant(String[] r) { granted = r; }
        public void deny() { denied = true; }
    }

    /**
     * Hands the request to the WebChromeClient the activity installed and returns it, so the
     * recorded answer can be read.
     */
    private static PageRequest ask(LauncherActivity activity, String origin, String... resources) {
        PageRequest r = new PageRequest(origin, resources);
        shadowOf(webView(activity)).getWebChromeClient().onPermissionRequest(r);
        return r;
    }

    /**
     * An audio-only request from panel.example or portal.example asks Android for RECORD_AUDIO
     * with request code 2 and answers the page when the result arrives. A grant passes exactly
     * RESOURCE_AUDIO_CAPTURE. Other origins, or any extra resource such as video, are denied
     * without asking. Once RECORD_AUDIO is held, the grant is immediate.
     */
    @Test
    public void microphoneOnlyForTrustedOriginsAndAudioOnly() {
        // Answered notification permission: one permission dialog at a time.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LauncherActivity activity = launch();
        PageRequest r = ask(activity, "https://panel.example/", AUDIO);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{AUDIO}, r.granted);

        r = ask(activity, "https://portal.example/", AUDIO);
        // Empty result arrays, which Android sends when the request is interrupted, count as a
        // denial.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(r.denied);

        assertTrue(ask(activity, "https://evil.example/", AUDIO).denied);
        assertTrue(ask(activity, "https://panel.example/", AUDIO, PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertArrayEquals(new String[]{AUDIO}, ask(activity, "https://panel.example/", AUDIO).granted);
    }

    @Test
    public void fileChooserSendsPickedUriOrNull() {
        LauncherActivity activity = launch();
        WebView view = webView(activity);
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*", "application/pdf"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
        Uri picked = Uri.parse("content://docs/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, params);
        assertNull(answers.get(1));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void notificationPermissionAskedAtStart() {
        // Notifications use request code 1 and the microphone uses 2, which keeps the two results
        // apart.
        ShadowActivity.PermissionsRequest asked = shadowOf(launch()).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
    }
}
