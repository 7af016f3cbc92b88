/*
 * Turns Firebase data messages into either a forced-logout flag or a system notification that
 * opens SplashScreen. The payload's Title and Text become the notification's title and body. The
 * other routing keys are copied onto the intent as string extras for the splash screen to read.
 */
package net.dorrerex.yosar.Common;

import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.dorrerex.yosar.MainApplication;
import net.dorrerex.yosar.UI.Activities.SplashScreen;

/**
 * Listens to firebase Cloud messages
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationHelper notificationHelper;

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only messages with a data payload are handled here; a message carrying only a
        // notification part does nothing in this method.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> msg = remoteMessage.getData();

            notificationHelper = new NotificationHelper();
            String title = msg.get("Title");
            String text = msg.get("Text");

            // Keys absent from the payload are put as null extras, so whatever reads this intent
            // must null-check each one.
            Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
            intent.putExtra("Entity", msg.get("Entity"));
            intent.putExtra("EntityId", msg.get("EntityId"));
            intent.putExtra("LessonTitleAr", msg.get("LessonTitleAr"));
            intent.putExtra("LessonTitleEn", msg.get("LessonTitleEn"));
            intent.putExtra("LessonTitleTr", msg.get("LessonTitleTr"));
            intent.putExtra("BookId", msg.get("BookId"));
            intent.putExtra("Position", msg.get("Position"));
            intent.putExtra("ForPDF", msg.get("ForPDF"));
            intent.putExtra("IsRecap", msg.get("IsRecap"));

            // A message without Entity is shown like any other. The match is a substring test, and
            // a forced logout only sets the flag without showing anything.
            if (msg.get("Entity") != null && msg.get("Entity").contains("ForcedLogout"))
                MainApplication.forcedLogout = true;
            else
                notificationHelper.showNotification(getApplicationContext(), title, text, NotificationCompat.PRIORITY_HIGH, intent);
        }
        remoteMessage.getNotification();
    }
}
