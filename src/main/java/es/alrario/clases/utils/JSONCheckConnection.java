/*
 * Asks the web service whether the app can connect and which hosts to use, then reports the answer
 * to the supplied web view or activity. The constructor reads the device's ANDROID_ID once.
 * doInBackground builds a checkConnection GET URL from it and fetches the JSON through
 * JSONManager. It then takes one of three exits: a non-empty "hosts" array goes to
 * MyWebView.setHosts, a nonzero "error" calls connectionError, and any exception shows a
 * NetworkAlert dialog. Every view call is posted with runOnUiThread because the fetch runs on the
 * AsyncTask worker thread.
 */
package es.alrario.clases.utils;

import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import es.alrario.clases.main.FinderActivity;
import es.alrario.clases.preferences.SharedPreference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class JSONCheckConnection
 * Manages the request done to server and check te request returned
 */
public class JSONCheckConnection extends AsyncTask<String, String, String> {

    private static final String TAG = "CheckConnection";

    // JSONObject passed from the server
    private JSONObject jObject;
    private FinderActivity context;
    private MyWebView webView;
    private String android_id = null;

    public JSONCheckConnection(FinderActivity context, MyWebView wv) {
        this.context = context;
        this.webView = wv;
        // The ID is read here, on the thread that creates the task, so the worker only has to
        // concatenate it into the URL.
        android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    protected String doInBackground(String... args) {
        String url;
        try {
            new SharedPreference(context);
            String appGroup = "3";
            url = "http://panel.locator.example/php/webService/webServiceAPP.php";
            url += "?op=checkConnection";
            url += "&aID=" + android_id;
            url += "&appGroup="+appGroup;

            jObject = JSONManager.getJSONfromURL(url,context);
            // When "error" is 0 but "hosts" is empty, neither branch acts, so the web view gets no
            // callback at all. A missing "error" or "hosts" key throws JSONException and lands in
            // the catch.
            if (jObject != null && jObject.getInt("error") == 0) {
                // Successful fetch data callback
                final JSONArray hosts = jObject.getJSONArray("hosts");
                if (hosts.length() > 0) {
                    context.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            webView.setHosts(hosts);
                        }
                    });
                }
            } else {
                // error fetching data callback
                context.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        webView.connectionError();
                    }
                });
            }
        } catch (Exception e) {
            context.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Shows the netAlert message
                    NetworkAlert na = new NetworkAlert();
                    // getSupportFragmentManager and runOnUiThread both come from the activity, so
                    // context must still be a live FinderActivity when this runs.
                    na.show(context.getSupportFragmentManager(), "networkAlert");
                }
            });
            Log.i(TAG, "LocationService Android ID Exception: " + e.toString());
            e.printStackTrace();
        }
        // Results are delivered only through the posted callbacks, so the task's own result is
        // always null.
        return null;
    }

}
