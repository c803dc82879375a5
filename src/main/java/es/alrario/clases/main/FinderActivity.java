/*
 * Sets up shared preferences, the saved locale, a connectivity receiver and location tracking when
 * the activity is created, then gives subclasses helpers for a toolbar with a navigation drawer, a
 * pull-to-refresh view, a rotating banner pager and lists of cards. Location fixes arrive through
 * the initLocation callback and are stored in the static lastLocation, which every getEstabliments
 * and getActivities query passes to sharedPreference. Server JSON enters through saveEstabliments,
 * and database changes through dbUpdated and dbActivitiesUpdated; all three hand the new lists to
 * the one registered AlrarioListeners on the UI thread and then stop the refresh spinner. The
 * static lastActivity points at the most recently created instance. setupDrawerAndToolbar and
 * setupRefreshLayout look views up by id, so they only work once a layout holding those views is
 * set.
 */
package es.alrario.clases.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.alrario.clases.dataBase.AppConfig;
import es.alrario.clases.dataBase.Banner;
import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.dataBase.Link;
import es.alrario.clases.preferences.ChildPrefActivity;
import es.alrario.clases.preferences.MainPreference;
import es.alrario.clases.preferences.SharedPreference;
import es.alrario.clases.structElems.Card05x4;
import es.alrario.clases.structElems.Card1x4;
import es.alrario.clases.structElems.MyMainLinearLayout;
import es.alrario.clases.utils.JSONCheckMunicipalities;
import es.alrario.clases.utils.JSONUpdateMunicipalities;
import es.alrario.clases.utils.LocationBackgroundService;
import es.alrario.clases.utils.MyLocation;
import es.alrario.clases.utils.MyWebView;
import es.alrario.clases.utils.NetworkAlert;
import es.alrario.clases.utils.AlrarioAlert;
import es.alrario.clases.utils.AlrarioListeners;
import es.alrario.config.AlrarioConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AlrarioListeners itself with empty callbacks, so a subclass can override
 * onEstablimentUpdate and onActivitiesUpdate and pass itself to setAlrarioListener.
 */
