package com.eldanor.sidebar.adapter;

import java.util.Comparator;

import com.eldanor.sidebar.model.AppGroup;

/***
 * Compare the groups... used to order the list.
 */
@SuppressWarnings("unchecked")
public class GroupComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        // Any element that is not an AppGroup throws ClassCastException.
        AppGroup group1 = (AppGroup) o1;
        AppGroup group2 = (AppGroup) o2;
        return compareGroups(group1, group2);
    }

    /**
     * Ascending by position. Explicit comparisons rather than subtraction cannot overflow for
     * far-apart positions. Equal positions give 0.
     */
    public int compareGroups(AppGroup group1, AppGroup group2) {

        // if group 1 is less than group 2 return -1
        // if they are equal return 0
        // if group 1 is greater than group 2 return 1
        return group1.getPosition() < group2.getPosition() ? -1: (group1.getPosition() == group2.getPosition() ? 0 : 1);
    }
}
