/*
 * Fetches JSON documents from the web service over HTTP GET, and decides whether background
 * location collection may use the current network. The static getJSONfromURL overloads lazily
 * create one shared JSONManager and call getUrlResponse. That method returns the body of a 200
 * response, or an empty string otherwise. Parsing that empty string makes the org.json JSONObject
 * constructor throw, so a failed request reaches the caller as an exception rather than a null.
 * The static userAgent is loaded from SharedPreference on a context-taking call and sent as the
 * User-Agent header on every request.
 */
package es.alrario.clases.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import es.alrario.clases.preferences.SharedPreference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Class JSONManager
 * It performs the collection of all JSONs we receive from the web service.
 */
public class JSONManager{

    // Instance to get the JSON
    private static JSONManager jsonManager = null;
    /**
     * Shared by every request. It stays empty, and is reloaded on each context-taking call, until
     * getUserAgent returns non-empty text. The one-argument overload never loads it and sends
     * whatever is cached, possibly "".
     */
    private static String userAgent = "";

    /**
     * Static method getJSONfromURL
     * Synchronously get the JSON document of specified path
     */
    public static JSONObject getJSONfromURL(String url) throws  Exception {
        if(jsonManager == null){
            jsonManager = new JSONManager();
        }
        // The body must be a single JSON object; an array or an empty body throws JSONException
        // here.
        return new JSONObject(jsonManager.getUrlResponse(url));
    }
    public static JSONObject getJSONfromURL(String url,Context c) throws  Exception {
        if(jsonManager == null){
            jsonManager = new JSONManager();
        }
        if(userAgent.isEmpty()){
            SharedPreference sharedPreference = new SharedPreference(c);
            userAgent = sharedPreference.getUserAgent();
        }
        return new JSONObject(jsonManager.getUrlResponse(url));
    }

    public String getUrlResponseOld(String url) throws IOException {
        return "";
    }
    public String getUrlResponse(String urlString) throws Exception {
        URL url = new URL(urlString);
        StringBuffer response = null;
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setRequestMethod("GET");

        conn.setRequestProperty("User-Agent", userAgent);
        int responseCode = conn.getResponseCode();
        // Any status other than 200 leaves response null, so the body is never read and "" is
        // returned.
        if(responseCode == 200) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
            String inputLine;
            response = new StringBuffer();

            try {
                // readLine drops line terminators, so a multi-line body is joined into one string.
                // JSON parsing does not need the breaks.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            } finally {
                // The finally block closes the reader even if a read fails. The exception still
                // propagates and skips disconnect.
                in.close();
            }
        }
        conn.disconnect();

        return (response == null)?"":response.toString();
    }

    /**
     * Returns true only when the network allowed by the "data_wifi_only" preference is connected.
     * A null NetworkInfo for either type counts as DISCONNECTED, and the preference defaults to
     * true when unset.
     */
    public static boolean collectionAllowed(final Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State stateMobile = NetworkInfo.State.DISCONNECTED;
        if(mMobile!=null){
            stateMobile = mMobile.getState();
        }
        NetworkInfo mWifi = connManager .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State stateWifi = NetworkInfo.State.DISCONNECTED;
        if(mWifi!=null){
            stateWifi = mWifi.getState();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean wifiOnly = prefs.getBoolean("data_wifi_only", true);
        // Traced: with wifiOnly on, the first term is true and the second reduces to "Wi-Fi not
        // connected", so mobile CONNECTED with Wi-Fi down returns false. With wifiOnly off, the
        // second term is true and the first reduces to "neither connected", so either network
        // CONNECTED returns true.
        if ((wifiOnly || (!stateMobile.equals(NetworkInfo.State.CONNECTED) && !stateWifi.equals(NetworkInfo.State.CONNECTED)))
            && (!wifiOnly || !stateWifi.equals(NetworkInfo.State.CONNECTED))) {
            return false;
        }
        return true;
    }

}
