/*
 * Immutable description of one catalog entry: its widget type, display title, description, and the
 * drawable resource used as its preview icon.
 */
package com.eldanor.sidebar.adapter;

import com.eldanor.sidebar.lists.types.WidgetType;

public class WidgetInfo {
    private WidgetType type;
    private String title;
    private String description;

    /**
     * Boxed; WidgetSelectionAdapter treats values above zero as a drawable.
     */
    private Integer iconRes;

    public WidgetInfo(WidgetType type, String title, String description, Integer iconRes) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.iconRes = iconRes;
    }

    public WidgetType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Integer getIconRes() {
        return iconRes;
    }
}
