/*
 * Covers the main screen once Splash has stored the config: its colours, the order of headers and
 * cards, the banner pager, what each tap opens and reports, pull to refresh and the floating
 * button's offer screen. The shared launch helper runs Splash, opens MainActivity with the intent
 * Splash started and waits for the event cards. The list is read as "entryName:text" strings, so a
 * whole screen can be compared as one list and a card looked up by its string. A tap clicks the
 * view, drains the main looper and returns the next started activity, which is then checked
 * against ChildActivity's url and title extras.
 */
package es.alrario.rittal4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import es.alrario.clases.dataBase.CitiesDBHelper;
import es.alrario.clases.main.ChildActivity;
import es.alrario.clases.main.SplashToAlrario;
import es.alrario.clases.preferences.SharedPreference;
import es.alrario.clases.structElems.Card05x4;
import es.alrario.clases.structElems.Card1x4;

/** The main screen after the launch, its card and banner taps, pull to refresh and the FAB. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the launch as the phone does, marks the welcome seen and opens the main screen. */
    static MainActivity launch(Application app) {
        Intent main = launchSplash();
        new SharedPreference(app).setWelcome(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Waiting for an event card means the events have loaded, so callers read a complete list.
        waitFor("the events", () -> activity.findViewById(R.id.finderActivitiesCard) != null);
        return activity;
    }

    /** The main list as "id:name" lines, a header by its text, a card by its name. */
    private static List<String> rows(MainActivity activity) {
        ViewGroup list = activity.findViewById(R.id.finderMainLinear);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Headers are bare TextViews; cards carry their name in an alrarioName child, and a
            // row without one throws here.
            TextView name = v instanceof TextView ? (TextView) v : v.findViewById(R.id.alrarioName);
            // The key is the view's id entry name, so a row reads like finderOthersCard:Museum.
            rows.add(activity.getResources().getResourceEntryName(v.getId()) + ":" + name.getText());
        }
        return rows;
    }

    private static View card(MainActivity activity, String row) {
        // An absent row gives indexOf -1, for which getChildAt returns null, so the caller's next
        // call on the card fails.
        return ((ViewGroup) activity.findViewById(R.id.finderMainLinear)).getChildAt(rows(activity).indexOf(row));
    }

    private Intent tap(View v) {
        // performClick returns false when no click listener ran, which fails the test here.
        assertTrue(v.performClick());
        // Idling the looper lets posted work start its activity; null comes back if nothing was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertChild(Intent intent, String url, String title) {
        assertEquals(ChildActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    @Test
    public void mainScreenShowsConfigColoursBannersAndLists() {
        MainActivity activity = launch(app);
        // Colours are compared as ARGB ints with full alpha.
        assertEquals(0xFFECEFF1, ((ColorDrawable) activity.findViewById(R.id.container).getBackground()).getColor());
        List<String> rows = rows(activity);
        // The whole list is compared at once, so order counts: own places, events, then other
        // links, each under its header.
        assertEquals(List.of("finderMineTxt:Your places", "yourMunicipalityCard:My Barcelona",
                "yourMunicipalityCard:Beach house", "yourMunicipalityCard:Home",
                "finderActivitiesTxt:Next events", "finderActivitiesCard:Modernisme exhibition",
                "finderActivitiesCard:Jazz festival", "finderActivitiesCard:La Mercè",
                "finderOthersTxt:Other apps and links", "finderOthersCard:Alrario Finder",
                "finderOthersCard:Visit Lloret", "finderOthersCard:Museum", "finderOthersCard:Weather",
                "finderOthersCard:Coming soon"), rows);
        assertEquals(0xFF37474F, ((TextView) activity.findViewById(R.id.finderMineTxt)).getCurrentTextColor());
        assertEquals("From 10 to 12 July", ((TextView) card(activity, "finderActivitiesCard:Jazz festival").findViewById(R.id.alrarioDates)).getText().toString());
        // A link with an image is a large card with its image, one without is a small card.
        assertEquals(Card1x4.class, card(activity, "finderOthersCard:Museum").getClass());
        assertNotNull(card(activity, "finderOthersCard:Museum").findViewById(R.id.alrarioImage));
        assertEquals(Card05x4.class, card(activity, "finderOthersCard:Weather").getClass());

        ViewPager pager = activity.findViewById(R.id.pager);
        // Two banners give two pages and two indicator dots; the timer must then move the pager
        // from page 0 to page 1 without a touch.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.pager_indicator_container)).getChildCount());
        waitFor("the banner timer", () -> pager.getCurrentItem() == 1);
    }

    @Test
    public void placeLinkAndBannerTapsOpenTheirPageAndSendTheStatistic() {
        MainActivity activity = launch(app);
        // Clearing first makes the next two setStatics calls indexes 0 and 1.
        server.clear();
        assertChild(tap(card(activity, "yourMunicipalityCard:My Barcelona")),
                "http://app.webapp.example/town/101?mine=101", "My Barcelona");
        waitFor("place statistic", () -> server.calls("setStatics").size() == 1);
        assertEquals("101", server.calls("setStatics").get(0).params.get("aplicacio"));

        assertChild(tap(card(activity, "finderOthersCard:Museum")), "http://app.webapp.example/museum", "Museum");
        waitFor("link statistic", () -> server.calls("setStatics").size() == 2);
        // Links report appLink instead of aplicacio; Museum's value is 1.
        assertEquals("1", server.calls("setStatics").get(1).params.get("appLink"));

        // Coming soon is shown as a card but takes no taps.
        assertFalse(card(activity, "finderOthersCard:Coming soon").isClickable());

        ViewPager pager = activity.findViewById(R.id.pager);
        // The first banner opens its page with l=en in the query; the second banner's page is not
        // clickable.
        assertChild(tap(pager.getChildAt(0)), "http://app.webapp.example/beaches?l=en", "Beaches");
        assertFalse(pager.getChildAt(1).isClickable());
    }

    @Test
    public void pullToRefreshRebuildsTheListsAndTheFabOffersTheFinderApp() throws Exception {
        MainActivity activity = launch(app);
        // With own places cleared before the refresh, the rebuilt list must start at the events
        // header and hold no place card.
        CitiesDBHelper.getInstance(app).resetMine();
        // Fires the layout's refresh listener as a pull would, without any touch events.
        callRefreshListener((SwipeRefreshLayout) activity.findViewById(R.id.refreshView));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("finderActivitiesTxt:Next events", rows(activity).get(0));
        assertNull(activity.findViewById(R.id.yourMunicipalityCard));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
        Intent offer = tap(activity.findViewById(R.id.fab));
        assertEquals(SplashToAlrario.class.getName(), offer.getComponent().getClassName());
        SplashToAlrario splash = Robolectric.buildActivity(SplashToAlrario.class, offer).setup().get();
        View box = splash.findViewById(R.id.wizardToUbime1);
        assertEquals("https://play.google.com/store/apps/details?id=es.alrario.finder",
                tap(box.findViewById(R.id.wizardStartButton)).getDataString());
        assertTrue(splash.isFinishing());
        // A fresh offer screen is built because the first one is finishing; No thanks must finish
        // this one too.
        splash = Robolectric.buildActivity(SplashToAlrario.class, offer).setup().get();
        tap(splash.findViewById(R.id.wizardToUbime1).findViewById(R.id.welcomeNoThanks));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bannerPagesShowAnImageAfterRecreation() {
        Intent main = launchSplash();
        new SharedPreference(app).setWelcome(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        waitFor("the events", () -> controller.get().findViewById(R.id.finderActivitiesCard) != null);
        // Recreation builds new banner pages, and each one must still load a drawable into
        // bannerImage.
        controller.recreate();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            assertNotNull(((ImageView) pager.getChildAt(i).findViewById(R.id.bannerImage)).getDrawable());
        }
    }
}
