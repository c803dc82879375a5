package es.alrario.clases.utils;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import es.alrario.clases.main.ChildActivity;
import es.alrario.clases.main.WebActivity;
import es.alrario.config.AlrarioConfig;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class AlrarioWebViewClient
 */
public class MyWebViewClient extends WebViewClient {

    /**
     * Class TAG
     */
    private static final String TAG = "AlrarioWebViewClient";
    /**
     * This list is static and shared by all clients. While it is null, checkAlrarioHost() uses its
     * fixed list.
     */
    private static JSONArray hosts = null;

    /**
     * The main Activity
     */
    protected WebActivity context;
    /**
     * {@link android.app.Fragment} manager in order to show modal dialogs
     */
    private FragmentManager fm;
    /**
     * {@link AlrarioAlert} for show errors in location access
     */
    private AlrarioAlert locationAlert = null;
    /**
     * {@link AlrarioAlert} for show errors in connection
     */
    private AlrarioAlert networkAlert = null;
    /**
     * {@link android.app.Dialog} to show the splash screen
     */
    protected Dialog splashDialog;
    /**
     * Must prefs be reloade?
     */
    private boolean changeHome = false;
    private AlrarioConfig alrarioConfig = AlrarioConfig.getSharedConfig();
    private Boolean forceExternal = false;
    /**
     * It is a alrario host?
     */
    protected boolean alrarioHost = false;

    public MyWebViewClient(WebActivity context) {
        this.context = context;
        this.fm = this.context.getSupportFragmentManager();
        // Class.toString() returns "class " plus the full class name, so this is true only for
        // activities in that package. When it is true, links to hosts outside the app are sent to
        // an external app.
        this.forceExternal = this.getActivity().getClass().toString().contains("class es.alrario.reuscity.");
    }

