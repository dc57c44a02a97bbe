package com.dorvotra.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Widget de escritorio del chat grupal: grupo, bancos abiertos y los últimos
 * mensajes del feed, pintados desde lo guardado en las preferencias.
 * Botones: ↗ abre la app en el chat; ↻ pide un refresco.
 */
public class ChatWidgetProvider extends AppWidgetProvider {

    /** Acción del botón ↻. */
    private static final String A_REFRESH = "com.dorvotra.app.CHAT_WIDGET_REFRESH";

    /** Filas de mensajes del feed, de arriba hacia abajo. */
    private static final int[] MSG_IDS = {R.id.message1, R.id.message2, R.id.message3, R.id.message4};

    /** Sincroniza y repinta (bloqueante); no hace nada si no hay widgets. */
    static void refreshWidget(Context context) {
        Context app = context.getApplicationContext();
        try {
            // Without placed widgets nothing is synced. Only runtime exceptions are caught, so a
            // failed sync never breaks the caller.
            if (!ChatWidgetSync.hasChatWidgets(app)) return;
            ChatWidgetSync.syncChatWidget(app);
            updateAllWidgets(app);              // repinta con lo fresco
        } catch (RuntimeException e) {
            Log.e("ChatWidgetProvider", "Error actualizando el widget", e);
        }
    }

    static void refreshWidgetAsync(Context context) {
        final Context app = context.getApplicationContext();
        // Checked on the caller's thread so no thread is started without widgets.
        if (!ChatWidgetSync.hasChatWidgets(app)) return;
        new Thread(() -> refreshWidget(app)).start();
    }

