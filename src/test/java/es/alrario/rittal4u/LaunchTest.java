/*
 * Drives the Splash launch under Robolectric and checks what it leaves behind: the activity it
 * starts, the config, places and banners it stores, and which server operations it calls. Each
 * test shapes the server's answers first, with failOp making an operation fail and clear emptying
 * the recorded calls, and only then launches, so that order matters. The cases are a fresh
 * install, a second launch over a stored config, a config with no banner groups, and a failed
 * connection check.
 */
package es.alrario.rittal4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.alrario.clases.dataBase.AppBannersDB;
import es.alrario.clases.dataBase.AppConfig;
import es.alrario.clases.dataBase.AppConfigDB;
import es.alrario.clases.dataBase.CitiesDBHelper;
import es.alrario.clases.main.Splash;

/** The launch from Splash. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void freshInstallStoresConfigAndBannersThenOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        // launchSplash hands back the intent Splash started; on a fresh install it must target
        // MainActivity.
        assertEquals(MainActivity.class.getName(), launchSplash().getComponent().getClassName());

        AppConfig config = new AppConfigDB(app).getConfig();
        assertNotNull(config);
        // These counts must match what the server answers on a fresh launch; changing that data
        // means changing the numbers here.
        assertEquals(3, config.getLinks().size());
        assertEquals(3, CitiesDBHelper.getInstance(app).getMine().size());
        assertEquals(2, CitiesDBHelper.getInstance(app).getOthers().size());
        assertEquals(2, new AppBannersDB(app).getBanners("es_ES").size());
        assertEquals(2, new AppBannersDB(app).getBanners("en_UK").size());
        assertEquals(1, server.calls("checkConnection").size());
        assertEquals(3, server.calls("getBanners").size());
    }

    @Test
    public void storedConfigSkipsTheCheckAndFallsBackAfterThreeSeconds() {
        // The first launch stores a config; clearing the recorded calls afterwards makes the
        // counts below cover the second launch alone.
        launchSplash();
        server.clear();
        // With appConfig failing, the second launch can only move on by falling back to the stored
        // config, and that must take at least 3000 ms of wall time.
        server.failOp("appConfig");
        long start = System.currentTimeMillis();
        launchSplash();
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // A stored config makes Splash skip checkConnection and go straight to appConfig.
        assertEquals(0, server.calls("checkConnection").size());
        assertEquals(1, server.calls("appConfig").size());
    }

    @Test
    public void configWithoutBannerGroupsStillOpensMain() throws Exception {
        // Failing checkConnection keeps the normal launch from saving a config itself, so
        // saveConfig is fed directly with an empty grupBanners array.
        server.failOp("checkConnection");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        splash.saveConfig(new JSONObject("{\"grupBanners\":[]}"));
        // Any started activity counts, so this only shows that an empty banner list does not stop
        // the launch from moving on.
        waitFor("main", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
    }

    @Test
    public void serverErrorShowsTheNetworkAlertAndStops() throws Exception {
        server.failOp("checkConnection");
        Application app = RuntimeEnvironment.getApplication();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The alert is added asynchronously, hence the wait for the fragment tagged networkAlert
        // before it is read.
        waitFor("network alert", () -> splash.getSupportFragmentManager().findFragmentByTag("networkAlert") != null);
        Fragment alert = splash.getSupportFragmentManager().findFragmentByTag("networkAlert");
        assertNotNull(alert);
        // Sleeping 700 ms and then draining the main looper gives any delayed navigation the
        // chance to run; none may follow the alert.
        Thread.sleep(700);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // checkConnection was tried at least once, yet appConfig is never requested after it
        // fails.
        assertFalse(server.calls("checkConnection").isEmpty());
        assertEquals(0, server.calls("appConfig").size());
    }
}
