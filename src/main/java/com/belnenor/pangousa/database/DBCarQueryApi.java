/*
 * Copies a prebuilt SQLite file from the app assets into the app's databases directory, then
 * queries it for car makes, models and model trims. createDataBase must run before the query
 * methods so that the file exists. Each query opens the file lazily by direct path through
 * openDataBase. A preference records which asset version was copied, and createDataBase compares
 * it with DB_VERSION to decide whether to copy again.
 */
package com.belnenor.pangousa.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.CarQuery;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DBCarQueryApi extends SQLiteOpenHelper {
    public static String yourPackage = "com.belnenor.pangousa";
    public static final String PREF_DB_CAR_QUERY_VERSION = "dbCarQueryVersion";
    public static String DB_PATH = "/data/data/" + DBCarQueryApi.yourPackage + "/databases/";
    private static int DB_VERSION = 1;
    public static final String DB_NAME = "CarQueryApi.sqlite";
    private final Context ctx;
    private SQLiteDatabase myDataBase;

    public DBCarQueryApi(Context context) {
        // The helper version comes from the stored preference, defaulting to DB_VERSION; since
        // onCreate and onUpgrade do nothing, the helper never builds or migrates the schema
        // itself.
        super(context, DB_NAME, null, PangoApplication.getIntPref(PREF_DB_CAR_QUERY_VERSION, DB_VERSION));
        this.ctx = context;
    }

    /**
     * Returns one CarQuery per distinct make in alphabetical order, or an empty list when the
     * table has no rows.
     */
    public ArrayList<CarQuery> getMakes() {
        openDataBase();
        ArrayList<CarQuery> listCityUsa = new ArrayList<>();
        String query = "SELECT distinct(make) FROM CarQueryApi ORDER BY make ASC;";
        String[] whereArgs = {};
        Cursor cursor = myDataBase.rawQuery(query, whereArgs);
        if (cursor.moveToFirst()) {
            do {
                listCityUsa.add(new CarQuery(cursor.getString(0)));
            } while (cursor.moveToNext());
        } else BelnenorLogCat.v("Pango", "getMakes: No data");
        cursor.close();
        return listCityUsa;
    }
    /**
     * Grouping by make and model yields one row per model; id and model_id come from one row of
     * each group.
     */
    private static final String FIND_MODELS_BY_MAKE = "SELECT id, model_id, make, model FROM CarQueryApi WHERE make = ? GROUP BY make, model ORDER BY model ASC;";
    public ArrayList<CarQuery> getModelByMake(String make) {
        openDataBase();
        ArrayList<CarQuery> listcarQuery = new ArrayList<>();
        // Concatenating with "" turns a null make into the text "null" instead of passing null to
        // rawQuery.
        String[] whereArgs = {make + ""};
        Cursor cursor = myDataBase.rawQuery(FIND_MODELS_BY_MAKE, whereArgs);
        if (cursor.moveToFirst()) {
            do {
                listcarQuery.add(new CarQuery(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
            } while (cursor.moveToNext());
        } else BelnenorLogCat.v("Pango", "getQuadrant: No data");
        cursor.close();
        return listcarQuery;
    }
    private static final String FIND_MODELS_TRIM_BY_MAKE_AND_MODEL = "SELECT id, model_id, make, model, model_trim FROM CarQueryApi WHERE make = ? AND model = ? GROUP BY make, model, model_trim ORDER BY model_trim ASC;";
    public ArrayList<CarQuery> getModelTrimByMakeAndModel(String make, String model) {
        openDataBase();
        ArrayList<CarQuery> listcarQuery = new ArrayList<>();
        String[] whereArgs = {make + "", model + ""};
        Cursor cursor = myDataBase.rawQuery(FIND_MODELS_TRIM_BY_MAKE_AND_MODEL, whereArgs);
        if (cursor.moveToFirst()) {
            do {
                listcarQuery.add(new CarQuery(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
            } while (cursor.moveToNext());
        } else BelnenorLogCat.v("Pango", "getModelTrimByMakeAndModel: No data");

        cursor.close();
        return listcarQuery;
    }

    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (dbExist) {
            int prevVersion = PangoApplication.getIntPref(PREF_DB_CAR_QUERY_VERSION, 0);
            int newVersion = DB_VERSION;
            // Example: a stored version of 1 with DB_VERSION 1 skips the copy; a stored 0, meaning
            // no copy was recorded, or any lower stored version makes the asset overwrite the
            // existing file.
            if (prevVersion != 0 && prevVersion >= newVersion) return;
            copyDataBase();
        } else {
            // Opening and closing through the helper creates the databases directory and an empty
            // file, which copyDataBase then overwrites.
            this.getReadableDatabase();
            this.close();
            try {
                copyDataBase();
            } catch (Exception e) {
                // On first install, a failed copy surfaces as an Error rather than the declared
                // IOException.
                throw new Error("Error copying database");
            }
        }
    }

    private boolean checkDataBase() {
        String myPath = DB_PATH + DB_NAME;
        File database = ctx.getDatabasePath(myPath);
        return database.exists();
    }

    private void copyDataBase() throws IOException {
        InputStream myInput = ctx.getAssets().open(DB_NAME);
        String outFileName = DB_PATH + DB_NAME;
        OutputStream myOutput = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];
        int length;

        while ((length = myInput.read(buffer)) > 0) myOutput.write(buffer, 0, length);

        myOutput.flush();
        myOutput.close();
        myInput.close();
        // The version is recorded only after a complete copy, so after a failed copy the next
        // createDataBase call still sees an older value and copies again.
        PangoApplication.savePreference(PREF_DB_CAR_QUERY_VERSION, DB_VERSION);
    }

    public void openDataBase() {
        // Opens the file directly by path, bypassing the helper, and only when no open handle
        // exists; a failure is logged and leaves the field unchanged.
        if (myDataBase == null || !myDataBase.isOpen()) try {
            myDataBase = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }
    }

    @Override
    public synchronized void close() {
        // Closes the handle opened by openDataBase as well as the helper's own.
        if (myDataBase != null) myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
