/*
 * Looks up establishments for a location fix and schedules a notification about the first one
 * returned. doInBackground first checks SharedPreference.notify. It then sends the ANDROID_ID, the
 * preferred ID and the coordinates in a getListByLocation request. On "error" 0 it packs the first
 * establishment into an Intent for MyNotificationManager and hands the extras to AlarmTask for 40
 * minutes ahead. On a nonzero error with "removeAll" equal to 1, it cancels the matching alarm
 * instead. Steps can be traced to a log file through appendLog, which writes only when logEnabled
 * is set and external storage is mounted.
 */
package es.alrario.clases.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import es.alrario.clases.preferences.SharedPreference;
import es.alrario.config.AlrarioConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParserLocationSearch extends AsyncTask<String, String, String> {

    private static final String TAG = "LocationParser";

    // JSONObject passed from the server
    private JSONObject jObject;
    /**
     * Every context used below, including the one for the ANDROID_ID, resources, the alarm and the
     * log directory, is derived from this Application.
     */
    private Application application;
    private String android_id = null;
    /**
     * appendLog checks this through isExternalStorageWritable; while it is false, nothing is
     * written to the log file.
     */
    private boolean logEnabled = false;
    /**
     * Holds the intent built by the last run. It is filled in either the notification branch or
     * the cancel branch.
     */
    private Intent i;
    private Location loc;

    public JSONParserLocationSearch(Application application,Location loc) {
        this.application = application;
        this.loc = loc;
        android_id = Settings.Secure.getString(application.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    protected String doInBackground(String... args) {
        String url;
        try {
            // Sent as an empty disableds parameter.
            String disableds = "";
            // Appends to the URL the location we have collected
            SharedPreference sp = new SharedPreference(application.getApplicationContext());
            // When notify returns false, the task makes no request and returns null.
            if(sp.notify(application.getApplicationContext())) {
                String appGroup = "3";
                appendLog("LocationService Android ID: " + android_id);

                url = "http://panel.locator.example/php/webService/webServiceAPP.php";
                url += "?op=getListByLocation";
                url += "&aID=" + android_id;
                url += "&appGroup=" + appGroup;
                url += "&mine=" + sp.getPreferredID();
                url += "&disableds=" + disableds;
                // Double.toString gives plain decimals for ordinary coordinates, for example 39.47
                // becomes "39.47". Absolute values below 0.001 switch to scientific form, for
                // example 0.0001 becomes "1.0E-4".
                url += "&p[lat]=" + Double.toString(loc.getLatitude());
                url += "&p[lng]=" + Double.toString(loc.getLongitude());
                appendLog(url);
                Log.i(TAG, "LocationService URL: " + url);
                jObject = JSONManager.getJSONfromURL(url, application.getBaseContext());

                if (jObject != null) {
                    Log.i(TAG, "LocationService Wbsrvc Received: " + jObject.toString());
                    appendLog(jObject.toString());
                    if (jObject.getInt("error") == 0) {
                        JSONObject jResObj = jObject.getJSONObject("content");
                        JSONArray jsonData = jResObj.getJSONArray("establiments");

                        // Only the first establishment is used. An empty array makes
                        // getJSONObject(0) throw JSONException, which the catch logs, so no
                        // notification is scheduled.
                        JSONObject nextMun = jsonData.getJSONObject(0);
                        if (nextMun != null) {
                            Resources res = application.getResources();
                            // The string resource is looked up by name through AlrarioConfig. It
                            // is used as a format pattern whose argument is the establishment's
                            // "nom".
                            String message = res.getString(AlrarioConfig.getSharedConfig().getStringIdentifier(application.getBaseContext(),"notification_municipality"));

                            i = new Intent(application.getBaseContext(), MyNotificationManager.class);
                            i.putExtra("message",String.format(message, nextMun.getString("nom")));
                            i.putExtra("Latitude",loc.getLatitude());
                            i.putExtra("Longitude",loc.getLongitude());
                            i.putExtra("Provider",loc.getProvider());
                            i.putExtra("url", nextMun.getString("web"));
                            i.putExtra("title", "Locator");
                            i.putExtra("name", nextMun.getString("nom"));
                            i.putExtra("estObj", nextMun.toString());
                            i.putExtra("estID", nextMun.getInt("id"));
                            // notId is the establishment id offset by 248 and passed as text; for
                            // example, id 12 gives "260".
                            i.putExtra("notId", Integer.toString(nextMun.getInt("id")+248));
                            Calendar cal = Calendar.getInstance();
                            // The alarm time is the current device time plus 40 minutes.
                            cal.add(Calendar.MINUTE, 40);
                            AlarmTask notificationTask = new AlarmTask(application.getBaseContext(), cal, i.getExtras());
                            // run is called directly on this worker thread, with only the extras
                            // of the intent passed on.
                            notificationTask.run();
                        }
                    }else if(jObject.has("removeAll") && jObject.getInt("removeAll") == 1){
                        i = new Intent(application.getBaseContext(), MyNotificationManager.class);
                        // AlarmManager.cancel matches PendingIntents by component, action, data
                        // and request code, not by extras. This therefore removes any alarm set
                        // with a service PendingIntent for MyNotificationManager under request
                        // code 0, whatever its extras.
                        PendingIntent pIntent = PendingIntent.getService(application.getBaseContext(), 0, i, 0);
                        AlarmManager alarmManager = (AlarmManager) application.getBaseContext().getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(pIntent);

                    }
                }
            }
        } catch (Exception e) {
            // Failures from the network, JSON parsing or missing keys all end here. They are only
            // logged; nothing is reported to the caller.
            Log.i(TAG, "LocationService Android ID Exception: " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends one line of the form "timestamp - text" to locatorLog.file in the app's external
     * files directory, creating the file when absent. Creation and write errors are printed and
     * swallowed, so logging never interrupts the lookup.
     */
    public void appendLog(String text)
    {
        if(!isExternalStorageWritable()) return;
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");

        File dir = application.getExternalFilesDir(null);
        // mkdirs also returns false when the directory already exists, so its result is ignored.
        if (!dir.mkdirs())
        {
        }
        File logFile = new File(dir,"locatorLog.file");
        Log.d(TAG,logFile.getAbsolutePath());
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            // The second FileWriter argument opens the file in append mode, which keeps earlier
            // entries.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(df.format(Calendar.getInstance().getTime())+" - "+text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Both conditions are needed; mounted storage alone still returns false while logEnabled
        // is false.
        if (Environment.MEDIA_MOUNTED.equals(state) && logEnabled) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount is accepted too, but like the writable check it returns false whenever
        // logEnabled is false.
        if ((Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) && logEnabled) {
            return true;
        }
        return false;
    }


}
