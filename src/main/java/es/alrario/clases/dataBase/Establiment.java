/*
 * Models a listing (a place or an event) that is built either from a JSON object with
 * Catalan-named keys or from a database row, and turned back into a row by getDBValues, whose keys
 * match the columns the cursor constructor reads. The JSON constructor calls itself for each
 * nested "activitats" entry, so every child shares the parent's locale. setLocation computes the
 * distance that getDistance formats and getDBValues stores. setLocale picks the language used by
 * getCategory and getDates, which both read the locale on each call.
 */
package es.alrario.clases.dataBase;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Establiment {
	private int mId;
	private String mName = "";
	private String mNameMine = "";
	private String mCategory = "";
	private String mCity = "";
	private String mLogo = "";
	private Double mLatitude = 0.0;
	private Double mLongitude = 0.0;
	private String mUrl = "";
	private float mDistance;
	private Boolean highlight = false;
	private Boolean mine = false;
	private ArrayList<Establiment> activities = new ArrayList<Establiment>();
	/**
	 * Per-language category names keyed "ca_ES" and "es_ES", consulted by getCategory; null means
	 * only mCategory is used.
	 */
	private JSONObject categoryTxt= null;
	private Calendar publi = null;
	private Calendar from = null;
	private Calendar to = null;
	private Calendar updated = null;
	private Locale locale;
	/**
	 * Null means the source gave no value, in which case getDBValues leaves the "isEvent" column
	 * out entirely.
	 */
	private Boolean isEvent = null;
	/**
	 * Stays null until isOther(boolean) is called; getDBValues writes "isOther" only once it is
	 * set.
	 */
	private Boolean mIsOther = null;
	private Boolean showInAPP = false;
	/**
	 * Gson skips transient fields, so serializing the activities list in getDBValues does not also
	 * serialize each child's Gson instance or location.
	 */
	private transient Gson gson = new Gson();
	/**
	 * Non-null only after setLocation received a location; getDBValues uses it to decide whether
	 * to write a "distance" column.
	 */
	private transient Location toLocation = null;

	/**
	 * Copies each recognised column by name and ignores the rest, so the cursor may hold any
	 * subset of columns. A malformed date string makes the ParseException leave the constructor.
	 */
	public Establiment(Cursor res, Locale locLocale) throws ParseException {
		this.locale = locLocale;
		for (String name: res.getColumnNames()){
			int columIndex = res.getColumnIndex(name);
			switch(name){
				case "id":
					this.mId = res.getInt(columIndex);
					break;
				case "name":
					this.mName = res.getString(columIndex);
					break;
				case "mineName":
					this.mNameMine = res.getString(columIndex);
					break;
				case "category":
					this.mCategory = res.getString(columIndex);
					break;
				case "lat":
					this.mLatitude = res.getDouble(columIndex);
					break;
				case "lng":
					this.mLongitude = res.getDouble(columIndex);
					break;
				case "logo":
					this.mLogo = res.getString(columIndex);
					break;
				case "url":
					this.mUrl = res.getString(columIndex);
					break;
				case "activities":
					break;
				case "highlight":
					// Flags are stored as integers, and only the value 1 counts as true.
					this.highlight = (res.getInt(columIndex) == 1)?true:false;
					break;
				case "mine":
					this.mine = (res.getInt(columIndex) == 1)?true:false;
					break;
				case "showInAPP":
					this.showInAPP = (res.getInt(columIndex) == 1)?true:false;
					break;
				case "categoryTxt":
					// Reads back the text that getDBValues wrote with gson.toJson for the same
					// field.
					this.categoryTxt = gson.fromJson(res.getString(columIndex), new TypeToken<JSONObject>(){}.getType());
					break;
				case "datePubli":
					// getDBValues writes an empty string for an absent date, and this check turns
					// it back into null. Slashes become dashes before parsing, so both separators
					// are accepted.
					if(!res.getString(columIndex).isEmpty()) {
						this.publi = Calendar.getInstance();
						this.publi.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(res.getString(columIndex).replace("/","-")));
					}
					break;
				case "dateFrom":
					if(!res.getString(columIndex).isEmpty()) {
						this.from = Calendar.getInstance();
						this.from.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(res.getString(columIndex).replace("/","-")));
					}
					break;
				case "dateTo":
					if(!res.getString(columIndex).isEmpty()) {
						this.to = Calendar.getInstance();
						this.to.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(res.getString(columIndex).replace("/","-")));
					}
					break;
				case "updated":
					if(!res.getString(columIndex).isEmpty()) {
						this.updated = Calendar.getInstance();
						this.updated.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(res.getString(columIndex).replace("/","-")));
					}
					break;
			}
		}
	}

	/**
	 * Any JSONException, such as a missing "id" or "nom", ends parsing silently. Fields not yet
	 * reached keep their defaults: "" for texts and 0 for coordinates.
	 */
	public Establiment(JSONObject jsonEstabliment, Locale locLocale) {
		this.locale = locLocale;
		try {
			this.mId = jsonEstabliment.getInt("id");
			this.mName = jsonEstabliment.getString("nom");
			
			// Alternative name returned by getName(true); null becomes "" so that method falls
			// back to the plain name.
			this.mNameMine = jsonEstabliment.isNull("titolMine") ? "" : jsonEstabliment.getString("titolMine");  
			
			// The "web" value is preferred, and "url" is used only when "web" is null or empty.
			this.mUrl = jsonEstabliment.isNull("web") ? "" : jsonEstabliment.getString("web");
			if (this.mUrl.isEmpty()) {
				this.mUrl = jsonEstabliment.isNull("url") ? "" : jsonEstabliment.getString("url");
			}
			// An empty or null coordinate becomes 0, which setLocation treats as having no
			// position.
			this.mLatitude = (!jsonEstabliment.isNull("lat") && !jsonEstabliment.getString("lat").isEmpty())? jsonEstabliment.getDouble("lat") : 0;
			this.mLongitude = (!jsonEstabliment.isNull("lng") && !jsonEstabliment.getString("lng").isEmpty())? jsonEstabliment.getDouble("lng") : 0;

			this.mCategory = jsonEstabliment.isNull("categoria") ? "" : jsonEstabliment.getString("categoria");
			this.highlight = (!jsonEstabliment.isNull("destacat") && jsonEstabliment.getInt("destacat") == 1)?true:false;
			this.mCity = jsonEstabliment.isNull("poblacio") ? "" : jsonEstabliment.getString("poblacio");
			this.mLogo = jsonEstabliment.isNull("fitxer_logo") ? "" : jsonEstabliment.getString("fitxer_logo");
			this.isEvent = (!jsonEstabliment.isNull("showAsEvent") && jsonEstabliment.getInt("showAsEvent") == 1)?true:false;
			this.showInAPP = (!jsonEstabliment.isNull("showInAPP") && jsonEstabliment.getInt("showInAPP") == 1)?true:false;
			// Turns percent-encoded file names back into plain text, for example "a%20b" into "a
			// b".
			try {
				mLogo = URLDecoder.decode(mLogo, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Each child is parsed by this same constructor, which catches its own JSONException,
			// so a malformed child yields a partly filled entry rather than stopping this loop.
			JSONArray activitatsJSON = jsonEstabliment.isNull("activitats") ? null : jsonEstabliment.getJSONArray("activitats");
			if(activitatsJSON != null && activitatsJSON.length() > 0){
				for (int i = 0; i < activitatsJSON.length(); i++) {
					activities.add(new Establiment(activitatsJSON.getJSONObject(i), locLocale));
				}
			}
			
			// The all-zero placeholder leaves the date null. A parse failure leaves the Calendar
			// already created here, which holds the current time.
			if(!jsonEstabliment.isNull("datePubli") && !"0000-00-00 00:00:00".equals(jsonEstabliment.getString("datePubli"))){
				publi = Calendar.getInstance();
				try {
					publi.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(jsonEstabliment.getString("datePubli")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if(!jsonEstabliment.isNull("dateFrom") && !"0000-00-00 00:00:00".equals(jsonEstabliment.getString("dateFrom"))){
				from = Calendar.getInstance();
				try {
					from.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(jsonEstabliment.getString("dateFrom")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if(!jsonEstabliment.isNull("dateTo") && !"0000-00-00 00:00:00".equals(jsonEstabliment.getString("dateTo"))){
				to = Calendar.getInstance();
				try {
					// An end time of exactly midnight is moved to 23:59:59, so the end day counts
					// as fully included.
					to.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(jsonEstabliment.getString("dateTo").replace("00:00:00", "23:59:59")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if(!jsonEstabliment.isNull("catLangs"))
				categoryTxt = jsonEstabliment.getJSONObject("catLangs");
		} catch (JSONException e) {
		}
	}

	public void setLocale(Locale locLocale) {
		this.locale = locLocale;
	}

	public int getID() {
		return this.mId;
	}

	/**
	 * Returns the alternative name only when it is requested and not empty.
	 */
	public String getName(boolean isMine)
	{
		return isMine && !mNameMine.isEmpty() ? mNameMine : this.getName();
	}

	public String getName() {
		return this.mName;
	}

	/**
	 * Returns the translated name for Catalan or Spanish locales when categoryTxt has that key;
	 * any other language, or a missing key, keeps mCategory.
	 */
	public String getCategory() {
		String category = this.mCategory;
		if(categoryTxt != null) {
			try {
				switch (locale.getLanguage()) {
					case "ca":
						if(!categoryTxt.isNull("ca_ES"))
							category = categoryTxt.getString("ca_ES");
						break;
					case "es":
						if(!categoryTxt.isNull("es_ES"))
							category = categoryTxt.getString("es_ES");
						break;

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return category;
	}

	/**
	 * Takes metres from setLocation. For example, 0 gives "", 320 gives "< 500 m", 742.6 gives
	 * "743 m" and 7600 gives "8 km".
	 */
	public String getDistance()
	{
		return (mDistance == 0)?"":(mDistance < 1000)?(mDistance < 500)?"< 500 m":String.valueOf(Math.round(mDistance))+" m":(mDistance < 5000)?String.valueOf(Math.round(mDistance / 10) / 100)+" km":String.valueOf(Math.round(mDistance / 1000))+" km";
	}

	public float getFloatDistance()
	{
		return mDistance;
	}

	/**
	 * Replaces mLogo with its decoded form whenever a percent sign remains, so later calls and
	 * getDBValues see the decoded name.
	 */
	public String getLogo()
	{
		if (mLogo.contains("%")) {
			try {
				mLogo = URLDecoder.decode(mLogo, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return this.mLogo;
	}
	public Boolean isHighlight()
	{
		return this.highlight;
	}

	public String getUrl()
	{
		// Same URL without the mine id.
		return this.getUrl(false);
	}

	public String getUrl(boolean isMine)
	{
		String url = this.mUrl;
		// The "?app=1" marker is appended to any URL containing "alrario.es". With isMine, the id is
		// joined by "&" only when that marker is present, otherwise by "?".
		if(url.contains("alrario.es")) {
			url = url+"?app=1";
		}
		if (isMine) {
			url += url.contains("?app=1") ? "&" : "?";
			url += "mine="+this.getID();
		}

		return url;
	}


	/**
	 * Returns 1 for highlighted entries and 0 otherwise.
	 */
	public int getType()
	{
		int type = 0;
		if(this.isHighlight()){
			type = 1;
		}
		return type;
	}

	/**
	 * Setter despite its name; the value is only read by getDBValues.
	 */
	public void isOther(boolean isOther)
	{
		this.mIsOther = isOther;
	}

	public boolean isActivated()
	{
		return true;
	}

	/**
	 * Returns "" unless both from and to are set. Otherwise it picks a pattern for the locale's
	 * language and fills it in one call at the end.
	 */
	public String getDates()
	{
		String format = "%s de %s";
		String dates = "";
		Calendar fromL = from;
		Calendar toL = Calendar.getInstance();
		if(this.from != null && this.to != null) {
			try {
				// Rebuilds the end from its year, month and day only, so the 23:59:59 set by the
				// JSON constructor does not affect the comparisons below.
				toL.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(to.get(Calendar.YEAR)+"-"+(to.get(Calendar.MONTH)+1)+"-"+to.get(Calendar.DAY_OF_MONTH)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String fromRangeDay = fromL.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
            String fromRangeMonth = fromL.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
			String toRangeMonth = toL.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
			// Same calendar day only when both year and day-of-year match.
			boolean sameDay = fromL.get(Calendar.YEAR) == toL.get(Calendar.YEAR) && fromL.get(Calendar.DAY_OF_YEAR) == toL.get(Calendar.DAY_OF_YEAR);
			switch (locale.getLanguage())
			{
				case "es":
					if (sameDay) {
						format = fromRangeDay+", %s de %s";
					} else if (fromL.get(Calendar.MONTH) == toL.get(Calendar.MONTH)) {
						// Same month: the year form prints both years, while the short form names
						// the month once; for example days 3 and 9 give "Del 3 al 9 de" plus the
						// month name.
						format = (fromL.get(Calendar.YEAR) != toL.get(Calendar.YEAR)) ? "Del %s de %2$s %5$s al %3$s de %4$s %6$s" : "Del %s al %3$s de %2$s";
					} else {
						format = "Del %s de %s al %s de %s";
					}
					break;
				case "ca":
					// Months (1-based) whose Catalan name takes the elided preposition "d'"
					Integer[] elidedMonths = {4, 8, 10};
					String fromPrp = (Arrays.asList(elidedMonths).contains(fromL.get(Calendar.MONTH) + 1)) ? "d'" : "de ";
					String toPrp = (Arrays.asList(elidedMonths).contains(toL.get(Calendar.MONTH) + 1)) ? "d'" : "de ";
					if (sameDay) {
						format = fromRangeDay+", %s "+fromPrp+"%s";
					} else if (fromL.get(Calendar.MONTH) == toL.get(Calendar.MONTH)) {
						format = (fromL.get(Calendar.YEAR) != toL.get(Calendar.YEAR)) ? "Del %s "+fromPrp+"%2$s %5$s al %3$s "+toPrp+"%4$s %6$s" : "Del %s al %3$s "+fromPrp+"%2$s";
					} else {
						format = "Del %s "+fromPrp+"%s al %s "+toPrp+"%s";
					}
					break;
				default:
					Log.d("Establiment", locale.getLanguage());
					if (sameDay) {
						// English puts the month name before the day, so arguments 2 and 1 are
						// swapped.
						format = fromRangeDay+", %2$s %1$s";
					} else if (fromL.get(Calendar.MONTH) == toL.get(Calendar.MONTH)) {
						format = (fromL.get(Calendar.YEAR) != toL.get(Calendar.YEAR)) ? "From %s %2$s %5$s to %3$s %4$s %6$s" : "From %s to %3$s %2$s";
					} else {
						format = "From %s %s to %s %s";
					}
			}
			// Argument order is fixed: from-day, from-month, to-day, to-month, from-year, to-year;
			// the positional indexes in every pattern above refer to this order.
			dates = String.format(format, fromL.get(Calendar.DAY_OF_MONTH), fromRangeMonth, toL.get(Calendar.DAY_OF_MONTH), toRangeMonth, fromL.get(Calendar.YEAR), toL.get(Calendar.YEAR));
		}
		return dates;
	}

	public Calendar getUpdated()
	{
		return updated;
	}

	/**
	 * Distance in metres from Location.distanceTo. A null location, or a latitude or longitude of
	 * exactly 0, resets it to 0.
	 */
	public void setLocation(Location mLocation)
	{
		toLocation = mLocation;
		if (mLocation != null && mLatitude != 0 && mLongitude != 0) {
			Location mEstLocation = new Location("Establiment point");
			mEstLocation.setLatitude(mLatitude);
			mEstLocation.setLongitude(mLongitude);
			mDistance = mLocation.distanceTo(mEstLocation);
		}
		else
			mDistance = 0;
	}

	@Override
	public String toString()
	{
		return this.getName() + " => " + this.getFloatDistance();
	}

	/**
	 * Keys match the column names read by the cursor constructor, and dates use the same pattern,
	 * so a stored row can be loaded back.
	 */
	public ContentValues getDBValues()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		String dateStrPubli = "";
		try {
			dateStrPubli = (publi != null)?df.format(publi.getTime()):"";
		} catch (IllegalArgumentException e){};
		String dateStrFrom = "";
		try {
			dateStrFrom = (from != null)?df.format(from.getTime()):"";
		} catch (IllegalArgumentException e){};
		String dateStrTo = "";
		try {
			dateStrTo = (to != null)?df.format(to.getTime()):"";
		} catch (IllegalArgumentException e){};

		ContentValues vals = new ContentValues();
		vals.put("id", this.getID());
		vals.put("name", this.getName());
		vals.put("mineName", mNameMine);
		vals.put("category", mCategory);
		vals.put("lat", mLatitude);
		vals.put("lng", mLongitude);
		// getLogo is called rather than reading the field, so the stored name is percent-decoded.
		vals.put("logo", this.getLogo());
		vals.put("url", this.mUrl);
		if(toLocation != null)
			vals.put("distance", (mDistance > 0)?Math.round(mDistance):999999999);
		vals.put("highlight", (highlight)?1:0);
		if(isEvent != null) {
			vals.put("isEvent", (isEvent)?1:0);
		}
		if(mIsOther != null)
			vals.put("isOther", (mIsOther)?1:0);
		vals.put("showInAPP",   (showInAPP)?1:0);
		vals.put("activities", gson.toJson(this.activities));
		vals.put("categoryTxt", gson.toJson(this.categoryTxt));
		vals.put("datePubli", dateStrPubli);
		vals.put("dateFrom", dateStrFrom);
		vals.put("dateTo", dateStrTo);

		return vals;
	}
}
