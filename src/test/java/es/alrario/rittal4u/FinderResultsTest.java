/*
 * Starts MainActivity from Splash's intent against the test server and checks the sync at start.
 * It then checks the finder results list: paging by ten, filtering, sorting by name or distance,
 * pull to refresh, submitted searches and row taps. Other tests cover how a places response is
 * ordered, storing unusual place data, and how dates are stored under a Persian default locale.
 * Results are read from the database and the list's adapter, while waitFor drives the main looper
 * until background syncs finish.
 */
package es.alrario.rittal4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import es.alrario.clases.dataBase.CitiesDBHelper;
import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.main.ChildActivity;
import es.alrario.clases.main.FinderActivity;
import es.alrario.clases.main.FinderResultsActivity;
import es.alrario.clases.main.Splash;
import es.alrario.clases.preferences.SharedPreference;
import es.alrario.clases.utils.AlrarioListeners;
import es.alrario.clases.utils.EstablimentsViewAdapter;
import es.alrario.config.AlrarioConfig;

/** The data sync at start, and the finder results (opened by MainActivity.startYourPlace). */
@RunWith(RobolectricTestRunner.class)
public class FinderResultsTest extends AppTest {
    /**
     * The twelve stored places in A-Z order, as the finder lists them by name.
     */
    private static final List<String> BY_NAME = Arrays.asList("Badalona", "Barcelona", "Castelldefels", "Girona",
            "Granollers", "L'Hospitalet de Llobregat", "Lleida", "Mataró", "Sabadell", "Sant Cugat del Vallès",
            "Tarragona", "Terrassa");
    /**
     * The same twelve, nearest first, from the fix the search test sets as the device location.
     */
    private static final List<String> BY_DISTANCE = Arrays.asList("Barcelona", "L'Hospitalet de Llobregat", "Badalona",
            "Sant Cugat del Vallès", "Sabadell", "Castelldefels", "Terrassa", "Granollers", "Mataró", "Tarragona",
            "Girona", "Lleida");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read directly to check what each sync stored.
     */
    private final CitiesDBHelper db = CitiesDBHelper.getInstance(app);

    /**
     * Expects the start sync to ask only for newer changes and to store 12 places and 3 events.
     * Once the server fails both calls, a refresh must keep the stored data and end loading
     * without showing an alert.
     */
    @Test
    public void startSyncStoresWhatChangedAndServerErrorOnlyClearsLoading() {
        MainActivity main = launch();
        // Splash wrote other app 902 last: only what changed after that is asked for.
        String since = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z").format(db.getCities("id=?", new String[]{"902"}).get(0).getUpdated().getTime());
        waitFor("places", () -> names(db.getCities(1, 50)).equals(BY_NAME));
        waitFor("events listed", () -> main.findViewById(R.id.finderActivitiesCard) != null);
        // The strings are compared exactly, so this pattern and the default time zone must match
        // what the app sends.
        assertEquals(since, server.calls("getMunicipalities").get(0).params.get("date"));
        assertEquals(3, db.getActivities().size());
        assertTrue("Sitges changed before: not sent", db.getCities("id=?", new String[]{"110"}).isEmpty());

        // From here on the server answers these two operations with an error.
        server.failOp("getMunicipalities");
        server.failOp("getMunicipalityActivities");
        FinderResultsActivity finder = openFinder(main).get();
        // MainActivity's start made the first events call; the finder's own start sync makes the
        // second.
        waitFor("its start syncs", () -> server.calls("getMunicipalityActivities").size() == 2);
        pullToRefresh(finder);
        // Three place calls: MainActivity's start, the finder's start and the refresh.
        assertEquals(3, server.calls("getMunicipalities").size());
        // The failed syncs leave the stored places, so the first page still shows the first ten
        // names.
        assertEquals(BY_NAME.subList(0, 10), listed(finder));
        assertEquals(3, db.getActivities().size());
        // A server error only ends the loading; no "networkAlert" fragment is added.
        assertNull(finder.getSupportFragmentManager().findFragmentByTag("networkAlert"));
    }

