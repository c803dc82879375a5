/*
 * Downloads the full list of municipality activities in the saved language and replaces the local
 * copy held in CitiesDBHelper. doInBackground builds a getMunicipalityActivities URL from the
 * ANDROID_ID, the saved locale and the package name, and fetches it with JSONManager. It then
 * clears the stored activities, inserts one Establiment per array element and calls
 * FinderActivity.dbActivitiesUpdated. If the list is empty or the server reports an error, the
 * activity's loading state is switched off on the UI thread instead. If anything throws, a
 * NetworkAlert may also be shown.
 */
package es.alrario.clases.utils;

import android.location.Location;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import es.alrario.clases.dataBase.CitiesDBHelper;
import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.main.FinderActivity;
import es.alrario.clases.preferences.SharedPreference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class JSONCheckMunicipalities
 * Manages the request done to server and check te request returned
 */
public class JSONCheckMunicipalities extends AsyncTask<String, String, String> {

    private static final String TAG = "CheckConnection";

    // JSONObject passed from the server
    private JSONObject jObject;
    private Location location;
    private String android_id = null;

    private FinderActivity context;
    private CitiesDBHelper citiesDB = null;

    public JSONCheckMunicipalities(FinderActivity context, Location loc) {
        this.context = context;
        this.location = loc;
        android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        citiesDB = CitiesDBHelper.getInstance(context);
    }

    @Override
    protected String doInBackground(String... args) {
        String url;
        try {
            SharedPreference sp = new SharedPreference(context);
            // The saved preference locale is sent as lang. Each Establiment, however, is parsed
            // with the device configuration locale further down.
            String settingsLang = sp.getLocale();
            String appGroup = "3";

            url = "http://panel.locator.example/php/webService/webServiceAPP.php";
            url += "?op=getMunicipalityActivities";
            url += "&aID=" + android_id+"&lang="+settingsLang;
            url += "&appGroup="+appGroup+"&appName="+context.getPackageName();

            jObject = JSONManager.getJSONfromURL(url,context);
            if (jObject != null && jObject.getInt("error") == 0) {
                // Successful fetch data callback
                JSONObject jResObj = jObject.getJSONObject("content");

                JSONArray jsonData = jResObj.getJSONArray("establiments");
                // Clearing happens before the empty check. An empty "establiments" array therefore
                // still wipes the stored activities and leaves only setLoading(false) to follow.
                citiesDB.clearActivities();
                if (jsonData.length() > 0) {
                    for (int i = 0; i < jsonData.length(); i++) {
                        // A malformed element throws partway through the loop. The rows inserted
                        // so far stay stored, and dbActivitiesUpdated is skipped.
                        Establiment estToCreate = new Establiment(jsonData.getJSONObject(i),context.getResources().getConfiguration().locale);
                        citiesDB.createCity(estToCreate);
                    }
                    // This call runs directly on the worker thread, not through runOnUiThread, so
                    // any view work inside it has to post to the UI thread itself.
                    context.dbActivitiesUpdated();
                }else{
                    // An empty list still ends the loading state so the activity does not wait for
                    // a database update that never comes.
                    context.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            context.setLoading(false);
                        }
                    });
                }
            } else {
                // error fetching data callback
                context.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        context.setLoading(false);
                    }
                });
            }
        } catch (Exception e) {
            context.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Shows the netAlert message
                    if(context.webView!= null) {
                        NetworkAlert na = new NetworkAlert();
                        na.show(context.getSupportFragmentManager(), "networkAlert");
                    }
                    context.setLoading(false);
                }
            });
            // The exception is only logged and printed; the task still returns null.
            Log.i(TAG, "LocationService Android ID Exception: " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

}
