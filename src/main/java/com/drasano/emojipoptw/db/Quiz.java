/*
 * Mirrors one row of the quiz table column for column; QuizDataHandler fills it from a cursor and
 * turns it back into ContentValues.
 */
package com.drasano.emojipoptw.db;

/**
 * One quiz row. imgids is a comma list of emoji ids such as "1,2"; done is 1 once solved.
 */
public class Quiz {
    /**
     * Primary key; updates match rows by it.
     */
    private String qid;
    private String word;
    private String answer;
    /**
     * findAllNewQuiz selects rows by this value.
     */
    private long level;
    private String display;
    private String imgids;
    /**
     * Query results are ordered by this value.
     */
    private long qnum;
    private String category;
    private long done;

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public long getLevel() {
        return level;
    }

    public void setLevel(long level) {
        this.level = level;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getImgids() {
        return imgids;
    }

    public void setImgids(String imgids) {
        this.imgids = imgids;
    }

    public long getQnum() {
        return qnum;
    }

    public void setQnum(long qnum) {
        this.qnum = qnum;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getDone() {
        return done;
    }

    public void setDone(long done) {
        this.done = done;
    }
}
