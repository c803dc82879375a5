/*
 * Sends one GET request to a PHP web service on a background thread and hands the JSON reply to a
 * splash screen. The constructor stores the operation, the extra query string and the device's
 * ANDROID_ID. setWebServiceFile and setSplash must be called before execute to take effect. For
 * the three startup operations appConfig, getBanners and checkConnection, the reply either reaches
 * a splash callback or, on an error code or exception, triggers a NetworkAlert. Other operations
 * get no callback.
 */
package es.alrario.clases.utils;

import android.app.Application;
import android.os.AsyncTask;
import android.provider.Settings;

import es.alrario.clases.main.Splash;
import es.alrario.clases.preferences.SharedPreference;

import java.net.URLEncoder;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Clase asincrona para realizar peticiones al web service PHP vía HTTPREQUEST
 */
public class WebServicePetition extends AsyncTask<String, String, String> {
    private static final String TAG = "WebServicePetition";
    private Application application;
    private String android_id = null;
    private JSONObject jObject;
    private String params = "";
    private String op = "";
    /**
     * Base name of the PHP script; ".php" is added when the URL is built, so "webServiceAPP"
     * becomes webServiceAPP.php.
     */
    private String wbSrvcFile = "webServiceAPP";
    private Splash splash = null;

    public WebServicePetition( Application application, String ope, String parameters ) {
        this.application = application;
        this.params = parameters;
        this.op = ope;
        //Capturem l'identificador del dispositiu
        android_id = Settings.Secure.getString( application.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID );

    }

    public void setWebServiceFile(String wfile){
        wbSrvcFile = wfile;
    }

    public void setSplash(Splash splsh){splash = splsh;}

    /**
     * The varargs are ignored and the result is always null, so outcomes reach the app only
     * through the splash callbacks, which run on this background thread.
     */
    protected String doInBackground( String... args ) {
        try {
            SharedPreference sp = new SharedPreference( application.getApplicationContext() );
            String settingsLang = sp.getLocale( application.getBaseContext() );
            // When notify is false no request is made, jObject stays null and the method ends
            // without any callback or alert.
            if (sp.notify( application.getApplicationContext() )) {
                String appGroup = "3";
                // Only the date value is URL-encoded; params is appended as given, so callers must
                // pass it already formatted as a query string.
                String serverUrl = "http://panel.webapp.example/php/webService/" + wbSrvcFile + ".php?op=" + op + "&aID=" + android_id + "&appGroup=" + appGroup + "&appName=" + application.getPackageName() + "&lang=" + settingsLang + "&date=" + URLEncoder.encode( "0000/00/00 00:00:00", "utf-8" ) + "&tz=" + TimeZone.getDefault().getID();
                if (!params.isEmpty()) serverUrl += "&" + params;

                jObject = JSONManager.getJSONfromURL( serverUrl, application.getBaseContext() );

            }
            if (jObject != null) {
                // A reply without an integer "error" key makes getInt throw, which lands in the
                // catch block and shows the same alert as a failed request.
                if (jObject.getInt( "error" ) == 0) {
                    switch (op) {
                        case "appConfig":
                            if(splash != null) splash.saveConfig(jObject);
                            break;
                        case "getBanners":
                            if(splash != null) splash.saveBanners(jObject);
                            break;
                        case "checkConnection":
                            if(splash != null) splash.connectionChecked();
                            break;
                    }
                }else{
                    switch (op) {
                        case "checkConnection":
                        case "appConfig":
                        case "getBanners":
                            if(splash != null){
                                // Dialogs must be shown from the UI thread, so the alert is posted
                                // there instead of being shown from doInBackground.
                                splash.runOnUiThread(new Runnable() {
                                    public void run() {
                                        NetworkAlert na = new NetworkAlert();
                                        na.show( splash.getSupportFragmentManager(), "networkAlert" );
                                    }
                                });
                            }
                            break;
                    }
                }


            }
        } catch (Exception e) {
            switch (op) {
                case "checkConnection":
                case "appConfig":
                case "getBanners":
                    if(splash != null){
                        splash.runOnUiThread(new Runnable() {
                            public void run() {
                                NetworkAlert na = new NetworkAlert();
                                na.show( splash.getSupportFragmentManager(), "networkAlert" );
                            }
                        });
                    }
                    break;
            }
        }
        return null;
    }
}
