/*
 * Routes Firebase callbacks. A new token goes to FcmTokenSync. A data message carrying chatKey is
 * shown by the chat notifier and then refreshes the widget. Otherwise a message carrying bankId
 * becomes a bank alert. Messages with neither key are ignored.
 */
package com.dorvotra.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Mensajes de Firebase: token nuevo, mensaje del chat o aviso de un banco. Corre fuera del hilo
 * principal, así que puede esperar la red y el sonido.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        FcmTokenSync.saveFcmToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // chatKey is checked first, so it wins when both keys are present. A missing title, from
        // or body is passed on as null.
        if (data.containsKey("chatKey")) {
            ChatNotifier.showChatMessage(this, data.get("chatKey"), data.get("title"), data.get("from"), data.get("body"));
            ChatWidgetProvider.refreshWidget(this);
        } else if (data.containsKey("bankId")) {
            // Passes false here, while the bridge's test call passes true.
            BankSoundNotifier.showBankAlert(this, data.get("bankId"), data.get("bankName"), false);
        }
    }
}
