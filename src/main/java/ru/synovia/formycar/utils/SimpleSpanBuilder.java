/*
 * Builds text from appended pieces and makes chosen pieces clickable and blue. append records each
 * piece that carries spans together with its start offset in the text accumulated so far. build
 * copies the whole text into a SpannableStringBuilder and applies every recorded section to it.
 */
package ru.synovia.formycar.utils;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

public class SimpleSpanBuilder {

    private StringBuilder stringBuilder = new StringBuilder();
    private List<SpanSection> spanSections = new ArrayList<>();

    public SimpleSpanBuilder append(String text, ClickableSpan... what) {
        if (what != null && what.length > 0) {
            // The start offset is read before appending. Example: after "Read " (length 5), a
            // clickable "terms" covers offsets 5 to 10.
            spanSections.add(new SpanSection(text, stringBuilder.length(), what));
        }
        stringBuilder.append(text);
        return this;
    }

    public SpannableStringBuilder build() {

        SpannableStringBuilder result = new SpannableStringBuilder(stringBuilder.toString());
        for (SpanSection s : spanSections) {
            s.apply(result);
        }
        return result;

    }

    @Override
    public String toString() {
        return stringBuilder.toString();
    }

    private class SpanSection {
        private final ClickableSpan[] spans;
        private final String text;
        private final int startIndex;

        public SpanSection(String text, int startIndex, ClickableSpan... spans) {
            this.spans = spans;
            this.text = text;
            this.startIndex = startIndex;
        }

        public void apply(SpannableStringBuilder result) {
            if (result == null) return;
            ForegroundColorSpan fcs;
            for (ClickableSpan cs : spans) {
                // With INCLUSIVE_EXCLUSIVE, text inserted later at the start joins the span and
                // text at the end does not. A separate color span is added for each clickable
                // span, all over the same range.
                result.setSpan(cs, startIndex, startIndex + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                // применение цвета
                fcs = new ForegroundColorSpan(Color.parseColor("#0000ff"));
                result.setSpan(fcs,startIndex, startIndex + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            }
        }
    }
}
