/*
 * Turns each push message into a notification titled by its "pushTitle" and showing its "message"
 * text. Tapping the notification brings MainActivity forward with the whole data bundle as its
 * extra.
 */
package es.alrario.clases.utils;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmListenerService;

import es.alrario.config.AlrarioConfig;
import es.alrario.rittal4u.MainActivity;

/**
 * Shows each push message as a notification; its tap hands the message to MainActivity as
 * the "pushBundle" extra.
 */
public class GcmService extends GcmListenerService {
    /**
     * Used both as the PendingIntent request code and as the notification id, so a new push
     * replaces the notification still shown.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP lets a running MainActivity get the intent in onNewIntent
        // instead of starting a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("pushBundle", data);
        // FLAG_UPDATE_CURRENT puts the newest bundle into the pending intent that shares this
        // request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(AlrarioConfig.getSharedConfig().getDrawableIcon())
                .setContentTitle(data.getString("pushTitle"))
                .setContentText(data.getString("message"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }
}
