/*
 * Checks how a GPS fix drives the app: distances on the main screen's event cards, the stored
 * order of places, statistics tagged with the fix, the permission request, and the background
 * services that schedule and cancel a nearby-place notification. Every test starts from phone(),
 * which leaves only the GPS provider enabled, turns Wi-Fi-only off so mobile data may be used,
 * clears FinderActivity's static lastLocation by reflection and marks the welcome as seen. Fixes
 * are injected either live with simulateLocation or as the last known location before a screen or
 * service starts. The Robolectric shadows then expose requested permissions, scheduled alarms,
 * wake locks and posted notifications for the asserts.
 */
package es.alrario.rittal4u;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import es.alrario.clases.dataBase.CitiesDBHelper;
import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.dataBase.LastCities;
import es.alrario.clases.main.ChildActivity;
import es.alrario.clases.main.FinderActivity;
import es.alrario.clases.main.Splash;
import es.alrario.clases.preferences.SharedPreference;
import es.alrario.clases.utils.LocationBackgroundService;
import es.alrario.clases.utils.LocationService;
import es.alrario.clases.utils.MyLocation;
import es.alrario.clases.utils.MyNotificationManager;

/** A location fix in the finder, and the nearby notification. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows over the real system services: the tests use them to switch providers on and off,
     * inject fixes and change the active network.
     */
    private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final ShadowConnectivityManager net = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));

    @Before
    public void phone() throws Exception {
        // With only GPS enabled, every fix the app reads comes from the GPS provider the tests
        // feed.
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        gps.setProviderEnabled(GPS_PROVIDER, true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("data_wifi_only", false).commit(); // mobile data
        // Being static, a fix left by an earlier test would otherwise still be present when the
        // next one starts.
        Field last = FinderActivity.class.getDeclaredField("lastLocation"); // static: no fix yet
        last.setAccessible(true);
        last.set(null, null);
        new SharedPreference(app).setWelcome(app.getPackageName());
    }

    /**
     * Builds a GPS-provider Location with only latitude and longitude set; time and accuracy stay
     * at their defaults.
     */
    private static Location fix(double lat, double lng) {
        Location l = new Location(GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    private List<Integer> idsByStoredDistance() {
        CitiesDBHelper db = CitiesDBHelper.getInstance(app);
        // The sort is set on the helper before getCities, so the returned IDs follow the distances
        // last stored in the database.
        db.sortBy("distance");
        return db.getCities(1, 50).stream().map(Establiment::getID).collect(Collectors.toList());
    }

    /** Splash stores the config; the main screen's sync tasks end before any fix. */
    private MainActivity mainScreen() {
        launchSplash();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("events", () -> main.findViewById(R.id.finderActivitiesCard) != null);
        return main;
    }

    @Test
    public void fixRefreshesActivitiesStoresDistancesAndTagsStatistics() {
        // Granting the fine permission before the screen opens lets it listen for GPS at once.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        MainActivity main = mainScreen();

        gps.simulateLocation(fix(41.29, 1.98)); // near Castelldefels
        // The simulated fix is delivered on the main looper; idling it runs the listener that
        // updates the cards.
        shadowOf(Looper.getMainLooper()).idle();
        View card = main.findViewById(R.id.finderActivitiesCard); // Modernisme exhibition, Barcelona
        assertEquals("19 km", ((TextView) card.findViewById(R.id.alrarioDistance)).getText().toString());
        // Distances are stored in the background, so their order is polled rather than read once.
        waitFor("stored distances", () -> { // Castelldefels first, Barcelona before Sant Cugat
            List<Integer> ids = idsByStoredDistance();
            return ids.indexOf(108) == 0 && ids.indexOf(101) < ids.indexOf(104);
        });

        // Clearing first makes index 0 of setStatics the call this click sends.
        server.clear();
        card.performClick();
        waitFor("statistic", () -> !server.calls("setStatics").isEmpty());
        Map<String, String> stat = server.calls("setStatics").get(0).params;
        // The event reports its own id as aplicacio, and the fix's coordinates travel as p[lat]
        // and p[lng] exactly as set.
        assertEquals("201", stat.get("aplicacio"));
        assertEquals("41.29", stat.get("p[lat]"));
        assertEquals("1.98", stat.get("p[lng]"));
    }

    @Test
    public void missingPermissionIsAskedAndGrantLocatesAgainAndNoProviderGivesFalse() {
        // Only a last known location is set and no permission is granted, so the main screen has
        // to ask for one.
        gps.setLastKnownLocation(GPS_PROVIDER, fix(41.48, 2.09)); // near Sant Cugat
        MainActivity main = mainScreen();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        // With the coarse permission alone getLocation returns false, since the only enabled
        // provider is GPS.
        assertFalse("GPS needs the fine permission", new MyLocation().getLocation(app, null));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The permission result is replayed by hand with code 1 and a granted result, which makes
        // the screen locate again.
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull("the fix comes later on the main looper", main.getLastLocation());
        // Place 104 leading shows the distances were recomputed from the last known fix near Sant
        // Cugat.
        waitFor("distances from the new fix", () -> idsByStoredDistance().indexOf(104) == 0);

        // With GPS disabled too no provider is left, and getLocation returns false even with both
        // permissions granted.
        gps.setProviderEnabled(GPS_PROVIDER, false);
        assertFalse(new MyLocation().getLocation(app, null));
    }

    @Test
    public void nearestPlaceNotifiesFortyMinutesLaterTapOpensItsPageAndNothingNearCancels() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        gps.setLastKnownLocation(GPS_PROVIDER, fix(41.29, 1.98)); // near Castelldefels
        // The first service run, near Castelldefels, schedules an alarm whose content is not
        // checked yet.
        Robolectric.buildService(LocationBackgroundService.class).create().startCommand(0, 1);
        waitFor("alarm", () -> alarms.peekNextScheduledAlarm() != null);

        gps.setLastKnownLocation(GPS_PROVIDER, fix(41.55, 2.02)); // later, near Terrassa
        // settings_preferred is what the next getListByLocation call sends as mine.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("settings_preferred", 104).commit();
        long start = System.currentTimeMillis();
        Robolectric.buildService(LocationBackgroundService.class).create().startCommand(0, 1);
        // Exactly one alarm may remain and it must name Terrassa, so the second run replaces the
        // first run's alarm instead of adding a second.
        waitFor("one alarm, for the place now nearest", () -> alarms.getScheduledAlarms().size() == 1 && "Terrassa".equals(
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("name")));
        // Index 1 is the second service run's request, the first having come from the
        // Castelldefels run.
        Map<String, String> call = server.calls("getListByLocation").get(1).params;
        assertEquals("41.55", call.get("p[lat]"));
        assertEquals("2.02", call.get("p[lng]"));
        assertEquals("104", call.get("mine"));
        // Due 40 minutes later, 40 * 60000 = 2,400,000 ms after start, with a 15-second tolerance
        // for the time spent running the service.
        assertEquals(start + 40 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime, 15000);

        alarms.peekNextScheduledAlarm().operation.send();
        // Firing the alarm's PendingIntent starts MyNotificationManager; the test builds that
        // service from the started intent so that it posts the notification.
        Robolectric.buildService(MyNotificationManager.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_municipality, "Terrassa"), shadowOf(n).getContentText().toString());

        n.contentIntent.send();
        Intent page = shadowOf(app).getNextStartedActivity();
        // Tapping the notification opens ChildActivity on place 105's town page.
        assertEquals(ChildActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app.webapp.example/town/105", page.getStringExtra("url"));
        assertEquals("Terrassa", page.getStringExtra("title"));
        // Creating ChildActivity records the visited place, leaving 105 as the only entry in
        // LastCities.
        Robolectric.buildActivity(ChildActivity.class, page).create();
        assertEquals("[105]", Arrays.toString(new LastCities(app).getCitiesID()));

        assertEquals(1, alarms.getScheduledAlarms().size());
        // With no place near the new fix, LocationService must cancel the single pending alarm.
        gps.setLastKnownLocation(GPS_PROVIDER, fix(40.42, -3.70)); // Madrid: nothing near
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        waitFor("alarm cancelled", () -> alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void withNetworkTheServiceStopsAfterTheFixAndReleasesItsOneWakeLock() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        gps.setLastKnownLocation(GPS_PROVIDER, fix(41.29, 1.98));
        ServiceController<LocationBackgroundService> service = Robolectric.buildService(LocationBackgroundService.class).create().startCommand(0, 1);
        // The lock taken at the first start; the second start reaches the same service instance.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        service.startCommand(0, 2);
        waitFor("the service stops", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // After the service stops itself and is destroyed, the lock taken at the first start must
        // no longer be held.
        assertFalse(lock.isHeld());
    }

    @Test
    public void withoutNetworkTheServiceStops() {
        // With no active network the service stops itself inside startCommand, so no wait is
        // needed.
        net.setActiveNetworkInfo(null);
        LocationBackgroundService service = Robolectric.buildService(LocationBackgroundService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
