/*
 * On each click, builds a new PopupMenu anchored to the clicked view. The menu is filled from
 * R.menu.menu_widget plus the items the BaseWidget adds, and that same BaseWidget receives the
 * item clicks.
 */
package com.eldanor.sidebar.popup;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.widget.BaseWidget;

public class PopupMenuClickListener implements View.OnClickListener {
    Context context;
    BaseWidget menuListener;

    public PopupMenuClickListener(Context context, BaseWidget menuListener) {
        this.context = context;
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(View view) {
        PopupMenu menu = new PopupMenu(context, view);
        menu.inflate(R.menu.menu_widget);
        menu.setOnMenuItemClickListener(menuListener);
        menuListener.addMenuItems(menu);
        menu.show();
    }
}
