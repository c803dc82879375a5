/*
 * Holds one item with an id, a title, an image, an update time and per-language translations,
 * built either from a database cursor row or from a JSON object. getDBValues writes the same
 * fields back as ContentValues, with the translations turned into JSON that the cursor constructor
 * restores through Gson. The title and url are looked up in the translations for the current
 * locale, falling back to es_ES. Only the title then falls back to the stored mTitol. getImage and
 * getType depend only on the stored image value.
 */
package es.alrario.clases.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import es.alrario.clases.preferences.SharedPreference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Link {

  private int mId;
  private String mTitol;
  private String mImage;
  /**
   * Stays null when no update time is given or when the JSON date cannot be parsed.
   */
  private Calendar updated = null;

  private Context context;
  private Translate translates;

  private Gson gson = new Gson();

  /**
   * The cursor must already be on a row. Columns are matched by name, and unknown columns are
   * ignored. A malformed "updated" value makes this constructor throw ParseException.
   */
  public Link(Cursor res, Context con)
    throws ParseException
  {
    String[] cols = res.getColumnNames();

    context = con;
    translates = new Translate(con);

    for(String colName : cols) {
      int columIndex = res.getColumnIndex(colName);
      switch (colName) {
        case "id":
          mId = res.getInt(columIndex);
          break;
        case "titol":
          mTitol = res.getString(columIndex);
          break;
        case "image":
          mImage = res.getString(columIndex);
          break;
        case "updated":
          // An empty stored value leaves updated null. Stored values use "/" separators (see df in
          // AlrarioSQLiteHelper), which become "-" to match the parse pattern.
          if (!res.getString(columIndex).isEmpty()) {
            updated = Calendar.getInstance();
            updated.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                              .parse(res.getString(columIndex).replace("/", "-")));
          }
          break;
        case "traduccions":
          if (!res.getString(columIndex).isEmpty()) {
            // Replaces the empty Translate created above with the one serialized by getDBValues. Its
            // preference is not stored, so it gets a new one for this context.
            translates = gson.fromJson(res.getString(columIndex), new TypeToken<Translate>(){}.getType());
            translates.sharedPreference = new SharedPreference(con);
          }
          break;
        default:
          break;
      }
    }
  }

  public Link(JSONObject m, Context con){
    JSONArray traduccions = null;

    context = con;
    translates = new Translate(con);

    try {
      mId = m.getInt("id");
      // The JSON key "title" fills mTitol; a JSON null becomes "".
      mTitol = m.isNull("title") ? "" : m.getString("title");
      mImage = m.isNull("image") ? "" : m.getString("image");

      // A time of 00:00:00 is turned into 23:59:59 of the same day before parsing, so a date-only
      // midnight value is kept as the last second of that day.
      if (!m.isNull("updated"))
      {
        try {
          updated = Calendar.getInstance();
          updated.setTime(
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
              .parse(m.getString("updated").replace("00:00:00", "23:59:59")));
        } catch (ParseException e) {
          updated = null;
        }
      }

      // A missing or null "traduccions" leaves the translations empty. Each entry goes to
      // Translate.add, which groups entries by their "idioma" value.
      if (!m.isNull("traduccions"))
        traduccions = m.getJSONArray("traduccions");

      if (traduccions != null) {
        if (traduccions.length() > 0) {
          for (int i = 0; i < traduccions.length(); i++) {
            translates.add(traduccions.getJSONObject(i));
          }
        }
      }

    } catch (JSONException e) {
      // If a JSONException occurs, fields not yet read keep their defaults, e.g. a missing "id"
      // leaves mId 0 and both strings null.
      e.printStackTrace();
    }
  }

  public int getID() {
    return mId;
  }

  public String getTitol() {
    // Translate.get returns "" when no translation matches, which is the signal to fall back to
    // the stored title.
    String tmp = translates.get("titol");

    if (tmp.isEmpty()) tmp = mTitol;

    return tmp;
  }

  public String getUrl() {
    // The url comes only from translations, so it is "" when neither the current locale nor es_ES
    // has a "url" entry.
    return translates.get("url");
  }

  public String getImage() {
    // Values containing "http" are returned unchanged. Any other value is treated as a file name
    // and appended to a fixed image base path.
    return (mImage.contains("http"))?
             mImage
           : "http://panel.example/images/mobile_apps/" + mImage;
  }

  // Depenent dels valors informarem d'una manera o una altra
  public int getType() {
    int mType = 0;

    // Si disposem d'imatge el tipus es 1
    if (!mImage.isEmpty()) mType = 1;

    return mType;
  }

  public boolean isClickable()
  {
    // Clickable only when a translated url exists, as described for getUrl.
    return (!getUrl().isEmpty());
  }

  public Calendar getUpdated()
  {
    return updated;
  }

  @Override
  public String toString() {
    return getTitol();
  }

  public ContentValues getDBValues()
  {
    // Uses "-" separators, which the cursor constructor parses directly. The replace it does is
    // only needed for "/" values.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    String tmp_updated = "";
    try {
      tmp_updated = (updated != null)? formatter.format(updated.getTime()) : "";
    } catch (IllegalArgumentException e) {
      tmp_updated = "";
    }

    ContentValues values = new ContentValues();
    // These keys match the column names the cursor constructor reads back.
    values.put("id", getID());
    values.put("titol", mTitol);
    values.put("image", mImage);
    values.put("updated", tmp_updated);
    // The translations are stored as JSON so the cursor constructor can restore them with Gson.
    values.put("traduccions", gson.toJson(translates));

    return values;
  }

}
