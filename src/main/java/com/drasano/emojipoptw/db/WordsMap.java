package com.drasano.emojipoptw.db;

/**
 * Look-alike letters for one answer letter: mapping is the letter, words the others, one per line.
 */
public class WordsMap {
    private String mapping;
    private String words;

    public String getMapping() {
        return mapping;
    }

    public void setMapping(String mapping) {
        this.mapping = mapping;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }
}
