/*
 * Calls PushMessagingService with built RemoteMessage data and inspects the NotificationManager
 * shadow, ApiStandIn's request log and the files dir. chat and bank build the two message shapes
 * the service tells apart. stack reads back a notification's MessagingStyle messages, and channel
 * returns its NotificationChannel, whose sound shows which bank sound was used. Bank alerts
 * download sonidos_bancos/BNC.wav with the session jwt and keep an etag in sonidos_bancos_etag.
 */
package com.dorvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import backend.ApiStandIn;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingServiceTest extends WithStandIn {
    /**
     * Log line of the bank sound download, to which the status code is appended.
     */
    private static final String SOUND_LOG = "GET /api/sonidos-bancos/BNC/archivo ";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("arbitraje_prefs", Context.MODE_PRIVATE);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * A field of the test instance, so each test gets its own service.
     */
    private final PushMessagingService service = Robolectric.buildService(PushMessagingService.class).create().get();
    private final File sound = new File(app.getFilesDir(), "sonidos_bancos/BNC.wav");
    private void chat(String chatKey, String from, String body) {
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("chatKey", chatKey)
                .addData("title", "Mesa").addData("from", from).addData("body", body).build());
    }

    private void bank(String bankId) {
        service.onMessageReceived(new RemoteMessage.Builder("x").addData("bankId", bankId)
                .addData("bankName", "Banco Nacional").build());
    }

    private static List<NotificationCompat.MessagingStyle.Message> stack(Notification n) {
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n).getMessages();
    }

    private NotificationChannel channel(Notification n) {
        return notifications.getNotificationChannel(n.getChannelId());
    }

    /**
     * The most recently posted notification.
     */
    private Notification last() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void newTokenIsSavedAndSent() throws Exception {
        ApiStandIn.User ana = api.addUser("jwt-ana");
        prefs.edit().putString("jwt", "jwt-ana").commit();
        service.onNewToken("tok-9");
        assertEquals("tok-9", prefs.getString("fcm_token", null));
        Wait.until(() -> api.log().contains("PUT /api/push/fcm-token 200"));
        assertEquals("tok-9", ana.fcmToken);
    }

    @Test
    public void chatStacksPerConversationOpensChatAndClears() throws Exception {
        // Messages with the same chatKey update one notification rather than posting more.
        chat("g1", "Ana", "m1");
        chat("g1", "Luis", "m2");
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification n = last();
        assertEquals("chat_mensajes", n.getChannelId());
        assertEquals(2, stack(n).size());
        assertEquals("m2", stack(n).get(1).getText());
        // After m1 to m7 only six remain, oldest first, so m1 was dropped and m2 leads.
        for (int i = 3; i <= 7; i++) chat("g1", "Ana", "m" + i);
        assertEquals(6, stack(last()).size());
        assertEquals("m2", stack(last()).get(0).getText());

        // The tap intent, launched for real, opens the start URL with #chat/ followed by the
        // chatKey.
        Intent tap = shadowOf(last().contentIntent).getSavedIntent();
        assertEquals("https://panel.example/index.html#chat/g1", AppTest.loadedUrl(tap));

        // Seeds g2's stored history with an entry 31 minutes old. After a new message the stack
        // holds only the new one, so that entry was dropped, and g2 gets its own notification.
        app.getSharedPreferences("chat_notificaciones", Context.MODE_PRIVATE).edit().putString("g2",
                "[{\"q\":\"Ana\",\"t\":\"vieja\",\"ts\":" + (System.currentTimeMillis() - 31 * 60_000) + "}]").commit();
        chat("g2", "Ana", "nueva");
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        assertEquals(1, stack(last()).size());

        // Clearing removes both the posted notifications and the stored per-chat history.
        ChatNotifier.clearChatNotifications(app);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(app.getSharedPreferences("chat_notificaciones", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void bankAlertFetchesAndCachesSoundForItsChannel() throws Exception {
        // With no session and an id containing a dash, nothing is posted.
        bank("BN-C");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        api.addUser("jwt-ana");
        prefs.edit().putString("jwt", "jwt-ana").commit();
        // The first alert downloads the 3-byte sound (200) into the files dir and points the
        // channel at it through the FileProvider content URI.
        api.putBankSound("BNC", new byte[]{1, 2, 3});
        bank("BNC");
        Notification n = last();
        assertEquals("banco_BNC_archivo", n.getChannelId());
        assertEquals("\uD83C\uDFE6 Banco Nacional", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Intervención cambiaria abierta", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("content://com.dorvotra.app.fileprovider/sonidos_bancos/BNC.wav",
                String.valueOf(channel(n).getSound()));
        assertEquals(3, Files.readAllBytes(sound.toPath()).length);

        // The second alert revalidates, gets 304 and keeps the cached file.
        bank("BNC");
        assertEquals(List.of(SOUND_LOG + "200", SOUND_LOG + "304"), api.log());
        assertTrue(sound.exists());

        // Without a jwt no request is made, and the cached file stays.
        prefs.edit().remove("jwt").commit();
        api.putBankSound("BNC", null);
        bank("BNC");
        assertEquals(2, api.log().size());
        assertTrue(sound.exists());

        prefs.edit().putString("jwt", "jwt-ana").commit();
        // Once ApiStandIn has no sound, the 404 deletes the file and its etag, and the channel
        // falls back to the default notification sound.
        bank("BNC");
        assertEquals(SOUND_LOG + "404", api.log().get(2));
        assertFalse(sound.exists());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel(last()).getSound());
        assertNull(app.getSharedPreferences("sonidos_bancos_etag", Context.MODE_PRIVATE).getString("BNC", null));
    }

    @Test
    public void bankAlertPlaysPlayableSoundOnSilentChannel() throws Exception {
        api.addUser("jwt-ana");
        prefs.edit().putString("jwt", "jwt-ana").commit();
        bank("BNC");
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel(last()).getSound());
        api.putBankSound("BNC", new byte[]{1, 2, 3});
        // Registers 1000 ms of media with no preparation delay for the cached file's path, so the
        // shadow MediaPlayer can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(shadow));
        Thread push = new Thread(() -> bank("BNC"));
        push.start();
        Wait.until(() -> player.get() != null && player.get().getState() == ShadowMediaPlayer.State.STARTED);
        assertNull(channel(last()).getSound());
        assertEquals(1, notifications.getNotificationChannels().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Advancing the main looper past the 1000 ms duration lets playback complete, so the push
        // thread returns and the wake lock is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        push.join(5000);
        assertFalse(push.isAlive());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