    @Test
    public void yourPlacePagesByNameAndTapStoresIt() {
        MainActivity main = launchSynced();
        FinderResultsActivity finder = openFinder(main).get();
        RecyclerView list = finder.findViewById(R.id.finder_result_recycler_view);
        // The list loads ten places per page, and scrolling far past the end loads the last two.
        waitFor("first page", () -> listed(finder).equals(BY_NAME.subList(0, 10)));
        list.scrollBy(0, 10000);
        waitFor("second page", () -> listed(finder).equals(BY_NAME));

        // Brings the row at index 4 into view so that tap can find its view holder.
        list.scrollToPosition(4);
        // BY_NAME.indexOf gives 4; Granollers is stored with id 109.
        tap(list, BY_NAME.indexOf("Granollers"));
        assertEquals(109, new SharedPreference(app).getPreferredID().intValue());
        assertEquals(109, db.getMine().get(0).getID());
        waitFor("saveMine", () -> server.calls("saveMine").size() == 1);
        assertEquals("109", server.calls("saveMine").get(0).params.get("mine"));
        // Choosing a place stores it locally, sends it to the server and closes the finder.
        assertTrue(finder.isFinishing());
    }

    @Test
    public void searchSortRefreshAndSubmittedSearch() {
        // Clears a location a previous test may have left, so the first sort has no location to
        // use.
        ReflectionHelpers.setStaticField(FinderActivity.class, "lastLocation", null);
        MainActivity main = launchSynced();
        ActivityController<FinderResultsActivity> controller = openFinder(main);
        FinderResultsActivity finder = controller.get();
        waitFor("first page", () -> listed(finder).size() == 10);
        Menu menu = ((Toolbar) finder.findViewById(R.id.app_bar_toolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery("sa", false);
        // "sa" also matches Terrassa and the capitalised "Sa…" names, so the filter ignores case
        // and matches anywhere in the name.
        assertEquals(Arrays.asList("Sabadell", "Sant Cugat del Vallès", "Terrassa"), listed(finder));
        search.setQuery("", false);
        menu.performIdentifierAction(R.id.action_location_sort, 0);
        // With no location, the sort item still lists the places A-Z.
        assertEquals("no location: A-Z", BY_NAME.subList(0, 10), listed(finder));

        // The user grants location; MainActivity stores the distances.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A fresh network fix; BY_DISTANCE starts with the place nearest to it.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.3870);
        here.setLongitude(2.1700);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // Request code 1 with grant result 0 (PERMISSION_GRANTED) is the answer MainActivity's
        // handler receives when the user allows location.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        CitiesDBHelper byDistance = CitiesDBHelper.getInstance(app);
        byDistance.sortBy("distance");
        // Polls the stored order until every distance is written.
        waitFor("distances stored", () -> names(byDistance.getCities(1, 50)).equals(BY_DISTANCE));
        // The sort item toggles: the first press sorts by distance, the next one back to A-Z.
        menu.performIdentifierAction(R.id.action_location_sort, 0);
        assertEquals(BY_DISTANCE.subList(0, 10), listed(finder));
        menu.performIdentifierAction(R.id.action_location_sort, 0);
        assertEquals(BY_NAME.subList(0, 10), listed(finder));

        pullToRefresh(finder);
        // Three place calls: the start sync, the finder's start and this refresh.
        assertEquals(3, server.calls("getMunicipalities").size());

        // A submitted search arrives as a new ACTION_SEARCH intent; "gi" matches only Girona.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "gi"));
        assertEquals(Arrays.asList("Girona"), listed(finder));
        tap(finder.findViewById(R.id.finder_result_recycler_view), 0);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://app.webapp.example/town/111", page.getStringExtra("url"));
        // Opening a place also puts it first among the recent places; its id, 111, is also in the
        // page's url.
        assertEquals(111, new SharedPreference(app).getLastEstabliments().get(0).getID());
    }

    @Test
    public void placesResponseListsTheNearbyPlaceThenEachPlace() throws Exception {
        MainActivity main = launch();
        List<String> got = new ArrayList<>();
        main.setAlrarioListener(new AlrarioListeners() {
            public void onActivitiesUpdate(ArrayList<Establiment> list) { }
            public void onEstablimentUpdate(ArrayList<Establiment> list) { got.addAll(names(list)); }
        });
        // "establimentProper" is the nearby place; the listener must get it before the
        // "establiments" entries, in their order.
        main.saveEstabliments(new JSONObject("{\"establimentProper\":{\"id\":1,\"nom\":\"Sitges\"},"
                + "\"establiments\":[{\"id\":2,\"nom\":\"Girona\"},{\"id\":3,\"nom\":\"Lleida\"}]}"));
        waitFor("the list", () -> !got.isEmpty());
        assertEquals(Arrays.asList("Sitges", "Girona", "Lleida"), got);
    }

    @Test
    public void syncStoresAPlaceWithACommaCoordinateOrActivities() throws Exception {
        // One place has a latitude with a decimal comma, the other nests its activities; both must
        // be stored without failing.
        for (String place : new String[]{"{\"id\":120,\"nom\":\"Vic\",\"lat\":\"41,93\"}",
                "{\"id\":121,\"nom\":\"Reus\",\"activitats\":[{\"id\":122,\"nom\":\"Fira\"}]}"}) {
            Establiment e = new Establiment(new JSONObject(place), Locale.ENGLISH);
            e.setLocation(new Location(LocationManager.NETWORK_PROVIDER));
            db.createCity(e);
        }
        // Only these two ids are above 119; they come back A-Z.
        assertEquals(Arrays.asList("Reus", "Vic"), names(db.getCities("id>?", new String[]{"119"})));
    }

    @Test
    public void persianDeviceLocaleStoresDatesAsTheyAreRead() {
        Locale device = Locale.getDefault();
        // With a Persian default, formatting that uses the default locale writes Persian digits.
        // The finally block restores the device locale for later tests.
        Locale.setDefault(new Locale("fa"));
        try {
            launch();
            waitFor("events stored", () -> db.getActivities().size() == 3);
        } finally {
            Locale.setDefault(device);
        }
        Cursor row = db.getReadableDatabase().rawQuery("SELECT dateFrom, updated FROM Cities WHERE id = 201", null);
        row.moveToFirst();
        // dateFrom must be stored exactly as the server sent it.
        assertEquals("2026-06-01 10:00:00", row.getString(0));
        // Nineteen characters drawn only from ASCII digits, slashes, colons and spaces, the shape
        // of yyyy/MM/dd HH:mm:ss.
        assertTrue(row.getString(1).matches("[0-9/: ]{19}"));
        // The date sent to the server must also use ASCII digits and end in " UTC".
        assertTrue(server.calls("getMunicipalities").get(0).params.get("date").matches("[0-9/: ]{19} UTC"));
        row.close();
    }

    private MainActivity launch() {
        new SharedPreference(app).setWelcome(app.getPackageName());
        // Sets the welcome flag first, then builds MainActivity from the intent Splash starts, as
        // a real launch would.
        return Robolectric.buildActivity(MainActivity.class, launchSplash()).setup().get();
    }

    private MainActivity launchSynced() {
        MainActivity main = launch();
        // Twelve stored places means the start sync has finished.
        waitFor("places", () -> db.getCities(1, 50).size() == 12);
        return main;
    }

    private ActivityController<FinderResultsActivity> openFinder(MainActivity main) {
        AlrarioConfig.getSharedConfig().startYourPlace(main, main.findViewById(R.id.app_bar_toolbar));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FinderResultsActivity.class.getName(), next.getComponent().getClassName());
        // The -1 default makes a missing "origin" extra fail.
        assertEquals(2, next.getIntExtra("origin", -1));
        return Robolectric.buildActivity(FinderResultsActivity.class, next).setup();
    }

    /** The pull gesture shows the spinner and calls the listener; the sync must hide it again. */
    private void pullToRefresh(FinderActivity activity) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshView);
        // Shows the spinner because calling the listener directly skips the gesture. If no sync
        // clears it, waitFor fails after 15 seconds.
        refresh.setRefreshing(true);
        callRefreshListener(refresh);
        waitFor("refresh over", () -> !refresh.isRefreshing());
    }

    /**
     * Reads the adapter rather than the database, so the names reflect paging, filtering and
     * sorting.
     */
    private static List<String> listed(FinderResultsActivity finder) {
        EstablimentsViewAdapter a = (EstablimentsViewAdapter) ((RecyclerView) finder.findViewById(R.id.finder_result_recycler_view)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getItemCount(); i++) out.add(a.getItemAt(i).getName());
        return out;
    }

    private static List<String> names(List<Establiment> places) {
        List<String> out = new ArrayList<>();
        for (Establiment e : places) out.add(e.getName());
        return out;
    }

    /** A finger tap on the row at that position. */
    private static void tap(RecyclerView list, int position) {
        // The pause and the idle let a pending filter result reach the adapter before the row is
        // looked up.
        try { Thread.sleep(200); } catch (InterruptedException e) { throw new AssertionError(e); } // filter results
        shadowOf(Looper.getMainLooper()).idle();
        // This is null for a row that is not laid out, so callers scroll it into view first.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart, well short of a long press, so the list
        // reads a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
