/*
 * Maps Quiz objects to and from the quiz table through one DBHelper. Every read goes through
 * query, which turns each cursor row into a Quiz in qnum order. Every write goes through values,
 * which turns a Quiz into a full row. Each public call opens the database and closes the helper in
 * a finally block, so no connection stays open between calls, and a failing call still closes it.
 */
package com.drasano.emojipoptw.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and writes quizzes. Each call opens the database and closes it when done, so handlers
 * may be used from any thread.
 */
public class QuizDataHandler {
    /**
     * Shared by all calls of this handler; getReadableDatabase and getWritableDatabase reopen it
     * after each close.
     */
    private final DBHelper helper;

    public QuizDataHandler(Context context) {
        helper = new DBHelper(context);
    }

    /** The quiz with this qid, or null. */
    public Quiz findQuizByQid(String qid) {
        // qid is the primary key, so at most one row matches.
        List<Quiz> list = query("qid = ?", new String[]{qid});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every quiz, solved or not, ordered by qnum. */
    public List<Quiz> findOrderedNewQuiz() {
        // A null selection reads every row.
        return query(null, null);
    }

    /** The quizzes of one level, solved or not, ordered by qnum. */
    public List<Quiz> findAllNewQuiz(int level) {
        // The level is bound as text; the INTEGER affinity of the column makes it compare as a
        // number.
        return query("level = ?", new String[]{Integer.toString(level)});
    }

    public long getGlobalQuizCount() {
        try {
            // Counts rows with a COUNT query, without loading them.
            return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), DBHelper.QUIZ);
        } finally {
            helper.close();
        }
    }

    /** Inserts the quizzes in one transaction. */
    public void createQuizes(List<Quiz> quizzes) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // All inserts commit together or not at all.
        db.beginTransaction();
        try {
            for (Quiz quiz : quizzes) {
                // insert returns -1 rather than throwing when a row fails, as with a duplicate
                // qid, so that row is skipped and the rest still commit.
                db.insert(DBHelper.QUIZ, null, values(quiz));
            }
            // Reached only if nothing threw; otherwise endTransaction rolls back.
            db.setTransactionSuccessful();
        } finally {
            // Ends the transaction before the helper is closed.
            db.endTransaction();
            helper.close();
        }
    }

    /** Rewrites the quizzes, matched by qid, in one transaction. */
    public void updateQuizes(List<Quiz> quizzes) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Quiz quiz : quizzes) {
                // A quiz whose qid has no row changes nothing; every column is overwritten from
                // the object, nulls included.
                db.update(DBHelper.QUIZ, values(quiz), "qid = ?", new String[]{quiz.getQid()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    /**
     * Uses the same transaction and closing as the list form, for one quiz.
     */
    public void updateQuiz(Quiz quiz) {
        updateQuizes(Collections.singletonList(quiz));
    }

    private List<Quiz> query(String selection, String[] args) {
        List<Quiz> list = new ArrayList<>();
        // try-with-resources closes the cursor before the finally block closes the helper.
        try (Cursor c = helper.getReadableDatabase()
                .query(DBHelper.QUIZ, null, selection, args, null, null, "qnum")) {
            while (c.moveToNext()) {
                Quiz quiz = new Quiz();
                // Columns are found by name, so the read does not depend on column order; a
                // missing column throws.
                quiz.setQid(c.getString(c.getColumnIndexOrThrow("qid")));
                quiz.setWord(c.getString(c.getColumnIndexOrThrow("word")));
                quiz.setAnswer(c.getString(c.getColumnIndexOrThrow("answer")));
                quiz.setLevel(c.getLong(c.getColumnIndexOrThrow("level")));
                quiz.setDisplay(c.getString(c.getColumnIndexOrThrow("display")));
                quiz.setImgids(c.getString(c.getColumnIndexOrThrow("imgids")));
                quiz.setQnum(c.getLong(c.getColumnIndexOrThrow("qnum")));
                quiz.setCategory(c.getString(c.getColumnIndexOrThrow("category")));
                quiz.setDone(c.getLong(c.getColumnIndexOrThrow("done")));
                list.add(quiz);
            }
        } finally {
            helper.close();
        }
        return list;
    }

    /**
     * Puts every column, qid included, so an update also rewrites qid with the same value.
     */
    private static ContentValues values(Quiz quiz) {
        ContentValues v = new ContentValues();
        v.put("qid", quiz.getQid());
        v.put("word", quiz.getWord());
        v.put("answer", quiz.getAnswer());
        v.put("level", quiz.getLevel());
        v.put("display", quiz.getDisplay());
        v.put("imgids", quiz.getImgids());
        v.put("qnum", quiz.getQnum());
        v.put("category", quiz.getCategory());
        v.put("done", quiz.getDone());
        return v;
    }
}
