/*
 * Stores banner rows in the AppBanners table and reads them back as Banner objects. onCreate
 * registers the column map, drops any existing table, calls the parent onCreate and then adds
 * three indexes. Writes go through createBanner, which counts rows matching the pair idBanner and
 * lang and then inserts or updates; reads filter by langCode. Several paths catch SQLiteException,
 * rerun onCreate on the same database handle and retry the operation once.
 */
package es.alrario.clases.dataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class AppBannersDB extends AlrarioSQLiteHelper {

    /**
     * Sets db_TABLE after super(context), so every query this class builds from db_TABLE targets
     * AppBanners.
     */
    public AppBannersDB(Context context) {
        super(context);
        this._context = context;
        this.db_TABLE = "AppBanners";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        HashMap<String, String> dbStruct = new HashMap<String, String>();
        dbStruct.put("idBanner", "INTEGER");
        dbStruct.put("title", "TEXT");
        dbStruct.put("image", "TEXT");
        dbStruct.put("linkType", "INTEGER");
        dbStruct.put("link", "TEXT");
        dbStruct.put("zoom", "INTEGER");
        dbStruct.put("client", "INTEGER");
        dbStruct.put("lang", "INTEGER");
        dbStruct.put("langCode", "TEXT");
        dbStruct.put("dateFrom", "TEXT");
        dbStruct.put("dateTo", "TEXT");
        dbStruct.put("updated", "TEXT");
        super.setDBStruct(dbStruct);
        // Because of this drop, every call to onCreate, including the retries after a
        // SQLiteException, discards all stored banners before the table is created again.
        db.execSQL("DROP TABLE IF EXISTS " + this.db_TABLE);
        super.onCreate(db);

        // Index errors are only logged, so a failing CREATE INDEX does not undo the table that was
        // just created.
        try {
            db.execSQL("CREATE INDEX id_index ON " + this.db_TABLE + "(idBanner)");
            db.execSQL("CREATE INDEX lang_index ON " + this.db_TABLE + "(lang)");
            db.execSQL("CREATE INDEX lang_code_index ON " + this.db_TABLE + "(langCode)");
        } catch (SQLException e) {
            Log.e("AppBannersDB", e.toString());
        }
    }

    /**
     * Matches langCode exactly; the value is bound as a parameter, not spliced into the SQL.
     */
    public ArrayList<Banner> getBanners(String langCode) {
        String selection = "langCode = ?";
        String[] selectionArgs = { langCode };
        return getBanners(selection, selectionArgs);
    }

    /**
     * A null selection returns all rows. The result is never null: an empty list comes back when
     * nothing matches. With sortOrder null, rows arrive in whatever order SQLite returns them.
     */
    public ArrayList<Banner> getBanners(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        String sortOrder = null;
        Cursor res;
        try {
            res = db.query(db_TABLE, getDBFields(), selection, selectionArgs, null, null, sortOrder);
        } catch (SQLiteException e) {
            // One retry after onCreate; if the second query also fails, the exception reaches the
            // caller.
            onCreate(db);
            res = db.query(db_TABLE, getDBFields(), selection, selectionArgs, null, null, sortOrder);
        }

        if (res.getCount() > 0) {
            ArrayList<Banner> banners = new ArrayList<Banner>();

            res.moveToFirst();

            // A row Banner cannot parse is logged and skipped, so the list can be shorter than the
            // cursor.
            while(res.isAfterLast() == false){
                try {
                    Banner banner = new Banner(res);
                    banners.add(banner);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                res.moveToNext();
            }
            res.close();
            return banners;
        } else {
            res.close();
            return new ArrayList<Banner>();
        }
    }

    public void clearBanners() {
        clearBanners("");
    }

    /**
     * An empty langID deletes every row; otherwise only rows whose lang column equals it. This
     * filters on lang, while getBanners(String) filters on langCode.
     */
    public void clearBanners(String langID) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "lang = ?";
        String[] where = { langID };
        // langID must be non-null, as isEmpty is called on it directly.
        if(langID.isEmpty()) {
            whereClause = null;
            where = null;
        }
        try {
            db.delete(db_TABLE, whereClause, where);
        } catch (SQLiteException e) {
            // onCreate drops and recreates the table, which leaves it empty anyway, so the delete
            // is not retried.
            onCreate(db);
        }
    }

    /**
     * Opens a writable handle, upserts and closes it; callers that hold their own handle use the
     * two-argument overloads, which do not close it.
     */
    public void createBanner(Banner banner) {
        SQLiteDatabase db = getWritableDatabase();
        createBanner(banner, db);
        db.close();
    }

    public void createBanner(Banner banner, SQLiteDatabase db) {
        ContentValues values = banner.getDBValues();
        // Overwrites any updated value from getDBValues with the current time in the helper's df
        // format.
        values.put("updated", df.format(Calendar.getInstance().getTime()));
        createBanner(values, db);
    }

    public void createBanner(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // Adds updated to the caller's own ContentValues object, so the caller sees the change.
        values.put("updated", df.format(Calendar.getInstance().getTime()));
        createBanner(values, db);
        db.close();
    }

    /**
     * Upsert keyed on idBanner plus lang: for idBanner 5 and lang 2, countWhere is {"5", "2"}; a
     * count of 0 inserts, anything else updates. String.valueOf turns a missing key into the text
     * null, and the count then runs against that text.
     */
    public void createBanner(ContentValues values, SQLiteDatabase db) {
        String[] countWhere = { String.valueOf(values.get("idBanner")), String.valueOf(values.get("lang")) };
        int count = getCount(db, countWhere);
        if(count == 0) {
            insertBanner(db, values);
        } else {
            updateBanner(db, values);
        }
    }

    private Long insertBanner(SQLiteDatabase db, ContentValues values) {
        Long insertID;
        try {
            // db.insert returns the new row id, or -1 when the insert fails.
            insertID = db.insert(db_TABLE, null, values);
        } catch (SQLiteException e) {
            onCreate(db);
            insertID = db.insert(db_TABLE, null, values);
        }
        return insertID;
    }

    /**
     * Rewrites every row with the same idBanner and lang, writing all keys in values, the key
     * columns included.
     */
    private int updateBanner(SQLiteDatabase db, ContentValues values) {
        String selection = "idBanner = ? AND lang = ?";
        String[] selectionArgs = { String.valueOf(values.get("idBanner")), String.valueOf(values.get("lang")) };
        return db.update(db_TABLE, values, selection, selectionArgs);
    }

    /**
     * countWhere must hold idBanner then lang, in that order, to match the two placeholders.
     */
    protected int getCount(SQLiteDatabase db, String[] countWhere) {
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT count(*) FROM " + this.db_TABLE + " WHERE idBanner = ? AND lang = ?", countWhere);
        } catch (SQLiteException e) {
            onCreate(db);
            cursor = db.rawQuery("SELECT count(*) FROM " + this.db_TABLE + " WHERE idBanner = ? AND lang = ?", countWhere);
        }
        cursor.moveToFirst();
        // Yields 0 if the cursor has no row or no column, instead of reading an empty cursor.
        int count = (cursor.getCount() > 0 && cursor.getColumnCount() > 0)? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }
}
