package com.dorvotra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sincronización del token de Firebase con el backend (PUT /api/push/fcm-token).
 */
abstract class FcmTokenSync {

    /**
     * Lee el JWT guardado en SharedPreferences.
     */
    static String getJwt(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("arbitraje_prefs", Context.MODE_PRIVATE);
        // This is the same file and key that ChatWidgetSync reads, so both see the same session.
        return prefs.getString("jwt", null);
    }

    /**
     * Guarda el token y dispara el registro en backend si ya hay JWT.
     */
    static void saveFcmToken(Context ctx, String token) {
        SharedPreferences prefs = ctx.getSharedPreferences("arbitraje_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("fcm_token", token).apply();
        registerFcmToken(ctx);
    }

    /**
     * Envía el token FCM al backend si hay JWT guardado y el token todavía no
     * quedó registrado con ese JWT.
     */
    static void registerFcmToken(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("arbitraje_prefs", Context.MODE_PRIVATE);
        String jwt = prefs.getString("jwt", null);
        String fcmToken = prefs.getString("fcm_token", null);
        String jwtRegistrado = prefs.getString("fcm_token_registrado_con_jwt", null);
        if (jwt == null || fcmToken == null) return;
        // Registration is tracked per JWT. A new JWT sends the token again.
        if (jwt.equals(jwtRegistrado)) return; // ya registrado con este JWT

        // The request runs on a new background thread and this method returns immediately. jwt and
        // fcmToken are the values read above. shutdown() below ends the thread once it is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL("https://api.example/api/push/fcm-token");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + jwt);
                conn.setDoOutput(true);

                String body = "{\"token\":\"" + fcmToken + "\"}";
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                // The marker is written only on 200 or 201. Any other status, or an IOException,
                // leaves it unset, so the next call tries again.
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                    prefs.edit().putString("fcm_token_registrado_con_jwt", jwt).apply();
                } else {
                    Log.w("FcmTokenSync", "No se pudo registrar el token FCM, status=" + status);
                }
            } catch (IOException e) {
                Log.e("FcmTokenSync", "Error registrando token FCM", e);
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
        executor.shutdown();
    }

}
