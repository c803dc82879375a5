/*
 * Shows the splash layout in portrait, opens the config, banner and city databases, and fires web
 * service requests whose JSON results are written by saveConfig and saveBanners. Each of those
 * paths ends in startMain, which replaces any pending timer with a 500 ms timer whose task opens
 * the main class and finishes, unless the static started flag is true. When a config is already
 * stored, a 3 s fallback timer is armed before the appConfig request, so main still opens if
 * startMain is never reached. With no stored config, a checkConnection request is sent instead and
 * no fallback timer exists. onDestroy cancels whatever timer is pending.
 */
package es.alrario.clases.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import es.alrario.clases.dataBase.AppBannersDB;
import es.alrario.clases.dataBase.AppConfig;
import es.alrario.clases.dataBase.AppConfigDB;
import es.alrario.clases.dataBase.Banner;
import es.alrario.clases.dataBase.CitiesDBHelper;
import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.preferences.SharedPreference;
import es.alrario.clases.utils.AlrarioAlert;
import es.alrario.clases.utils.WebServicePetition;
import es.alrario.config.AlrarioConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

	/**
	 * 500 ms is the delay between startMain and opening main; 3000 ms is the fallback delay used
	 * only when a config is already stored.
	 */
	private static final long SPLASH_SCREEN_DELAY = 500;
	private static final long SPLASH_TIMEOUT_SCREEN_DELAY = 3000;
	private AlrarioConfig config = AlrarioConfig.getSharedConfig();
	private Timer timeOutTimer;
	/**
	 * Makes startMain act on its first call only, so later banner responses do not push the launch
	 * back again.
	 */
	private Boolean bannersInit = false;
	/**
	 * Only read here: while true, the timer task does nothing, so this activity neither opens main
	 * nor finishes itself.
	 */
	public static Boolean started = false;
	private SharedPreference sharedPreference;
	private CitiesDBHelper citiesDB = null;
	private AppConfigDB configDB = null;
	private AppBannersDB bannerDB = null;
	private FragmentManager fm;
	private AlrarioAlert networkAlert = null;

	@Override
	protected void onCreate(Bundle savedInstance) {
		// requestWindowFeature must run before any content is set, so it comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstance);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sharedPreference = new SharedPreference(this);
		
		setContentView(config.getSplashLayout());
		
		// DB init
		configDB = new AppConfigDB(this);
		bannerDB = new AppBannersDB(this);
		citiesDB = CitiesDBHelper.getInstance(this);
		
		// No stored config means the fallback timer is not armed; timeOutTimer stays null until
		// startMain runs.
		if (configDB.getConfig() == null) {
			fm = this.getSupportFragmentManager();
			WebServicePetition checkConnection = new WebServicePetition(getApplication(), "checkConnection", "");
			checkConnection.setSplash(this);
			checkConnection.execute("");
		}
		else {
			timeOutTimer = new Timer();
	        timeOutTimer.schedule(getTaskToStart(), SPLASH_TIMEOUT_SCREEN_DELAY);
			connectionChecked();
		}
	}
	
	@Override
	public void onDestroy() {
		sharedPreference.closeDDBB();
		// The timer is null if destroyed on the no-config path before startMain; cancelling keeps
		// a pending task from starting main after this activity is gone.
		if (timeOutTimer != null)
			timeOutTimer.cancel();
        super.onDestroy();
    }
	
	public Splash getActivity() {
		return this;
	}

	public void connectionChecked(){
		WebServicePetition initPetition = new WebServicePetition(getApplication(), "appConfig", "");
		initPetition.setSplash(this);
		initPetition.execute("");
	}

	/**
	 * A new task is built on every call because a java.util.TimerTask can be scheduled only once.
	 * run executes on the timer thread, not the UI thread.
	 */
	private TimerTask getTaskToStart() {
		return new TimerTask() {
			@Override
			public void run() {
				if (!started) {
					Intent i = new Intent(Splash.this, config.getMainClass());
					startActivity(i);
					finish();
				}
			}
		};
	}
	
	/**
	 * For example, if startMain runs 1 s after launch, the 3 s fallback is cancelled and main
	 * opens at about 1.5 s instead.
	 */
	public void startMain() {
		if (!bannersInit) {
			if (timeOutTimer != null)
				timeOutTimer.cancel();
			bannersInit = true;
			timeOutTimer = new Timer();
			timeOutTimer.schedule(getTaskToStart(), SPLASH_SCREEN_DELAY);
		}
	}

	public void saveConfig(JSONObject config) {
		JSONArray array = null;
		Establiment e;
		// A null config skips all database writes and only requests banners with an empty
		// parameter.
		if (config != null) {
			try {
				// The "mine" entries are reset and refilled in every package except
				// es.alrario.finder.
				if (!getPackageName().equals("es.alrario.finder")) {
					citiesDB.resetMine();
					if (config.has("mine")) {
						array = config.getJSONArray("mine");
						if (array != null && array.length() > 0) {
							for(int i = 0; i < array.length(); i++){
								e = new Establiment(array.getJSONObject(i), getResources().getConfiguration().locale);
								citiesDB.createCity(e);
								citiesDB.setMine(e, false);
							}
						}
					}
				}
				// Other-app entries are cleared and refilled for every package, and each one is
				// flagged with isOther(true).
				citiesDB.clearOthers();
				if (config.has("otherApps")) {
					array = config.getJSONArray("otherApps");
					if (array != null && array.length() > 0) {
						for(int i = 0; i < array.length(); i++){
							e = new Establiment(array.getJSONObject(i), getResources().getConfiguration().locale);
							e.isOther(true);
							citiesDB.createCity(e);
						}
					}
				}
				// A response without "config" wipes the stored config; otherLinks and menu are
				// attached only when "config" is present.
				if (config.has("config")) {
					JSONObject obj = config.getJSONObject("config");
					if (obj != null) {
						AppConfig aux = new AppConfig(obj, this);
						if (config.has("otherLinks"))
							aux.setOtherLinks(config.getJSONArray("otherLinks"));
						if (config.has("menu"))
							aux.setMenu(config.getJSONArray("menu"));
						configDB.createConfig(aux);
					}
				}
				else
					configDB.clearConfig();
				if (config.has("grupBanners")) {
					array = config.getJSONArray("grupBanners");
					if (array != null && array.length() > 0) {
						String idiomaBanner;
						// One getBanners request is sent per group, with a parameter such as
						// "langID=" followed by that group's idioma value.
						for(int i = 0; i < array.length(); i++){
							idiomaBanner = "langID=" + array.getJSONObject(i).getString("idioma");
							initBanners(idiomaBanner);
						}
					}
				}
				// With no banner groups no banner request leads to startMain, so main is scheduled here.
				if (!config.has("grupBanners") || config.getJSONArray("grupBanners").length() == 0)
					startMain();
			} catch (JSONException e1) {
				// A JSON error partway through keeps whatever was already written and still
				// schedules main.
				startMain();
			}
		}
		else
			initBanners();
	}

	/**
	 * startMain is posted to the UI thread in every case, including a missing "content" key or a
	 * parse error.
	 */
	public void saveBanners(JSONObject banners){
		if (banners.has("content")){
			try {
				if (banners.has("content"))
					saveBanners(banners.getJSONObject("content").getJSONArray("banners"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				startMain();				
			}
		});
	}
	
	
	public void saveBanners(JSONArray banners) {
		if (banners != null && banners.length() > 0) {
			try {
				// Only the language of the first banner is cleared, and then every banner in the
				// array is inserted; a null or empty array leaves the table untouched.
				bannerDB.clearBanners(banners.getJSONObject(0).getString("lang"));
				for(int i = 0; i < banners.length(); i++){
					bannerDB.createBanner(new Banner(banners.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initBanners() {
		initBanners("");
	}

	private void initBanners(String parameter) {
		WebServicePetition initPetition = new WebServicePetition(getApplication(), "getBanners", parameter);
		initPetition.setSplash(this);
		initPetition.execute("");
	}

}
