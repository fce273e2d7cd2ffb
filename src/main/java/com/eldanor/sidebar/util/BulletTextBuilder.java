/*
 * Turns lines into one styled text where each line is its own paragraph with a BulletSpan of the
 * given gap width.
 */
package com.eldanor.sidebar.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;

public class BulletTextBuilder {

    public static CharSequence bulletList(
            @SuppressWarnings("SameParameterValue") int gapWidth, CharSequence... lines) {
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        for (int i = 0; i < lines.length; i++) {
            // A newline ends every line but the last, so each span covers its own paragraph: ("a",
            // "b") become "a\n" and "b", and no lines give an empty result.
            String currentline = lines[i] + (i < (lines.length - 1) ? "\n" : "");
            final Spannable spannable = new SpannableString(currentline);
            spannable.setSpan(new BulletSpan(gapWidth), 0, spannable.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append(spannable);
        }
        return sb;
    }

}
