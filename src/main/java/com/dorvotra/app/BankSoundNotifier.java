package com.dorvotra.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Aviso de intervención cambiaria de un banco, con el sonido propio del banco
 * descargado del servidor y guardado en el almacenamiento interno.
 */
abstract class BankSoundNotifier {

    /**
     * Ids start at 20000 and only grow, so each bank alert is a new notification instead of
     * replacing the last one. The counter starts over when the process restarts.
     */
    private static final AtomicInteger nextNotificationId = new AtomicInteger(20000);

    private static void createBankChannel(Context ctx, String channelId, String bankName,
                                          File soundFile, boolean hasCustomSound) {
        // Channels exist only from API 26. Below that there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Borrar los canales del banco con otro sonido. A channel's sound is fixed once the channel
        // is created, and a deleted id comes back with its old settings, so each sound has its own
        // id (see showBankAlert).
        String bankChannelId = channelId.substring(0, channelId.lastIndexOf('_'));
        for (String other : new String[] {"", "_mudo", "_archivo", "_sistema"}) {
            if (!channelId.equals(bankChannelId + other)
                    && nm.getNotificationChannel(bankChannelId + other) != null) {
                nm.deleteNotificationChannel(bankChannelId + other);
            }
        }

        NotificationChannel channel = new NotificationChannel(
                channelId,
                "Intervención — " + bankName,
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Aviso cuando " + bankName + " abre intervención cambiaria.");

        if (hasCustomSound) {
            // El MediaPlayer reproduce el sonido del banco; el canal queda mudo y solo vibra.
            channel.setSound(null, null);
            channel.enableVibration(true);
        } else if (soundFile != null) {
            // Sin reproductor: el sistema toca el archivo por el canal.
            Uri audio = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", soundFile);
            // The system notification UI plays the channel sound and must be able to read the
            // content URI. If the grant fails, this is only logged and the URI is still set.
            try {
                ctx.grantUriPermission("com.android.systemui", audio,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (RuntimeException e) {
                Log.w("AvisoBanco", "No se pudo autorizar a SystemUI a leer el sonido", e);
            }
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(audio, attrs);
        }
        nm.createNotificationChannel(channel);
    }

    /**
     * Muestra la notificación del banco y reproduce su sonido. Mientras suena,
     * bloquea el hilo llamador.
     */
    static void showBankAlert(Context ctx, String bankId, String bankName,
                                       boolean modoPrueba) {
        Context app = ctx.getApplicationContext();
        // The id becomes a file name, a preferences key, a channel id and a URL path. Only 1 to 30
        // letters, digits or underscores are accepted. Null or anything else posts nothing.
        if (bankId == null || !bankId.matches("[A-Za-z0-9_]{1,30}")) return;
        if (bankName == null) return;

        String channelId = "banco_" + bankId;

        // This may hit the network, with a 4 s connect and 6 s read timeout. Together with the
        // playback wait, that keeps this method off the main thread.
        File snd = fetchSoundFile(app, bankId);
        MediaPlayer player = preparePlayer(snd);
        channelId += player != null ? "_mudo" : snd != null ? "_archivo" : "_sistema";
        // Runs before posting, so the notification lands on a channel that already has the right
        // sound or silence.
        createBankChannel(app, channelId, bankName, snd, player != null);
        postBankNotification(app, channelId, bankName, modoPrueba);
        if (player != null) {
            // Runs last, so the notification is already showing while this call blocks.
            playSoundWithWakeLock(app, player);
        }
    }

    /** Notificación visual. El audio lo pone el reproductor o el canal. */
    private static void postBankNotification(Context ctx, String channelId, String bankName,
                                             boolean modoPrueba) {
        Intent intent = new Intent(ctx, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Every bank alert shares request code 0. FLAG_UPDATE_CURRENT rewrites the same
        // PendingIntent, which carries no extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(modoPrueba ? "\uD83D\uDD14 Prueba — " + bankName : "\uD83C\uDFE6 " + bankName)
                .setContentText(modoPrueba ? "Así sonará el aviso de este banco"
                              : "Intervención cambiaria abierta")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi);

        // getAndIncrement is atomic, so alerts posted at the same time still get distinct ids.
        NotificationManagerCompat.from(ctx).notify(nextNotificationId.getAndIncrement(), b.build());
    }

    /**
     * Prepara un MediaPlayer con el sonido del banco, listo para reproducir.
     * Devuelve null (con log) si no hay archivo o prepare() falla; entonces
     * suena el canal.
     */
    private static MediaPlayer preparePlayer(File soundFile) {
        if (soundFile == null || !soundFile.exists()) return null;
        MediaPlayer mp = new MediaPlayer();
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mp.setAudioAttributes(attrs);
            mp.setDataSource(soundFile.getAbsolutePath());
            // prepare() is synchronous. A bad or unsupported file fails here, and the caller then
            // falls back to the channel sound.
            mp.prepare();
            return mp;
        } catch (IOException | RuntimeException err) {
            Log.w("AvisoBanco", "No se pudo preparar el sonido; se usará el sonido por el canal / el tono del sistema", err);
            // Frees the native player on failure, since the caller never receives it.
            try { mp.release(); } catch (RuntimeException ignored) { }
            return null;
        }
    }

    /**
     * Retiene un PARTIAL_WAKE_LOCK (con tope de 25 s) durante la reproducción.
     *
     * Bloquea el hilo llamador hasta que MediaPlayer termine, falle o pasen 20 s.
     */
    private static void playSoundWithWakeLock(Context ctx, MediaPlayer mp) {
        PowerManager.WakeLock wakeLock = null;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "arbitraje:aviso-banco");
                // The 25 s timeout is longer than the 20 s wait, so the lock covers playback and
                // release. If release below is never reached, the system still drops the lock.
                wakeLock.acquire(25_000L);
            }
        } catch (RuntimeException e) {
            Log.w("AvisoBanco", "No se pudo tomar el WakeLock; se reproduce igual", e);
        }

