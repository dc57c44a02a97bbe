/*
 * Gives the page's JavaScript three entry points. setJwt stores the session token in the
 * "arbitraje_prefs" preferences, or removes it when the token is empty, and then re-syncs the FCM
 * token and refreshes the chat widget. clearChatNotifications clears the chat notifications.
 * testBankSound plays a bank alert. Every call goes through the application context taken at
 * construction.
 */
package com.dorvotra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * Puente de la página con la app nativa, expuesto como window.AndroidBridge.
 */
class AndroidBridge {
    private final Context context;

    AndroidBridge(LauncherActivity activity) {
        // Keeps the application context rather than the activity, so the bridge does not hold on
        // to the activity.
        this.context = activity.getApplicationContext();
    }

    /** Guarda (o borra, si viene vacío) el JWT de la sesión de la página. */
    @JavascriptInterface
    public void setJwt(String jwt) {
        SharedPreferences.Editor edit =
                context.getSharedPreferences("arbitraje_prefs", Context.MODE_PRIVATE).edit();
        if (jwt == null || jwt.isEmpty()) edit.remove("jwt");
        else edit.putString("jwt", jwt);
        edit.apply();
        // Runs after apply, so the token sync and the widget refresh read the new value. A cleared
        // token still triggers both, so they see the signed-out state.
        FcmTokenSync.registerFcmToken(context);
        ChatWidgetProvider.refreshWidgetAsync(context);
    }

    @JavascriptInterface
    public void clearChatNotifications() {
        ChatNotifier.clearChatNotifications(context);
    }

    /** Prueba el aviso de un banco; en un hilo propio porque bloquea mientras suena. */
    @JavascriptInterface
    public void testBankSound(String bankId, String bankName) {
        new Thread(() -> BankSoundNotifier.showBankAlert(context, bankId, bankName, true)).start();
    }
}