public class FinderActivity extends AppCompatActivity implements AlrarioListeners {
    /**
     * Converted to milliseconds in initLocation(Boolean) for both the first alarm delay and the
     * repeat interval: 15 * 60 * 1000 = 900000 ms.
     */
    public static final int MY_LOCATION_UPDATE_MINUTES=15; // when it calls Location Service
    protected Intent finderIntent;
    /**
     * Wrap-content in both directions with a layout weight of 3, so inside a horizontal
     * LinearLayout a view using these params gets three shares of the leftover width. One static
     * instance is shared by every view that uses it.
     */
    protected static final LinearLayout.LayoutParams TEXTVIEW_PARAMS = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, 3.0f);

    /**
     * Overwritten in each initFinder call, so it always refers to the newest instance.
     * BannerTimerTask posts its page changes through this activity, not through the instance that
     * owns the timer.
     */
    private static FinderActivity lastActivity;
    private static ArrayList<Establiment> staticEstabliments;
    private String establimentsFileName = "establiments.srl";
    /**
     * Static, so a fix from one activity is seen by all later ones. It stays null until the first
     * MyLocation callback, and gotLocation treats that null on MainActivity as a reason to force a
     * city update.
     */
    protected static Location lastLocation = null;


    protected ActionBarDrawerToggle drawerToggle;
    protected DrawerLayout mDrawerLayout;

    /**
     * Once true, initLocation() returns without doing anything. Only initLocation(Boolean) runs a
     * new lookup, as the permission result does with true.
     */
    protected Boolean locationInit = false;
    /**
     * Shared configuration that supplies the layout and menu resource ids used throughout, looks
     * up strings by name, and receives every new location fix.
     */
    protected AlrarioConfig alrarioConfig = AlrarioConfig.getSharedConfig();
    /**
     * Set by a field initializer when the instance is constructed, before onCreate. It is used to
     * show the dialog fragments in checkInternetConn and NetworkReceiver.
     */
    protected FragmentManager fm = getSupportFragmentManager();
    // Indica si alguna activitat anterior ha posat la aplicacio en pause, el que implica que s'haura
    // de tornar a obtenir la localitzacio
    protected Boolean paused = false;

    /**
     * Null until setupRefreshLayout finds the view; setLoading checks for null, so the location
     * and data callbacks still work without it.
     */
    public SwipeRefreshLayout refreshLayout;
    /**
     * Assigned by subclasses. NetworkReceiver only reacts when both this and networkAlert are set.
     */
    public MyWebView webView;
    protected String userAgent = "";

    protected Toolbar mToolbar;  // Declaring the Toolbar Object

    /**
     * Pager that BannerTimerTask advances every 4 seconds; the size of banners decides when it
     * wraps back to page 0.
     */
    protected ViewPager mPager;
    protected PagerAdapter mPagerAdapter;
    /**
     * Replaced with a new Timer in initBannerTimer and restartTimer, because a cancelled Timer
     * cannot schedule further tasks.
     */
    protected Timer myTimer;

    /**
     * Both tasks are started in initFinder and kept in fields so onDestroy can cancel them.
     */
    JSONUpdateMunicipalities municipalitiesUpdate;
    JSONCheckMunicipalities municipalitiesCheck;

    protected BannerTimerTask myTask;
    protected SharedPreference sharedPreference;
    /**
     * Built on the first offline check and reused, so later checks show the same dialog fragment
     * again.
     */
    private AlrarioAlert checkConnAlert = null;

    // Activation permissions flags
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_CALENDAR = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 3;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 4;
    private static final String TAG = "FinderActivity";
    /**
     * Holds one listener at a time; a new setAlrarioListener call replaces the old one. While it
     * is null, updates are dropped but the spinner is still stopped.
     */
    private AlrarioListeners alrarioListener;

    /**
     * Registered once in initFinder while null and unregistered in onDetachedFromWindow.
     */
    protected NetworkReceiver receiver=null;
    protected NetworkAlert networkAlert = null;
    /**
     * Locale stored when the activity was set up. onResume compares it with the current preference
     * and recreates the activity when the language was changed elsewhere, for example in the
     * settings screen.
     */
    private String lastLang="";
    protected AppConfig appConfig = null;
    /**
     * Makes the first schedule wait 8000 ms and every later one 4000 ms before the first page
     * change.
     */
    private boolean bannerStarted=false;

    /**
     * Filled by subclasses; only its size is read here, as the last page index the banner timer
     * advances to before wrapping.
     */
    protected ArrayList<Banner> banners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the context is ready for preferences, receiver registration
        // and system services.
        initFinder();
    }

    /**
     * Order matters: preferences come first because appConfig, the locale, the user agent and the
     * location code all read sharedPreference. Location lookup starts before the two municipality
     * tasks so they receive whatever fix is already stored.
     */
    private void initFinder() {


        lastActivity = this;

        // The shared config is initialised with this context before the SharedPreference wrapper
        // is built; both happen only once per instance.
        if (sharedPreference == null) {
            alrarioConfig.initPreferences(this);
            sharedPreference = new SharedPreference(this);
        }
        appConfig = sharedPreference.getAppConfig();
        sharedPreference.setLocale(this);
        // Recorded after setLocale so the value matches the locale now applied, for the comparison
        // in onResume.
        lastLang = sharedPreference.getLocale();

        if (receiver == null) {
            // Connectivity broadcasts drive NetworkReceiver, which blanks the web view and shows
            // the alert when there is no active network.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            receiver = new NetworkReceiver();
            registerReceiver(receiver, filter);
        }

        // Locks the screen to portrait, though the sensor may still pick either portrait
        // direction.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        finderIntent = getIntent();

        // The return value is discarded; the call is made for its side effect of storing the real
        // WebView user agent in preferences when only the default is saved.
        getUserAgent();

        initLocation();

        // lastLocation here is the fix already stored, possibly from an earlier instance, or null;
        // the fix requested just above arrives later through the callback.
        municipalitiesUpdate = new JSONUpdateMunicipalities(this, lastLocation);
        // The empty string is only a placeholder argument for the task's execute call.
        municipalitiesUpdate.execute("");

        municipalitiesCheck = new JSONCheckMunicipalities(this, null);
        municipalitiesCheck.execute("");

        // In initFinder mDrawerLayout is normally still null, so isDrawerOpen returns false and
        // nothing is closed.
        if (this.isDrawerOpen()){
            mDrawerLayout.closeDrawer(findViewById(alrarioConfig.getNavigationView()));
        }

    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Returns the newest instance, which may already be finished, or null if no instance has been
     * created yet.
     */
    public static FinderActivity getSharedActivity(){
        return lastActivity;
    }
    /**
     * Lets anonymous inner classes reach the activity, since inside them "this" refers to the
     * inner object.
     */
    public FinderActivity getActivity(){
        return this;
    }

    @Override
    public void onPause() {
        /*
         This always call when the current activity is backgrounded or finished.
         After this method is executed, the current activity may be killed.
        */
        super.onPause();

        // Read in onResume to decide whether to ask for location again.
        paused = true;
    }

    @Override
    public void onResume() {
        /*
         This call always call when current activity is on top of stack.
         Everything that needs to resume should be here.
        */
        if (paused) {
            // Runs before super.onResume. It goes through the guarded initLocation(), so it does
            // nothing while locationInit is already true.
            initLocation();
        }
        super.onResume();
        paused = false;

        if(!lastLang.isEmpty() && !lastLang.equals(sharedPreference.getLocale())){
            // recreate rebuilds the activity, so initFinder runs again with the new locale and
            // lastLang is refreshed.
            recreate();
        }

        // Closes the drawer when coming back, so a screen opened from the drawer returns to the
        // content rather than the open menu.
        if (this.isDrawerOpen()){
            mDrawerLayout.closeDrawer(findViewById(alrarioConfig.getNavigationView()));
        }
        if(drawerToggle != null ){
            // Keeps the hamburger or arrow icon matching the drawer state after returning.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the preference database before the background tasks that may be using it are
        // cancelled.
        sharedPreference.closeDDBB();

        if (municipalitiesUpdate !=null) {
            // cancel(true) also interrupts the worker thread if the task is still running.
            municipalitiesUpdate.cancel(true);
        }
        if (municipalitiesCheck != null) {
            municipalitiesCheck.cancel(true);
        }
        // Xapus totes les ASyncTasks que tinguem
        super.onDestroy();
    }


    @Override
    public void onDetachedFromWindow() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is caught and logged, and super.onDetachedFromWindow is skipped
        // when it happens.
        try {
            // Android project  issue 6191  workaround.
            try {
                if (receiver != null) {
                    unregisterReceiver(receiver);
                }
                super.onDetachedFromWindow();
            } catch (IllegalArgumentException e) {
                //TODO no se si sera bo eliminar be sempre o si ens ho plantejem
                Log.w(TAG, "Android project  issue 6191  workaround.");
            }
        } finally {
            // Android project  issue 6191  workaround.
        }
    }

    /**
     * A first back press only closes an open drawer; the next one runs the default back behaviour.
     */
    public void onBackPressed() {
        //TODO detactar quina en quina activitat estem per decidir si hem de
        //veure el que es el drawer obert o si directament volem que es tanqui l'aplicació

        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called by subclasses after their layout is set, since every view here is found by a
     * configured id.
     */
    protected void setupDrawerAndToolbar(){
        mToolbar= (Toolbar) findViewById(alrarioConfig.getBarToolbar());        // Attaching the layout to the toolbar object
        setSupportActionBar(mToolbar);                   // Setting toolbar as the ActionBar with setSupportActionBar() call
        // Closes an open drawer, otherwise finishes the activity with any reverse shared-element
        // transition. On MainActivity the ActionBarDrawerToggle built in setUpNavDrawer(true)
        // installs its own navigation click listener on this toolbar, replacing this one.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(isDrawerOpen()){
                    mDrawerLayout.closeDrawers();
                } else {
                    ActivityCompat.finishAfterTransition(getActivity());
                }
            }
        });
        mDrawerLayout = (DrawerLayout) findViewById(alrarioConfig.getNavigationDrawer());
        // The drawer toggle is only created when the local class name is exactly MainActivity;
        // other screens keep the back-style navigation listener.
        setUpNavDrawer(getActivity().getLocalClassName().equals("MainActivity")); // Drawer configuration
        if (this.isDrawerOpen()){
            mDrawerLayout.closeDrawer(findViewById(alrarioConfig.getNavigationView()));
        }
    }

    /**
     * Convenience overload that always creates the drawer toggle.
     */
    private void setUpNavDrawer(){
        setUpNavDrawer(true);
    }

    /**
     * Does nothing when setupDrawerAndToolbar has not found a toolbar. getSupportActionBar is
     * non-null here because setSupportActionBar was just called with that toolbar.
     */
    private void setUpNavDrawer(Boolean setListener) {
        if(mToolbar !=null){
            ActionBar actionBar = getSupportActionBar(); // Get the ActionBar
            actionBar.setDisplayShowHomeEnabled(true); // Show or hide the default home button
            actionBar.setDisplayHomeAsUpEnabled(true); // Show the home button

            if(setListener){
                drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, alrarioConfig.getStringIdentifier(this, "drawer_open"), alrarioConfig.getStringIdentifier(this, "drawer_close")) {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Do whatever you want here
                    }
                    @Override
                    public void onDrawerClosed(View view) {
                        // Do whatever you want here
                    }
                };

                // Registering the toggle as the drawer listener lets it animate its icon as the
                // drawer slides. The overridden open and close callbacks are empty.
                mDrawerLayout.setDrawerListener(drawerToggle); // Drawer Listener set to the Navigation Drawer
            }

            // The menu content and click handling are set up even when no toggle was created.
            NavigationView navigationView = (NavigationView) findViewById(alrarioConfig.getNavigationView());
            if (navigationView != null) {
                setupNavigationDrawerContent(navigationView);
            }
        }
    }

    /**
     * Loads a fresh AppConfig into a local variable that shadows the field; the click listener
     * below reads this copy, while initMenuTxt reads the field loaded in initFinder.
     */
    private void setupNavigationDrawerContent(NavigationView navigationView) {
        AppConfig appConfig = sharedPreference.getAppConfig();

        Menu menu = navigationView.getMenu();

        // Only builds whose package name differs from the literal checked here filter their menu
        // through initMenuTxt; the matching package keeps every item.
        if(!getPackageName().equals("es.alrario.finder")){
            // Drawer personalizado, quito el menu de si mismos
            ArrayList<Integer> toDelete = new ArrayList<>();
            Menu subMenu;
            ArrayList<Integer> toDeleteSub = new ArrayList<>();
            int menuSize = menu.size();
            for(int i=0; i<menuSize;i++){
                MenuItem menuItem = menu.getItem(i);
                if(menuItem.hasSubMenu()){
                    subMenu = menuItem.getSubMenu();
                    // Cleared for each submenu, so only that submenu's ids are removed from it.
                    toDeleteSub.clear();
                    int subMenuSize =subMenu.size();
                    for(int j=0;j < subMenuSize; j++){
                        if(initMenuTxt(subMenu.getItem(j))) {
                            toDeleteSub.add(subMenu.getItem(j).getItemId());
                        }
                    }
                    for(int id: toDeleteSub){
                        subMenu.removeItem(id);
                    }
                } else {
                    if(initMenuTxt(menuItem)) {
                        toDelete.add(menuItem.getItemId());
                    }
                }
            }
            for(int id: toDelete){
                menu.removeItem(id);
            }
        }

        navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener(){
                // This method will trigger on item Click of navigation menu
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {

                    // Checking and then unchecking the item leaves no item highlighted after a
                    // tap.
                    menuItem.setChecked(true);
                    menuItem.setChecked(false);
                    Intent navIntent;
                    String AlrarioMail;
                    int id = menuItem.getItemId();
                    // Every branch except the invite one closes the drawer before starting the
                    // target screen; the invite chooser opens over the drawer.
                    if(id == alrarioConfig.getNavSettings()) { // Ajustes
                        getActivity().mDrawerLayout.closeDrawer(Gravity.START);
                        navIntent = new Intent(getActivity(), MainPreference.class);
                        getActivity().startActivity(navIntent);
                    } else if(id == alrarioConfig.getNavAlrarioSite()) { // Pagina AlraRio
                        getActivity().mDrawerLayout.closeDrawer(Gravity.START);
                        navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(alrarioConfig.getStringIdentifier(getActivity(), "home_website"))));
                        getActivity().startActivity(navIntent);
                    } else if(id == alrarioConfig.getNavConditions()) { // Condiciones generales
                        getActivity().mDrawerLayout.closeDrawer(Gravity.START);
                        navIntent = new Intent(getActivity(), ChildPrefActivity.class);

                        // Uses the conditions URL from the remote config when it is present and
                        // non-empty, otherwise the URL from string resources.
                        if (appConfig != null && !appConfig.getCondicions().isEmpty()) {
                            navIntent.putExtra("url", appConfig.getCondicions());
                        } else {
                            navIntent.putExtra("url", getResources().getString(alrarioConfig.getStringIdentifier(getActivity(),"general_conditions_url")));
                        }
                        navIntent.putExtra("title", getResources().getString(alrarioConfig.getStringIdentifier(getActivity(), "general_conditions")));
                        getActivity().startActivity(navIntent);
                    } else if (id == alrarioConfig.getTellFriends()) { // Invitar amigos
                        String url = "";
                        if (appConfig != null && !appConfig.getShareLink().isEmpty()) {
                            url = appConfig.getShareLink();
                        }
                        // Without a configured share link, the default invite text and a fixed
                        // link are joined by the two-argument createShareIntent; with one, the
                        // link alone is shared after "?app=1" is stripped.
                        if(url.isEmpty()) {
                            startActivity(Intent.createChooser(createShareIntent(getResources().getString(alrarioConfig.getStringIdentifier(getActivity(), "invite_friends_txt")), "http://app-share.example/getapp"), getResources().getString(alrarioConfig.getStringIdentifier(getActivity(),"invite_friends")) + "..."));
                        } else {
                            startActivity(Intent.createChooser(createShareIntent(url), getResources().getString(alrarioConfig.getStringIdentifier(getActivity(),"invite_friends")) + "..."));
                        }
                    } else if (id == alrarioConfig.getNavFacebook()) { // Pagina FB
                        getActivity().mDrawerLayout.closeDrawer(Gravity.START);
                        String url;
                        if (appConfig != null && !appConfig.getFacebook().isEmpty()) {
                            url = appConfig.getFacebook();
                        } else {
                            url = getResources().getString(alrarioConfig.getStringIdentifier(getActivity(), "alrario_facebook"));
                        }

                        navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getActivity().startActivity(navIntent);

                    } else if (id == alrarioConfig.getNavHelpUs()) { // Pagina Contacte Ajuda Alrario
                        getActivity().mDrawerLayout.closeDrawer(Gravity.START);
                        // A configured help mail is parsed as a whole URI, so it must carry its
                        // own scheme; only the resource fallback has "mailto:" added.
                        if (appConfig != null && !appConfig.getHelpMail().isEmpty()) {
                            AlrarioMail = appConfig.getHelpMail();
                        } else {
                            AlrarioMail = "mailto:" + getResources().getString(alrarioConfig.getStringIdentifier(getActivity(),"alrario_help_mail"));
                        }
                        navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AlrarioMail));
                        getActivity().startActivity(navIntent);
                    } else if (id == alrarioConfig.getNavNotShow()) { // Pagina Contacte No aprarecen
                        getActivity().mDrawerLayout.closeDrawer(Gravity.START);
                        // This entry always uses the address from string resources; no config
                        // value is read.
                        AlrarioMail = "mailto:" + getResources().getString(alrarioConfig.getStringIdentifier(getActivity(),"alrario_altas_mail"));
                        navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AlrarioMail));
                        getActivity().startActivity(navIntent);
                    }

                    // Returning true reports the tap as handled.
                    return true;
                }
            }
        );

    }

    /**
     * Returns true when the item should be removed. Without a config or with an empty menu list,
     * everything is kept. Otherwise each of the six known items stays only when its code is
     * listed, and its title is replaced by the matching config text when that text is non-empty.
     * Any other item, the settings entry included, falls through with hide still true and is
     * removed. Example: a menu of [1, 3] keeps the invite and conditions items and removes the
     * site, Facebook, help, not-listed and settings items.
     */
    private boolean initMenuTxt(MenuItem menuItem){
        if(appConfig != null) {
            ArrayList<Integer> menu = appConfig.getMenu();
            if(menu != null && menu.size() > 0) {
                boolean hide = true;
                int id = menuItem.getItemId();
                String menuTitle ="";

                if (id == alrarioConfig.getNavAlrarioSite()) {
                    if (menu.contains(4)) {
                        hide = false;
                        menuTitle = appConfig.getText("menu_4_title");
                    }
                } else if (id == alrarioConfig.getTellFriends()) {
                    if (menu.contains(1)) {
                        hide = false;
                        menuTitle = appConfig.getText("menu_1_title");
                    }
                } else if (id == alrarioConfig.getNavFacebook()) {
                    if (menu.contains(2)) {
                        hide = false;
                        menuTitle = appConfig.getText("menu_2_title");
                    }
                } else if (id == alrarioConfig.getNavConditions()) {
                    if (menu.contains(3)) {
                        hide = false;
                        menuTitle = appConfig.getText("menu_3_title");
                    }
                } else if (id == alrarioConfig.getNavHelpUs()) {
                    if (menu.contains(5)) {
                        hide = false;
                        menuTitle = appConfig.getText("menu_5_title");
                    }
                } else if (id == alrarioConfig.getNavNotShow()) {
                    if (menu.contains(6)) {
                        hide = false;
                        menuTitle = appConfig.getText("menu_6_title");
                    }
                }
                if(!hide){
                    // An item kept by the config is made visible, even if the menu resource hides
                    // it by default.
                    menuItem.setVisible(true);
                    if(!menuTitle.isEmpty()) {
                        menuItem.setTitle(menuTitle);
                    }
                    return false;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Applies the configured swipe colours and the listener only when the refresh view exists in
     * the current layout.
     */
    protected void setupRefreshLayout(SwipeRefreshLayout.OnRefreshListener refreshListener){
        refreshLayout = (SwipeRefreshLayout) findViewById(alrarioConfig.getRefreshView());
        if(refreshLayout != null){
            refreshLayout = alrarioConfig.setSwipeColorScheme(refreshLayout);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    /**
     * Starts location lookup at most once per instance; later calls go through
     * initLocation(Boolean).
     */
    protected void initLocation(){
        if(!locationInit){
            initLocation(false);
        }
    }

    /**
     * The check flag forces a city update in the callback and lets a failed lookup clear the
     * stored location. In the package named here it also starts LocationBackgroundService at once
     * and schedules it again through an inexact wakeup alarm, first after 15 minutes and then
     * about every 15.
     */
    protected void initLocation(Boolean check){
        if (getPackageName().equals("es.alrario.finder")) {
            Intent intent = new Intent(FinderActivity.this, LocationBackgroundService.class);
            // Request code 0 and no flags return the same PendingIntent for an equal intent, so
            // repeated calls replace the existing alarm rather than adding another.
            PendingIntent pendingIntent = PendingIntent.getService(FinderActivity.this, 0, intent, 0);

            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

            FinderActivity.this.startService(intent);

            am.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + MY_LOCATION_UPDATE_MINUTES * 60 * 1000,
                    MY_LOCATION_UPDATE_MINUTES * 60 * 1000,
                    pendingIntent);
        }

        // Set before the lookup starts, so initLocation() will not start another one even if this
        // lookup fails.
        locationInit = true;

        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
            public void gotLocation(Location location) {
                //Got the location!
                Boolean auxCheck = (check || ((lastLocation == null) && getActivity().getLocalClassName().equals("MainActivity")));
                // Compares object identity, so it is true whenever a different Location object is
                // delivered, even with the same coordinates.
                Boolean newFix = (lastLocation != location);
                // Set before the lists below are read and before the distances are stored, as both use it.
                lastLocation = location;

                if (alrarioConfig != null) {
                    alrarioConfig.setLocation(location);
                }
                // The activity list is recomputed against the new fix, since getActivities reads
                // lastLocation.
                if (alrarioListener != null) {
                    alrarioListener.onActivitiesUpdate(getActivities());
                }

                if(auxCheck){
                    if (newFix && alrarioListener != null) {
                        // Passes null rather than a list, so listeners must accept null here.
                        alrarioListener.onEstablimentUpdate(null);
                    }
                    // Stores the new fix in preferences off the UI thread.
                    new CitiesUpdateLocationTask().execute();
                }

                // Stops the spinner whether or not anything was refreshed.
                setLoading(false);
            }
        };

        MyLocation myLocation = new MyLocation(this);

        // When getLocation reports false and this was a forced check, the stored location in
        // preferences is cleared.
        if(!myLocation.getLocation(this, locationResult)){
            // TODO StateProgress finish progress
            if(check && sharedPreference != null){
                sharedPreference.setLocation(null);
            }
        }
    }

    /**
     * Only calls setRefreshing when the requested state differs from the current one; without a
     * refresh view nothing happens.
     */
    public void setLoading(Boolean show){
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing() && !show) {
                refreshLayout.setRefreshing(false);
            } else if (!refreshLayout.isRefreshing() && show) {
                refreshLayout.setRefreshing(true);
            }
        }
    }
    public void setAlrarioListener(AlrarioListeners listener){
        alrarioListener = listener;
    }

    /**
     * May be called from a worker thread; all parsing and listener calls are posted to the UI
     * thread. "establiments" is required, and a missing key throws JSONException, which is caught
     * so no establishment update is sent but the spinner still stops. "establimentProper" and
     * "activitats" are optional. Each Establiment is built with the locale of the current
     * resources.
     */
    public void saveEstabliments(final JSONObject content) {
        final FinderActivity activityFinal = this;
        final ArrayList<Establiment> establiments = new ArrayList<>();

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                JSONArray establimentsJSON, activitatsJSON=null;
                JSONObject near = null;
                try {
                    establiments.clear();

                    near = (content.isNull("establimentProper")? null : content.getJSONObject("establimentProper"));
                    establimentsJSON = content.getJSONArray("establiments");
                    activitatsJSON = (content.isNull("activitats")? null: content.getJSONArray("activitats"));

                    // Activities are parsed and saved before the establishments, so a failure in
                    // the establishments array still leaves the activities stored and delivered.
                    if(activitatsJSON != null) {
                        ArrayList<Establiment> activitats = new ArrayList<>();

                        if (activitatsJSON.length() > 0) {
                            for (int i = 0; i < activitatsJSON.length(); i++) {
                                activitats.add(new Establiment(activitatsJSON.getJSONObject(i), activityFinal.getResources().getConfiguration().locale));
                            }
                            // Only activities are written to preferences here; the establishment
                            // list is only sent to the listener.
                            sharedPreference.saveActivities(activitats);

                            if (alrarioListener != null) {
                                alrarioListener.onActivitiesUpdate(activitats);
        }
                        }
                    }

                    // The nearest place goes first. Example: a nearest entry plus three array
                    // items gives a list of four with the nearest at index 0.
                    if(near != null) {
                        establiments.add(new Establiment(near, activityFinal.getResources().getConfiguration().locale));
                    }
                    // The listener is only called when the array is non-empty, so a nearest entry
                    // with an empty array is not delivered.
                    if (establimentsJSON.length() > 0) {
                        for (int i = 0; i < establimentsJSON.length(); i++) {
                            establiments.add(new Establiment(establimentsJSON.getJSONObject(i), activityFinal.getResources().getConfiguration().locale));
                        }
                        if (alrarioListener != null) {
                            alrarioListener.onEstablimentUpdate(establiments);
                        }
            }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setLoading(false);
            }
        });
    }

    /**
     * Posts to the UI thread and reloads the first page of 10 establishments from preferences,
     * sorted against the static lastLocation rather than the location argument.
     */
    public void dbUpdated(final Location location){
        // TODO: UPDATING DB ESDEVENIMENT PTSERVER
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Actualitzo les dades de la li
                if (alrarioListener != null) {
                    alrarioListener.onEstablimentUpdate(getEstabliments());
                }
                setLoading(false);
            }
        });
    }

    /**
     * Reloads the activities against the current lastLocation on the UI thread and stops the
     * spinner.
     */
    public void dbActivitiesUpdated(){
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Actualitzo les dades de la li
                if (alrarioListener != null) {
                    alrarioListener.onActivitiesUpdate(getActivities());
                }
                setLoading(false);
            }
        });
    }


    public ArrayList<Establiment> getEstabliments() {
        // Default query: page 1 with 10 entries.
        return getEstabliments(1,10);
    }

    public ArrayList<Establiment> getEstabliments(int page, int limit){
        // Every overload passes lastLocation, which may still be null before the first fix.
        return sharedPreference.getEstabliments(lastLocation, page, limit);
    }

    public ArrayList<Establiment> getEstabliments(int page, int limit, String filter){
        return sharedPreference.getEstabliments(lastLocation, page, limit, filter);
    }
    public ArrayList<Establiment> getEstabliments(int page, int limit, boolean locationSort){
        return sharedPreference.getEstabliments(lastLocation, page, limit, locationSort);
    }

    public ArrayList<Establiment> getActivities(){
        // Uses lastLocation like the establishment queries; it may be null before the first fix.
        return sharedPreference.getActivities(lastLocation);
    }

    /**
     * Returns the default display size in pixels as reported by Display.getSize.
     */
    protected Point getScreenSize(){
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    @Override
    public void onEstablimentUpdate(ArrayList<Establiment> establimentsList) {
        // modificaciones de la base de datos de establiments
    }

    @Override
    public void onActivitiesUpdate(ArrayList<Establiment> activities) {
        // modificaciones de la base de datos de Activities
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // Makes getIntent return the newest intent; finderIntent still holds the one read in
        // initFinder.
        setIntent(newIntent);
    }

    //Check if the device is online
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle handle the home button first; other items go to the default
        // handling.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle in step with configuration changes handled without recreating
        // the activity.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    protected Boolean isDrawerOpen(){
        // False when no drawer layout was found or the navigation view is closed.
        return(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(findViewById(alrarioConfig.getNavigationView())));
    }

    /**
     * When the stored user agent equals the default literal, a throwaway WebView is built to read
     * the real one, which is then saved, so later calls skip the WebView. Creating a WebView needs
     * the UI thread. Returns an empty string before preferences exist.
     */
    public String getUserAgent(){

        if(sharedPreference != null) {
            String userAgent = sharedPreference.getUserAgent();
            if (userAgent.equals("Android - alrarioFinder")) {
                WebView webView = new WebView(this);
                userAgent = webView.getSettings().getUserAgentString();

                sharedPreference.setUserAgent(userAgent);
            }
            return userAgent;
        } else {
            return "";
        }
    }

    protected Intent createShareIntent(String url){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // String.replace removes every occurrence of "?app=1", so the shared link carries no app
        // marker.
        shareIntent.putExtra(Intent.EXTRA_TEXT, url.replace("?app=1", ""));
        return shareIntent;
    }

    protected Intent createShareIntent(String body, String url){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // The body and the link are joined with a newline between them.
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n%s", body, url));
        return shareIntent;
    }

    /**
     * Returns true when a network is connected; otherwise shows the network alert and returns
     * false, so callers can skip work that needs the network.
     */
    protected boolean checkInternetConn(){

        if (!isNetworkAvailable()){
            if(checkConnAlert == null) {
                checkConnAlert = new AlrarioAlert();
                checkConnAlert.setAlert(alrarioConfig.getStringIdentifier(getActivity(), "network_disabled"),
                        alrarioConfig.getStringIdentifier(getActivity(),"network_disabled_explain"));
            }
            checkConnAlert.show(fm, "action_blocked_network");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Cancels any running timer and starts a new one. The first call waits 8000 ms and later calls
     * 4000 ms before the first page change; pages then change every 4000 ms.
     */
    protected void initBannerTimer() {
        if(myTimer != null){
            myTimer.cancel();
        }
        myTask = new BannerTimerTask();
        myTimer = new Timer();
        myTimer.schedule(myTask, bannerStarted? 4000 : 8000, 4000);
        bannerStarted = true;
    }
    /**
     * The cancelled timer stays assigned, which lets restartTimer build a new one later.
     */
    public void stopTimer(){

        if(myTimer != null){
            myTimer.cancel();
        }
    }

    /**
     * Only reschedules when a timer was created before; if initBannerTimer never ran, a task is
     * built but nothing is scheduled.
     */
    public void restartTimer(){

        if(myTimer != null){
            myTimer.cancel();
            myTimer = new Timer();
        }
        myTask = new BannerTimerTask();
        if(myTimer != null){
            myTimer.schedule(myTask, 4000,4000);
        }
    }

    /**
     * Writes lastLocation to preferences on a worker thread; the static is read when
     * doInBackground runs, so a newer fix may be stored than the one that started the task.
     */
    private class CitiesUpdateLocationTask extends AsyncTask<Void,Void,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            sharedPreference.setLocation(getLastLocation());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Acts only when a subclass has set both webView and networkAlert. With no active network it
     * blanks the page and shows the alert; when a network returns while the alert is visible, the
     * activity is recreated and the alert cancelled.
     */
    public class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager conn =  (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();

            if(webView != null && networkAlert != null) {
                try {
                    if (networkInfo == null) {
                        webView.loadUrl("about:blank");
                        networkAlert.show(fm, "network");
                    } else {
                        if (networkAlert.getDialog() != null && networkAlert.getDialog().isShowing()) {
                            getActivity().recreate();
                            networkAlert.setCancelable(true);
                            networkAlert.getDialog().cancel();
                        }
                    }
                } catch (Exception e) {
                    Log.e("FinderActivity", e.toString());
                }
            }
        }

    }

    /**
     * run is called on the Timer's own thread, so the page change is posted to the UI thread.
     * Pages advance one step and wrap after the last banner: with 3 banners, 0 to 1 to 2 to 0.
     */
    class BannerTimerTask extends TimerTask {

        public void run() {

            lastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (mPager.getCurrentItem() < banners.size() - 1) {
                            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                        } else {
                            mPager.setCurrentItem(0);
                        }
                    } catch (Exception e) {
                        Log.e("BannerTimer", "Next Item error!!");
                    }
                }
            });
        }
    }

    /**
     * Builds an unattached image aligned to the bottom right of a RelativeLayout parent. The 15 dp
     * padding becomes pixels through display density: at density 2.0 that is 30 px on each side.
     */
    public ImageView getNextWizardButton(){

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ImageView imgView = new ImageView(this);
        imgView.setImageResource(alrarioConfig.getNavigateNextWhiteDrawable());
        imgView.setLayoutParams(layoutParams);
        int dpValue = 15; // margin in dips
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, this.getResources().getDisplayMetrics()); // margin in pixels
        imgView.setPadding(margin,margin,margin,margin);

        return imgView;
    }

    /**
     * Builds a titled list of cards inside mainLinearLayout; every card gets the id listCard and
     * the title the id listTxt. Returns false only for an empty or null "mine" list, and true
     * otherwise, even when nothing is added.
     */
    protected boolean initList(MyMainLinearLayout mainLinearLayout, int listTxt, int listCard, int parentPosition, int txtLayout, int listColor, String listType, boolean del, int minLayout, int maxLayout, int mySecondaryDarkColor, ArrayList<?> list){
        View v;
        // findViewById returns only the first match, so removal loops until no view with that id
        // remains.
        if(del) {
            v = findViewById(listTxt);
            while (v != null) {
                mainLinearLayout.removeView(v);
                v = findViewById(listTxt);
            }

            v = findViewById(listCard);
            while (v != null) {
                mainLinearLayout.removeView(v);
                v = findViewById(listCard);
        }
        }

        if((list == null || list.size() == 0) && listType.equals("mine")){
            return false;
        }

        if(list == null || list.size() <= 0){
        } else {

        // A title is added when the old list was just deleted or none exists yet.
        if(del || findViewById(listTxt) == null) {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            TextView tv = (TextView) inflater.inflate(
                    txtLayout, null);

            if(tv != null) {
                    Boolean insertTitle = true;
                    String title = "";
                    if (appConfig != null) {

                        // "others" and "otherLinks" use the links title and "mine" uses the app
                        // title; an empty app title hides the header. Other types keep the text
                        // from the layout.
                        switch (listType) {
                            case "otherLinks":
                            case "others":
                                title = appConfig.getText("links_title");
                                break;
                            case "mine":
                                title = appConfig.getText("app_title");
                                if (title.isEmpty()) {
                            insertTitle = false;
                        }
                                break;
                        }

                        HashMap<String, String> colors = appConfig.getColors();
                        if (colors != null && colors.containsKey("text")
                                && !colors.get("text").isEmpty()) {
                            // Config colours are stored without a leading "#": "333333" becomes
                            // "#333333".
                            tv.setTextColor(Color.parseColor("#" + colors.get("text")));
                        }
                    }

                    if (insertTitle) {
                        tv.setVisibility(View.VISIBLE);
                        if (!title.isEmpty()) {
                            tv.setText(title);
                        }

                        // A positive position inserts at that index and moves it on, so the cards
                        // keep their order after the title; zero appends at the end.
                        if (parentPosition > 0) {
                            mainLinearLayout.addView(tv, parentPosition);
                            parentPosition++;
                        } else {
                            mainLinearLayout.addView(tv);
                    }
                    }
                }
        }

            int l = list.size();

        for (int i = 0; i < l; i++) {

                switch (listType) {
                    case "otherLinks":
                        View view = null;
                        final Link actualLink = (Link) list.get(i);

                    // Type 0 inflates minLayout as a Card05x4 and type 1 inflates maxLayout as a
                    // Card1x4 with an image; any other type adds nothing. The layouts must inflate
                    // the card classes they are cast to.
                    switch (actualLink.getType()){
                        case 0:
                            view = View.inflate(getApplicationContext(), minLayout, null);
                            ((Card05x4)view).setColor(mySecondaryDarkColor);
                            ((Card05x4)view).setContent(actualLink.getTitol());
                            break;
                        case 1:
                            view = View.inflate(getApplicationContext(), maxLayout, null);
                            ((Card1x4)view).setImage(actualLink.getImage());
                            ((Card1x4)view).setColor(listColor);
                            ((Card1x4)view).setContent(actualLink.getTitol());
                            break;
                    }

                        if (view != null) {
                            view.setId(listCard);

                            if (parentPosition > 0) {
                                mainLinearLayout.addView(view, parentPosition);
                                parentPosition++;
                            } else {
                                mainLinearLayout.addView(view);
                    }

                            // Only clickable links get a listener; it records the click and then
                            // opens the link in ChildActivity with a shared-element transition.
                            if (actualLink.isClickable()) {
                                view.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent childIntent = new Intent(getActivity(), ChildActivity.class);
                                        childIntent.putExtra("url", actualLink.getUrl());
                                        childIntent.putExtra("title", actualLink.getTitol());

                                        alrarioConfig.saveLinkClick(getApplication(), actualLink);

                                        initTransitionToFinderResult(v,
                                                ChildActivity.CHILDREN_ANIMATION,
                                                childIntent,
                                                getActivity());

                                    }
                                });
                            }

                        }
                        break;
                    default:
                        Card1x4 card = null;
                        final Establiment actualEst = (Establiment) list.get(i);

                        // Type 0 inflates minLayout without an image and type 1 inflates maxLayout
                        // with the logo; other types add nothing. Both layouts must inflate a
                        // Card1x4 here.
                        switch (actualEst.getType()) {
                                case 0:
                                    card = (Card1x4) View.inflate(getApplicationContext(), minLayout, null);

                                    break;
                                case 1:
                                    card = (Card1x4) View.inflate(getApplicationContext(), maxLayout, null);

                                    card.setImage(actualEst.getLogo());
                                    break;
                            }

                        if (card != null) {
                            card.setColor(listColor);
                                card.setId(listCard);
                                // For "mine" only the name is shown, with the flag true outside
                                // the package named here; other lists pass the whole
                                // establishment.
                                if (listType.equals("mine")) {
                                    card.setContent(actualEst.getName(!getPackageName().equals("es.alrario.finder")));
                                } else {
                                    card.setContent(actualEst);
                                }

                            if (parentPosition > 0) {
                                mainLinearLayout.addView(card, parentPosition);
                                parentPosition++;
                            } else {
                                mainLinearLayout.addView(card);
                            }
                            card.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent childIntent = new Intent(getActivity(), ChildActivity.class);
                                    // Whether the list type is "mine" selects which URL and name
                                    // are sent to ChildActivity.
                                    childIntent.putExtra("url", actualEst.getUrl(listType.equals("mine")));
                                    childIntent.putExtra("title", actualEst.getName(listType.equals("mine")));

                                    alrarioConfig.saveAppClick(getApplication(), actualEst);

                                    initTransitionToFinderResult(v,
                                            ChildActivity.CHILDREN_ANIMATION,
                                            childIntent,
                                            getActivity());
                                }
                            });
                        }

                break;
        }
            }
        }
        return true;
    }

    protected void initTransitionToFinderResult(View finalView, String finalViewName, Intent finalIntent, FinderActivity activity){
        // Pairs the tapped view with the transition name so ChildActivity can animate from it.
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(activity,
                        new Pair<>(finalView, finalViewName));

        ActivityCompat.startActivity(activity, finalIntent, options.toBundle());
    }


    public Location getLastLocation() {
        return lastLocation;
    }



    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            // A granted location permission reruns the lookup with check true, which bypasses
            // locationInit and forces the city update.
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: restart location with a forced check
                    initLocation(true);
                }
                break;
            }
            // An empty grant array means the request was cancelled; a grant is only checked here.
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                 // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // TODO
                }
                break;
            }
        }
    }

    public void requestLocation() {

        // Requests only when at least one of the two rationale checks is false. The fine
        // permission is asked first; the coarse one only when fine is already granted.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            }
        }
    }

    public void requestContacts() {

        // Asks for read and write contacts in one request when no rationale needs to be shown.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);

        }
    }

    public boolean requestCalendar() {
        // Short-circuit order: the read request is tried first, and the write request runs only
        // when read returns false because a rationale should be shown.
        return (requestCalendar(false) || requestCalendar(true));
    }

    /**
     * Returns false without requesting when a rationale should be shown, and true once a request
     * is made. Both requests use the contacts request code, so their results land in the contacts
     * case of onRequestPermissionsResult.
     */
    public boolean requestCalendar(boolean isWrite) {
        if (isWrite) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_CALENDAR)) {
                return false;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_CALENDAR},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CALENDAR)) {
                return false;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.READ_CALENDAR},
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);

        }
        return true;
    }

}