    /**
     * Arma las vistas del widget desde las preferencias guardadas. Según el
     * alto disponible muestra entre 1 y 4 mensajes, con 1 o 2 líneas cada uno.
     * Sin datos (sin sesión / premium / cargando / error) muestra solo un
     * mensaje de estado.
     */
    private static RemoteViews buildRemoteViews(Context context, Bundle options) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.chat_widget);

        // Tap general → abre el chat del grupo en la app.
        Intent open = new Intent(context, LauncherActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        open.setData(Uri.parse("https://panel.example/index.html#chat"));
        // Distinct request codes 7001 and 7002 keep the two PendingIntents from replacing each
        // other.
        PendingIntent openPi = PendingIntent.getActivity(context, 7001, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.openArea, openPi);

        // ↻ → refresco al instante.
        Intent refresh = new Intent(context, ChatWidgetProvider.class).setAction(A_REFRESH);
        views.setOnClickPendingIntent(R.id.refreshButton,
                PendingIntent.getBroadcast(context, 7002, refresh,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        SharedPreferences prefs = ChatWidgetSync.getWidgetPreferences(context);
        String estado = prefs.getString("chat_widget_estado", null);
        String json = prefs.getString("chat_widget_json", null);
        // A ts of 0 means no sync time is stored.
        long ts = prefs.getLong("chat_widget_ts", 0L);

        // Estados sin chat que mostrar (sin sesión / premium / aún sin datos).
        if ("sin_sesion".equals(estado)) {
            return showStatusMessage(views, "Abre la app e inicia sesión para ver tu chat.");
        }
        if ("premium".equals(estado)) {
            return showStatusMessage(views, "El chat grupal es Premium. Actívalo desde la app.");
        }
        // Reached only outside sin_sesion and premium, which hide even stored data. Without data,
        // an error state asks for a retry, anything else reads as loading.
        if (json == null) {
            return showStatusMessage(views,
                    "error".equals(estado) ? "Sin conexión. Toca ↻ para reintentar." : "Cargando…");
        }

        try {
            JSONObject r = new JSONObject(json);

            // Burbuja: mensajes sin leer.
            int sinLeer = r.optInt("sinLeer", 0);
            if (sinLeer > 0) {
                // Capped for the badge, e.g. 150 shows "99+".
                views.setTextViewText(R.id.unreadBadge, sinLeer > 99 ? "99+" : String.valueOf(sinLeer));
                views.setViewVisibility(R.id.unreadBadge, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.unreadBadge, View.GONE);
            }

            // Header: grupo activo.
            String grupo = r.optString("grupo", "");
            views.setTextViewText(R.id.titleText,
                    grupo.isEmpty() ? "💬 Chat grupal" : "💬 " + grupo);

            // Bancos abiertos con sus minutos.
            JSONArray bancos = r.optJSONArray("bancosAbiertos");
            if (bancos != null && bancos.length() > 0) {
                StringBuilder sb = new StringBuilder("🟢 Abiertos: ");
                for (int i = 0; i < bancos.length(); i++) {
                    // A non-object entry throws here and the whole widget falls to the read-error
                    // message.
                    JSONObject bnk = bancos.getJSONObject(i);
                    if (i > 0) sb.append(" · ");
                    sb.append(bnk.optString("codigo")).append(" (").append(bnk.optInt("minutos")).append(" min)");
                }
                views.setTextViewText(R.id.banksText, sb.toString());
                views.setTextColor(R.id.banksText, Color.parseColor("#34D399"));
            } else {
                views.setTextViewText(R.id.banksText, "Sin bancos abiertos ahora");
                views.setTextColor(R.id.banksText, Color.parseColor("#8A93A6"));
            }

            // Alto mínimo actual del widget (dp): decide cuántas filas caben
            // y si cada mensaje puede ocupar 2 líneas.
            int h = 110;
            if (options != null) {
                h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
            }
            // Integer math, e.g. h=110 gives 1 line and (110-80)/17 = 1 row; h=170 gives 2 lines
            // and 90/34 = 2 rows; h=250 gives 5, capped at 4; under 97 the result is 0 or less and
            // is raised to 1.
            int lineas = (h >= 170) ? 2 : 1;

            // Los últimos mensajes del feed que caben, alineados al final.
            int cuantos = Math.max(1, Math.min(MSG_IDS.length,
                    (h - 80) / (lineas * 17)));
            JSONArray mensajes = r.optJSONArray("mensajes");
            boolean sinGrupo = r.optBoolean("sinGrupos", false);
            int total = mensajes != null ? mensajes.length() : 0;
            // Shows the newest messages, e.g. total 10 and cuantos 3 put indexes 7 to 9 in slots 0
            // to 2.
            int desde = Math.max(0, total - cuantos);
            for (int i = 0; i < MSG_IDS.length; i++) {
                int slot = MSG_IDS[i];
                int idx = desde + i;
                // Empty slot 0 shows the no-group notice first, else the no-messages notice; every
                // other empty slot is hidden.
                if (idx < total && i < cuantos) {
                    JSONObject m = mensajes.getJSONObject(idx);
                    String tipo = m.optString("tipo");
                    String texto = m.optString("texto");
                    String quien = m.optString("quien");
                    String txt;
                    int color;
                    if ("alerta".equals(tipo)) {
                        txt = "🚨 " + texto;
                        color = Color.parseColor("#FBBF24");
                    } else if ("bot".equals(tipo)) {
                        txt = "🤖 " + texto;
                        color = Color.parseColor("#60A5FA");
                    } else {
                        txt = quien.isEmpty() ? texto : (quien + ": " + texto);
                        color = Color.parseColor("#C9CED8");
                    }
                    views.setTextViewText(slot, txt);
                    views.setTextColor(slot, color);
                    views.setInt(slot, "setMaxLines", lineas);
                    views.setViewVisibility(slot, View.VISIBLE);
                } else if (i == 0 && sinGrupo) {
                    // Sin grupo: explica cómo llegar al chat.
                    views.setTextViewText(slot, "Aún no estás en un grupo. Únete con un código desde la app.");
                    views.setTextColor(slot, Color.parseColor("#8A93A6"));
                    views.setInt(slot, "setMaxLines", 2);
                    views.setViewVisibility(slot, View.VISIBLE);
                } else if (i == 0 && total == 0) {
                    // Grupo sin mensajes aún — no dejar la tarjeta en blanco.
                    views.setTextViewText(slot, "Todavía no hay mensajes.");
                    views.setTextColor(slot, Color.parseColor("#8A93A6"));
                    views.setViewVisibility(slot, View.VISIBLE);
                } else {
                    views.setViewVisibility(slot, View.GONE);
                }
            }

            // Footer: hora del último dato.
            views.setTextViewText(R.id.updatedText,
                    "error".equals(estado) ? "Sin conexión · dato de las " + formatTs(ts)
                            : "Actualizado " + formatTs(ts));
            return views;
        } catch (Exception e) {
            return showStatusMessage(views, "No se pudo leer el chat. Toca ↻ para reintentar.");
        }
    }

    /** Hora HH:mm (zona de Caracas) del timestamp; "—" si no hay dato. */
    private static String formatTs(long ts) {
        // Zero or negative means no sync has been recorded.
        if (ts <= 0) return "—";
        // Built per call because SimpleDateFormat is not thread-safe and this runs on background
        // threads.
        SimpleDateFormat s = new SimpleDateFormat("HH:mm", Locale.getDefault());
        s.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        return s.format(new Date(ts));
    }

    private static void pushUpdates(Context context, AppWidgetManager mgr, int[] ids) {
        // Options are read per widget so each instance sizes to its own height.
        for (int id : ids) mgr.updateAppWidget(id, buildRemoteViews(context, mgr.getAppWidgetOptions(id)));
    }

    /** Pinta con lo guardado (sin red). */
    static void updateAllWidgets(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, ChatWidgetProvider.class));
        // Empty when no widget of this provider is placed.
        if (ids != null && ids.length > 0) pushUpdates(context, mgr, ids);
    }

    /** Refresca en background con pendingResult (onReceive/onUpdate). */
    private static void refreshInBackground(Context context, PendingResult pending) {
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                ChatWidgetSync.syncChatWidget(app);
                updateAllWidgets(app);
            } finally {
                // Always released, even if the sync throws, so the broadcast does not stay
                // pending.
                if (pending != null) pending.finish();
            }
        }).start();
    }

    /**
     * Muestra un mensaje de estado (sin sesión / cargando / error…): repinta
     * el header, apaga la burbuja, oculta las filas de mensajes y limpia el
     * footer. Devuelve `views` listo para pintar.
     */
    private static RemoteViews showStatusMessage(RemoteViews views, String mensaje) {
        // Resets everything the data path sets, so no stale header, badge, rows or time remain.
        views.setTextViewText(R.id.titleText, "💬 Chat grupal");
        views.setViewVisibility(R.id.unreadBadge, View.GONE); // burbuja
        views.setTextViewText(R.id.banksText, mensaje);
        views.setTextColor(R.id.banksText, Color.parseColor("#8A93A6"));
        for (int slot : MSG_IDS) views.setViewVisibility(slot, View.GONE);
        views.setTextViewText(R.id.updatedText, ""); // ya no hay frescura que mostrar
        return views;
    }

    /** Al redimensionar: repintar con lo último según el nuevo tamaño. */
    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle newOpts) {
        // Repaints from stored data only; no network call.
        pushUpdates(c, mgr, new int[]{id});
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The refresh action is handled here and never reaches super. goAsync keeps the broadcast
        // alive until the thread calls finish.
        if (intent != null && A_REFRESH.equals(intent.getAction())) {
            updateAllWidgets(context);                   // primero con lo guardado
            refreshInBackground(context, goAsync());     // luego con datos frescos
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // 1) push inmediato con lo guardado.
        pushUpdates(context, mgr, ids);
        // 2) refresco de red en background con pendingResult.
        refreshInBackground(context, goAsync());
    }
}
