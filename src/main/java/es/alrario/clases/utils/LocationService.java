package es.alrario.clases.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public class LocationService extends Service {

    private static final String TAG = "LocationService";
    public static final String BROADCAST_ACTION = "MyNotificationManager";
    private JSONParserLocationSearch locationParser;
    private static final int LISTENER_TIME = 2100000; // 35 minut

    private MyLocation myLocation = null;
    private MyLocation.LocationResult locationResult;
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Handler handler = new Handler();

    /**
     * Method que gestiona la ubicaciò gps del aparell
     */
    private Runnable getLocation = new Runnable() {

        @Override
        public void run() {
            if(myLocation == null){
                myLocation  = new MyLocation();
            }
            myLocation.getLocation(context, locationResult);
            handler.postDelayed(this, LISTENER_TIME);
        }
    };
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;


    // Handler que rep els missatges del thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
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
                }
            };

            myLocation  = new MyLocation();
            myLocation.getLocation(context, locationResult);
            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it background priority
        // so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        context = this;

        // Get the HandlerThread's Looper and use it for our Handler
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceLooper.quit();
    }
}
