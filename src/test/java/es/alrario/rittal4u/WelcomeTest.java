package es.alrario.rittal4u;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.alrario.clases.preferences.SharedPreference;

/** Job 2: the welcome wizard on a fresh install, and its start button. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppTest {

    @Test
    public void startButtonMarksWelcomeSeenAndShowsTheFinder() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreference preference = new SharedPreference(activity);
        assertFalse(preference.checkedWelcome(activity.getPackageName()));
        assertNotNull(activity.findViewById(R.id.pager));

        View start = activity.findViewById(R.id.wizardSlide1).findViewById(R.id.wizardStartButton);
        assertTrue(start.performClick());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(preference.checkedWelcome(activity.getPackageName()));
        assertTrue(activity.findViewById(R.id.app_bar_toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.navigation_drawer_layout) instanceof DrawerLayout);
        assertNotNull(activity.findViewById(R.id.finderMainLinear));
    }
}
