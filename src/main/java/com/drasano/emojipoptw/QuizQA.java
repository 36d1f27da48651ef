/*
 * Builds the letter pool for one quiz once, in the constructor. The pool holds the answer's
 * letters, with spaces dropped, plus distractor letters from the words map entries of those
 * letters. Distractors exclude every answer letter and are shuffled before being cut, so the pool
 * differs between builds.
 */
package com.drasano.emojipoptw;

import android.content.Context;

import com.drasano.emojipoptw.db.Quiz;
import com.drasano.emojipoptw.db.WordsMap;
import com.drasano.emojipoptw.db.WordsMapHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The letter pool of one quiz: the answer's letters plus distractors taken from the words map of
 * those letters, at most POOL_SIZE letters in all, shuffled. Built once in the constructor.
 */
public class QuizQA {
    /**
     * Largest pool size; an answer longer than this gets no distractors, and its pool keeps every
     * letter.
     */
    private static final int POOL_SIZE = 21;

    private final String normalizedAnswer;
    private final List<String> answerList = new ArrayList<>();
    private final List<String> rubbishList;

    /** lang is not used: there is one words map. */
    public QuizQA(String lang, Quiz quiz, Context context) {
        // Example: "AB C" becomes "ABC", and the pool starts as A, B, C.
        normalizedAnswer = quiz.getAnswer().replace(" ", "");
        for (char ch : normalizedAnswer.toCharArray()) {
            answerList.add(String.valueOf(ch));
        }
        WordsMapHandler wmh = new WordsMapHandler(context);
        Set<String> candidates = new LinkedHashSet<>();
        // Each distinct answer letter is looked up once, in first-seen order; letters with no map
        // entry add nothing.
        for (String letter : new LinkedHashSet<>(answerList)) {
            WordsMap map = wmh.findByMapping(letter);
            if (map != null) {
                // A map entry holds its words one per line.
                candidates.addAll(Arrays.asList(map.getWords().split("\n")));
            }
        }
        // Drops every answer letter, and the next line drops the empty string left by blank lines,
        // so only other letters remain.
        candidates.removeAll(answerList);
        candidates.remove("");
        List<String> rubbish = new ArrayList<>(candidates);
        Collections.shuffle(rubbish);
        // Example: a 5-letter answer leaves room for 21 - 5 = 16 distractors, or fewer if fewer
        // candidates exist; the max keeps the bound at 0 for answers longer than 21.
        rubbishList = rubbish.subList(0, Math.max(0, Math.min(rubbish.size(), POOL_SIZE - answerList.size())));
        answerList.addAll(rubbishList);
        // Repeated answer letters stay in the pool, one per occurrence.
        Collections.shuffle(answerList);
    }

    /** The answer with its spaces removed. */
    public String getNormalizedAnswer() {
        return normalizedAnswer;
    }

    /** The shuffled pool of answer letters and distractors. */
    public List<String> getAnswerList() {
        return answerList;
    }

    /** A new mutable list of the distractors in the pool. */
    public List<String> getRubbishList() {
        return new ArrayList<>(rubbishList);
    }
}
