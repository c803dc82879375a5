/*
 * Shows the settings screen: it records the stored locale, loads the preference layout, sets up
 * the drawer and toolbar with the settings title, then puts a PrefFragment into the content frame
 * after giving it this activity and the support fragment manager.
 */
package es.alrario.clases.preferences;

import android.os.Bundle;

import es.alrario.clases.main.FinderActivity;

public class MainPreference extends FinderActivity {

    private String lastLang = "";

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        lastLang = sharedPreference.getLocale();
        setContentView(alrarioConfig.getPreferenceLayout());

        setupDrawerAndToolbar();
        getSupportActionBar().setTitle(alrarioConfig.getStringIdentifier(this, "action_settings"));

        PrefFragment prefFragment = new PrefFragment();
        prefFragment.setMainPreference(this);
        prefFragment.setFragmentManager(getSupportFragmentManager());
        // PrefFragment extends the framework PreferenceFragment, so it is added through the
        // framework fragment manager, not the support one.
        getFragmentManager()
                .beginTransaction()
                .replace(alrarioConfig.getContentFrame(), prefFragment)
                .commit();

    }
}
