/*
 * Carries the group id, filter code and name text that AppGroupLoader.loadGroupData reads, with
 * value equality over all three fields.
 */
package com.eldanor.sidebar.util.appgroup;

public class AppGroupFilter {
    public int groupId;
    public int filterSelection;
    public String filterName;

    /**
     * Two filters match only when id, code and name all agree; a null name equals only another
     * null name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        AppGroupFilter that = (AppGroupFilter) o;

        if (groupId != that.groupId)
            return false;
        if (filterSelection != that.filterSelection)
            return false;
        return filterName != null ? filterName.equals(that.filterName) : that.filterName == null;

    }

    /**
     * Mixes the same three fields as equals, counting a null name as 0, so equal filters get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = groupId;
        result = 31 * result + filterSelection;
        result = 31 * result + (filterName != null ? filterName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AppGroupFilter{" +
                "groupId=" + groupId +
                ", appFilterSelection=" + filterSelection +
                ", appFilterName='" + filterName + '\'' +
                '}';
    }
}