        CountDownLatch done = new CountDownLatch(1);
        try {
            mp.setOnCompletionListener(x -> done.countDown());
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener((x, what, extra) -> {
                done.countDown();
                return true;
            });
            mp.start();
            // Esperar con tope de 20 s.
            done.await(20_000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            Log.w("AvisoBanco", "Falló la reproducción del sonido", e);
        } finally {
            // Also stops the sound if the 20 s limit ran out before it finished.
            try { mp.release(); } catch (RuntimeException ignored) { }
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
    }

    /**
     * Descarga el archivo .wav del banco al storage interno.
     * Usa el JWT de SharedPreferences para autenticarse.
     * Cachea el archivo con ETag para no descargar si no cambió.
     */
    private static File fetchSoundFile(Context ctx, String bankId) {
        File dir = new File(ctx.getFilesDir(), "sonidos_bancos");
        if (!dir.exists()) dir.mkdirs();
        // bankId was already restricted to letters, digits and underscores, so the file stays
        // inside this directory.
        File file = new File(dir, bankId + ".wav");

        // Leer JWT desde SharedPreferences
        String jwt = FcmTokenSync.getJwt(ctx);
        // Without a JWT no request is made. A cached file is used as is, however old.
        if (jwt == null) {
            // Sin sesión: reusar archivo cacheado si existe
            return file.exists() ? file : null;
        }

        // ETag del archivo actual para evitar re-descargas.
        SharedPreferences prefs =
                ctx.getSharedPreferences("sonidos_bancos_etag", Context.MODE_PRIVATE);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(
                    "https://api.example/api/sonidos-bancos/" + bankId + "/archivo")
                    .openConnection();
            conn.setConnectTimeout(4_000);
            conn.setReadTimeout(6_000);
            conn.setRequestProperty("Authorization", "Bearer " + jwt);

            String etag = prefs.getString(bankId, null);
            // If-None-Match is sent only when a local file exists. A 304 with nothing on disk
            // would leave nothing to play.
            if (file.exists() && etag != null) {
                conn.setRequestProperty("If-None-Match", etag);
            }

            int code = conn.getResponseCode();
            // A 304 when the file is gone falls to the non-200 branch below and returns null.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && file.exists()) {
                return file; // sin cambios
            }
            if (code != HttpURLConnection.HTTP_OK) {
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    // Sin sonido en el servidor: borrar el archivo y olvidar su ETag.
                    file.delete();
                    prefs.edit().remove(bankId).apply();
                    return null;
                }
                Log.w("AvisoBanco", "Sonido de " + bankId + ": el servidor respondió " + code + "; se usa el que ya había.");
                return file.exists() ? file : null;
            }

            // Escribir a .tmp y renombrar
            File tmp = new File(dir, bankId + ".tmp");
            // The download goes to a .tmp file first. An IOException mid-copy then leaves the
            // cached .wav untouched and reaches the catch below.
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }

            if (file.exists()) file.delete();
            if (!tmp.renameTo(file)) return null;

            // Guardar el nuevo ETag
            String newEtag = conn.getHeaderField("ETag");
            (newEtag != null ? prefs.edit().putString(bankId, newEtag) : prefs.edit().remove(bankId))
                    .apply();

            return file;
        } catch (IOException e) {
            // Sin red / timeout: se usa el archivo cacheado si existe.
            Log.w("AvisoBanco", "Sin red para revalidar el sonido de " + bankId + "; se usa el que ya había.", e);
            return file.exists() ? file : null;
        } finally {
            // Also runs on the early returns above.
            if (conn != null) conn.disconnect();
        }
    }
}
