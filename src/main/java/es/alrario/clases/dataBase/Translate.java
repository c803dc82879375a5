package es.alrario.clases.dataBase;

import android.content.Context;

import es.alrario.clases.preferences.SharedPreference;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translations for one item, keyed by language code. Each language holds a field-to-text map.
 */
public class Translate {

  private HashMap<String, TranslateStruct> hashMap = new HashMap<>();

  // Transient: Gson leaves it out when a Link stores its translations, and Link gives a restored one
  // a new preference object.
  transient SharedPreference sharedPreference;

  public Translate(Context context)
  {
    sharedPreference = new SharedPreference(context);
  }

  public void add(JSONObject info) {
    try {
        // Entries without a language are dropped.
        if (!info.isNull("idioma") && !info.getString("idioma").isEmpty()) {
            TranslateStruct aux;
            String language = info.getString("idioma");

            // Entries of the same language merge into one TranslateStruct. A repeated field
            // overwrites the earlier text.
            if (hashMap.containsKey(language)) {
                aux = hashMap.get(language);
                hashMap.remove(language);
            } else {
                aux = new TranslateStruct();
            }

            aux.add(info);
            hashMap.put(language, aux);
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }
  }

  public String get(String campo) {
    String tmp = "";

    // Sempre que tingui alguna traduccio intentare
    // retornar l'idioma desitjat, de lo contrari
    // es_ES i si tampoc hi es un string buit
    if (hashMap.size() > 0)
    {
      // The language is read on every call, so a change of locale applies without rebuilding the
      // object.
      String language = sharedPreference.getLocale(null);

      tmp = (hashMap.containsKey(language))?
              hashMap.get(language).get(campo)
            : (hashMap.containsKey("es_ES"))?
                hashMap.get("es_ES").get(campo)
              : "";
    }

    return tmp;
  }

}
