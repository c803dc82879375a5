package es.alrario.clases.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.gson.Gson;

import es.alrario.clases.dataBase.AppBannersDB;
import es.alrario.clases.dataBase.AppConfig;
import es.alrario.clases.dataBase.AppConfigDB;
import es.alrario.clases.dataBase.Banner;
import es.alrario.clases.dataBase.CitiesDBHelper;
import es.alrario.clases.dataBase.Establiment;
import es.alrario.config.AlrarioConfig;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Agrupa en un sol objecte les SharedPreferences per defecte de l'app i les bases de dades de
 * municipis, configuració i bàners.
 */
public class SharedPreference {
    private static final String TAG = "AlrarioSharedPref";
    public static final String PREFS_NAME = "AlrarioPreferences";

    /**
     * Són estàtics, així que cada construcció de sota substitueix els helpers de configuració i
     * bàners compartits per totes les instàncies.
     */
    private static AppConfigDB configDB = null;
    private static AppBannersDB bannersDB = null;
    /**
     * És l'última posició passada a setLocation, compartida per totes les instàncies.
     */
    private static Location location = null;

    private String langSetting = "settings_langs";

    private Context myContext;
    private String packageName;
    private AlrarioConfig config = AlrarioConfig.getSharedConfig();

    private Gson gson = new Gson();

    private CitiesDBHelper citiesDB = null;


    /**
     * Deixa sense establir el context i els helpers. Després només poden llegir preferències els
     * mètodes que accepten i guarden un Context. Els mètodes de base de dades necessiten l'altre
     * constructor.
     */
    public SharedPreference() { }

    public SharedPreference(Context context) {
        myContext=context;
        packageName = myContext.getPackageName();

        citiesDB = CitiesDBHelper.getInstance(myContext);
        configDB = new AppConfigDB(context);
        bannersDB = new AppBannersDB(context);
    }
    public SharedPreferences getSettings() {
        return PreferenceManager.getDefaultSharedPreferences(myContext);
    }
    public Editor getEditor() {
        return PreferenceManager.getDefaultSharedPreferences(myContext).edit();
    }


    /**
     * Les notificacions estan activades si l'usuari no ha desat false. Un context no nul
     * substitueix el desat.
     */
    public Boolean notify(Context context) {
        if (context != null) myContext = context;
        SharedPreferences settings = getSettings();
        if (settings.contains("settings_notify_municipality")) {
            return settings.getBoolean("settings_notify_municipality", true);
        }
        return true;
    }
    public void setLocale(Context context) { setLocale(context,false); }
    /**
     * Aplica l'idioma desat als recursos del context. Amb un context nul no fa res. Com a idioma
     * només s'agafen els dos primers caràcters, p. ex. "ca_ES" dona "ca", així que els valors
     * desats necessiten almenys dos caràcters.
     */
    public void setLocale(Context context, boolean change)  {
        if (context != null) myContext=context;
        if (context != null) {
            DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
            SharedPreferences settings = getSettings();
            Locale locale;
            Resources res = context.getResources();

            if (settings.contains(langSetting)) {
                String langSettingsStr = settings.getString(langSetting, "");
                if (langSettingsStr != null && !langSettingsStr.isEmpty()) {
                    locale = new Locale(langSettingsStr.substring(0,2));
                    Editor editor = settings.edit();
                    // Guarda el valor complet per a getLastLocale.
                    editor.putString(langSetting+"_last", langSettingsStr);
                    editor.commit();
                } else {
                    // Un valor desat buit recorre a l'idioma per defecte del dispositiu.
                    locale = Locale.getDefault();
                }
                Configuration conf = new Configuration();
                conf.locale = locale;
                res.updateConfiguration(conf, mDisplayMetrics);
            } else {
                Configuration conf = new Configuration();
                conf.locale = Locale.getDefault();
                context.getResources().updateConfiguration(conf, mDisplayMetrics);
            }
        }
    }
    /**
     * Retorna true quan l'idioma aplicat difereix de l'esperat; la variable equals conté
     * "difereix". Amb change_lang activat, l'esperat és l'idioma del valor desat (de "ca_ES",
     * "ca"), i sense idioma desat retorna false. Altrament és l'idioma per defecte del dispositiu.
     * P. ex. desat "ca" i aplicat "es" dona true.
     */
    public boolean localeChanged(Context context) {
        Boolean equals = false;
        SharedPreferences settings = getSettings();

        if (settings.contains("change_lang") && settings.getBoolean("change_lang", false)) {
            if (settings.contains(langSetting)) {
                String langSettingsStr = settings.getString(langSetting, "");
                String actLang = context.getResources().getConfiguration().locale.getLanguage();
                equals = !langSettingsStr.split("_")[0].equals(actLang);
            }
        } else {
            String actLang = context.getResources().getConfiguration().locale.getLanguage();
            String defLang = Locale.getDefault().getLanguage();
            equals = !actLang.equals(defLang);
        }
        return equals;
    }
    public String getLocale() {
        // Retorna null quan no s'ha establert cap context.
        return (myContext != null) ? getLocale(myContext) : null;
    }
    /**
     * L'argument context s'ignora i les preferències surten del context guardat. El resultat
     * sempre és "en_UK", "ca_ES" o "es_ES": les variants d'anglès es redueixen a "en_UK" i
     * qualsevol altra cosa, com "fr_FR", passa a "es_ES".
     */
    public String getLocale(Context context) {
        SharedPreferences settings = getSettings();
        String lang = settings.getString(langSetting, Locale.getDefault().toString());
        switch (lang) {
            case "en_UK":
            case "en_GB":
            case "en_US":
                lang = "en_UK";
                break;
            case "ca_ES":
                break;
            default:
                lang = "es_ES";
                break;
        }
        return lang;
    }
    public String getLastLocale() {
        SharedPreferences settings = getSettings();
        // Recorre a l'idioma per defecte del dispositiu sense normalitzar-lo com fa getLocale.
        return settings.getString(langSetting + "_last", Locale.getDefault().toString());
    }

