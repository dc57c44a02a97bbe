package com.dorvotra.app;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Refresco del widget del chat grupal: pide el resumen del chat al servidor
 * con el JWT y lo guarda, junto con su estado, en las preferencias de la app.
 */
abstract class ChatWidgetSync {

    static SharedPreferences getWidgetPreferences(Context ctx) {
        return ctx.getSharedPreferences("arbitraje_prefs", Context.MODE_PRIVATE);
    }

    /** Indica si hay algún widget del chat agregado. */
    static boolean hasChatWidgets(Context ctx) {
        int[] widgetIds = AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(new ComponentName(ctx, ChatWidgetProvider.class));
        // No widgets placed gives false.
        return widgetIds != null && widgetIds.length > 0;
    }

    /**
     * Pide el resumen y lo guarda. Reglas: con sesión se guarda el JSON, sin
     * sesión (o 401) se limpia, 403 marca Premium, y ante cualquier otro error
     * se conserva el último dato bueno.
     */
    static void syncChatWidget(Context ctx) {
        SharedPreferences prefs = getWidgetPreferences(ctx);

        String jwt = prefs.getString("jwt", null);
        // An empty JWT counts as no session. The stored JSON is removed so the widget does not
        // keep showing a previous session's chat.
        if (jwt == null || jwt.isEmpty()) {
            prefs.edit()
                    .putString("chat_widget_estado", "sin_sesion")
                    .remove("chat_widget_json")
                    .apply();
            return;
        }

        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://api.example/api/chat/resumen");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(8_000);
            conn.setRequestProperty("Authorization", "Bearer " + jwt);

            // Blocking network call with 8 s timeouts, so this must not run on the main thread.
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                String body = readStreamToString(conn.getInputStream());
                prefs.edit()
                        .putString("chat_widget_json", body)
                        .putString("chat_widget_estado", "ok")
                        .putLong("chat_widget_ts", System.currentTimeMillis())
                        .apply();
            } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // On 401 and 403 the stored JSON is dropped. Every other status keeps the last
                // good JSON and only marks the state "error".
                prefs.edit()
                        .putString("chat_widget_estado", "sin_sesion")
                        .remove("chat_widget_json")
                        .apply();
            } else if (status == HttpURLConnection.HTTP_FORBIDDEN) {
                prefs.edit()
                        .putString("chat_widget_estado", "premium")
                        .remove("chat_widget_json")
                        .apply();
            } else {
                // Error transitorio: se conserva el último dato bueno.
                Log.w("ChatWidgetSync", "El servidor respondió " + status + "; se conserva el último dato.");
                prefs.edit()
                        .putString("chat_widget_estado", "error")
                        .apply();
            }
        } catch (IOException e) {
            Log.w("ChatWidgetSync", "No se pudo actualizar el widget del chat", e); // se conserva el último dato
            prefs.edit()
                    .putString("chat_widget_estado", "error")
                    .apply();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readStreamToString(InputStream input) throws IOException {
        // Closing the stream here closes the connection's input stream even when a read fails.
        try (InputStream in = input;
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // All bytes are decoded at once, so a multibyte UTF-8 character split across two
            // buffer reads stays whole.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
