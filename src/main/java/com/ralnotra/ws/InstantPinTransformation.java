/*
 * Masks PIN input so every character shows as a bullet at once, without the brief reveal of the
 * last typed character that the parent's transformation gives. Masked wraps the source and reads
 * its length on each call, so it follows later edits while never returning a source character.
 */
package com.ralnotra.ws;

import android.text.GetChars;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import java.util.Arrays;

public final class InstantPinTransformation extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new Masked(source);
    }

    private static final class Masked implements CharSequence, GetChars {
        private final CharSequence source;

        Masked(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            if (index < 0 || index >= length()) {
                throw new IndexOutOfBoundsException();
            }
            // Every valid index gives the same bullet, whatever the source holds there.
            return '\u2022';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            if (start < 0 || end < start || end > length()) {
                throw new IndexOutOfBoundsException();
            }
            char[] masked = new char[end - start];
            Arrays.fill(masked, '\u2022');
            return new String(masked);
        }

        @Override
        public void getChars(int start, int end, char[] destination, int destinationStart) {
            if (start < 0 || end < start || end > length()) {
                throw new IndexOutOfBoundsException();
            }
            // Writes end minus start bullets starting at destinationStart; start 1 and end 4 fill
            // three slots. No source characters are copied.
            Arrays.fill(destination, destinationStart, destinationStart + end - start, '\u2022');
        }

        @Override
        public String toString() {
            return subSequence(0, length()).toString();
        }
    }
}
