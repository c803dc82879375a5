/*
 * Drives the settings screen under Robolectric by tapping rows of its preference list and buttons
 * of its dialogs, then checks the effects in stored searches, started intents, preferences, locale
 * and network gating. click finds a preference's row in the PreferenceFragment's ListView and
 * clicks it as a tap would. press taps a button of the latest AlertDialog. Both drain the main
 * looper so listener work and activity recreation finish before the next assertion. shown looks up
 * the resumed MainPreference on each call, because choosing a language recreates the activity and
 * any instance held earlier is then destroyed.
 */
package es.alrario.rittal4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import es.alrario.clases.dataBase.CitiesDBHelper;
import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.dataBase.LastCities;
import es.alrario.clases.main.Splash;
import es.alrario.clases.preferences.MainPreference;
import es.alrario.clases.preferences.SharedPreference;
import es.alrario.clases.utils.JSONManager;

/** The settings screen (MainPreference, the drawer's settings item). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deleteSearchesLocationSettingsAndLanguage() {
        // Reads the same preference store the screen writes, so its getters reflect the choices
        // made through the list.
        SharedPreference sp = new SharedPreference(app);
        launchSplash();
        Robolectric.buildActivity(MainPreference.class).setup();

        // Two stored searches make the dialog's outcome visible as a count of 2 or 0.
        sp.addLastSearch(102);
        sp.addLastSearch(103);
        click("settings_del_last_search");
        // The negative button dismisses without deleting, so both entries remain.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, new LastCities(app).getCitiesID().length);
        click("settings_del_last_search");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, new LastCities(app).getCitiesID().length);

        click("settings_open_location_settings");
        // getNextStartedActivity takes the intent the row started, which must target the system
        // location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Waits for three stored events. Index 1 is the one whose dates start on the 10th and end
        // on the 12th.
        waitFor("events", () -> CitiesDBHelper.getInstance(app).getActivities().size() == 3);
        Establiment event = CitiesDBHelper.getInstance(app).getActivities().get(1);
        // getDates formats in the locale set here, so the screen's locale is read first; before
        // any change it is English.
        event.setLocale(shown().getResources().getConfiguration().locale);
        assertTrue(event.getDates().startsWith("From 10 to 12"));
        // change_lang is clicked before settings_langs, because click fails unless the key is
        // among the shown rows.
        click("change_lang");
        // Kept so the assertion below can see that this instance was destroyed by the language
        // change.
        MainPreference before = shown();
        click("settings_langs");
        // Item 1 of the language dialog is the one the assertions below expect to yield ca_ES.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        // Lets the queued recreation run before the old and new instances are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("recreated", before.isDestroyed());
        assertEquals("ca_ES", sp.getLocale());
        // shown() now returns the recreated instance, whose configuration carries the Catalan
        // locale.
        assertEquals("ca", shown().getResources().getConfiguration().locale.getLanguage());
        assertEquals("Benvingut a Rittal4U", sp.getAppConfig().getText("intro"));
        // The same event, reformatted under the new locale, gives the Catalan wording of the same
        // range.
        event.setLocale(shown().getResources().getConfiguration().locale);
        assertTrue(event.getDates().startsWith("Del 10 al 12"));
    }

    @Test
    public void notificationsAndWifiOnlyGateServerUse() {
        Robolectric.buildActivity(MainPreference.class).setup();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        int wifi = ConnectivityManager.TYPE_WIFI;
        // With Wi-Fi-only at its default and no Wi-Fi connection, collection is refused.
        assertFalse("Wi-Fi only, on mobile data", JSONManager.collectionAllowed(app));
        shadowOf(cm).setNetworkInfo(wifi, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, wifi, 0, true, State.CONNECTED));
        assertTrue(JSONManager.collectionAllowed(app));
        // Wi-Fi drops again. Turning Wi-Fi-only off then allows collection without it.
        shadowOf(cm).setNetworkInfo(wifi, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, wifi, 0, true, State.DISCONNECTED));
        click("data_wifi_only");
        assertTrue(JSONManager.collectionAllowed(app));

        // The notify row is toggled before each of two Splash launches.
        click("settings_notify_municipality");
        Robolectric.buildActivity(Splash.class).setup();
        click("settings_notify_municipality");
        Robolectric.buildActivity(Splash.class).setup();
        // AsyncTasks run one after another: the first Splash's petition is over once the second's answers.
        waitFor("appConfig", () -> server.calls("appConfig").size() == 1);
        // Across both Splash runs, the host check is recorded once.
        assertEquals(1, server.calls("checkConnection").size());
    }

    /**
     * Only RESUMED activities are searched, so a destroyed or paused instance is never returned.
     * If none is found, the test fails with a message.
     */
    private static MainPreference shown() {
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))
            if (a instanceof MainPreference) return (MainPreference) a;
        throw new AssertionError("settings not shown");
    }

    /**
     * The looper is idled after the click so the button's listener and any follow-up work land
     * before the caller asserts.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the preference's row in the settings list. */
    private static void click(String key) {
        // Drains pending work first, such as a dialog dismissal or a recreation, so the fragment
        // is looked up on the activity now showing.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment fragment = (PreferenceFragment) shown().getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are the Preference objects themselves, so identity with findPreference
            // picks the row.
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                // performItemClick goes through the list's item click listener, which reaches the
                // preference as a tap would.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The key is not among the rows now listed, and the failure message names it.
        throw new AssertionError(key);
    }
}
