/*
 * Orders app entries by ascending position; for example, positions 2 and 5 give -1, and equal
 * positions give 0.
 */
package com.eldanor.sidebar.adapter;

import com.eldanor.sidebar.model.AppEntry;

import java.util.Comparator;

public class RankComparator implements Comparator<AppEntry> {

    @Override
    public int compare(AppEntry a, AppEntry b) {
        return a.getPosition() < b.getPosition() ? -1 : a.getPosition() == b.getPosition() ? 0 : 1;
    }
}
