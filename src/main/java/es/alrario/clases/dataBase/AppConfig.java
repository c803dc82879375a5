/*
 * Holds one app configuration record and converts it between three forms: a database Cursor row, a
 * JSON object and ContentValues for writing. Scalar fields map one to one; otherLinks and menu are
 * kept both as parsed lists and as their JSON text, and traduccions as JSON text plus entries
 * added to a Translate instance, so getDBValues can write the text back. Dates are held as
 * Calendar values parsed from text and formatted again with the pattern yyyy-MM-dd HH:mm:ss.
 * Callers then read links, menu, colors and translated texts through the getters.
 */
package es.alrario.clases.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {

    private int mId, mClient, mAplicacio;
    private String mTitol, mPackage, mShare, mConeixnos, mEmail, mFacebook, mCondicions;
    private String mPrimaryColor, mPrimaryDarkColor, mBackgroundColor, mTextColor;
    private boolean mCenterText = false, mToAlrario = false;

    /**
     * Null, not empty, when there was no array or it had no elements; otherLinksTxt keeps the
     * source text either way.
     */
    private ArrayList<Link> otherLinks = null;
    private ArrayList<Integer> menu = null;
    /**
     * Null when no date was stored or the date failed to parse.
     */
    private Calendar to = null;
    private Calendar updated = null;
    /**
     * Raw JSON text of the three array fields; they start empty so getDBValues writes empty text
     * rather than null when nothing was set.
     */
    private String otherLinksTxt = "", translatesTxt = "", menuTxt = "";
    private Context _context;

    /**
     * Backs getText; filled from the traduccions array, one add call per JSON object.
     */
    private Translate translates;

    /**
     * Reads whichever columns the cursor carries, by name, so a query with fewer columns leaves
     * the rest at defaults: 0, false, or null for strings. Only a bad dateTo or updated throws
     * ParseException; bad JSON in otherLinks, menu or traduccions is logged or ignored.
     */
    public AppConfig(Cursor res, Context context) throws ParseException {
        _context = context;
        translates = new Translate(context);
        for(String name: res.getColumnNames()) {
            int columIndex = res.getColumnIndex(name);
            switch(name) {
                case "id": mId = res.getInt(columIndex); break;
                case "titol": mTitol = res.getString(columIndex); break;
                case "client": mClient = res.getInt(columIndex); break;
                case "package": mPackage = res.getString(columIndex); break;
                case "aplicacio": mAplicacio = res.getInt(columIndex); break;
                case "share": mShare = res.getString(columIndex); break;
                case "email": mEmail = res.getString(columIndex); break;
                case "coneixnos": mConeixnos = res.getString(columIndex); break;
                case "facebook": mFacebook = res.getString(columIndex); break;
                case "condicions": mCondicions = res.getString(columIndex); break;
                case "primaryColor": mPrimaryColor = res.getString(columIndex); break;
                case "primaryDarkColor": mPrimaryDarkColor = res.getString(columIndex); break;
                case "backgroundColor": mBackgroundColor = res.getString(columIndex); break;
                case "textColor": mTextColor = res.getString(columIndex); break;
                case "centerText":
                    mCenterText = (res.getInt(columIndex) == 1);
                    break;
                case "toAlrario":
                    mToAlrario = (res.getInt(columIndex) == 1);
                    break;
                case "otherLinks":
                    // Empty text leaves both the list and otherLinksTxt at their defaults.
                    if (!res.getString(columIndex).isEmpty()) {
                        otherLinksTxt = res.getString(columIndex);
                        try {
                            setOtherLinks(new JSONArray(otherLinksTxt));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "menu":
                    if (!res.getString(columIndex).isEmpty()) {
                        menuTxt = res.getString(columIndex);
                        try {
                            setMenu(new JSONArray(menuTxt));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "dateTo":
                    if (!res.getString(columIndex).isEmpty()) {
                        to = Calendar.getInstance();
                        // Slashes become dashes first, so text shaped YYYY/MM/DD parses like
                        // YYYY-MM-DD. parse reads from the start and ignores trailing text, so the
                        // time part written by getDBValues is dropped here.
                        to.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(res.getString(columIndex).replace("/", "-")));
                    }
                    break;
                case "updated":
                    if (!res.getString(columIndex).isEmpty()) {
                        updated = Calendar.getInstance();
                        // Unlike dateTo, this needs the full date and time, or parse throws and
                        // the whole constructor fails.
                        updated.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(res.getString(columIndex).replace("/", "-")));
                    }
                    break;
                case "traduccions":
                    if (!res.getString(columIndex).isEmpty()) {
                        translatesTxt = res.getString(columIndex);
                        try {
                            JSONArray translateJSON = new JSONArray(translatesTxt);
                            // An element that is not a JSON object throws and ends the loop;
                            // entries added before it stay in translates.
                            if(translateJSON != null && translateJSON.length() > 0) {
                                for (int i = 0; i < translateJSON.length(); i++) {
                                    translates.add(translateJSON.getJSONObject(i));
                                }
                            }
                        } catch (JSONException e) {}
                    }
                    break;
            }
        }
    }

    /**
     * isNull is true for both a missing key and a JSON null, so only id must be present. A
     * JSONException, for example from a non-numeric id, stops parsing where it occurs, leaves
     * later fields at their defaults and is logged, not thrown.
     */
    public AppConfig(JSONObject jsonObject, Context context) {
        _context = context;
        translates = new Translate(context);
        JSONArray translateJSON = null;
        try {
            mId = jsonObject.getInt("id");
            mTitol = jsonObject.isNull("titol") ? "" : jsonObject.getString("titol");
            mClient = jsonObject.isNull("client") ? 0 : jsonObject.getInt("client");
            mPackage = jsonObject.isNull("package") ? "" : jsonObject.getString("package");
            mAplicacio = jsonObject.isNull("aplicacio") ? 0 : jsonObject.getInt("aplicacio");
            mShare = jsonObject.isNull("share") ? "" : jsonObject.getString("share");
            mEmail = jsonObject.isNull("email") ? "" : jsonObject.getString("email");
            mConeixnos = jsonObject.isNull("coneixnos") ? "" : jsonObject.getString("coneixnos");
            mFacebook = jsonObject.isNull("facebook") ? "" : jsonObject.getString("facebook");
            mCondicions = jsonObject.isNull("condicions") ? "" : jsonObject.getString("condicions");
            mPrimaryColor = jsonObject.isNull("primaryColor") ? "" : jsonObject.getString("primaryColor");
            mPrimaryDarkColor = jsonObject.isNull("primaryDarkColor") ? "" : jsonObject.getString("primaryDarkColor");
            mBackgroundColor = jsonObject.isNull("backgroundColor") ? "" : jsonObject.getString("backgroundColor");
            mTextColor = jsonObject.isNull("textColor") ? "" : jsonObject.getString("textColor");
            mCenterText = jsonObject.isNull("centerText") ? false : (jsonObject.getInt("centerText") == 1);
            // The JSON key is "toAlrarioButton", while the column and ContentValues key is
            // "toAlrario".
            mToAlrario = jsonObject.isNull("toAlrarioButton") ? false : (jsonObject.getInt("toAlrarioButton") == 1);
            // The zero date 0000-00-00, after trimming, leaves to null; an unparseable value also
            // resets it to null.
            if (!jsonObject.isNull("dateTo") && !"0000-00-00".equals(jsonObject.getString("dateTo").trim())) {
                try {
                    to = Calendar.getInstance();
                    to.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(jsonObject.getString("dateTo")));
                } catch (ParseException e) {
                    to = null;
                }
            }
            if (!jsonObject.isNull("updated")) {
                try {
                    updated = Calendar.getInstance();
                    // A time of 00:00:00 is rewritten to 23:59:59 before parsing, so a stamp at
                    // midnight is moved to the last second of the same day.
                    updated.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(jsonObject.getString("updated").replace("00:00:00", "23:59:59")));
                } catch (ParseException e) {
                    updated = null;
                }
            }
            if (!jsonObject.isNull("traduccions")) {
                translateJSON = jsonObject.getJSONArray("traduccions");
            }
            if(translateJSON != null) {
                // Stored even when the array is empty, in which case the text is [] and no
                // translation is added.
                translatesTxt = translateJSON.toString();
                if (translateJSON.length() > 0) {
                    for (int i = 0; i < translateJSON.length(); i++) {
                        translates.add(translateJSON.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces both the list and its text. A null array gives a null list and empty text; an empty
     * array gives the text [] and still a null list. Elements that are not JSON objects are logged
     * and skipped.
     */
    public void setOtherLinks(JSONArray otherLinksJSON) {
        otherLinks = null;
        otherLinksTxt = "";
        if(otherLinksJSON != null) {
            otherLinksTxt = otherLinksJSON.toString();
            if(otherLinksJSON.length() > 0) {
                otherLinks = new ArrayList<Link>();
                for (int i = 0; i < otherLinksJSON.length(); i++) {
                    try {
                        otherLinks.add(new Link(otherLinksJSON.getJSONObject(i), _context));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same shape as setOtherLinks, for integers. A non-integer element is skipped, so positions
     * shift: [3, "x", 5] yields [3, 5].
     */
    public void setMenu(JSONArray menuJSON) {
        menu = null;
        menuTxt = "";
        if(menuJSON != null) {
            menuTxt = menuJSON.toString();
            if(menuJSON.length() > 0) {
                menu = new ArrayList<Integer>();
                for (int i = 0; i < menuJSON.length(); i++) {
                    try {
                        menu.add(menuJSON.getInt(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public int getID() { return mId; }
    public String getTitol() { return mTitol; }
    public String getPackage() { return mPackage; }
    public String getEmail() { return mEmail; }
    public String getConeixnos() { return mConeixnos; }
    public String getFacebook() { return mFacebook; }
    public String getShareLink() { return mShare; }
    /**
     * Empty stays empty; text already containing mailto is returned as is; any other value gets
     * mailto: put in front.
     */
    public String getHelpMail() { return (mEmail.isEmpty()) ? "" : (mEmail.contains("mailto")) ? mEmail : "mailto:" + mEmail; }
    public String getCondicions() { return mCondicions; }
    public Calendar getUpdated() { return updated; }
    public ArrayList<Link> getLinks() { return otherLinks; }
    public ArrayList<Integer> getMenu() { return menu; }
    public boolean centerText() { return mCenterText; }
    public boolean linkToAlrario() { return mToAlrario; }

    public String getText(String key) { return translates.get(key); }

    /**
     * Only non-empty colors are added, under the keys primary, primaryDark, background and text;
     * with only textColor set the map has one entry, text. Null rather than an empty map means no
     * color at all.
     */
    public HashMap<String, String> getColors() {
        HashMap<String, String> colors = new HashMap<String, String>();
        if (!mPrimaryColor.isEmpty()) {
            colors.put("primary", mPrimaryColor);
        }
        if (!mPrimaryDarkColor.isEmpty()) {
            colors.put("primaryDark", mPrimaryDarkColor);
        }
        if (!mBackgroundColor.isEmpty()) {
            colors.put("background", mBackgroundColor);
        }
        if (!mTextColor.isEmpty()) {
            colors.put("text", mTextColor);
        }
        return (colors.size() == 0) ? null : colors;
    }

    @Override
    public String toString() { return getTitol(); }

    /**
     * dateTo is written with the full date-time pattern although the cursor constructor reads it
     * as a date only, dropping the time. A null Calendar becomes empty text, which that
     * constructor treats as absent.
     */
    public ContentValues getDBValues() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        String dateTo = "", updated = "";
        try {
            dateTo = (to != null)? df.format(to.getTime()) : "";
        } catch (IllegalArgumentException e) {}
        try {
            // The local variable updated shadows the field, hence this.updated.
            updated = (this.updated != null)? df.format(this.updated.getTime()) : "";
        } catch (IllegalArgumentException e) {}

        ContentValues values = new ContentValues();
        values.put("id", getID());
        values.put("titol", mTitol);
        values.put("client", mClient);
        values.put("package", mPackage);
        values.put("aplicacio", mAplicacio);
        values.put("share", mShare);
        values.put("email", mEmail);
        values.put("coneixnos", mConeixnos);
        values.put("facebook", mFacebook);
        values.put("condicions", mCondicions);
        values.put("primaryColor", mPrimaryColor);
        values.put("primaryDarkColor", mPrimaryDarkColor);
        values.put("backgroundColor", mBackgroundColor);
        values.put("textColor", mTextColor);
        values.put("centerText", (mCenterText)? 1 : 0);
        values.put("toAlrario", (mToAlrario)? 1 : 0);
        values.put("otherLinks", otherLinksTxt);
        values.put("menu", menuTxt);
        values.put("traduccions", translatesTxt);
        values.put("dateTo", dateTo);
        values.put("updated", updated);
        return values;
    }
}
