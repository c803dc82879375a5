package es.alrario.clases.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Clase AlarmTask.
 * Plantea una tarea programada en fecha.
 *
 */
public class AlarmTask implements Runnable {

    /** Contexto de ejecución */
    private final Context context;
    /** Gestor de alarmas */
    private final AlarmManager am;
    /** Fecha en la que debe ejecutarse la tarea */
    private final Calendar date;
    /** Datos a pasar */
    private Intent intent;

    /**
     * Constructor.
     * @param intentContext : Contexto de ejecución.
     * @param mDate         : Fecha de ejecución.
     * @param data          : Datos a pasar.
     */
    public AlarmTask(Context intentContext, Calendar mDate, Bundle data) {
        this.context = intentContext;
        this.am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.date = mDate;
        this.intent = new Intent(context, MyNotificationManager.class);
        this.intent.putExtras(data);
    }

    /**
     * Ejecuta la alarma.
     */
    @Override
    public void run() {
        // Intent extras are not part of PendingIntent identity, so every AlarmTask produces the
        // same PendingIntent for MyNotificationManager. cancel therefore removes any alarm an
        // earlier task set, leaving only one pending; FLAG_UPDATE_CURRENT gives it this task's extras.
        PendingIntent pending = PendingIntent.getService(this.context, 0, this.intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pending);
        // RTC_WAKEUP uses wall-clock time and wakes the device; a date already in the past fires
        // at once.
        am.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pending);
    }
}
