package com.braravia.rspohcv.viewmodels.model;

import android.view.View;

/**
 * Ties a question to the views that show its answer (an EditText, a spinner, a radio button, a
 * map or a photo list; view2 is often null). Held only on screen, never turned into JSON.
 */
public class QuestionView {

    private final View view1;

    private final View view2;

    private final Question question;

    public QuestionView(View view1, View view2, Question question) {
        this.view1 = view1;
        this.view2 = view2;
        this.question = question;
    }

    public View getView1() {
        return view1;
    }

    public View getView2() {
        return view2;
    }

    public Question getQuestion() {
        return question;
    }
}
