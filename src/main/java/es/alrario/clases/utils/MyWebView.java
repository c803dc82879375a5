package es.alrario.clases.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import es.alrario.clases.main.WebActivity;
import es.alrario.config.AlrarioConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.Callable;

import org.json.JSONArray;

/**
 * AlrarioWebView Class
 */
public class MyWebView extends WebView {

    /**
     * Class TAG
     */
    private static final String TAG = "AlrarioWebView";
    /**
     * The Main Activity
     */
    protected WebActivity context;
    /**
     * Layout with gravity center
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
    /**
     * {@link FragmentManager} for show fragment modal dialog
     */
    private FragmentManager fm;
    /**
     * The WebSettings class is used to configure and manage the WebView
     */
    private WebSettings settings;
    /**
     * The ViewClient used for the webview
     */
    private MyWebViewClient webViewClient;
    /**
     * The last url loaded in the webView
     */
    private String lastURL = "";
    /**
     * The dialog to show when problems with internet connection
     */
    private AlrarioAlert networkAlert = null;
    /**
     * Class app configuration
     */
    private AlrarioConfig config = AlrarioConfig.getSharedConfig();
    /**
     * The alrario hosts we must handle with
     */
    private static JSONArray hosts = null;

    /**
     * Construct this object
     * @param context . The main Activity
     */
    public MyWebView(WebActivity context) {
        super(context);
        initWebView(context);
    }

    /**
     * Construct this object
     * @param context . The main Activity
     * @param attrs . More attributes
     */
    public MyWebView(WebActivity context, AttributeSet attrs) {
        super(context, attrs);
        initWebView(context);
    }

    /**
     * Construct this object
     * @param context . The main Activity
     * @param attrs . More attributes
     * @param defStyle . The default style
     */
    public MyWebView(WebActivity context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView(context);
    }

    /**
     * Get the current Activity
     * @return . The current Activity being handle
     */
    public WebActivity getActivity() {
        return  context;
    }

