/*
 * Checks the first run of MainActivity, started with the intent the splash produces. A welcome
 * wizard shows first, and its first slide carries the intro and eslogan texts from the stored app
 * config. Its start button marks the welcome as seen for the package and swaps in the finder
 * screen with the toolbar and the navigation drawer. A second test checks that the welcome pager
 * is back after the activity is recreated while the wizard shows.
 */
package es.alrario.rittal4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import es.alrario.clases.preferences.SharedPreference;

/** The welcome wizard on a fresh install, and its start button. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppTest {

    @Test
    public void wizardShowsConfigTextsAndStartButtonMarksWelcomeSeenAndShowsTheFinder() {
        // launchSplash returns the intent MainActivity is built with, as the splash would start
        // it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchSplash()).setup().get();
        waitFor("wizard page", () -> activity.findViewById(R.id.wizardSlide1) != null);
        SharedPreference preference = new SharedPreference(activity);
        assertFalse(preference.checkedWelcome(activity.getPackageName()));

        ViewGroup slide = (ViewGroup) activity.findViewById(R.id.wizardSlide1);
        assertTrue(slide.isShown());
        String intro = preference.getAppConfig().getText("intro");
        assertFalse(intro.isEmpty());
        // The slide's second and third children hold the intro and eslogan texts. The first child
        // is not checked.
        assertEquals(intro, ((TextView) slide.getChildAt(1)).getText().toString());
        assertEquals(preference.getAppConfig().getText("eslogan"), ((TextView) slide.getChildAt(2)).getText().toString());

        View start = slide.findViewById(R.id.wizardStartButton);
        // performClick returns true only when a click listener is set on the button.
        assertTrue(start.performClick());
        waitFor("finder", () -> activity.findViewById(R.id.finderMainLinear) != null);

        assertTrue(preference.checkedWelcome(activity.getPackageName()));
        assertTrue(activity.findViewById(R.id.app_bar_toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.navigation_drawer_layout) instanceof DrawerLayout);
    }

    @Test
    public void wizardSurvivesRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchSplash()).setup();
        waitFor("wizard page", () -> controller.get().findViewById(R.id.wizardSlide1) != null);
        // recreate destroys the activity and builds a new one. controller.get() then returns the
        // new instance, so the wait below checks it.
        controller.recreate();
        waitFor("pager page", () -> controller.get().findViewById(R.id.welcomeRelative) != null);
    }
}
