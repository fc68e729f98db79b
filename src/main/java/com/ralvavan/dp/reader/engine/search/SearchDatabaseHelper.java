/*
 * Opens the search database file and builds its schema from an SQL script when the file is first
 * created. Any version change drops every trigger, view and table and runs the script again, so
 * all indexed pages are discarded and documents are indexed from scratch on their next indexing
 * run.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class SearchDatabaseHelper extends SQLiteOpenHelper {
    private Context context;

    public SearchDatabaseHelper(Context context){
        // Raising this version number makes onUpgrade wipe and rebuild the index.
        super(context, "Dictionnary.db", null, 38);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.createSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        onCreate(db);
    }

    /**
     * Triggers and views are dropped before the tables they refer to.
     */
    private void dropTables(SQLiteDatabase db){
        db.execSQL("DROP TRIGGER IF EXISTS Page_DELETE");
        db.execSQL("DROP TRIGGER IF EXISTS FTSData_INSERT");
        db.execSQL("DROP TRIGGER IF EXISTS FTSData_DELETE");
        db.execSQL("DROP VIEW IF EXISTS FTSData");
        db.execSQL("DROP VIEW IF EXISTS FTSDataView");
        db.execSQL("DROP TABLE IF EXISTS FTSData");
        db.execSQL("DROP TABLE IF EXISTS PageContent");
        db.execSQL("DROP TABLE IF EXISTS Page");
        db.execSQL("DROP TABLE IF EXISTS Layout");
        db.execSQL("DROP TABLE IF EXISTS Document");
    }

    /**
     * An IOException is only printed, which leaves the database without tables, so later queries
     * fail.
     */
    private void createSchema(SQLiteDatabase db){
        try {
            SqlScriptRunner.runScript(this.context, db, "com/ralvavan/dp/reader/engine/search/documentDB.sql");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
