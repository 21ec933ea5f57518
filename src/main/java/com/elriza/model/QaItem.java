/*
 * Immutable pair of a question and its answer, both Strings set once by the constructor and read
 * through getters.
 */
package com.elriza.model;

/**
 * One question and answer of content/insurancesQuestionAndFlow.do.
 */
public class QaItem {
    private String question;
    private String answer;

    public QaItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
