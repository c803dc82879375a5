/*
 * Loads the preference XML named by the shared config, handles clicks on two keys and reacts to
 * stored preference changes while resumed. The host must call setMainPreference and
 * setFragmentManager before any click or language change: clicks use mainPreference for strings
 * and fm to show the dialog, and a language change recreates mainPreference. The listener is
 * registered in onResume and removed in onPause, so changes made while paused are not handled
 * here.
 */
package es.alrario.clases.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import es.alrario.clases.utils.AlrarioAlert;
import es.alrario.config.AlrarioConfig;

import java.util.concurrent.Callable;

/**
 * Definició del fragment de la pantalla de preferències
 */
public class PrefFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    private AlrarioConfig config = AlrarioConfig.getSharedConfig();
    private FragmentManager fm;
    private MainPreference mainPreference;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(config.getPreferencesXml());
    }

    public void setFragmentManager(FragmentManager fm) {
        this.fm=fm;
    }
    public void setMainPreference(MainPreference main) {
        mainPreference = main;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Declared final so the accept callback can still use it when the user confirms, after
        // this method has returned.
        final SharedPreference sharedPreference = new SharedPreference(getActivity());
        String name = preference.getKey();
        if (name != null) {
            switch(name)  {
                // Nothing is deleted until the user confirms; the cancel button has a null
                // callback.
                case "settings_del_last_search":
                    // Clear last places
                    final AlrarioAlert lastSearchAlert = new AlrarioAlert();
                    lastSearchAlert.setAlert(config.getStringIdentifier(mainPreference, "remove_last_search"),config.getStringIdentifier(mainPreference, "dialog_are_you_sure"));
                    lastSearchAlert.setPositiveButton(config.getStringIdentifier(mainPreference, "action_accept"), new Callable<Integer>() {
                        @Override
                        public Integer call() {
                            lastSearchAlert.setCancelable(true);
                            sharedPreference.delLastSearch();
                            return 0;
                        }
                    });
                    lastSearchAlert.setNegativeButton(config.getStringIdentifier(mainPreference, "action_cancel"), null);
                    lastSearchAlert.show(fm, "lastSearchAlert");
                    break;
                // Opens the system location settings screen as a new activity.
                case "settings_open_location_settings":
                    getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    break;
            }
        }

        // Runs on every click, including the two handled keys, so the default preference handling
        // still applies.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Removed before super.onPause, mirroring the registration order in onResume.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Keeps this preference's summary equal to its stored string, or to an empty string if it
        // has none.
        if (key.equals("settings_repetitons")){
            Preference settingsRepetitionsPref = findPreference(key);
            settingsRepetitionsPref.setSummary(sharedPreferences.getString(key, ""));
        }

        SharedPreference sharedPreference = new SharedPreference(getActivity());
        // Either language key reapplies the locale and then recreates the host activity so its
        // texts reload in the new language; the notification key needs no action here, and any
        // other key is only logged.
        switch(key) {
            case "settings_langs":
            case "change_lang":
                sharedPreference.setLocale(getActivity());
                mainPreference.recreate();
                break;
            case "settings_notify_municipality":
                break;
            default:
                Log.d("PrefFragment", key);
        }
    }
}
