/*
 * Orders app entries by label using the default-locale Collator; a pair where either label is null
 * compares as equal.
 */
package com.eldanor.sidebar.adapter;

import com.eldanor.sidebar.model.AppEntry;

import java.text.Collator;
import java.util.Comparator;

public class NameComparator implements Comparator<AppEntry> {

    @Override
    public int compare(AppEntry a, AppEntry b) {
        final Collator collator = Collator.getInstance();
        // Labels are compared as stored, without Unicode normalization.
        collator.setDecomposition(Collator.NO_DECOMPOSITION);

        return a.getLabel() != null && b.getLabel() != null
                ? collator.compare(a.getLabel(), b.getLabel()) : 0;
    }
}
