/*
 * Lets a view holder hand itself to a listener through onStartDrag.
 */
package com.eldanor.sidebar.util.recyclerview;

import android.support.v7.widget.RecyclerView;

public interface ItemViewHolderListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
