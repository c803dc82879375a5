package es.alrario.clases.utils;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import es.alrario.config.AlrarioConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

//Servicio destinado a obtener el GCM token y enviarlo al servidor a través del WebService.
//Para poder recibir notificaciones de GCM es necesario obtener el Token de GCM y enviarlo al servidor propio Alrario
//Si todo ha ido correctamente, almacenamos en las preferencias que el token se ha enviado
public class RegistrationIntentService extends IntentService
{
    //Etiqueta de TAG para hacer los debug
    private static final String TAG = "RegistrationService";
    //TAG para el sharedPreference donde almacenaremos si se ha enviado el token
    private static final String SENT_TOKEN_TO_SERVER = "AlrarioFinderTokenSended";

    /**
     * Shut down in onDestroy together with the service.
     */
    private ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

    /**
     * The system creates services through the public no-argument constructor, so this one must
     * stay.
     */
    public RegistrationIntentService()
    {
        super("serviceRegistration");
    }

    public RegistrationIntentService(String name)
    {
        super(name);
    }

    /**
     * IntentService runs this on its own worker thread, so the blocking token request below does
     * not run on the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        getToken();
    }

    // método que se encarga de crear una nueva instancia mediante código,
    // pedir un nuevo token y enviarlo a un método encargado de hacer la petición web al servidor.
    public void getToken()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The default key belongs to the "es.alrario.finder" package. Other packages get their own
        // key, so each app keeps its own flag.
        String settingName = SENT_TOKEN_TO_SERVER; //recuperamos el nombre del setting donde se almacena si el token se ha subido o no.

        String applicationspackageName = getApplication().getPackageName();
        //último segmento del paquete, sin el punto inicial
        String appName = applicationspackageName.substring(applicationspackageName.lastIndexOf(".") + 1);
        // Known packages use fixed keys. Every other package gets a key built from its last
        // package segment.
        switch (getApplication().getPackageName())
        {
            case "es.alrario.estimacastellar":
                settingName = "AlrarioEstimaCastellarTokenSended";
                break;
            case "es.alrario.rittal4u":
            case "es.alrario.finder":
                break;
            default:
                settingName = settingName.replace("Finder",appName.substring(0,1).toUpperCase()+appName.substring(1));
        }

        try
        {
            // The token is requested for the sender ID configured for this package, since each
            // sender ID has its own token.
            InstanceID instanceID = InstanceID.getInstance(this);
            if(instanceID != null)
            {
                Log.d(TAG,instanceID.toString());
                // al método getToken debemos pasarle nuestro SenderID,
                // ya que el token es único para cada SID
                String token = instanceID.getToken(AlrarioConfig.getSharedConfig().getSenderID(getApplication().getPackageName()), "GCM", null);
                Log.i(TAG, "GCM Registration Token obtained");
                // sendRegistrationToServer catches its own exceptions, so the flag becomes true
                // once a token is obtained. This holds even when collection is not allowed. Any
                // exception before that stores false instead.
                sendRegistrationToServer(token);
                //una vez ejecutado, seteamos en true para indicar que el token se ha enviado al servidor
                sharedPreferences.edit().putBoolean(settingName, true).apply();
            }
        }
        catch (Exception e)
        {
            //indicamos en el caso de haber saltado una excepción, que hemos tenido problemas en el envío del token
            sharedPreferences.edit().putBoolean(settingName, false).apply();
        }
    }

    //Método encargado de transmitir el token obtenido al servidor a través del WebService
    private void sendRegistrationToServer(String token)
    {
        // The token is only sent when data collection is allowed for this context.
        if (JSONManager.collectionAllowed(getApplication().getBaseContext()))
        {
            //intentaremos hacer el insert del registro en el servidor
            try
            {
                WebServicePetition webServicePetition = new WebServicePetition(getApplication(), "registerToken", "pushToken=" + token);
                webServicePetition.execute("");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        scheduleTaskExecutor.shutdownNow();
        super.onDestroy();
    }
}
