/*
 * Hosts the web panel in a WebView, optionally behind a fingerprint lock. onCreate registers the
 * file-chooser result handler, sets up edge-to-edge bars and orientation, and asks for
 * notification permission. It then either shows the lock screen, when there is a saved token and
 * strong biometrics, or loads the WebView at once; the lock screen reaches loadWebView through a
 * successful scan or the manual-login button. LauncherChromeClient shares the fileCallback,
 * pendingPermissionRequest and fileChooserLauncher fields, and results come back through the
 * chooser launcher and onRequestPermissionsResult. A back press goes first to the page, then to
 * WebView history, then to the default handling.
 */
package com.dorvotra.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.concurrent.Executor;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class LauncherActivity extends AppCompatActivity {
    /**
     * Null until loadWebView runs, which is why onBackPressed checks it; each call to loadWebView
     * replaces it with a fresh instance.
     */
    private WebView webView;
    /**
     * Set only by the manual-login button; buildStartUrl then appends the #forzar-login fragment
     * when the start URL has no fragment.
     */
    private boolean forceLogin = false;
    /**
     * Pending WebView file-chooser callback, set by LauncherChromeClient and answered then cleared
     * either by the fileChooserLauncher result handler or by the next chooser request.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * Microphone request from the page that waits on the runtime RECORD_AUDIO prompt (request code
     * 2); onRequestPermissionsResult grants or denies it and then clears it.
     */
    PermissionRequest pendingPermissionRequest;
    /**
     * Registered in onCreate because result launchers must be registered before the activity
     * starts; LauncherChromeClient is the one that launches it.
     */
    ActivityResultLauncher<Intent> fileChooserLauncher;

    // ===================== biometría =====================

    private boolean canUseBiometric() {
        // Only strong biometrics count; any other status, such as none enrolled or no hardware,
        // makes onCreate skip the lock and load the WebView directly.
        return BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void loadWebView() {
        // Called from onCreate, after a successful fingerprint and from the manual-login button,
        // so it builds a new WebView each time; setContentView then swaps out the lock screen.
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets the page start audio or video without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView as well as first-party ones.
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String host = uri.getHost();
                String path = uri.getPath();
                // Las descargas de APK se abren fuera del WebView.
                if (path != null && path.endsWith(".apk")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {
                    }
                    // Returning true tells the WebView the load is handled here; it is returned
                    // even when startActivity threw, so an APK link with no app to open it simply
                    // does nothing.
                    return true;
                }
                // Solo los hosts propios se cargan dentro; el resto va al navegador.
                if ("panel.example".equals(host) || "portal.example".equals(host)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                }
                // Any other host is handed to an external app; a failure there is ignored and the
                // in-app load is still cancelled.
                return true;
            }
        });

        webView.setWebChromeClient(new LauncherChromeClient(this));
        // Page scripts reach native code through window.AndroidBridge, an AndroidBridge built with
        // this activity.
        webView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");
        setContentView(webView);
        // The load starts only after the client, the chrome client and the bridge are attached, so
        // the first page already has them.
        webView.loadUrl(buildStartUrl());
    }

    /**
     * Builds the lock screen in code and opens the fingerprint prompt at once; the screen stays
     * until a scan succeeds or the user picks manual login.
     */
    private void showBiometricLockScreen() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.parseColor("#0B0D12"));
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        TextView titulo = new TextView(this);
        titulo.setText("Control de Arbitraje");
        titulo.setTextColor(Color.WHITE);
        titulo.setTextSize(20);
        titulo.setGravity(Gravity.CENTER);
        layout.addView(titulo);

        TextView sub = new TextView(this);
        sub.setText("Verificá tu huella para entrar");
        sub.setTextColor(Color.parseColor("#8A93A6"));
        sub.setTextSize(13);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 24, 0, 48);
        layout.addView(sub);

        Button btnHuella = new Button(this);
        btnHuella.setText("Reintentar huella");
        btnHuella.setOnClickListener(v -> authenticateBiometric());
        layout.addView(btnHuella);

        // Botón secundario para entrar con usuario y contraseña sin biometría.
        Button btnManual = new Button(this);
        btnManual.setText("Usar usuario y contraseña");
        btnManual.setOnClickListener(v -> {
            // Set before loadWebView so that buildStartUrl sees it and asks for the login form.
            forceLogin = true;
            loadWebView();
        });
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.topMargin = 16;
        btnManual.setLayoutParams(btnParams);
        layout.addView(btnManual);

        setContentView(layout);
        // The prompt opens as soon as the lock screen is shown; the retry button calls the same
        // method again.
        authenticateBiometric();
    }

    private void authenticateBiometric() {
        Executor executor = ContextCompat.getMainExecutor(this);
        // Callbacks run on the main thread, so loadWebView can touch views directly.
        BiometricPrompt prompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        loadWebView();
                    }

                    // Errors, including the cancel button, and failed scans do nothing, which
                    // leaves the lock screen up for a retry or the manual button.
                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {}

                    @Override
                    public void onAuthenticationFailed() {}
                });
        // A negative button text is required when there is no device-credential fallback; pressing
        // it reports an error, which is handled as above.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Control de Arbitraje")
                .setSubtitle("Verificá tu huella para entrar")
                .setNegativeButtonText("Cancelar")
                .build();
        prompt.authenticate(info);
    }

    // ===================== URL inicial ========================

    private String buildStartUrl() {
        Uri data = getIntent() != null ? getIntent().getData() : null;
        String base = (data != null && isOwnUrl(data))
                ? getIntent().getDataString()
                : getString(R.string.urlBase);
        // Guards against an empty data string or an empty resource.
        if (base == null || base.isEmpty()) base = getString(R.string.urlBase);
        // Example: a urlBase with no fragment becomes urlBase#forzar-login, while the widget link
        // already has #chat and is kept as it is even on manual login.
        if (forceLogin && !base.contains("#")) base = base + "#forzar-login";
        return base;
    }

    private static boolean isOwnUrl(Uri uri) {
        String host = uri.getHost();
        // The scheme compare ignores case and the host must match exactly, so an http link or a
        // subdomain falls back to urlBase.
        return "https".equalsIgnoreCase(uri.getScheme())
                && ("panel.example".equals(host) || "portal.example".equals(host));
    }

    // ===================== botón atrás =====================

    @Override
    public void onBackPressed() {
        // Before the WebView exists, while the lock screen is showing, back behaves normally.
        if (webView == null) { super.onBackPressed(); return; }
        // evaluateJavascript is asynchronous, so the decision is made in the callback; the script
        // returns 'false' when the page has no manejarBotonAtrasNativo or when it throws.
        webView.evaluateJavascript(
                "(function(){ try{ return window.manejarBotonAtrasNativo ? String(manejarBotonAtrasNativo()) : 'false'; }catch(e){ return 'false'; } })()",
                value -> {
                    // A result equal to "true" consumes the press; otherwise it goes to WebView
                    // history, then to the default handling, which can finish the activity.
                    if ("true".equals(value)) return;
                    if (webView.canGoBack()) { webView.goBack(); return; }
                    LauncherActivity.super.onBackPressed();
                });
    }

    // ===================== onCreate =====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result handler passes a single picked Uri, or null on cancel or missing data; the
        // callback is always answered and then cleared so the page can open the chooser again.
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (fileCallback == null) return;
                    Uri[] results = null;
                    if (result.getResultCode() == Activity.RESULT_OK
                            && result.getData() != null
                            && result.getData().getData() != null) {
                        results = new Uri[]{result.getData().getData()};
                    }
                    fileCallback.onReceiveValue(results);
                    fileCallback = null;
                });

        // Draws behind transparent system bars; false for both light appearances gives light icons
        // over the dark page.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);

        // Por encima de API 26 se fija retrato (a elección del usuario); antes, sin restricción.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Notifications are a runtime permission only from API 33; onRequestPermissionsResult acts
        // only on code 2, so the result for code 1 gets no extra handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }

        // Con sesión guardada y biometría disponible se pide la huella antes de entrar.
        String jwt = FcmTokenSync.getJwt(this);
        // The lock needs both a non-empty saved token and usable strong biometrics.
        if (jwt != null && !jwt.isEmpty() && canUseBiometric()) {
            showBiometricLockScreen();
        } else {
            loadWebView();
        }
    }

    // ===================== onRequestPermissionsResult =====================

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 comes from LauncherChromeClient's microphone request; the null check skips a
        // result when nothing is waiting.
        if (requestCode == 2 && pendingPermissionRequest != null) {
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                // Grants every resource the page asked for, which LauncherChromeClient has already
                // limited to audio capture.
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            } else {
                pendingPermissionRequest.deny();
            }
            // Cleared so that a later result cannot reuse a request that was already answered.
            pendingPermissionRequest = null;
        }
    }
}
