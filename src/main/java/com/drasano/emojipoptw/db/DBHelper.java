/*
 * Creates the quiz and wordsmap tables in "emojipop.db" on first open, at schema version 1.
 */
package com.drasano.emojipoptw.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "emojipop.db" with its quiz and wordsmap tables.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Table names visible to the handlers in this package.
     */
    static final String QUIZ = "quiz";
    static final String WORDSMAP = "wordsmap";

    public DBHelper(Context context) {
        super(context, "emojipop.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // qid and mapping are primary keys, so each quiz and each mapping appears once.
        db.execSQL("CREATE TABLE " + QUIZ + " (qid TEXT PRIMARY KEY, word TEXT, answer TEXT,"
                + " level INTEGER, display TEXT, imgids TEXT, qnum INTEGER, category TEXT, done INTEGER)");
        db.execSQL("CREATE TABLE " + WORDSMAP + " (mapping TEXT PRIMARY KEY, words TEXT)");
    }

    /** Only version 1 exists. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
