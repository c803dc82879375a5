/*
 * Hosts a web page screen. It builds a custom WebView in code, places it first in the content
 * frame, adds an app marker with the device ID to its user agent, and shows a network alert over a
 * blank page when offline. An optional bottom toolbar sends its item clicks through
 * onOptionsItemSelected, and progress updates switch its second item between a clear icon and a
 * refresh icon. Other methods push location to the page through JavaScript, set the action bar
 * title from the page, and add a share menu when the url carries "?app=1" and there is no bottom
 * bar.
 */
package es.alrario.clases.main;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import es.alrario.clases.utils.MyWebView;
import es.alrario.clases.utils.NetworkAlert;

public class WebActivity extends FinderActivity {
	private static final String TAG = "AlrarioWebActivity";
	/**
	 * Full-size, top-gravity params given to the bottom toolbar's ActionMenuView so the menu fills
	 * the toolbar.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_TOP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP);
	
	protected FrameLayout root;
	protected ProgressBar progress = null;
	protected String url = "";
	/**
	 * Becomes true only when initBottomBar finds the toolbar; it guards every access to the bottom
	 * menu's icons.
	 */
	protected boolean thereBottomBar = false;
	protected Toolbar bottomBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(alrarioConfig.getWebLayout());
		setupDrawerAndToolbar();
		
		webView = new MyWebView(this);
		webView.clearCache(true);
		webView.clearHistory();
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		progress = (ProgressBar) findViewById(alrarioConfig.getProgressBar());
		progress.setMax(100);
		root = (FrameLayout) findViewById(alrarioConfig.getContentFrame());

		// Index 0 puts the WebView beneath any other children of the content frame.
		root.addView(webView, 0);
        String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		String userAgent = webView.getSettings().getUserAgentString();
		// The contains check keeps the marker from being appended twice. Pages see e.g. "...
		// alrarioAPP dID: <android id>".
		if(!userAgent.contains("alrarioAPP")){
			userAgent += " alrarioAPP dID: " + android_id;
			webView.getSettings().setUserAgentString(userAgent);
		}
        // The user agent is saved even when the marker was already present, so the stored value
        // always matches the WebView's.
        if (sharedPreference != null)
        	sharedPreference.setUserAgent(userAgent);

		networkAlert = new NetworkAlert();
		if (!isNetworkAvailable()) {
        	webView.loadUrl("about:blank");
			networkAlert.show(fm, "network");
		}
		initBottomBar();
	}
	
	private void initBottomBar() {
		bottomBar = (Toolbar) findViewById(alrarioConfig.getBottomActionBar());
		if(bottomBar != null){
			thereBottomBar = true;
			ActionMenuView amv = null;
		    // Takes the first direct child of the toolbar that is an ActionMenuView; if there is
		    // none, its params are left as they are.
		    for(int x=0;x<bottomBar.getChildCount();x++){
		        if(bottomBar.getChildAt(x) instanceof ActionMenuView){
		        	amv = (ActionMenuView)bottomBar.getChildAt(x);
		            break;
		        }
		    }
		    if(amv != null)
		    	amv.setLayoutParams(COVER_SCREEN_GRAVITY_TOP);
			bottomBar.inflateMenu(alrarioConfig.getWebBottomMenu());
			// Bottom items go through the same handler as action bar items, so one switch serves
			// both.
			bottomBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
		        @Override
		        public boolean onMenuItemClick(MenuItem item) {
		        	return onOptionsItemSelected(item);
		        }
		    });
		}
	}

	/**
	 * Value is a percentage. Below 100 it reveals a hidden bar and sets the clear icon; exactly
	 * 100 hides it and restores refresh. For example, 30 then 100 shows the bar with clear and
	 * then hides it with refresh. The bottom menu must have at least two items.
	 */
	public void setProgressBarValue(int value) {
		if (value < 100 && progress.getVisibility() == ProgressBar.GONE){
			progress.setVisibility(ProgressBar.VISIBLE);
			if (thereBottomBar){
				bottomBar.getMenu().getItem(1).setIcon(alrarioConfig.getClearBlackDrawable());
			}
		}
		progress.setProgress(value);
		if (value == 100) {
			progress.setVisibility(ProgressBar.GONE);
			if (thereBottomBar){
				bottomBar.getMenu().getItem(1).setIcon(alrarioConfig.getRefreshBlackDrawable());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// url starts empty, so no web menu is added until it is set. The shared link has the
		// marker removed, so "page?app=1" becomes "page".
		if(!url.isEmpty()){
			if((url.contains("?app=1") && !thereBottomBar)){
				getMenuInflater().inflate(alrarioConfig.getWebMenu(), menu);
				MenuItem shareItem = menu.findItem(alrarioConfig.getMenuShareItem());
				ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
				mShareActionProvider.setShareIntent(createShareIntent(url.replace("?app=1", "")));
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 *  Sends the last known location to the WebView.
	 */
	public void refreshLocation() {
		if (lastLocation != null)
			refreshLocation(lastLocation);
	}

	/**
	 *  Sends the given location to the WebView by calling its
	 *   refreshLocation JavaScript function.
	 */
	protected void refreshLocation(Location location) {

		if (location != null) {
			// Produces a call such as "refreshLocation({lat: 40.1, lng: -3.2, speed: 0.0});" with
			// speed in the units Location reports.
			webView.loadJavascript("refreshLocation({lat: " + location.getLatitude() + ", lng: " + location.getLongitude() + ", speed: " + location.getSpeed() + "});", "refreshLocation");
		}
	}
	
	/**
	 * Sets the ActionBar title to the current page title when requested
	 * and no title has been set yet.
	 */
	public void setWebViewTitle(Boolean setTitle) {
		// Fills the title only when none is set yet, so a title set earlier is kept.
		if (setTitle && getSupportActionBar().getTitle() == null)
			setWebViewTitle();
	}
	
	public void setWebViewTitle() {
		setWebViewTitle(webView.getTitle());
	}

	public void setWebViewTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	/** Tells whether the WebView can go back in its history.
	 * 
	 * @return WebView.canGoBack()
	 */
	public Boolean canGoBack() {
		return webView.canGoBack();
	}

	public void setProgressMargin() {
		progress.setProgress(0);
		ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) progress.getLayoutParams();
		// Converts -3 dp to pixels for this display; at density 2.0 that gives a top margin of -6
		// px. The progress is reset to 0 first.
		marginParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -3, getResources().getDisplayMetrics());
		progress.setLayoutParams(marginParams);
	}

	@Override
	protected Point getScreenSize() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// Display.getSize writes the display size in pixels into the Point.
		display.getSize(size);
		return size;
	}

}
