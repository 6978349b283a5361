/*
 * Stores and reads the search history in AppDatabase's suggestion table. Each call is wrapped in
 * an RxJava Single or Completable that does nothing until it is subscribed, and it runs on
 * whatever thread the subscriber picks. Reads return at most ten rows, newest first.
 */
package com.obralix.ringtonefree.forphone.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obralix.ringtonefree.forphone.data.model.Suggestion;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * The search history: each search is kept once by its key, newest first.
 */
public class SuggestionRepository {
    private static final int LIMIT = 10;
    private final AppDatabase db;

    public SuggestionRepository(AppDatabase db) {
        this.db = db;
    }

    /**
     * With no filter, this returns the ten latest searches.
     */
    public Single<List<Suggestion>> loadDefaultSuggestions() {
        return Single.fromCallable(() -> query(null, null));
    }

    public Single<List<Suggestion>> searchSuggestions(String text) {
        // Matches text anywhere in name, so "rock" finds "Soft Rock Hits"; SQLite's LIKE ignores
        // case for ASCII letters.
        return Single.fromCallable(() -> query("name LIKE ?", new String[]{"%" + text + "%"}));
    }

    /**
     * Replacing on the primary key keeps one row per key and renews its time, so a repeated search
     * moves to the top of the list.
     */
    public Completable recordSearch(String searchkey, String name, String type) {
        return Completable.fromAction(() -> {
            ContentValues values = new ContentValues();
            values.put("searchkey", searchkey);
            values.put("name", name);
            values.put("type", type);
            values.put("time", System.currentTimeMillis());
            db.getWritableDatabase().insertWithOnConflict("suggestion", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        });
    }

    public Completable removeSuggestion(Suggestion suggestion) {
        return Completable.fromAction(() -> db.getWritableDatabase()
                .delete("suggestion", "searchkey = ?", new String[]{suggestion.getSearchkey()}));
    }

    private List<Suggestion> query(String selection, String[] args) {
        List<Suggestion> list = new ArrayList<>();
        // try-with-resources closes the cursor, and the columns are read back by position in the
        // order they were requested.
        try (Cursor cursor = db.getReadableDatabase().query("suggestion", new String[]{"searchkey", "name", "type"},
                selection, args, null, null, "time DESC", String.valueOf(LIMIT))) {
            while (cursor.moveToNext()) {
                list.add(new Suggestion(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return list;
    }
}
