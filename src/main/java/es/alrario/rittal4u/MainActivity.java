/*
 * Builds the app's start screen. On create it restarts GcmService, handles any push-notification
 * bundle in its intent, and then shows either a one-page welcome pager or the finder screen,
 * depending on a per-package welcome flag in shared preferences. The finder screen holds a banner
 * pager, a floating button and card lists for the user's place, upcoming activities, other
 * establishments and configured links, each placed in mainLinearLayout at a computed position.
 * Card clicks open ChildActivity or FinderResultsActivity with a scene transition. The finder
 * screen is rebuilt on resume after a pause and on pull-to-refresh, and onActivitiesUpdate redraws
 * the activities list.
 */
package es.alrario.rittal4u;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import es.alrario.clases.dataBase.Establiment;
import es.alrario.clases.main.ChildActivity;
import es.alrario.clases.main.FinderActivity;
import es.alrario.clases.main.FinderResultsActivity;
import es.alrario.clases.main.SplashToAlrario;
import es.alrario.clases.structElems.Card05x4;
import es.alrario.clases.structElems.Card1x4;
import es.alrario.clases.structElems.MyMainLinearLayout;
import es.alrario.clases.structElems.WizardPage;
import es.alrario.clases.utils.BannerSlideFragment;
import es.alrario.clases.utils.GcmService;
import es.alrario.clases.utils.RegistrationIntentService;
import es.alrario.clases.utils.ScreenSlidePageFragment;
import es.alrario.clases.utils.WebServicePetition;
import es.alrario.clases.utils.WelcomeViewPagerIndicator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MainActivity extends FinderActivity {
	/**
	 * Page count the welcome adapter reports only when its wizard page list is empty.
	 */
	private static final int NUM_PAGES = 2;
	private MainActivity selfActivity;
	/**
	 * Sum of the sizes of every non-null list passed to showList.
	 */
	private int listCount = 0;
	/**
	 * One intent reused for every FinderResultsActivity launch; setFinderExtra swaps its "origin"
	 * extra before each one.
	 */
	private Intent finderResultIntent;
	private MyMainLinearLayout mainLinearLayout;
	private SearchView searchview;
	private ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(5);
	/**
	 * The user's-place list; its size sets where the activities list is inserted, so it must be
	 * loaded before that list is shown.
	 */
	private ArrayList<Establiment> mineList;
	WelcomeViewPagerIndicator pageIndicator;
	/**
	 * Instance returned by getSharedActivity; it is set at the end of onCreate, so it stays null
	 * until the first onCreate finishes.
	 */
	private static MainActivity finderActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initLocation(true);
		super.onCreate(savedInstanceState);
		finderResultIntent = new Intent(this, FinderResultsActivity.class);
		setAlrarioListener(this);
		Intent gcmIntent = new Intent(getBaseContext(), GcmService.class);
		// Stopping before starting makes the service go through a fresh start each time the
		// activity is created.
		stopService(gcmIntent);
		startService(gcmIntent);
		// Push handling runs before the layout is chosen and clears the activity's intent, so the
		// call in onResume cannot handle the same bundle again.
		checkIntentExtra();
		if (sharedPreference.checkedWelcome(getApplication().getPackageName())) {
			initFinder();
		} else {
			initWelcome();
		}
		// Token registration runs again on each create until the token is marked as sent for this
		// package.
		if (!sharedPreference.tokenSended(getApplication().getPackageName())) {
			Intent intent = new Intent(this, RegistrationIntentService.class);
			stopService(intent);
			startService(intent);
		}
		finderActivity = this;
	}

	public static MainActivity getSharedActivity() {
		return finderActivity;
	}

	@Override
	public void onResume() {
		// The finder screen is rebuilt only when paused is set and the welcome step is done, so
		// returning to the activity reloads every list.
		if (paused && sharedPreference.checkedWelcome(getApplication().getPackageName())) {
			initFinder();
		}
		super.onResume();
		checkIntentExtra();
	}

	private void initBanner() {
		// The banner adapter reads this field on every getItem and getCount call.
		banners = sharedPreference.getBanners();
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new BannerSlideAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		pageIndicator = (WelcomeViewPagerIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(mPager);
		pageIndicator.notifyDataSetChanged();
		initBannerTimer();
	}

	private void initWelcome() {
		// The welcome pager reuses the mPager and pageIndicator fields, so changeWizardPage moves
		// whichever pager was set up last.
		setContentView(R.layout.finder_welcome);
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		pageIndicator = (WelcomeViewPagerIndicator) findViewById(R.id.page_indicator);
		pageIndicator.setViewPager(mPager);
		pageIndicator.notifyDataSetChanged();
	}

	public void initFinder() {
		// Replacing the content view discards the old tree, so each later call (resume, refresh)
		// re-finds every view and redraws every list from scratch.
		setContentView(R.layout.finder_layout);
		mainLinearLayout = (MyMainLinearLayout) findViewById(R.id.finderMainLinear);
		// Cambiar colores
		if (appConfig != null) {
			HashMap<String, String> colors = appConfig.getColors();
			if (colors != null) {
				if (colors.containsKey("background")) {
					if (!colors.get("background").isEmpty()) {
						FrameLayout container = (FrameLayout) findViewById(R.id.container);
						// The configured colour has no leading '#': "FF0000" becomes "#FF0000".
						// Color.parseColor throws IllegalArgumentException on text it cannot
						// parse.
						container.setBackgroundColor(Color.parseColor("#" + colors.get("background")));
					}
				}
			}
		}
		setupDrawerAndToolbar();
		// Must be set before any card click, because initTransitionToFinderResult(View) uses
		// selfActivity.
		selfActivity = this;
		initBanner();
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (fab != null) {
			// Pestaña Alrario
			if (appConfig != null && appConfig.linkToAlrario()) {
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent finderIntent = getPackageManager().getLaunchIntentForPackage("es.alrario.finder");
						// With no launchable es.alrario.finder package installed, the splash
						// screen opens with its own animation; otherwise that package is started.
						if (finderIntent == null) {
							initTransitionToFinderResult(v, SplashToAlrario.SPLASH_TO_ALRARIO_ANIMATION, new Intent(getActivity(), SplashToAlrario.class), getActivity());
						} else {
							startActivity(finderIntent);
						}
					}
				});
			} else {
				fab.hide();
			}
		}
		// Order matters: the activities list's position is computed from mineList and from whether
		// the user's-place header already exists.
		mineList = sharedPreference.getYourPlace();
		showList(mineList, "mine");
		showList(sharedPreference.getActivities(lastLocation), "activities");
		showList(sharedPreference.getOthersEstabliments(), "others");
		if (appConfig != null) {
			// Links reuse the ids of the others list and pass del as false, where every other list
			// passes true.
			showList(appConfig.getLinks(), "otherLinks", false);
		}
		setupRefreshLayout(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The screen is rebuilt first, then a new location lookup is requested.
				initFinder();
				initLocation(true);
			}
		});
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
		initPowerLine();
	}

	private void initPowerLine() {
		int powerLine = alrarioConfig.getIDIdentifier(this, "powerline_bottom");
		// A result above zero is taken as a valid view id.
		if (powerLine > 0) {
			final ImageView powerLineImage = (ImageView) findViewById(powerLine);
			if (powerLineImage != null) {
				final LinearLayout finderLinearLayout = (LinearLayout) findViewById(R.id.finderLinearLayout);
				if (finderLinearLayout != null) {
					ViewTreeObserver obs = mainLinearLayout.getViewTreeObserver();
					// On every pre-draw, the bottom padding of finderLinearLayout is kept equal to
					// the power-line image's height. Setting it only when the value differs avoids
					// setting it again on every frame, and returning true lets the draw go ahead.
					obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							int height = powerLineImage.getHeight();
							if (height != finderLinearLayout.getPaddingBottom()) {
								finderLinearLayout.setPadding(0, 0, 0, height);
							}
							return true;
						}
					});
				}
			}
		}
	}


	private void setFinderExtra(int origin) {
		String extraName = "origin";
		if (finderResultIntent.hasExtra(extraName)) {
			finderResultIntent.removeExtra(extraName);
		}
		// Only origin 2 is passed in this class: from the setup-town card and from startYourPlace.
		finderResultIntent.putExtra(extraName, origin);
	}

	/**
	 * Muestra los últimos resultados antes no utilizado desde que la nueva vista está FrameLayout
	 */
	private void initLastSearches() {
		if (mainLinearLayout == null) {
			return;
		}
		ArrayList<Establiment> lastSearches = sharedPreference.getLastEstabliments();
		int l;
		mainLinearLayout.removeView(findViewById(R.id.finderLastSearchText));
		View v = findViewById(R.id.finderLastSearchCard);
		// All cards share one id and findViewById returns a single match, so the loop removes them
		// one at a time until none are found.
		while (v != null) {
			mainLinearLayout.removeView(v);
			v = findViewById(R.id.finderLastSearchCard);
		}
		if (lastSearches.size() > 0) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View tv = inflater.inflate(R.layout.hot_searches_textview, null);
			mainLinearLayout.addView(tv);
			l = lastSearches.size();
			for (int i = 0; i < l; i++) {
				final Establiment actualEst = lastSearches.get(i);
				actualEst.setLocale(getResources().getConfiguration().locale);
				Card05x4 view = (Card05x4) View.inflate(getApplicationContext(), R.layout.elem05x4, null);
				if (view != null) {
					view.setId(R.id.finderLastSearchCard);
					view.setContent(actualEst.getName());
					mainLinearLayout.addView(view);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Nothing happens without a connection. Otherwise the search is saved
							// and the click is recorded before the transition starts.
							if (checkInternetConn()) {
								Intent childIntent = new Intent(getActivity(), ChildActivity.class);
								childIntent.putExtra("url", actualEst.getUrl());
								childIntent.putExtra("title", actualEst.getName());
								sharedPreference.addLastSearch(actualEst);
								alrarioConfig.saveAppClick(getApplication(), actualEst);
								initTransitionToFinderResult(v, ChildActivity.CHILDREN_ANIMATION, childIntent, getActivity());
							}
						}
					});
				}
			}
		}
	}

	public void initBannerTransition(View v, Intent childIntent) {
		initTransitionToFinderResult(v, ChildActivity.CHILDREN_ANIMATION, childIntent, getActivity());
	}

	private void initTransitionToFinderResult(View v) {
		// The clicked view becomes the shared element, matched by the results toolbar's transition
		// name.
		ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(selfActivity, new Pair<View, String>
				(v, FinderResultsActivity.FINDER_RESULTS_TOOLBAR_SEARCH));
		ActivityCompat.startActivity(selfActivity, finderResultIntent, activityOptions.toBundle());
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public void onActivitiesUpdate(ArrayList<Establiment> activities) {
		// Only the activities section is redrawn; the other lists are left as they are.
		showList(activities, "activities");
	}

	private void showActivities(ArrayList<Establiment> activities) {
		if (mainLinearLayout == null) {
			return;
		}
		int l, type;
		mainLinearLayout.removeView(findViewById(R.id.finderActivitiesTxt));
		// The header goes at index 2 and each card after it, so the header comes first and the
		// cards keep their list order.
		int parentPosition = 2;
		View v = findViewById(R.id.finderActivitiesCard);
		while (v != null) {
			mainLinearLayout.removeView(v);
			v = findViewById(R.id.finderActivitiesCard);
		}
		if (activities.size() > 0) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View tv = inflater.inflate(R.layout.next_events_textview, null);
			mainLinearLayout.addView(tv, parentPosition);
			parentPosition++;
			l = activities.size();
			for (int i = 0; i < l; i++) {
				final Establiment actualEst = activities.get(i);
				actualEst.setLocale(getResources().getConfiguration().locale);
				Card1x4 view = null;
				type = actualEst.getType();
				// Type 0 gives a plain card and type 1 a card with the logo; any other type gets
				// no card and is skipped.
				switch (type) {
					case 0:
						view = (Card1x4) View.inflate(getApplicationContext(), R.layout.elem1x4, null);
						break;
					case 1:
						view = (Card1x4) View.inflate(getApplicationContext(), R.layout.elem1x4_icon, null);
						view.setImage(actualEst.getLogo());
						break;
				}
				if (view != null) {
					view.setColor(R.color.mySecondaryDarkColor);
					view.setId(R.id.finderActivitiesCard);
					view.setContent(actualEst);
					mainLinearLayout.addView(view, parentPosition);
					parentPosition++;
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent childIntent = new Intent(getActivity(), ChildActivity.class);
							childIntent.putExtra("url", actualEst.getUrl());
							childIntent.putExtra("title", actualEst.getName());
							alrarioConfig.saveAppClick(getApplication(), actualEst);
							initTransitionToFinderResult(v, ChildActivity.CHILDREN_ANIMATION, childIntent, getActivity());
						}
					});
				}
			}
		}
	}

	private void initYourPlace() {

	}

	private void showList(ArrayList<?> list, String listType) {
		showList(list, listType, true);
	}

	private void showList(ArrayList<?> list, String listType, boolean del) {
		if (mainLinearLayout == null) {
			return;
		}
		// A null list adds nothing to the count but still goes to initList.
		if (list != null)
			listCount += list.size();
		int mineSize = 0;
		int listTxt = 0;
		int listCard = 0;
		int parentPosition = 2;
		int txtLayout = 0;
		int listColor = 0;
		int minLayout = R.layout.elem1x4;
		int maxLayout = R.layout.elem1x4_icon;
		// A null mineList counts as size 0 when the activities offset is computed.
		if (mineList != null) {
			mineSize = mineList.size();
		}
		switch (listType) {
			case "mine":
				listTxt = R.id.finderMineTxt;
				listCard = R.id.yourMunicipalityCard;
				parentPosition = 0;
				txtLayout = R.layout.your_place_textview;
				listColor = R.color.myPrimaryColor;
				break;
			case "activities":
				listTxt = R.id.finderActivitiesTxt;
				listCard = R.id.finderActivitiesCard;
				// Activities come after the user's-place cards, plus one slot if that list's
				// header exists. For example, three places and a header give index 4.
				parentPosition = mineSize;
				txtLayout = R.layout.next_events_textview;
				listColor = R.color.mySecondaryDarkColor;
				if (findViewById(R.id.finderMineTxt) != null) {
					parentPosition++;
				}
				break;
			case "otherLinks":
				// Links fall through to the others case, with half-height cards as the small
				// layout and the same ids, header and colour.
				minLayout = R.layout.elem05x4;
			case "others":
				listTxt = R.id.finderOthersTxt;
				listCard = R.id.finderOthersCard;
				parentPosition = 0;
				txtLayout = R.layout.others_textview;
				listColor = R.color.myPrimaryColor;
		}
		// When initList returns false, a placeholder "set up town" card is added, but only in the
		// es.alrario.finder package.
		if (!initList(mainLinearLayout, listTxt, listCard, parentPosition, txtLayout, listColor, listType, del, minLayout, maxLayout, R.color.mySecondaryDarkColor, list)) {
			String packageName = getPackageName();
			if (packageName.equals("es.alrario.finder")) {
				// The placeholder takes the list's card id and is appended at the end of
				// mainLinearLayout, not at parentPosition.
				Card1x4 card = (Card1x4) View.inflate(getApplicationContext(), maxLayout, null);
				if (card != null) {
					card.setColor(R.color.mySecondaryDarkColor);
					card.setId(listCard);
					card.setImage(R.drawable.app_alrario_home);
					card.setContent(getResources().getString(R.string.setup_town));
					mainLinearLayout.addView(card);
					card.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							setFinderExtra(2);
							initTransitionToFinderResult(v);
						}
					});
				}
			}
		}
	}

	public void startYourPlace(View v) {
		// Opens finder results with origin 2, the same as the setup-town card.
		setFinderExtra(2);
		initTransitionToFinderResult(v);
	}

	public void setWelcome() {
		// Once marked, the next onCreate or resumed pause builds the finder screen instead of the
		// welcome pager.
		sharedPreference.setWelcome(getApplication().getPackageName());
	}

	/**
	 * Comprueba si hay un Intent Extra mirando en el GCM
	 */
	private void checkIntentExtra() {
		Intent intent;
		intent = getIntent();
		if (intent != null) {
			Bundle message = intent.getBundleExtra("pushBundle");
			if (message != null) {
				String type = message.getString("pushType");
				// Bundles without a pushType are ignored. Otherwise the notification is reported
				// to "saveNotify" with its type and ID, which defaults to "0".
				if (type != null) {
					WebServicePetition tokenSender = new WebServicePetition(getApplication(), "saveNotify", "type=" + type + "&id=" + message.getString("ID", "0"));
					tokenSender.execute("");
					String url = message.getString("pushUrl");
					String title = message.getString("pushTitle", "");
					if (url != null) {
						if (!url.startsWith("http")) {
							url = "http://" + url;
						}
						try {
							URI uri = new URI(url);
							if (uri.getQuery() != null) {
								String[] query = uri.getQuery().split("&");
								url += (query.length > 0) ? "&app=1" : "?app=1";
							} else {
								url += "?app=1";
							}
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
						// Only these three types open ChildActivity; any other type is only
						// reported.
						switch (type) {
							case "app":
							case "eventAPP":
							case "external":
								Intent i = new Intent(this, ChildActivity.class);
								i.putExtra("title", title);
								i.putExtra("url", url);
								startActivity(i);
								break;
						}
					}
				}
			}
		}
		// Clearing the intent makes later getIntent calls return null, so each push is handled
		// only once.
		this.setIntent(null);
	}

	public void changeWizardPage(int pageNumber) {
		// Moves whichever pager mPager holds, which is the banner pager once the finder screen is
		// set up.
		mPager.setCurrentItem(pageNumber);
	}

	/**
	 * Banner Pager:
	 */
	private class BannerSlideAdapter extends FragmentStatePagerAdapter {
		public BannerSlideAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return BannerSlideFragment.create(position, getActivity(), MainActivity.this.banners);
		}

		@Override
		public int getCount() {
			// There is always at least one page: no banners give 1 page, and three banners give 3.
			return (banners.size() > 0) ? banners.size() : 1;
		}
	}

	/**
	 * Welcome MainActivity
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<WizardPage> wizardPages = new ArrayList<WizardPage>();

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			WizardPage actualPage;
			// The only wizard page: an empty first text, then the intro and slogan texts when a
			// configuration is present.
			actualPage = new WizardPage(getActivity(), "First Page", 1, R.layout.wizard1);
			actualPage.addText("");
			if (appConfig != null) {
				actualPage.addText(appConfig.getText("intro"));
				actualPage.addText(appConfig.getText("eslogan"));
			}
			wizardPages.add(actualPage);
		}

		@Override
		public Fragment getItem(int position) {
			// With a single page the indicator is hidden, which happens when the first fragment is
			// requested.
			if (wizardPages.size() == 1) {
				if (pageIndicator != null) {
					pageIndicator.setVisibility(View.INVISIBLE);
				}
			}
			WizardPage actualWizard = wizardPages.get(position);
			if (actualWizard != null) {
				return ScreenSlidePageFragment.create(position, actualWizard, getActivity());
			}
			// Used only when the stored page at this position is null.
			return ScreenSlidePageFragment.create(position, getActivity());
		}

		@Override
		public int getCount() {
			return (wizardPages.size() > 0) ? wizardPages.size() : NUM_PAGES;
		}
	}
}
