package es.alrario.clases.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

public class LocationBackgroundService extends Service {

    private static final String TAG = "LocationService";
    private JSONParserLocationSearch locationParser;
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private MyLocation myLocation = null;
    private MyLocation.LocationResult locationResult;
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    /**
     * Method que gestiona la ubicació gps del aparell
     */
    private void handleIntent(Intent intent) {
        // obtain the wake lock, one for the service: a later start keeps the one it holds
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (mWakeLock == null)
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"LocationService");
        if (mWakeLock !=null && !mWakeLock.isHeld())
            mWakeLock.acquire();
        //check the network permission
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (!isConnected) {
            stopSelf();
        }
        else {
            locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    boolean collect = JSONManager.collectionAllowed(getApplication().getBaseContext());
                    if(collect) {
                        try {
                            locationParser = new JSONParserLocationSearch(getApplication(), location);
                            locationParser.execute("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // the fix is handled: stop, which releases the wake lock
                    stopSelf();
                }
            };
            if(myLocation == null){
                myLocation  = new MyLocation();
            }
            // no provider can be used: no fix will come
            if (!myLocation.getLocation(context, locationResult))
                stopSelf();
        }
    }


    /**
     * Method onCreate
     * Creaes the service!
     */
    @Override
    public void onCreate() {
        context = this;

    }
    /**
     * Method onStartCommand
     * Called to be active , even if phone is asleep.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // triggered when the service is started.
        handleIntent(intent);
        return START_NOT_STICKY;
    }
    /**
     * Method onDestroy
     * The service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // just to be safe ...  release the lock
        mWakeLock.release();
    }
    private class PollTask extends AsyncTask<Void, Void, Void> {

        /**
         * Override this method to perform a computation on a background thread. The
         * specified parameters are the parameters passed to {@link #execute}
         * by the caller of this task.
         * <p/>
         * This method can call {@link #publishProgress} to publish updates
         * on the UI thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Void doInBackground(Void... params) {
            if(myLocation == null){
                myLocation  = new MyLocation();
            }
            myLocation.getLocation(context, locationResult);
            return null;
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         *
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            stopSelf();
        }
    }

}
