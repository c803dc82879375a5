/*
 * A started service that turns its start intent's extras into one notification and then stops
 * itself. Tapping the notification opens ChildActivity on the given "url", titled with "name",
 * with "estID" passed through.
 */
package es.alrario.clases.utils;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import es.alrario.clases.main.ChildActivity;
import es.alrario.config.AlrarioConfig;

/**
 * Started by the alarm that AlarmTask sets: shows the "you are near" notification, whose tap
 * opens the place's page.
 */
public class MyNotificationManager extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so it works only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "notId" comes as a String (the place id + 248), "estID" as an int.
        int notId = Integer.parseInt(intent.getStringExtra("notId"));

        Intent childIntent = new Intent(this, ChildActivity.class);
        childIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        childIntent.putExtra("url", intent.getStringExtra("url"));
        childIntent.putExtra("title", intent.getStringExtra("name"));
        childIntent.putExtra("origin", "notify");
        // A missing "estID" arrives as 0.
        childIntent.putExtra("estID", intent.getIntExtra("estID", 0));
        // notId is both the request code and the notification id, so each place keeps its own
        // notification and pending intent, and a repeat for the same place replaces the earlier
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notId, childIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(AlrarioConfig.getSharedConfig().getDrawableIcon())
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManagerCompat.from(this).notify(notId, builder.build());

        // stopSelf(startId) stops the service only if no later start is pending, and
        // START_NOT_STICKY keeps the system from restarting it.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