    /**
     * Decide how the given url must be opened
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // We must elaborate our strategy to open links from webview if needed
        boolean needBlock = false;
        String result;
        URI uri = null;

        try {
            // An unparsable URL leaves uri null and is handled by the last else branch.
            uri = new URI(url);
        } catch (URISyntaxException e) {}

        if (uri != null) {

            // If there is no host in the uri is a alrario URL, if not, check if this host is known by alrario app
            if (uri.getHost() == null) {
                // alrarioHost is a field that is overwritten on every call. Later code in this call,
                // and getUrlToLoad(), read the result stored here.
                alrarioHost = true;
            } else {
                checkAlrarioHost(uri);
            }

            try {
                // A URI with no scheme makes this string switch throw. The catch below then blocks
                // the load.
                switch (uri.getScheme()) {
                    case "ubimeaction":
                        // Action links are always consumed, even when the page check below rejects
                        // them.
                        needBlock = true;
                        // Alrario actions are only accepted from pages served by a alrario host
                        if (!isAlrarioPage(view)) {
                            break;
                        }
                        // The alrario action is defined by the host name
                        Map<String, String> mapParams = new HashMap<>();
                        // Pairs without "=" are dropped. Keys and values come URL-decoded from
                        // getQuery(); some actions also Base64-decode the values afterwards.
                        if (uri.getQuery() != null) {
                            // Decode and save the url params in a map
                            String[] params = uri.getQuery().split("&");
                            if (params.length > 0) {
                                for (String param : params) {
                                    String[] p = param.split("=", 2);
                                    if (p.length == 2) {
                                        mapParams.put(p[0], p[1]);
                                    }
                                }
                            }
                        }
                        // The action name is the URI host. Unknown actions and "requireLocation"
                        // do nothing, and the link is still blocked.
                        switch (uri.getHost()) {
                            case "refreshLocation":
                                getActivity().refreshLocation();
                                break;
                            case "requireLocation":
                                break;
                            case "hideSplash":
                                removeSplashScreen();
                                break;
                            case "saveEvent":
                                // In the event param of url we have a base64 encoded json, so decode it
                                Map<String, String> queryComponents = getQueryComponents(uri.getQuery());
                                JSONObject jsonDecode = new JSONObject(new String(Base64.decode(queryComponents.get("event"), Base64.DEFAULT), "UTF-8"));
                                // Check if there is not error
                                if (jsonDecode.getInt("error") == 0) {
                                    AlrarioEvent calendar = new AlrarioEvent(getActivity());
                                    if (calendar.newEvent(jsonDecode.getJSONObject("event"))) {
                                        Toast.makeText(getActivity().getApplicationContext(), alrarioConfig.getStringIdentifier(getActivity(), "event_saved_ok"), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity().getApplicationContext(), alrarioConfig.getStringIdentifier(getActivity(), "event_saved_ko"), Toast.LENGTH_LONG).show();
                                    }
                                    context.webView.loadJavascript("hideLoader();", "hideLoader");
                                }
                                break;
                            case "savePreferred":
                                if (!mapParams.isEmpty()) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                    // If "val" is not an integer, the call throws before commit(),
                                    // so none of the three preferences are written.
                                    editor.putString("settings_preferred_title", new String(Base64.decode(mapParams.get("title"), Base64.DEFAULT), "UTF-8"));
                                    editor.putInt("settings_preferred", new Integer(mapParams.get("val")));
                                    editor.putString("settings_preferred_url", mapParams.get("url"));
                                    editor.commit();
                                }
                                break;
                            case "serverResponseError":
                                // Show a dialog on server response error
                                if (networkAlert == null) {
                                    networkAlert = new AlrarioAlert();
                                    networkAlert.setAlert(alrarioConfig.getStringIdentifier(getActivity(), "network_disabled"),
                                            alrarioConfig.getStringIdentifier(getActivity(), "network_disabled_explain"));
                                    networkAlert.setPositiveButton(alrarioConfig.getStringIdentifier(getActivity(), "try_again"),
                                            new Callable<Integer>() {
                                                public Integer call() {
                                                    getActivity().recreate();
                                                    return 0;
                                                }
                                            });
                                }
                                networkAlert.show(this.fm, "serverError");
                                break;
                            // Here alrarioHost holds the check of this action URI itself, not of the
                            // target page.
                            case "http":
                            case "https":
                                if (!alrarioHost && forceExternal) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    getActivity().startActivity(intent);
                                } else {
                                    // Open a page in ChildActivity - in not alrario host case, remove scheme (and "://")
                                    result = getUrlToLoad(uri, true);
                                    if (result != null) {
                                        Intent intent = new Intent(getActivity(), ChildActivity.class);
                                        intent.putExtra("url", result);
                                        intent.putExtra("redirected", true);
                                        getActivity().startActivity(intent);
                                    }
                                }
                                break;
                            case "externalWithTitle":
                                // Pass directly all the extras to ChildActivity
                                if (!mapParams.isEmpty()) {
                                    // The "url" value is Base64-encoded; it stays empty when the
                                    // parameter is absent.
                                    String url2 = "";
                                    if (mapParams.containsKey("url")) {
                                        url2 = new String(Base64.decode(mapParams.get("url"), Base64.DEFAULT), "UTF-8");
                                    }
                                    // The target's host decides, not the action URI's.
                                    try {
                                        checkAlrarioHost(new URI(url2));
                                    } catch (URISyntaxException e) {}
                                    // PDF links always open outside the app.
                                    if ((!alrarioHost && forceExternal) || url2.endsWith(".pdf")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
                                        getActivity().startActivity(intent);
                                    } else {
                                        try {
                                            uri = new URI(url2);
                                        } catch (URISyntaxException e) {}
                                        if (uri != null) {
                                            if (uri.getHost() == null) {
                                                alrarioHost = true;
                                            } else {
                                                checkAlrarioHost(uri);
                                            }
                                            Intent intent = new Intent(getActivity(), ChildActivity.class);
                                            // Every parameter, including "url", is Base64-decoded
                                            // and passed as a string extra under its own key.
                                            for (Map.Entry<String,String> entry : mapParams.entrySet()) {
                                                String key = entry.getKey();
                                                String value = new String(Base64.decode(entry.getValue(), Base64.DEFAULT), "UTF-8");
                                                intent.putExtra(key, value);
                                            }
                                            // A "title" parameter is required. Without it,
                                            // getStringExtra() returns null and the call throws
                                            // before the activity starts.
                                            if (intent.getStringExtra("title").isEmpty()) {}
                                            intent.putExtra("redirected", true);
                                            getActivity().startActivity(intent);
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case "mailto":
                    case "whatsapp":
                    case "market":
                    case "tel":
                    case "twitter":
                        // These schemes go to the system. If no app handles them, the exception is
                        // caught and the link is blocked.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getActivity().startActivity(intent);
                        return true;
                    case "http":
                    case "https":
                        // Default app url scheme, only open in webview if it is a alrario host
                        Boolean redirected = getActivity().getIntent().getBooleanExtra("redirected", false);
                        // The next condition equals "!alrarioHost || redirected". App-host links in
                        // an activity that was not redirected skip it and reach the checks after
                        // the switch.
                        if (!alrarioHost && forceExternal) {
                            // Only open in Browser
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            getActivity().startActivity(intent);
                            return true;
                        } else if (!(alrarioHost && !redirected)) {
                            // But if Activity has been created by an intent url, always do it in webview
                            if (redirected) {
                                // A redirected activity loads every link in its own view.
                                view.loadUrl(url);
                            } else {
                                if (!alrarioHost) {
                                    result = getUrlToLoad(uri);
                                    if(!(result == null)) {
                                        // For downloading documents
                                        switch (uri.getHost()) {
                                            case "office.client-eight.example":
                                                if (uri.getPath().contains("/documentPublic/download/")) {
                                                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
                                                    break;
                                                }
                                            default:
                                                intent = new Intent(getActivity(), ChildActivity.class);
                                                intent.putExtra("url", result);
                                                intent.putExtra("redirected", true);
                                                getActivity().startActivity(intent);
                                                break;
                                        }
                                    }
                                }
                            }
                            // Every http or https link that reaches here is consumed, even when
                            // result is null.
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any failure while handling a link, including a malformed parameter, blocks it.
                return true;
            }
            if (needBlock) {
                return true;
            }
            // App-host links containing "/share/" open in a child activity instead of this view.
            if (alrarioHost && uri.toString().contains("/share/")) {
                Intent intent = new Intent(getActivity(), ChildActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("redirected", true);
                getActivity().startActivity(intent);
            } else if ((!alrarioHost && forceExternal) ||
                    (uri.toString().endsWith(".ics") || uri.toString().endsWith(".pdf") || uri.toString().startsWith("http://panel.appmaker.example/pdf/"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);
            } else if (!alrarioHost) {
                // Open an external url in webview
                Intent intent = new Intent(getActivity(), ChildActivity.class);
                intent.putExtra("url", url);
                getActivity().startActivity(intent);
            } else{
                // App-host links stay in this view after any "go" parameter has been handled.
                result = getUrlToLoad(uri);
                if (result != null) {
                    view.loadUrl(result);
                }
            }
            return true;
        } else {
            // Only PDF, phone and panel PDF links leave the app when the URL cannot be parsed.
            if (url.endsWith(".pdf") || url.startsWith("tel:") || url.startsWith("http://panel.appmaker.example/pdf/")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);
                return true;
            } else {
                view.loadUrl(url);
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
        }
        if (uri != null) {
            // If there is no host in the uri is an alrario URL, if not, check if this host is known by alrario app
            if (uri.getHost() == null) {
                alrarioHost = true;
            } else {
                checkAlrarioHost(uri);
            }
        }
        if (alrarioHost) {
            // The title mode depends on whether the page came from an app host.
            getActivity().setWebViewTitle(true);
        } else {
            getActivity().setWebViewTitle();
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Do not load pages with invalid certificates
        handler.cancel();
    }

    public WebActivity getActivity() {
        return context;
    }

    /**
     * Hide the splash screen
     */
    public void removeSplashScreen() {
        // The field is cleared so that toggleSplash() sees no splash and a second call does
        // nothing.
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.hide();
            splashDialog.dismiss();
            splashDialog = null;
        }
    }

    /**
     * Shows the splash screen over the full Activity
     * To remove the splash screen you must method __removeSplashScreen()__ of this class
     * @param time . The time to show the screen
     */
    public void showSplashScreen(final int time) {
        // The dialog is built on the UI thread, so this method may be called from any thread.
        final WebActivity that = getActivity();

        // Create a dialog with a new LinearLayout as the contentView (full screen)
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Display display = that.getWindowManager().getDefaultDisplay();
                LinearLayout root = new LinearLayout(that.getActivity());
                // The layout's minimum size is the display size in pixels, so the splash covers
                // the screen.
                root.setMinimumHeight(display.getHeight());
                root.setMinimumWidth(display.getWidth());
                root.setOrientation(LinearLayout.VERTICAL);
                root.setBackgroundColor(Color.WHITE);
                root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0F));

                root.setBackgroundResource(alrarioConfig.getDrawableScreen());

                // Create and show the dialog
                splashDialog = new Dialog(that, android.R.style.Theme_Translucent_NoTitleBar);
                // check to see if the splash screen should be full screen
                if ((that.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                splashDialog.setContentView(root);
                splashDialog.setCancelable(false);
                splashDialog.show();

                // Set Runnable to remove splash screen just in case
                final Handler handler = new Handler();
                // The timer removes whichever splash is current when it fires, so a splash shown
                // again within the time may close early.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        removeSplashScreen();
                    }
                }, time);
            }
        };
        that.runOnUiThread(runnable);
    }

    /**
     * @see #getUrlToLoad(URI, boolean)
     * @param uri . The uri to load
     * @return . The uri (String) to load, keeping its scheme
     */
    private String getUrlToLoad(URI uri) {
        return getUrlToLoad(uri, false);
    }
    /**
     * Find if url must be load (for go param)
     * @param uri . The uri to loads
     * @param removeScheme . If the scheme (and "://") must be removed from the url
     * @return . The uri (String) to load
     */
    private String getUrlToLoad(URI uri, boolean removeScheme) {
        String strUri;
        // Used for not alrario hosts
        if (removeScheme) {
            strUri = uri.toString().replaceFirst(uri.getScheme() + "://", "");
        } else {
            strUri = uri.toString();
        }
        // A "go" parameter is only looked for on app hosts, in a query containing "go=", and in a
        // URL without "#". The returned string is never changed by it.
        if (alrarioHost && uri.getQuery() != null && uri.getQuery().contains("go=") && !strUri.contains("#")) {
            try {
                String go = "";
                String[] params = uri.getQuery().split("&");
                if (params.length > 0) {
                    for (String param : params) {
                        String[] p = param.split("=", 2);
                        String decodedKey = URLDecoder.decode(p[0], "UTF-8");
                        String value = "";
                        if (p.length > 1) {
                            // Values are URL-decoded and then Base64-decoded. An undecodable value
                            // throws IllegalArgumentException, which ends the search for "go".
                            value = new String(Base64.decode(URLDecoder.decode(p[1], "UTF-8"), Base64.DEFAULT), "UTF-8");
                        }
                        if (decodedKey.equals("go") && !value.isEmpty()) {
                            go = value;
                            break;
                        }
                    }
                    if (!go.isEmpty()) {
                        changeHome = false;
                    }
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (uri.getHost() != null) {
            switch (uri.getHost()) {
                case "twitter.com":
                case "facebook.com":
                case "www.facebook.com":
                case "m.facebook.com":
                    if (uri.getPath().contains("share")) {
                    }
                default:
                    break;
            }
        }
        return strUri;
    }

    /**
     * Check if a host is in our list
     * @param uri . The uri to check
     */
    private void checkAlrarioHost(URI uri) {
        // The field is reset first, so a host that is not found leaves it false. A URI without a
        // host counts as an app host.
        alrarioHost = false;
        if (uri != null) {
            if (uri.getHost() == null) {
                alrarioHost = true;
            } else {
                if (hosts == null) {
                    // This local list hides the static field and is used only until setHosts()
                    // supplies the server list. Matching is exact, so unlisted subdomains do not
                    // match.
                    ArrayList<String> hosts = new ArrayList<>(Arrays.asList(
                            "appmaker.example",
                            "www.appmaker.example",
                            "app.appmaker.example",
                            "beta.appmaker.example",
                            "appmaker-cat.example",
                            "www.appmaker-cat.example",
                            "www.client-one.example",
                            "client-one.example",
                            "kiosk.client-two.example",
                            "info.client-three.example",
                            "m.client-four.example",
                            "www.client-five.example",
                            "client-five.example",
                            "www.client-six.example",
                            "client-six.example",
                            "www.client-seven.example",
                            "client-seven.example"
                    ));
                    for (String host : hosts) {
                        if (uri.getHost().equals(host)) {
                            alrarioHost = true;
                            break;
                        }
                    }
                } else {
                    // An entry that cannot be read is logged and skipped.
                    for (int x = 0; x < hosts.length(); x++) {
                        try {
                            String host = hosts.getString(x);
                            if (uri.getHost() != null && uri.getHost().equals(host)) {
                                alrarioHost = true;
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
    /**
     * The field is static, so this updates the list for every client.
     */
    public void setHosts(JSONArray hosts) {
        this.hosts = hosts;
    }

    /**
     * Check if the page currently shown in the view belongs to a alrario host
     * @param view . The WebView showing the page
     * @return . True if the current page is from a alrario host
     */
    private boolean isAlrarioPage(WebView view) {
        String current = view.getUrl();
        if (current == null) {
            return false;
        }
        // The field is saved and restored so that checking the current page does not change the
        // result stored for the link being handled.
        boolean previous = alrarioHost;
        try {
            checkAlrarioHost(new URI(current));
            return alrarioHost;
        } catch (URISyntaxException e) {
            return false;
        } finally {
            alrarioHost = previous;
        }
    }

    private Map<String, String> getQueryComponents(String query) {
        // A null query throws here, and an empty one returns null.
        if(!query.isEmpty()) {
            Map<String, String> map = new HashMap<>();
            // Decode and save the url params in a map
            String[] params = query.split("&");
            if (params.length > 0) {
                for (String param : params) {
                    String[] p = param.split("=", 2);
                    String key;
                    try {
                        key = URLDecoder.decode(p[0], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // A single undecodable key drops the whole map.
                        return null;
                    }
                    String val = "";
                    // If there is no param value for the current param
                    // we put an empty value
                    if (p.length > 1) {
                        // Values are kept raw, not URL-decoded like the keys.
                        val = p[1];
                    }
                    // A key "l" stores its value as the language preference and marks that the
                    // home page must change.
                    if (key.equals("l")) {
                        // This means an user has selected other prefered language
                        // then must rewrite the current preference
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putString("settings_langs", val);
                        editor.commit();
                        changeHome = true;
                    }
                    map.put(key, val);
                }
                return map;
            }
        }
        return null;
    }
}
