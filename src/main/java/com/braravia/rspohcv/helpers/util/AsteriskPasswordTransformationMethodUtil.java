package com.braravia.rspohcv.helpers.util;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Shows every character of a field as '*'.
 */
public class AsteriskPasswordTransformationMethodUtil extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AsteriskCharSequence(source);
    }

    /**
     * Reads as the source's length of asterisks, and follows later edits of the source.
     */
    private static class AsteriskCharSequence implements CharSequence {

        private final CharSequence source;

        AsteriskCharSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Wraps the source's slice rather than a string of stars, so the slice also keeps
            // following the source's length.
            return new AsteriskCharSequence(source.subSequence(start, end));
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            // Calls length() on each pass, so the result matches the source's length at the time
            // of the call; an empty source gives "".
            for (int i = 0; i < length(); i++) {
                stringBuilder.append('*');
            }
            return stringBuilder.toString();
        }
    }
}