    public void setPreferred(String name, Integer value) {
        // Escriu a les preferències per defecte, les que llegeix getPreferredID.
        SharedPreferences settings = getSettings();
        Editor editor = settings.edit();
        editor.putString("settings_preferred_title", name);
        editor.putInt("settings_preferred", value);

        editor.commit();
    }
    public Integer getPreferredID() {
        SharedPreferences settings = getSettings();
        // Retorna 0 quan no hi ha cap municipi desat.
        return settings.getInt("settings_preferred", 0);
    }
    public Integer getPreferredID(Context context) {
        myContext = context;
        return getPreferredID();
    }

    public Boolean tokenSended() {
        SharedPreferences settings = getSettings();
        return settings.getBoolean("AlrarioFinderTokenSended", false);
    }
    /**
     * Només "es.alrario.estimacastellar" té el seu propi indicador. Tots els altres paquets
     * llegeixen l'indicador del finder. El nom del paquet no pot ser null, perquè fer switch sobre
     * un String nul llança una excepció.
     */
    public Boolean tokenSended(String packageName) {
        SharedPreferences settings = getSettings();

        String settingName = "AlrarioFinderTokenSended";
        switch (packageName) {
            case "es.alrario.estimacastellar":
                settingName = "AlrarioEstimaCastellarTokenSended";
                break;
        }
        return settings.getBoolean(settingName, false);
    }

    /**
     * Guarda la lista de activitats i llocs relacionats en preferencies
     * @param activitats Llista d'activitats i llocs
     */
    public void saveActivities(ArrayList<Establiment> activitats) {
        Editor editor = getEditor();
        // Tota la llista es desa com una sola cadena JSON. getActivities llegeix la base de dades,
        // no aquest valor.
        String s = gson.toJson(activitats);
        editor.putString("alrario_activitats", s);
        editor.commit();
    }
    /**
     * Llegueix de la Base de Dades les activitats de la província.
     *
     * @return Una llista d'activitats de la provincia (Model <code>Establiment</code>)
     */
    public ArrayList<Establiment> getActivities(Location location) {
        citiesDB.setLocation(location);
        return citiesDB.getActivities();
    }