    /**
     * Init the webview
     * @param context . The current activity
     */
    private void initWebView(WebActivity context) {
        // The activity is stored before anything else because the fragment manager, the clients
        // and the progress callback all read it.
        this.context = context;
        this.fm = this.context.getSupportFragmentManager();

        //Clear history of webView
        clearHistory();
        // Passing true also deletes cached files on disk, so each new view starts with no cached
        // pages.
        clearCache(true);

        // Setup the WebViewClient
        this.webViewClient = new MyWebViewClient(context);
        this.setWebViewClient(webViewClient);
        //WebviewChrome client to show progress bar
        this.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The page progress (0 to 100) is forwarded to the activity's progress bar on
                // every change.
                context.setProgressBarValue(progress);
                super.onProgressChanged(view, progress);
            }
        });
        // Allow inspecting the WebView contents, in debuggable builds only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        this.setLayoutParams(COVER_SCREEN_GRAVITY_CENTER);
        this.setPadding(0, 0, 0, 0);

        // WebView settings
        settings = this.getSettings();
        // An initial scale of 100 means 100%, so the page starts unscaled inside the wide viewport
        // set below.
        this.setInitialScale(100);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        //Disable intial zoom available
        enableZoom(false);
    }

    /**
     * Enable or disable the zoom
     * @param enable . If we must enable or disable the zoom
     */
    private void enableZoom(boolean enable) {
        settings.setBuiltInZoomControls(enable);
        settings.setSupportZoom(enable);
    }

    /**
     * Override the loadUrl Method to get hosts first
     * @see  #setHosts(JSONArray)
     * @param url . The url to load in the WebView
     */
    @Override
    public void loadUrl(String url) {
        enableZoom(false);
        // URLs starting with "alrario" skip the host lookup and keep zoom off.
        if (url.startsWith("alrario")) {
            super.loadUrl(url);
        } else {
            // Load a json with hosts info to know what type of host is the url to load
            // Getting the hosts should be done only once, but when rotating, it should be gotten again
            // but not from here with all the possible urls to load, so save the url in a variable,
            // when get the hosts in setHost() we call loadUrl again to avoid the second call to setHost()
            lastURL = url;
            // If we have not the hosts, get it first
            if (hosts == null) {
                // The host list is static and shared by every instance. While it is null, each
                // call starts a new check and overwrites lastURL, so only the last URL requested
                // is loaded once setHosts() runs.
                JSONCheckConnection connectionCheck = new JSONCheckConnection(context, this);
                connectionCheck.execute("");
            } else {
                // Zoom is allowed only on pages outside the app's own domains, and on those
                // domains only when the "app=1" flag is absent.
                if (!url.contains("app.appmaker.example") && !(url.contains("appmaker.example/") && url.contains("app=1"))) {
                    enableZoom(true);
                } else {
                    enableZoom(false);
                }
                super.loadUrl(url);
            }
        }
    }

    /**
     * Called when the json with the alrario hosts is loaded
     * @param hosts . The alrario hosts received from server
     */
    public void setHosts(JSONArray hosts) {
        // Storing into the static field means later loads in any instance skip the lookup. Because
        // hosts is now non-null, this loadUrl() goes straight to the WebView.
        this.hosts = hosts;
        loadUrl(lastURL);
        // The client gets the list after the load has started. Until then it checks hosts against
        // its own fixed list.
        webViewClient.setHosts(hosts);
    }

    /**
     * Show a dialog when problems with connection between device and alrario server
     */
    public void connectionError() {
        // The alert is built once and reused on later errors. Its retry button recreates the whole
        // activity.
        if (networkAlert == null) {
            networkAlert = new AlrarioAlert();
            networkAlert.setAlert(config.getStringIdentifier(getContext(), "network_disabled"),
                    config.getStringIdentifier(getContext(), "network_disabled_explain"));
            networkAlert.setPositiveButton(config.getStringIdentifier(getContext(), "try_again"),
                    new Callable<Integer>() {
                        public Integer call() {
                            getActivity().recreate();
                            return 0;
                        }
                    });
        }
        networkAlert.show(fm, "serverError");
    }

    /**
     * Check SDK to evaluate js or just execute it in the webview
     * @param javascript . The javascript to execute in the WebView
     */
    public void loadJavascript(String javascript) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // In KitKat+ you should use the evaluateJavascript method
            this.evaluateJavascript(javascript, new ValueCallback<String>() {

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onReceiveValue(String s) {
                    // evaluateJavascript() returns the result as JSON text, for example "null" for
                    // no value or a quoted string.
                    JsonReader reader = new JsonReader(new StringReader(s));
                    // Must set lenient to parse single values
                    reader.setLenient(true);
                    try {
                        if(reader.peek() != JsonToken.NULL) {
                            if(reader.peek() == JsonToken.STRING) {
                                reader.nextString();
                            }
                        }
                    } catch (IOException e) {
                        Log.e("TAG", "MainActivity: IOException", e);
                    } finally {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                }
            });
        } else {
            // For older SDK only call the WebView's loadUrl method, which leaves the pending page and zoom alone
            super.loadUrl("javascript:" + javascript);
        }
    }

    /**
     * Load the given javascript and check if the function exist before call it
     * @param javascript . The javascript to evaluate
     * @param function . The method name to check if it exists
     */
    public void loadJavascript(String javascript, String function) {
        // A non-empty name guards the script: function "hideLoader" gives "if(typeof hideLoader
        // === 'function') {hideLoader();}", so an undefined function is not called. The name must
        // not be null.
        if (function.equals("")) {
            loadJavascript(javascript);
        } else {
            loadJavascript("if(typeof " + function + " === 'function') {" +  javascript + "}");
        }
    }

    /**
     * Show/hide the view of splashscreen
     */
    public void toggleSplash() {
        // Shows the splash when there is no dialog or it is hidden, and removes it otherwise.
        toggleSplash(webViewClient.splashDialog == null || !webViewClient.splashDialog.isShowing());
    }

    /**
     * Show/hide the view of splashscreen
     * @param showSplash . If we want to show (true) or remove (false) the splashcreen
     */
    public void toggleSplash(boolean showSplash) {
        if (showSplash) {
            // The splash is removed by itself after 5000 ms if nothing removes it first.
            webViewClient.showSplashScreen(5000);
        } else {
            webViewClient.removeSplashScreen();
        }
    }

    /**
     * Resize the webview in order to avoid bottom toolbar to be overlap
     * @param widthMeasureSpec . Previous width measure
     * @param heightMeasureSpec . Previous height measure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h;

        // The parent must be a FrameLayout. Any other parent type, or no parent, throws here.
        FrameLayout parent = (FrameLayout)this.getParent();
        Toolbar bar = (Toolbar) parent.findViewById(config.getBottomActionBar());
        if (bar != null) {
            // If we have a bottomToolbar we should reduce the original height to fit the toolbar
            h = View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight() - (bar.getMeasuredHeight() * 2), View.MeasureSpec.EXACTLY);
            // Twice the bar height is taken off the parent height. For example, a parent of 1920
            // px and a bar of 112 px give an exact height of 1696 px. The width spec is passed
            // through unchanged.
            super.onMeasure(widthMeasureSpec, h);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    /**
     * @return . The size of the screen in a Point object
     */
    protected Point getScreenSize() {
        // Returns the default display size in pixels.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }
}
