/*
 * Exercises ChildActivity, which loads a URL into its WebView only after a host check with the
 * server, together with the handling of links inside pages. open builds the activity from an
 * intent with url, title and optional key/value extras. load also waits until the WebView has
 * loaded something. tap hands a URL to the WebViewClient as a clicked link would, network swaps
 * the active network and broadcasts the change, and alertShows checks a DialogFragment by tag.
 * Before each test, reflection clears the static host lists so each test starts with no cached
 * list, and location and calendar permissions are granted. Calendars serves as the calendar
 * provider for saved events.
 */
package es.alrario.rittal4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import es.alrario.clases.dataBase.LastCities;
import es.alrario.clases.main.ChildActivity;
import es.alrario.clases.utils.MyWebView;
import es.alrario.clases.utils.MyWebViewClient;

/** The web page screen, the links inside pages, network changes while a page shows. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest extends AppTest {
    /**
     * The URL the activity ends up loading. The first test passes it without a scheme and expects
     * this http form.
     */
    static final String PAGE = "http://panel.webapp.example/page?app=1";
    final Application app = RuntimeEnvironment.getApplication();

    /** The phone's calendar: one online calendar (id 3); inserts get id 41. */
    public static class Calendars extends ContentProvider {
        /**
         * Returning true makes the provider usable once registered.
         */
        public boolean onCreate() { return true; }
        /**
         * Every query gets the same single row, whatever its selection. MatrixCursor.addRow throws
         * unless the caller asks for exactly four columns.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{3L, "me@mail.example", "Mine", "me@mail.example"});
            return cursor;
        }
        /**
         * Each insert yields id 41, so the reminder that follows an event refers to event 41.
         */
        public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 41); }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** No host list yet (the app keeps it static), and the permissions a user grants. */
    @Before
    public void freshProcess() throws Exception {
        // The fields are static, so set(null, null) clears them. A list left over from an earlier
        // test would leave the single host-check call asserted below unmet. getDeclaredField
        // throws if a field is renamed, failing every test at setup.
        for (Class<?> c : new Class<?>[]{MyWebView.class, MyWebViewClient.class}) {
            Field hosts = c.getDeclaredField("hosts");
            hosts.setAccessible(true);
            hosts.set(null, null);
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * extras are read as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException on
     * the last key. setup runs create, start and resume.
     */
    ChildActivity open(String url, String... extras) {
        Intent intent = new Intent(app, ChildActivity.class).putExtra("url", url).putExtra("title", "A page");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(ChildActivity.class, intent).setup().get();
    }

    ChildActivity load(String url) {
        ChildActivity activity = open(url);
        // The WebView has loaded nothing until the host check succeeds, so a non-null last URL
        // marks that the page was loaded.
        waitFor("page load", () -> shadowOf((WebView) activity.webView).getLastLoadedUrl() != null);
        return activity;
    }

    /** Hands a link to the page's WebViewClient as the WebView does. */
    static boolean tap(ChildActivity activity, String url) {
        // The result is the client's answer. True means it handled the link itself instead of
        // letting the WebView load it.
        return shadowOf((WebView) activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
    }

    static String b64(String s) {
        // NO_WRAP keeps line breaks out of the encoded text placed in action URLs. getBytes uses
        // the platform's default charset.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    void network(boolean on) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // On means a connected Wi-Fi network. Off means no active network at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? wifi : null);
        // The broadcast is what the activity reacts to. Changing the network info alone does not
        // notify it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("broadcast", () -> true);
    }

    static boolean alertShows(ChildActivity activity, String tag) {
        DialogFragment alert = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // False when no fragment has the tag, its dialog is not created yet, or the dialog was
        // dismissed.
        return alert != null && alert.getDialog() != null && alert.getDialog().isShowing();
    }

    @Test
    public void pageLoadsAfterHostListWithTitleProgressHistoryAndBottomBar() {
        ChildActivity activity = load("panel.webapp.example/page?app=1");
        WebView web = activity.webView;
        // Exactly one host check ran before the page was loaded.
        assertEquals(1, server.calls("checkConnection").size());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals("A page", activity.getSupportActionBar().getTitle());

        View progress = activity.findViewById(R.id.progressBar);
        Menu bottom = ((Toolbar) activity.findViewById(R.id.bottom_actionbar)).getMenu();
        // At 40% the bar shows and the second bottom item shows the clear icon. At 100% the bar
        // hides and the item shows refresh.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(R.drawable.ic_clear_black_36dp, shadowOf(bottom.getItem(1).getIcon()).getCreatedFromResId());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(R.drawable.ic_refresh_black_36dp, shadowOf(bottom.getItem(1).getIcon()).getCreatedFromResId());

        bottom.performIdentifierAction(R.id.web_bottom_refresh, 0);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        bottom.performIdentifierAction(R.id.web_bottom_share, 0);
        // The share action starts a chooser that wraps the share intent in EXTRA_INTENT. The
        // shared text is the page URL without its query, "?app=1".
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://panel.webapp.example/page", share.getStringExtra(Intent.EXTRA_TEXT));

        // The history holds PAGE and then two, so going back returns to PAGE.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory("http://panel.webapp.example/two");
        bottom.performIdentifierAction(R.id.web_bottom_back, 0);
        assertEquals(PAGE, web.getUrl());
        shadowOf(web).pushEntryToHistory("http://panel.webapp.example/three");
        // Back first steps through the WebView's history. Only when there is none left does it
        // finish the activity.
        activity.onBackPressed();
        assertEquals(PAGE, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hostListErrorLeavesPageUnloadedAndOnlyAppPagesShare() {
        // When the host check fails, the server error alert shows, nothing is loaded, and sharing
        // starts nothing.
        server.failOp("checkConnection");
        ChildActivity activity = open("http://panel.webapp.example/page");
        waitFor("server error alert", () -> alertShows(activity, "serverError"));
        assertNull(shadowOf((WebView) activity.webView).getLastLoadedUrl());
        ((Toolbar) activity.findViewById(R.id.bottom_actionbar)).getMenu().performIdentifierAction(R.id.web_bottom_share, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationOriginRecordsLastSearch() {
        // An activity opened from a notification with estID 7 stores 7 as the only last search.
        Intent intent = new Intent(app, ChildActivity.class).putExtra("url", PAGE).putExtra("origin", "notify").putExtra("estID", 7);
        Robolectric.buildActivity(ChildActivity.class, intent).setup();
        assertEquals("7", String.join(",", new LastCities(app).getCitiesID()));
    }

    @Test
    public void withoutNetworkThePageStaysBlankAndTheAlertShows() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        System.setProperty("http.proxyPort", "1"); // nothing answers: the host check fails as offline
        ChildActivity activity = open(PAGE);
        // An offline host check shows both alerts, under the tags networkAlert and network.
        waitFor("failed host check", () -> alertShows(activity, "networkAlert"));
        assertTrue(alertShows(activity, "network"));
        assertNull(shadowOf((WebView) activity.webView).getLastLoadedUrl());
    }

    @Test
    public void networkLossBlanksThePageAndItsReturnRecreatesTheActivity() {
        ChildActivity activity = load(PAGE);
        // A connection event while a page is already loaded leaves the activity alive.
        network(true);
        assertFalse(activity.isDestroyed());
        // Losing the network replaces the page with about:blank and shows the network alert. Its
        // return then recreates the activity.
        network(false);
        assertEquals("about:blank", shadowOf((WebView) activity.webView).getLastLoadedUrl());
        assertTrue(alertShows(activity, "network"));
        network(true);
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void saveEventInsertsTheEventAndItsReminder() {
        // Registers Calendars under the calendar authority, so the activity's inserts reach it.
        Robolectric.setupContentProvider(Calendars.class, Events.CONTENT_URI.getAuthority());
        ChildActivity activity = load(PAGE);
        String event = "{\"error\":0,\"event\":{\"from\":\"2099-05-10\",\"time\":\"18:30\",\"to\":\"2099-05-10\","
                + "\"timeEnd\":\"20:00\",\"title\":\"Concert\",\"place\":\"Square\",\"url\":\"http://panel.webapp.example/e\"}}";
        // The saveEvent action carries the event JSON in Base64 in its event parameter.
        assertTrue(tap(activity, "ubimeaction://saveEvent?event=" + b64(event)));

        List<InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Two inserts follow, in this order: the event, then its reminder.
        assertEquals(2, inserts.size());
        assertEquals(Events.CONTENT_URI, inserts.get(0).getUri());
        ContentValues row = inserts.get(0).getContentValues();
        // Calendar id 3 is taken from the only row Calendars returns.
        assertEquals("Concert|Square|http://panel.webapp.example/e|3", row.getAsString(Events.TITLE) + "|"
                + row.getAsString(Events.EVENT_LOCATION) + "|" + row.getAsString(Events.DESCRIPTION) + "|" + row.getAsString(Events.CALENDAR_ID));
        // Formats in the default time zone, the same one in which the start and end times are
        // expected to read back.
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals("2099-05-10 18:30", minute.format(new Date(row.getAsLong(Events.DTSTART))));
        assertEquals("2099-05-10 20:00", minute.format(new Date(row.getAsLong(Events.DTEND))));
        assertEquals(Reminders.CONTENT_URI, inserts.get(1).getUri());
        ContentValues reminder = inserts.get(1).getContentValues();
        // The reminder points at event 41, the id from the insert, and fires 60 minutes before as
        // an alert.
        assertEquals("41|60|" + Reminders.METHOD_ALERT, reminder.getAsString(Reminders.EVENT_ID) + "|"
                + reminder.getAsString(Reminders.MINUTES) + "|" + reminder.getAsString(Reminders.METHOD));
        assertEquals("Event saved in your calendar", ShadowToast.getTextOfLatestToast());

        // Without dates nothing is inserted, so the count stays 2, and the failure toast shows.
        assertTrue(tap(activity, "ubimeaction://saveEvent?event=" + b64("{\"error\":0,\"event\":{\"title\":\"No date\"}}")));
        assertEquals(2, inserts.size());
        assertEquals("The event could not be saved", ShadowToast.getTextOfLatestToast());

        // An empty end date and end time make the event end at its start, 10:00.
        assertTrue(tap(activity, "ubimeaction://saveEvent?event=" + b64("{\"error\":0,\"event\":{\"from\":\"2099-05-11\",\"time\":\"10:00\","
                + "\"to\":\"\",\"timeEnd\":\"\",\"title\":\"Fair\",\"place\":\"\",\"url\":\"\"}}")));
        row = shadowOf(activity.getContentResolver()).getInsertStatements().get(2).getContentValues();
        assertNull(row.getAsString(Events.RRULE)); // no end date: ends at its start
        assertEquals("2099-05-11 10:00", minute.format(new Date(row.getAsLong(Events.DTEND))));
    }

    @Test
    public void actionsFromAListedPage() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.5);
        here.setLongitude(2.25);
        here.setSpeed(3f);
        // Sets a last-known GPS location, which the refreshLocation action reports to the page.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ChildActivity activity = load(PAGE);

        // savePreferred decodes the title from Base64 and stores title, the numeric val and the
        // url under three default preference keys.
        assertTrue(tap(activity, "ubimeaction://savePreferred?title=" + b64("My town") + "&val=12&url=http://app.webapp.example/t"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("My town|12|http://app.webapp.example/t", prefs.getString("settings_preferred_title", "") + "|"
                + prefs.getInt("settings_preferred", 0) + "|" + prefs.getString("settings_preferred_url", ""));

        assertTrue(tap(activity, "ubimeaction://refreshLocation"));
        // The location is sent to the page as a JavaScript call built from latitude, longitude and
        // speed.
        assertTrue(shadowOf((WebView) activity.webView).getLastEvaluatedJavascript()
                .contains("refreshLocation({lat: 41.5, lng: 2.25, speed: 3.0});"));

        // hideSplash dismisses the splash dialog that toggleSplash(true) showed.
        activity.webView.toggleSplash(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(tap(activity, "ubimeaction://hideSplash"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertTrue(tap(activity, "ubimeaction://serverResponseError"));
        waitFor("server error alert", () -> alertShows(activity, "serverError"));

        // An http URL after the action prefix opens in a new activity, passed as its url extra.
        assertTrue(tap(activity, "ubimeaction://http://www.other.example/x"));
        assertEquals("http://www.other.example/x", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        assertTrue(tap(activity, "ubimeaction://externalWithTitle?url=" + b64("http://www.other.example/t") + "&title=" + b64("Home > News"))); // a '+' in Base64
        // externalWithTitle decodes both parameters and opens another ChildActivity with them.
        Intent child = shadowOf(app).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), child.getComponent().getClassName());
        assertEquals("http://www.other.example/t Home > News", child.getStringExtra("url") + " " + child.getStringExtra("title"));
    }

    @Test
    public void actionsFromAPageOffTheListAreBlocked() {
        // This host is not in the host list, so the action is still consumed but stores nothing.
        ChildActivity activity = load("www.other.example/page");
        assertTrue(tap(activity, "ubimeaction://savePreferred?title=" + b64("Town") + "&val=5&url=x"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("settings_preferred"));
    }

    @Test
    public void linksGoToTheSystemToANewPageOrStayByKindAndHost() {
        ChildActivity activity = load(PAGE);
        // mailto, tel and PDF links each go to the system as ACTION_VIEW with the link as data.
        for (String outside : new String[]{"mailto:help@mail.example", "tel:+34900000000", "http://panel.webapp.example/a.pdf"}) {
            assertTrue(tap(activity, outside));
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW + " " + outside, view.getAction() + " " + view.getDataString());
        }
        assertTrue(tap(activity, "ubimeaction://hideSplash"));
        // A link to another host opens a new ChildActivity and leaves this page as it was.
        assertTrue(tap(activity, "http://www.other.example/news"));
        Intent child = shadowOf(app).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), child.getComponent().getClassName());
        assertEquals("http://www.other.example/news", child.getStringExtra("url"));
        assertEquals(PAGE, shadowOf((WebView) activity.webView).getLastLoadedUrl());

        // Links on a listed host load in this same WebView.
        assertTrue(tap(activity, "http://app.webapp.example/next"));
        assertEquals("http://app.webapp.example/next", shadowOf((WebView) activity.webView).getLastLoadedUrl());
        assertTrue(tap(activity, "http://app.webapp.example/next?go=abcde")); // go is not Base64
        assertEquals("http://app.webapp.example/next?go=abcde", shadowOf((WebView) activity.webView).getLastLoadedUrl());
        assertTrue(tap(activity, "file:///android_asset/help.html")); // no host
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) activity.webView).getLastLoadedUrl());
    }
}