    public void saveEstabliments(ArrayList<Establiment> establiments) {
    }
    /**
     * Llegueix de la Base de Dades els establiments de la província.
     * @param location Coordenades de posició actual
     * @param i Indica des de quin numero s'ha de llegir
     * @param limit Limit de línies a llegir
     * @return Una llista d'establiments (Model <code>Establiment</code>)
     */
    public ArrayList<Establiment> getEstabliments(Location location, int i, int limit) {
        citiesDB.setLocation(location);
        return citiesDB.getCities(i, limit);
    }
    /**
     * Llegueix de la Base de Dades els establiments de la província filtrats per una cadena.
     * @param location Coordenades de posició actual
     * @param i Indica des de quin numero s'ha de llegir
     * @param limit Limit de línies a llegir
     * @param cadenaBuscada Cadena de cerca
     *
     * @return Una llista d'establiments (Model <code>Establiment</code>)
     */
    public ArrayList<Establiment> getEstabliments(Location location, int i, int limit, String cadenaBuscada) {
        citiesDB.setLocation(location);
        return citiesDB.getCities(i, limit, cadenaBuscada);
    }

    public ArrayList<Establiment> getEstabliments(Location location, int i, int limit, boolean sortByLocation) {
        citiesDB.setLocation(location);
        citiesDB.sortBy( (sortByLocation) ? "distance" : "name");
        return citiesDB.getCities(i, limit);
    }
    /**
     * Afegeix una ID a els últims seleccionats
     *
     * @param id ID de l'establiment
     */
    public void addLastSearch(int id) {
        citiesDB.addLastCity(id);
    }
    /**
     * Afegeix una ID a els últims seleccionats
     *
     * @param ciutat Establiment seleccionat
     */
    public void addLastSearch(Establiment ciutat) {
        citiesDB.addLastCity(ciutat.getID());
    }

    public ArrayList<Establiment> getLastEstabliments() {
        return citiesDB.getLastCities();
    }

    public ArrayList<Establiment> getOthersEstabliments() {
        return citiesDB.getOthers();
    }

    /**
     * Esborra l'últims establiments llegits
     */
    public void delLastSearch() {
        citiesDB.delLastCities();
    }

    /**
     * Afegeix el municipi passat a la taula <i>yours</i>
     * i estableix com a preferit a preferencies
     * @see SharedPreferences
     *
     * @param municipality Model amb la info del municipi escollit
     */
    public void addYourPlace(Establiment municipality) {
        citiesDB.setMine(municipality);
        Editor editor = getEditor();
        // És la mateixa clau que llegeix getPreferredID, mantinguda d'acord amb l'elecció a la
        // base de dades.
        editor.putInt("settings_preferred", municipality.getID());
        editor.commit();
    }
    /**
     * Agafa el municipi de la taula <i>yours</i>
     * i retorna el model amb el municipi carregat
     * @see SharedPreferences
     *
     * @return municipality Model amb la info del municipi escollit
     */
    public ArrayList<Establiment> getYourPlace() {
        return citiesDB.getMine();
    }

    public boolean checkedWelcome(String key) {
        SharedPreferences settings = getSettings();
        // La clau es concatena sense separador, p. ex. "main" dona "mainwelcome_learned". Val
        // false fins que setWelcome s'executa per a aquesta clau.
        return settings.getBoolean( key+"welcome_learned", false);
    }
    public void setWelcome(String key) {
        Editor editor = getEditor();
        editor.putBoolean(key+"welcome_learned", true);
        editor.commit();
    }

    public void setUserAgent(String agent) {
        Editor editor = getEditor();
        editor.putString("alrario_user_agent", agent);
        editor.commit();
    }
    public String getUserAgent() {
        SharedPreferences settings = getSettings();
        // Aquest valor per defecte s'usa fins que setUserAgent en desa un.
        return settings.getString("alrario_user_agent", "Android - alrarioFinder");
    }

    /**
     * Estableix la posició actual a la base de dades interna
     * @param loc Posició actual
     */
    public void setLocation(Location loc) {
        // La comparació és per referència: un objecte Location nou amb les mateixes coordenades
        // compta igualment com a canvi i es torna a escriure. Un null es passa amb false com a
        // segon argument.
        if (location != loc) {
            location = loc;
            CitiesDBHelper citiesDB = new CitiesDBHelper(myContext);
            citiesDB.setLocation(loc, (loc != null));
        }
    }

    public AppConfig getAppConfig() {
        return configDB.getConfig();
    }
    public ArrayList<Banner> getBanners() {
        // Passar null funciona igualment, perquè getLocale ignora l'argument i fa servir el
        // context guardat.
        return bannersDB.getBanners(getLocale(null));
    }

    public void closeDDBB() {
        citiesDB.closeDDBB();
    }
}
