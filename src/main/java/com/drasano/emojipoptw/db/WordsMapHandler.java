package com.drasano.emojipoptw.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Reads and writes words-map entries; each call opens the database and closes it when done.
 */
public class WordsMapHandler {
    private final DBHelper helper;

    public WordsMapHandler(Context context) {
        helper = new DBHelper(context);
    }

    /** The entry for this letter, or null. */
    public WordsMap findByMapping(String mapping) {
        try (Cursor c = helper.getReadableDatabase().query(DBHelper.WORDSMAP, null,
                "mapping = ?", new String[]{mapping}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            WordsMap map = new WordsMap();
            map.setMapping(c.getString(c.getColumnIndexOrThrow("mapping")));
            map.setWords(c.getString(c.getColumnIndexOrThrow("words")));
            return map;
        } finally {
            helper.close();
        }
    }

    /** Inserts the entries in one transaction. */
    public void batchCreate(List<WordsMap> maps) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (WordsMap map : maps) {
                ContentValues v = new ContentValues();
                v.put("mapping", map.getMapping());
                v.put("words", map.getWords());
                db.insert(DBHelper.WORDSMAP, null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }
}
