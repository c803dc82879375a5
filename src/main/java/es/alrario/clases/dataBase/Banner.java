/*
 * Holds one banner record, built either from a database cursor row or from a JSON object, and
 * writes it back as ContentValues for storage. The cursor constructor maps known column names to
 * fields and parses stored date strings. The JSON constructor puts defaults in place of null keys
 * and drops dates it cannot parse. getImage builds a full image address from the client and the
 * file name. clickAction opens a child screen with a shared-element transition only when the link
 * type is 1 and a link is present.
 */
package es.alrario.clases.dataBase;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import es.alrario.clases.main.ChildActivity;
import es.alrario.clases.main.FinderActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner
{
	private int mId;
	private String mTitol;
	private int mClient;
	private String mImage;
	private int mLinkType;
	private String mLink;
	private int mZoom;
	private int mLang;
	private String mLangCode;
	private Calendar from = null;
	private Calendar to = null;
	private Calendar updated = null;
	
	/**
	 * Reads each column of the cursor's current row by name and ignores unknown ones, so a column
	 * that is absent leaves its field at the Java default (0 or null). Slashes in date text become
	 * dashes, so both separators parse with the same pattern. A malformed date throws
	 * ParseException to the caller, unlike the JSON constructor.
	 */
	public Banner(Cursor res) throws ParseException
	{
		String[] fields = res.getColumnNames();
		for (String field : fields)
		{
			int columIndex = res.getColumnIndex(field);
			
			switch (field)
			{
				case "id":
					mId = res.getInt(columIndex);
					break;
				case "title":
					mTitol = res.getString(columIndex);
					break;
				case "client":
					mClient = res.getInt(columIndex);
					break;
				case "image":
					mImage = res.getString(columIndex);
					break;
				case "linkType":
					mLinkType = res.getInt(columIndex);
					break;
				case "link":
					mLink = res.getString(columIndex);
					break;
				case "zoom":
					mZoom = res.getInt(columIndex);
					break;
				case "lang":
					mLang = res.getInt(columIndex);
					break;
				case "langCode":
					mLangCode = res.getString(columIndex);
					break;
				case "dateFrom":
					// An empty string leaves the date field null instead of parsing.
					if (!res.getString(columIndex).isEmpty()) {
						from = Calendar.getInstance();
						from.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(res.getString(columIndex).replace("/", "-")));
					}
					break;
				case "dateTo":
					if (!res.getString(columIndex).isEmpty()) {					
						to = Calendar.getInstance();
						to.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(res.getString(columIndex).replace("/", "-")));
					}
					break;
				case "updated":
					if (!res.getString(columIndex).isEmpty()) {
						updated = Calendar.getInstance();
						updated.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(res.getString(columIndex).replace("/", "-")));
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Null keys fall back to "" or 0, so later string checks such as isLinkable and getImage get
	 * an empty string instead of null. "id" is read with no null check; if it or any later getter
	 * throws JSONException, the remaining fields keep their defaults and the error is only
	 * printed.
	 */
	public Banner(JSONObject jsonObject)
	{
		try
		{
			mId = jsonObject.getInt("id");
			mTitol = jsonObject.isNull("title")? "" : jsonObject.getString("title");
			mClient = jsonObject.isNull("client")? 0 : jsonObject.getInt("client");
			mImage = jsonObject.isNull("image")? "" : jsonObject.getString("image");
			mLinkType = jsonObject.isNull("linkType")? 0 : jsonObject.getInt("linkType");
			mLink = jsonObject.isNull("link")? "" : jsonObject.getString("link");
			mZoom = jsonObject.isNull("zoom")? 0 : jsonObject.getInt("zoom");
			mLang = jsonObject.isNull("lang")? 0 : jsonObject.getInt("lang");
			mLangCode = jsonObject.isNull("langCode")? "" : jsonObject.getString("langCode");
			
			// The all-zero date text is treated like a missing date. On a parse failure the field
			// is reset to null, because Calendar.getInstance() has already stored the current time
			// in it.
			if ((!jsonObject.isNull("dateFrom")) && (!jsonObject.getString("dateFrom").trim().equals("0000-00-00")))
			{
				try 
				{
					from = Calendar.getInstance();
					from.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(jsonObject.getString("dateFrom")));
				} 
				catch (ParseException e) 
				{
					from = null;
				}
			}
			
			if ((!jsonObject.isNull("dateTo")) && (!jsonObject.getString("dateTo").trim().equals("0000-00-00")))
			{
				try 
				{
					to = Calendar.getInstance();
					to.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(jsonObject.getString("dateTo")));
				} 
				catch (ParseException e) 
				{
					to = null;
				}
			}
			
			if (!jsonObject.isNull("updated"))
			{
				try 
				{
					updated = Calendar.getInstance();
					// Every "00:00:00" in the text is replaced with "23:59:59" before parsing,
					// which moves a midnight time to the last second of the same day.
					updated.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(jsonObject.getString("updated").replace("00:00:00", "23:59:59")));
				} 
				catch (ParseException e) 
				{
					updated = null;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public int getID()
	{
		return mId;
	}
	
	public String getTitol()
	{
		return mTitol;
	}

	/**
	 * A value that contains "http" is returned unchanged. Otherwise the file name is appended
	 * under a per-client folder named "c" plus the client number; for example, client 7 and
	 * "a.png" end in "/c7/a.png".
	 */
	public String getImage()
	{
		return (mImage.contains("http"))? mImage : "http://panel.example/images/banners/c"+ mClient +"/"+ mImage;
	}

	/**
	 * Only link type 1 with a non-empty link counts as linkable; any other type returns false.
	 */
	public boolean isLinkable()
	{
		boolean response;
		switch (mLinkType)
		{
			case 1:
				response = !mLink.isEmpty();
				break;
			default:
				response = false;
		}
		return response;
	}


	/**
	 * Does nothing unless isLinkable holds. The link goes out as the "url" extra, and the title is
	 * used both as the "title" extra and as the shared-element transition name.
	 */
	public void clickAction(FinderActivity activity, View v)
	{
		if (isLinkable())
		{
			switch (mLinkType)
			{
				case 1:
					Intent childIntent = new Intent(activity, ChildActivity.class);
					childIntent.putExtra("url", mLink);
					childIntent.putExtra("title", getTitol());
					initTransitionToView(activity, v, getTitol(), childIntent);
				break;
			}
		}
	}
	
	private void initTransitionToView (FinderActivity selfActivity, View finalView, String finalViewName, Intent finalIntent)
	{

		// Pairs the clicked view with the given name so the scene transition can animate that view
		// into the started activity.
		ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(selfActivity, new Pair<View, String>(finalView, finalViewName));
 
        ActivityCompat.startActivity(selfActivity, finalIntent, options.toBundle());        
	}
	
	public Calendar getUpdated()
	{
		return this.updated;
	}

	@Override
	public String toString()
	{
		return getTitol();
	}
	
	/**
	 * All three dates are formatted with the full date-time pattern, so dateFrom and dateTo are
	 * stored with a time of day. The cursor constructor's date-only pattern still reads them,
	 * because SimpleDateFormat.parse stops after the pattern and ignores trailing text. A null
	 * date is stored as an empty string, which the cursor constructor reads back as null.
	 */
	public ContentValues getDBValues()
	{
	     SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	     String dateFrom = "";
	     try
	     {
	    	 dateFrom = (from !=null)? formatter.format(from.getTime()) : "";
	     }
	     catch (IllegalArgumentException err) { dateFrom = ""; }

	     String dateTo = "";
	     try
	     {
	    	 dateTo = (to !=null)? formatter.format(to.getTime()) : "";
	     }
	     catch (IllegalArgumentException err) { dateTo = ""; }

	     String updated = "";
	     try
	     {
	    	 updated = (this.updated !=null)? formatter.format(this.updated.getTime()) : "";
	     }
	     catch (IllegalArgumentException err) { updated = ""; }
	     
	     	ContentValues values = new ContentValues();
	        // The id is written under the column name "idBanner".
	        values.put("idBanner", getID());
	        values.put("title", mTitol);
	        values.put("client", mClient);
	        values.put("image", mImage);
	        values.put("linkType", mLinkType);
	        values.put("link", mLink);
	        values.put("zoom", mZoom);
	        values.put("lang", mLang);
	        values.put("langCode", mLangCode);
	        values.put("dateFrom", dateFrom);
	        values.put("dateTo", dateTo);
	        values.put("updated", updated);
	        
		return values;
	}
}
