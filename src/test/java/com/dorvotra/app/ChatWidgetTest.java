/*
 * Drives ChatWidgetProvider against ApiStandIn and Robolectric's AppWidgetManager shadow. The
 * provider reads the jwt and keeps its result in arbitraje_prefs under chat_widget_estado,
 * chat_widget_json and chat_widget_ts. The tests either let refreshWidget fill these keys from the
 * API, or write them with store and call updateAllWidgets to check how each case is painted. view
 * reads the views Robolectric rendered for a widget id, and placeWidget binds widgets with a
 * chosen minimum height.
 */
package com.dorvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.ApiStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatWidgetTest extends WithStandIn {
    /** 2023-11-14 18:13 in Caracas. */
    private static final long TS = 1_700_000_000_000L;
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("arbitraje_prefs", Context.MODE_PRIVATE);
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Counts from 1 per test instance. The first placed widget is therefore id 1, which
     * syncStoresSummaryOrStateByAnswer reads directly.
     */
    private int nextWidgetId = 1;
    /**
     * Options carrying only the minimum height, which decides how many message rows a widget
     * shows.
     */
    private static Bundle height(int minHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        return options;
    }

    private int placeWidget(int minHeight) {
        int id = nextWidgetId++;
        // Binds the id to this provider with the height options, so the shadow can later render a
        // view for it.
        widgets.bindAppWidgetIdIfAllowed(id, new ComponentName(app, ChatWidgetProvider.class), height(minHeight));
        return id;
    }

    private TextView view(int widget, int viewId) {
        return shadowOf(widgets).getViewFor(widget).findViewById(viewId);
    }

    private String text(int widget, int viewId) {
        return view(widget, viewId).getText().toString();
    }

    private boolean shown(int widget, int viewId) {
        return view(widget, viewId).getVisibility() == View.VISIBLE;
    }

    /**
     * Writes state, summary and timestamp together with commit, so they are stored before the next
     * call. A null json removes the summary key.
     */
    private void store(String estado, String json) {
        prefs.edit().putString("chat_widget_estado", estado).putString("chat_widget_json", json)
                .putLong("chat_widget_ts", TS).commit();
    }

    private String estado() {
        return prefs.getString("chat_widget_estado", null);
    }

    @Test
    public void syncStoresSummaryOrStateByAnswer() throws Exception {
        // With no jwt stored, the sync stops at sin_sesion without contacting the API, as the
        // empty log shows.
        placeWidget(110);
        ChatWidgetProvider.refreshWidget(app);
        assertEquals("sin_sesion", estado());
        assertTrue(api.log().isEmpty());

        ApiStandIn.User ana = api.addUser("jwt-ana");
        ana.group = "Mesa";
        // The bank was opened five minutes and one second ago (301000 ms). The summary reports 5,
        // so minutes are counted whole, rounded down.
        ana.openBanks.put("BNC", System.currentTimeMillis() - 5 * 60_000 - 1000);
        ana.messages.add(new String[]{"texto", "Hola", "Ana"});
        prefs.edit().putString("jwt", "jwt-ana").commit();
        ChatWidgetProvider.refreshWidget(app);
        assertEquals("ok", estado());
        String good = prefs.getString("chat_widget_json", null);
        JSONObject summary = new JSONObject(good);
        assertEquals("Mesa", summary.getString("grupo"));
        assertEquals(5, summary.getJSONArray("bancosAbiertos").getJSONObject(0).getInt("minutos"));
        assertEquals("Hola", summary.getJSONArray("mensajes").getJSONObject(0).getString("texto"));
        assertTrue(prefs.getLong("chat_widget_ts", 0) > 0);
        // Widget 1 was placed above; its title shows the group name.
        assertEquals("💬 Mesa", text(1, R.id.titleText));

        // With the API down, the state becomes error but the last good summary JSON is kept.
        api.setDown(true);
        ChatWidgetProvider.refreshWidget(app);
        assertEquals("error", estado());
        assertEquals(good, prefs.getString("chat_widget_json", null));
        api.setDown(false);

        // Losing premium gives the premium state and, unlike error, removes the stored JSON.
        ana.premiumChat = false;
        ChatWidgetProvider.refreshWidget(app);
        assertEquals("premium", estado());
        assertNull(prefs.getString("chat_widget_json", null));
        ana.premiumChat = true;

        // A token ApiStandIn does not know gives sin_sesion, the same as having no token.
        prefs.edit().putString("jwt", "jwt-old").commit();
        ChatWidgetProvider.refreshWidget(app);
        assertEquals("sin_sesion", estado());

        prefs.edit().putString("jwt", "jwt-ana").commit();
        ChatWidgetProvider.refreshWidget(app);
        // A closed ApiStandIn is handled like a failed request: the state is error and the summary
        // from the refresh just before is kept.
        api.close();
        ChatWidgetProvider.refreshWidget(app);
        assertEquals("error", estado());
        assertEquals(good, prefs.getString("chat_widget_json", null));
    }

    /**
     * Without summary JSON, each state paints a fixed line in banksText, the generic title, no
     * badge, no first message and an empty updated line. A null state paints the loading text.
     */
    @Test
    public void paintsStatesWithoutData() {
        int w = placeWidget(110);
        String[][] cases = {
                {"sin_sesion", "Abre la app e inicia sesión para ver tu chat."},
                {"premium", "El chat grupal es Premium. Actívalo desde la app."},
                {null, "Cargando…"},
                {"error", "Sin conexión. Toca ↻ para reintentar."}};
        for (String[] c : cases) {
            store(c[0], null);
            ChatWidgetProvider.updateAllWidgets(app);
            assertEquals(c[1], text(w, R.id.banksText));
            assertEquals("💬 Chat grupal", text(w, R.id.titleText));
            assertTrue(!shown(w, R.id.unreadBadge) && !shown(w, R.id.message1));
            assertEquals("", text(w, R.id.updatedText));
        }
    }

    /**
     * Two widgets of heights 110 and 170 share one stored summary. The small one shows the newest
     * message on one line. The tall one shows the two newest, the last allowed two lines. Resizing
     * repaints with the new row count.
     */
    @Test
    public void paintsSummaryRowsByHeightAndRepaintsOnResize() {
        int small = placeWidget(110);
        int tall = placeWidget(170);
        // An unread count of 150 is shown as 99+. Banks are joined with middle dots as code and
        // minutes. Messages run oldest to newest, so the small widget shows only "Ana: Hola" and
        // never the alerta entry.
        store("ok", "{\"grupo\":\"Mesa\",\"sinLeer\":150,\"bancosAbiertos\":[{\"codigo\":\"BNC\",\"minutos\":5},"
                + "{\"codigo\":\"BDV\",\"minutos\":12}],\"mensajes\":[{\"tipo\":\"alerta\",\"texto\":\"Sube\"},"
                + "{\"tipo\":\"bot\",\"texto\":\"Resumen\"},{\"tipo\":\"texto\",\"texto\":\"Hola\",\"quien\":\"Ana\"}]}");
        ChatWidgetProvider.updateAllWidgets(app);
        assertEquals("💬 Mesa", text(small, R.id.titleText));
        assertEquals("99+", text(small, R.id.unreadBadge));
        assertTrue(shown(small, R.id.unreadBadge));
        assertEquals("🟢 Abiertos: BNC (5 min) · BDV (12 min)", text(small, R.id.banksText));
        assertEquals("Ana: Hola", text(small, R.id.message1));
        assertEquals(1, view(small, R.id.message1).getMaxLines());
        assertTrue(!shown(small, R.id.message2));
        // The time comes from chat_widget_ts as hours and minutes.
        assertEquals("Actualizado 18:13", text(small, R.id.updatedText));

        // A bot message is shown as its text after a prefix; a texto message is shown as "quien:
        // texto".
        assertEquals("🤖 Resumen", text(tall, R.id.message1));
        assertEquals("Ana: Hola", text(tall, R.id.message2));
        assertEquals(2, view(tall, R.id.message2).getMaxLines());
        assertTrue(!shown(tall, R.id.message3));

        // The new height is set on the manager and also sent in the broadcast. After onReceive,
        // the small widget paints the two-row layout.
        widgets.updateAppWidgetOptions(small, height(170));
        new ChatWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, small)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, height(170)));
        assertEquals("🤖 Resumen", text(small, R.id.message1));

        // In the error state a stored summary is still painted, and the updated line switches to
        // the offline wording with the stored time. An empty group gives the generic title,
        // sinLeer 0 hides the badge, and sinGrupos replaces the messages with the join hint.
        store("error", "{\"grupo\":\"\",\"sinLeer\":0,\"sinGrupos\":true,\"bancosAbiertos\":[],\"mensajes\":[]}");
        ChatWidgetProvider.updateAllWidgets(app);
        assertEquals("💬 Chat grupal", text(small, R.id.titleText));
        assertTrue(!shown(small, R.id.unreadBadge));
        assertEquals("Sin bancos abiertos ahora", text(small, R.id.banksText));
        assertEquals("Aún no estás en un grupo. Únete con un código desde la app.", text(small, R.id.message1));
        assertEquals("Sin conexión · dato de las 18:13", text(small, R.id.updatedText));

        // A summary with no bancosAbiertos and an empty message list paints the no-messages line.
        store("ok", "{\"grupo\":\"Mesa\",\"mensajes\":[]}");
        ChatWidgetProvider.updateAllWidgets(app);
        assertEquals("Todavía no hay mensajes.", text(small, R.id.message1));
    }

    @Test
    public void refreshButtonRepaintsStoredThenFresh() throws Exception {
        int w = placeWidget(110);
        // Vieja is overwritten before the click, which shows the click reads preferences again
        // rather than keeping what was painted.
        store("ok", "{\"grupo\":\"Vieja\"}");
        ChatWidgetProvider.updateAllWidgets(app);
        api.addUser("jwt-ana").group = "Nueva";
        prefs.edit().putString("jwt", "jwt-ana").commit();
        store("ok", "{\"grupo\":\"Guardada\"}");
        // Holding the lock keeps ApiStandIn from answering. The assertion therefore sees the
        // immediate repaint from stored data (Guardada), not the fetched group.
        synchronized (api) { // the stand-in answers only after this block
            view(w, R.id.refreshButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("💬 Guardada", text(w, R.id.titleText));
        }
        // Once the lock is released, the fetch completes and the title shows the user's group from
        // ApiStandIn.
        Wait.until(() -> "💬 Nueva".equals(text(w, R.id.titleText)));
    }
}
