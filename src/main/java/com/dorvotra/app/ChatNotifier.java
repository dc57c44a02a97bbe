/*
 * Keeps a short history of recent messages for each conversation key in the "chat_notificaciones"
 * preferences, as a JSON array stored under that key, and shows one notification per key with
 * MessagingStyle. showChatMessage loads the messages younger than 30 minutes, appends the new one,
 * keeps the last six, saves them and posts the notification. clearChatNotifications finds every
 * notification id from the stored keys, so both methods must compute ids with notificationIdFor.
 * Each key in this preferences file is a chat key.
 */
package com.dorvotra.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notificaciones del chat grupal: aviso de cada mensaje nuevo, con quién lo
 * escribió. Cada conversación usa una sola notificación, con una pila corta
 * de los últimos mensajes (MessagingStyle).
 */
abstract class ChatNotifier {

    /** Crea el canal de mensajes del chat si no existe. */
    private static void createChatChannel(Context c) {
        // Notification channels exist only from API 26; older versions rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the channel already exists, it is left as it is.
        if (nm.getNotificationChannel("chat_mensajes") != null) return;
        NotificationChannel ch = new NotificationChannel("chat_mensajes",
                "Mensajes del chat grupal", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Aviso de cada mensaje nuevo del chat grupal, con quién lo escribió.");
        nm.createNotificationChannel(ch);
    }

    /** Misma conversación = misma notificación. */
    private static int notificationIdFor(String chatKey) {
        // The mask keeps the low 18 bits of the hash, so ids fall between 500000 and 762143. For
        // example, a hash of -1 gives 500000 + 262143 = 762143. Two keys can map to the same id,
        // and then they share one notification.
        return 500_000 + (chatKey.hashCode() & 0x3FFFF);
    }

    /** Solo los mensajes frescos (últimos 30 min). */
    private static JSONArray loadRecentMessages(SharedPreferences prefs, String chatKey, long now) {
        JSONArray out = new JSONArray();
        try {
            // A key with nothing stored reads as "[]", so a new conversation starts empty.
            JSONArray stored = new JSONArray(prefs.getString(chatKey, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject m = stored.getJSONObject(i);
                // 30 * 60000 = 1800000 ms. An entry without "ts" reads as 0, so it counts as old
                // and is dropped.
                if (now - m.optLong("ts") < 30 * 60_000L) out.put(m);
            }
        } catch (JSONException e) {
            // Entries read before the parse error stay in out; the rest are lost when the array is
            // next saved.
            Log.w("ChatNotificaciones", "Pila guardada ilegible; se empieza de cero", e); /* se rearma solo */
        }
        return out;
    }

    /**
     * Borra todas las notificaciones del chat y olvida las pilas guardadas.
     */
    static void clearChatNotifications(Context ctx) {
        Context c = ctx.getApplicationContext();
        SharedPreferences prefs = c.getSharedPreferences("chat_notificaciones", Context.MODE_PRIVATE);
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        JSONObject map = new JSONObject(prefs.getAll());
        Iterator<String> keys = map.keys();
        while (keys.hasNext()) nm.cancel(notificationIdFor(keys.next()));
        prefs.edit().clear().apply();
    }

    /**
     * Muestra/actualiza la notificación del mensaje nuevo con su pila de los
     * últimos mensajes de esa conversación.
     */
    static void showChatMessage(Context ctx, String chatKey, String title,
                                        String from, String body) {
        Context c = ctx.getApplicationContext();
        createChatChannel(c);
        SharedPreferences prefs = c.getSharedPreferences("chat_notificaciones", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        JSONArray pila = loadRecentMessages(prefs, chatKey, now);
        try {
            // The new message goes last, so the array runs from oldest to newest. Its time is the
            // local receive time, not the send time.
            pila.put(new JSONObject().put("q", from).put("t", body).put("ts", now));
        } catch (JSONException e) {
            Log.w("ChatNotificaciones", "No se pudo guardar el mensaje en la pila", e);
        }
        // Se guardan solo los últimos 6 mensajes.
        JSONArray keep = new JSONArray();
        // With 8 messages this starts at index 2 and keeps indices 2 to 7.
        for (int i = Math.max(0, pila.length() - 6); i < pila.length(); i++) {
            try { keep.put(pila.get(i)); } catch (JSONException ignored) { }
        }
        prefs.edit().putString(chatKey, keep.toString()).apply();

        // MessagingStyle con los mensajes de la pila.
        Person yo = new Person.Builder().setName("Tú").build();
        // Group mode shows each sender's name next to their message.
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(yo)
                .setConversationTitle(title).setGroupConversation(true);
        for (int i = 0; i < keep.length(); i++) {
            try {
                JSONObject m = keep.getJSONObject(i);
                style.addMessage(m.optString("t"), m.optLong("ts"),
                        new Person.Builder().setName(m.optString("q")).build());
            } catch (JSONException ignored) { /* omitido */ }
        }

        int notifId = notificationIdFor(chatKey);

        // Tap en el cuerpo → permalink al chat.
        Intent open = new Intent(c, LauncherActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The chat key is part of the URI, so each conversation opens its own chat.
        open.setData(Uri.parse("https://panel.example/index.html#chat/" + chatKey));
        // Using notifId as the request code keeps one PendingIntent per conversation.
        // FLAG_UPDATE_CURRENT refreshes it on each new message.
        PendingIntent piOpen = PendingIntent.getActivity(c, notifId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(c, "chat_mensajes")
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(style)
                .setContentTitle(title)
                .setContentText(from + ": " + body)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setWhen(now)
                .setContentIntent(piOpen);

        // Posting again with the same id replaces the earlier notification for this conversation.
        NotificationManagerCompat.from(c).notify(notifId, b.build());
    }

}
