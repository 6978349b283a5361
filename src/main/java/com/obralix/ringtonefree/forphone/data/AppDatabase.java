/*
 * Opens the app's SQLite file through one shared helper and creates its single table, suggestion,
 * the first time the file is opened; the schema is version 1.
 */
package com.obralix.ringtonefree.forphone.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the search history behind SuggestionRepository.
 */
public class AppDatabase extends SQLiteOpenHelper {
    private static AppDatabase instance;

    private AppDatabase(Context context) {
        super(context, "ringtone_app.db", null, 1);
    }

    /**
     * The method is synchronized so two threads cannot build two helpers, and the static instance
     * keeps the application context rather than an activity.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Making searchkey the primary key lets an insert with CONFLICT_REPLACE overwrite the
        // earlier row that has the same key.
        db.execSQL("CREATE TABLE suggestion (searchkey TEXT PRIMARY KEY NOT NULL, name TEXT, type TEXT, time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
