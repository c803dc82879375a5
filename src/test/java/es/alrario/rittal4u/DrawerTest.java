/*
 * Checks MainActivity's navigation drawer under two configs. The one the server returns removes
 * and renames items and points them at its own targets. A stored config without a menu keeps every
 * default item and target and hides the floating button.
 */
package es.alrario.rittal4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import es.alrario.clases.dataBase.AppConfig;
import es.alrario.clases.dataBase.AppConfigDB;
import es.alrario.clases.preferences.ChildPrefActivity;
import es.alrario.clases.preferences.MainPreference;
import es.alrario.clases.preferences.SharedPreference;

/** The drawer menu of the main screen, filtered and retitled by the config. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest extends AppTest {
    /**
     * Activities the app starts queue up on this application's shadow, where select reads them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Menu.size counts every item, visible or not, so the expected lists show which items the
     * config removed from the menu.
     */
    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Runs the item's action as a tap would and drains the main looper so that any start it posted
     * happens. It then pops the next started intent, so each call sees only its own. The
     * assertTrue fails if no handler took the item.
     */
    private Intent select(Menu menu, int id) {
        assertTrue(menu.performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void itemsFollowTheConfigMenuAndOpenTheirTargets() {
        MainActivity activity = MainScreenTest.launch(app);
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        assertEquals(List.of("Terms of use", "Invite your friends", "Facebook", "Help us", "My place is not shown"), titles(menu));

        // The conditions item opens the in-app preference page with the config's address and its
        // title.
        Intent conditions = select(menu, R.id.nav_alrario_conditions);
        assertEquals(ChildPrefActivity.class.getName(), conditions.getComponent().getClassName());
        assertEquals("http://app.webapp.example/conditions", conditions.getStringExtra("url"));
        assertEquals("General conditions", conditions.getStringExtra("title"));

        // The invite item wraps an ACTION_SEND share in a chooser; the text shared is the config's
        // share link.
        Intent invite = select(menu, R.id.tell_friends);
        assertEquals(Intent.ACTION_CHOOSER, invite.getAction());
        Intent share = invite.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://shareapp.example/rittal4u", share.getStringExtra(Intent.EXTRA_TEXT));

        // These three items start intents whose data is the config's social page and its two mail
        // addresses.
        assertEquals("http://social.example/rittal4u", select(menu, R.id.nav_alrario_facebook).getDataString());
        assertEquals("mailto:help@webapp.example", select(menu, R.id.nav_alrario_help_us).getDataString());
        assertEquals("mailto:altas@alrario.example", select(menu, R.id.nav_alrario_not_show).getDataString());
    }

    @Test
    public void configWithoutMenuOrFinderButtonKeepsEveryItemAndHidesTheFab() throws Exception {
        // The stored config holds only an id, the package and toAlrarioButton 0. With the welcome
        // flag set, MainActivity is built directly rather than through Splash.
        new AppConfigDB(app).createConfig(new AppConfig(new JSONObject(
                "{\"id\":7,\"package\":\"es.alrario.rittal4u\",\"toAlrarioButton\":0}"), app));
        new SharedPreference(app).setWelcome(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Both INVISIBLE and GONE pass this check.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());

        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        // With no menu in the config, all seven default items stay, in default order and titles.
        assertEquals(List.of("Settings", "Website", "General conditions", "Invite friends", "Facebook", "Help",
                "My place is not shown"), titles(menu));
        assertEquals(MainPreference.class.getName(), select(menu, R.id.nav_settings).getComponent().getClassName());
        assertEquals("http://www.alrario.example", select(menu, R.id.nav_alrario_site).getDataString());
        assertEquals("http://www.alrario.example/conditions", select(menu, R.id.nav_alrario_conditions).getStringExtra("url"));
        Intent share = select(menu, R.id.tell_friends).getParcelableExtra(Intent.EXTRA_INTENT);
        // The default share text is a sentence with the link on its own line.
        assertEquals("Try this app\nhttp://app-share.example/getapp", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("mailto:help@alrario.example", select(menu, R.id.nav_alrario_help_us).getDataString());
    }
}
