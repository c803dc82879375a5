/*
 * Per-app configuration for several apps told apart by package name, plus helpers used across the
 * UI. getSharedConfig returns one lazily created instance that callers share. It maps fixed
 * layout, view, menu, drawable and color resources to getters and looks up other resources by
 * name. Home, share and sender-ID values come from package-name switches. It also keeps the
 * preferences and last known location that getExtraInfo adds to statistics requests sent through
 * WebServicePetition, so initPreferences and setLocation should be called first for language and
 * position to be included.
 */
package es.alrario.config;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.dataBase.Link;
import es.alrario.clases.main.FinderActivity;
import es.alrario.clases.preferences.SharedPreference;
import es.alrario.clases.utils.WebServicePetition;
import es.alrario.rittal4u.MainActivity;
import es.alrario.rittal4u.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AlrarioConfig {
    /**
     * Created on the first getSharedConfig call and kept for the life of the process; it holds the
     * preferences and location state declared further down.
     */
    private static AlrarioConfig alrarioConfig = null;

    public static AlrarioConfig getSharedConfig() {
        if (alrarioConfig == null) {
            alrarioConfig = new AlrarioConfig();
        }
        return alrarioConfig;
    }

    /**
     * The result depends on both flags. When first is true, it is pull_in_left if forward and
     * pull_in_right if not. When first is false, it is push_out_right if forward and push_out_left
     * if not. A null Boolean throws NullPointerException on unboxing.
     */
    public int getLeftTransition(Boolean forward,Boolean first){
        int strReturn = R.anim.push_out_right;
        if(first) {
            if (forward) strReturn = R.anim.pull_in_left;
            else strReturn = R.anim.pull_in_right;
        }else
        if (!forward) strReturn = R.anim.push_out_left;
        return strReturn;
    }

    /**
     * Same choice as getLeftTransition on the vertical axis: first gives pull_in_up forward or
     * pull_in_down back, otherwise push_out_down forward or push_out_up back.
     */
    public int getUpTransition(Boolean forward,Boolean first){
        int strReturn = R.anim.push_out_down;
        if(first) {
            if (forward) strReturn = R.anim.pull_in_up;
            else strReturn = R.anim.pull_in_down;
        }else
        if (!forward) strReturn = R.anim.push_out_up;
        return strReturn;
    }

    /**
     * This and the following getters return fixed identifiers from this package's generated R
     * class, so callers reach layouts, views, menus and drawables through this object.
     */
    public int getAlrarioCardImgElem() {return R.id.alrarioImgElem;}

    public int getAlrarioCardImg() {
        return R.id.alrarioImage;
    }

    public int getAlrarioCardContent() {
        return R.id.alrarioContent;
    }

    public int getAlrarioCardName() {
        return R.id.alrarioName;
    }

    public int getAlrarioCardCategory() {
        return R.id.alrarioCategory;
    }

    public int getAlrarioCardDistance() {
        return R.id.alrarioDistance;
    }

    public int getAlrarioCardDates() {
        return R.id.alrarioDates;
    }

    public int getAlrarioCardSearch() {
        return R.id.fragment_address_search;
    }

    /**
     * Returns a dimension resource ID, not a pixel size; callers must resolve it through
     * Resources.
     */
    public int getAlrarioCardTextSize() {
        return R.dimen.abc_text_size_menu_material;
    }

    public int getMainRelative() {
        return R.id.mainRelative;
    }

    public int getWebRefresh() {
        return R.id.web_refresh;
    }

    public int getBottomRefresh() {
        return R.id.web_bottom_refresh;
    }

    public int getBottomBack() {
        return R.id.web_bottom_back;
    }

    public int getBottomShare() {
        return R.id.web_bottom_share;
    }

    public int getRefreshView() {
        return R.id.refreshView;
    }

    public int getNavigationView() {
        return R.id.navigation_view;
    }

    public int getBarToolbar() {
        return R.id.app_bar_toolbar;
    }

    public int getNavigationDrawer() {
        return R.id.navigation_drawer_layout;
    }

    public int getNavSettings() {
        return R.id.nav_settings;
    }

    public int getNavAlrarioSite() {
        return R.id.nav_alrario_site;
    }

    public int getNavConditions() {
        return R.id.nav_alrario_conditions;
    }

    public int getTellFriends() {
        return R.id.tell_friends;
    }

    public int getNavFacebook() {
        return R.id.nav_alrario_facebook;
    }

    public int getNavHelpUs() {
        return R.id.nav_alrario_help_us;
    }

    public int getNavNotShow() {
        return R.id.nav_alrario_not_show;
    }

    public int getFinderResultsLayout() {
        return R.layout.finder_results_layout;
    }

    public int getResultRecycler() {
        return R.id.finder_result_recycler_view;
    }

    public int getFinderMenu() {
        return R.menu.finder_results;
    }

    public int getSearchAction() {
        return R.id.action_search;
    }

    public int getSortAction() {
        return R.id.action_location_sort;
    }

    public int getWebLayout() {
        return R.layout.web_activity;
    }

    public int getProgressBar() {
        return R.id.progressBar;
    }

    public int getContentFrame() {
        return R.id.content_frame;
    }

    public int getPreferenceLayout() {
        return R.layout.preference_activity;
    }

    public int getBottomActionBar() {
        return R.id.bottom_actionbar;
    }

    public int getWebBottomMenu() {
        return R.menu.web_bottom_menu;
    }

    public int getWebMenu() {
        return R.menu.web_menu;
    }

    public int getMenuShareItem() {
        return R.id.menu_item_share;
    }

    public int getPreferencesXml() {
        return R.xml.fragmented_preferences;
    }

    public int getElem1x4() {
        return R.layout.elem1x4;
    }

    public int getElem1x4Icon() {
        return R.layout.elem1x4_icon;
    }

    public int getWelcomeLayout() {
        return R.layout.welcome_slide;
    }

    public int getWelcomeCard() {
        return R.id.card_view3;
    }

    public int getFirstSlideContent() {
        return R.id.firstSlideContent;
    }

    public int getWelcomeRelative() {
        return R.id.welcomeRelative;
    }

    public int getSecondSlideContent() {
        return R.id.secondSlideContent;
    }

    public int getWelcomeSelectTown() {
        return R.id.welcomeSelectTown;
    }

    public int getWelcomeNoThanks() {
        return R.id.welcomeNoThanks;
    }

    public int getImageWelcome() {
        return R.id.imageWelcome;
    }

    public int getPagerIndicatorLayout() {
        return R.layout.view_pager_indicator;
    }

    public int getPagerContainer() {
        return R.id.pager_indicator_container;
    }

    public int getSplashLayout() {
        return R.layout.splash_layout;
    }

    public int getBannerLayout() {
        return R.layout.banner_layout;
    }

    public int getBannerImage() {
        return R.id.bannerImage;
    }

    public int getBannerPlusLayout() {
        return R.id.bannerPlusLayout;
    }

    public int getLoaderAnim() {
        return R.drawable.loader;
    }

    public int getLoaderLayout() {
        return R.layout.loader_layout;
    }

    public int getLoaderImage() {
        return R.id.animation;
    }

    public int getNavigateNextWhiteDrawable() {
        return R.drawable.ic_navigate_next_white_48dp;
    }

    public int getClearBlackDrawable() {
        return R.drawable.ic_clear_black_36dp;
    }

    public int getRefreshBlackDrawable() {
        return R.drawable.ic_refresh_black_36dp;
    }

    public int getMyLocationDrawable() {
        return R.drawable.ic_my_location_mtrl_alpha;
    }

    public int getAZSortDrawable() {
        return R.drawable.ic_sort_by_alpha_mtrl_alpha;
    }

    /**
     * These are color resource IDs, not ARGB values; resolve them through Resources before passing
     * them to isColorDark.
     */
    public int getPrimaryColor() {
        return R.color.myPrimaryColor;
    }

    public int getPrimaryDarkColor() {
        return R.color.myPrimaryDarkColor;
    }

    public int getTextHintColor() {
        return R.color.myTextHintColor;
    }

    /**
     * Looks up a string resource by name in the app's own package. Returns 0 when the context is
     * null, and getIdentifier also returns 0 for an unknown name, so callers must treat 0 as not
     * found.
     */
    public int getStringIdentifier(Context context, String name) {
        int strReturn = 0;
        if (context != null)
            strReturn = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return strReturn;
    }

    /**
     * Same lookup as getStringIdentifier for the array type; the next three methods repeat it for
     * dimen, drawable and id.
     */
    public int getArrayIdentifier(Context context, String name) {
        int strReturn = 0;
        if (context != null)
            strReturn = context.getResources().getIdentifier(name, "array", context.getPackageName());
        return strReturn;
    }

    public int getDimenIdentifier(Context context, String name) {
        int strReturn = 0;
        if (context != null)
            strReturn = context.getResources().getIdentifier(name, "dimen", context.getPackageName());
        return strReturn;
    }

    public int getDrawableIdentifier(Context context, String name) {
        int strReturn = 0;
        if (context != null)
            strReturn = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return strReturn;
    }

    public int getIDIdentifier(Context context, String name) {
        int strReturn = 0;
        if (context != null)
            strReturn = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return strReturn;
    }

    public int getDrawableIcon() {
        return R.mipmap.ic_launcher;
    }

    public int getDrawableScreen() {
        return R.drawable.screen;
    }

    /**
     * Only es.alrario.finder gets the /indexAPP.php path; every other package name, listed or not,
     * gets the bare host. A null name throws NullPointerException in the string switch.
     */
    public String getHomeHost(String packageName) {
        String strReturn = "http://app.webapp.example";
        switch (packageName) {
            case "es.alrario.finder":
                strReturn += "/indexAPP.php";
                break;
        }
        return strReturn;
    }

    /**
     * Builds on getHomeHost. Finder ends as .../indexAPP.php?app=1&appGroup=3, the other three
     * listed packages append a go token to the bare host, and an unlisted package gets the host
     * with no query.
     */
    public String getHomeUrl(String packageName) {
        String strReturn = getHomeHost(packageName);
        switch (packageName) {
            case "es.alrario.finder":
                strReturn += "?app=1&appGroup=3";
                break;
            case "es.alrario.reuscity":
                strReturn += "?go=Yz02MyZ0PTI5NCzmPTEmYXBxPTE";
                break;
            case "es.alrario.visitlloret":
                strReturn += "?go=Yz03JnQ9NjE4JmY9MSZhcHA9MQ==";
                break;
            case "es.alrario.cambrils":
                strReturn += "?go=Yz00OSZ0PTE5NiZhcHA9MQ==";
                break;
        }
        return strReturn;
    }

    /**
     * Returns the query parameters alone, without host or "?", and an empty string for any
     * unlisted package; for finder it matches the query in getHomeUrl.
     */
    public String getHomeComponents(String packageName) {
        String strReturn = "";
        switch (packageName) {
            case "es.alrario.finder":
                strReturn += "app=1&appGroup=3";
                break;
            case "es.alrario.reuscity":
                strReturn += "c=63&t=294&app=1";
                break;
            case "es.alrario.visitlloret":
                strReturn += "c=7&t=104&app=1";
                break;
            case "es.alrario.cambrils":
                strReturn += "c=49&t=196&app=1";
                break;
        }
        return strReturn;
    }

    /**
     * Empty string for any unlisted package, so callers building a share message should handle an
     * empty result.
     */
    public String getShareUrl(String packageName) {
        String strReturn = "";
        switch (packageName) {
            case "es.alrario.finder":
                strReturn += "http://www.shareapp.example";
                break;
            case "es.alrario.reuscity":
                strReturn += "http://shareapp.example/reuscity";
                break;
            case "es.alrario.visitlloret":
                strReturn += "http://shareapp.example/lloretmar";
                break;
            case "es.alrario.cambrils":
                strReturn += "http://shareapp.example/cambrils";
                break;
        }
        return strReturn;
    }

    /**
     * The only switch here that also lists es.alrario.estimacastellar; unlisted packages get an
     * empty string.
     */
    public String getSenderID(String packageName) {
        String strReturn = "";
        switch (packageName) {
            case "es.alrario.finder":
                strReturn = "YOUR_FINDER_SENDER_ID";
                break;
            case "es.alrario.reuscity":
                strReturn = "YOUR_REUSCITY_SENDER_ID";
                break;
            case "es.alrario.visitlloret":
                strReturn = "YOUR_VISITLLORET_SENDER_ID";
                break;
            case "es.alrario.cambrils":
                strReturn = "YOUR_CAMBRILS_SENDER_ID";
                break;
            case "es.alrario.estimacastellar":
                strReturn = "YOUR_ESTIMACASTELLAR_SENDER_ID";
                break;
        }
        return strReturn;
    }

    /*****************************************
     POSITIONING AND PREFERENCES
     *********************************************/
    private SharedPreference sharedPreference = null;
    /**
     * Last position given through setLocation; while null, statistics requests carry no
     * coordinates.
     */
    private Location location = null;
    private ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

    /**
     * Until this runs, sharedPreference is null and getExtraInfo leaves out the lang field.
     */
    public void initPreferences( Context context ){
        sharedPreference = new SharedPreference(context);
    }
    public void setLocation( Location ownLocation ){ location = ownLocation; }

    /**
     * Guarda l'establiment que ens ha agradat
     * @param application
     * @param est
     */
    public void saveMine(Application application, Establiment est) {
        // No splash is set on the petition, so the reply is never handled; the request is sent and
        // not awaited.
        String serverUrl = "&mine=" + est.getID()+getExtraInfo();
        WebServicePetition phpPetition = new WebServicePetition(application, "saveMine", serverUrl);
        phpPetition.execute("");
    }


    /**
     * Estatistiques de clicks a la app
     * @param application
     * @param est
     */
    public void saveAppClick(Application application, Establiment est) {
        setStatistic(application,"&aplicacio="+est.getID());
    }

    /**
     * Estatistiques de clicks als enllaços
     * @param lnk
     */
    public void saveLinkClick(Application application, Link lnk) {
        setStatistic(application,"&appLink="+lnk.getID());
    }

    /**
     * Adds fixed client and terminal values of 0, then language and position, and sends the
     * "setStatics" operation without reading the reply.
     */
    private void setStatistic(Application application,String fields){
        String serverUrl = fields + "&client=0"+
                "&terminal=0"+getExtraInfo();
        WebServicePetition phpPetition = new WebServicePetition(application, "setStatics", serverUrl);
        phpPetition.execute("");
    }

    /**
     * Example: with preferences set and a location at latitude 41.5 and longitude 2.1, the result
     * is "&lang=" plus the stored locale, then "&p[lat]=41.5&p[lng]=2.1". With neither set it is
     * the empty string.
     */
    private String getExtraInfo(){
        String fields = "";
        if(sharedPreference != null) fields+="&lang="+sharedPreference.getLocale();
        if(location != null) fields += "&p[lat]=" + location.getLatitude() + "&p[lng]=" +location.getLongitude();
        return fields;
    }

    /**********************************************
     COLOR FUNCTIONS
     ***********************************************/
    public boolean isColorDark(int color){
        // Weighted luma scaled to 0..1, then inverted. A grey of 128 on each channel gives 1 -
        // 128/255 ≈ 0.498 and counts as light, while 127 gives about 0.502 and counts as dark;
        // white gives 0 and black gives 1.
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.5){
            return false; // Its a light color
        }else{
            return true; // Its a dark color
        }
    }

    /**
     * Sets the four colors the refresh spinner cycles through and returns the same layout so the
     * call can be chained.
     */
    public SwipeRefreshLayout setSwipeColorScheme(SwipeRefreshLayout mySwipeRefreshLayout){
        mySwipeRefreshLayout.setColorSchemeResources(
                R.color.mySecondaryColor,
                R.color.mySecondaryDarkColor,
                R.color.myPrimaryDarkColor,
                R.color.myPrimaryColor);
        return mySwipeRefreshLayout;

    }

    public Class getMainClass(){
        return MainActivity.class;
    }

    /**
     * The activity must be a MainActivity or the cast throws ClassCastException; the same holds
     * for the three forwarding methods below.
     */
    public void changeWizardPage(FinderActivity activity,int page){
        ((MainActivity)activity).changeWizardPage(page);
    }

    public void setWelcome(FinderActivity activity){
        ((MainActivity)activity).setWelcome();
    }

    public void initFinder(FinderActivity activity) {
        ((MainActivity)activity).initFinder();
    }

    public void startYourPlace(FinderActivity activity,View v){
        ((MainActivity)activity).startYourPlace(v);
    }
}
