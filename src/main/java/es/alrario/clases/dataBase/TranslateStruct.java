package es.alrario.clases.dataBase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field-name to text map for a single language.
 */
public class TranslateStruct {

  private HashMap<String, String> hashMap = new HashMap<>();

  public TranslateStruct() {

  }

  public void add(JSONObject info) {
    try {
      // Nomes guardem les entrades que indiquen el camp
      if (!info.isNull("camp") && !info.getString("camp").isEmpty())
      {
        // A null text is stored as "", so get gives "" both for a missing field and a null text.
        hashMap.put(info.getString("camp"),
                    (info.isNull("text"))?
                      ""
                    : info.getString("text"));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public String get(String campo) {
    // En cas que el HashMap disposi del camp el cogere,
    // en cas contrari dono un empty string
    return (hashMap.containsKey(campo))? hashMap.get(campo)
                                       : "";
  }

}
