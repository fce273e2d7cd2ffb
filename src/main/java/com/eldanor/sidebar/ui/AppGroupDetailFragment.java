/*
 * Shows the apps of one group in a RecyclerView and keeps that list in step with the shared
 * GroupManager. onCreate reads the "two_pane_mode" and "item_id" arguments, looks up the group and
 * titles the host's toolbar. onCreateView then builds the adapter, the drag helper and the
 * empty-text view, and registers groupListener, which onDestroyView removes again. Group events
 * call the adapter's notify methods, which reach the data observer and so updateEmptyView. In
 * single-pane mode on Lollipop and later, the activity's enter transition is postponed in onCreate
 * and started on the first pre-draw of the inflated view.
 */
package com.eldanor.sidebar.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.AppListAdapter2;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.listeners.NoOpItemDragListener;
import com.eldanor.sidebar.util.recyclerview.ItemViewHolderListener;
import com.eldanor.sidebar.util.recyclerview.SwipeDragCallback;

/**
 * A fragment representing a single AppGroup detail screen.
 */
public class AppGroupDetailFragment extends Fragment implements ItemViewHolderListener {

    /**
     * The AppGroup detail content.
     */
    private AppGroup group;
    private RecyclerView recyclerView;
    private AppListAdapter2 adapter;
    /**
     * Stays false when the argument is absent. When true, the add-apps row is shown, and the
     * options menu and the transition postponement are skipped.
     */
    private boolean twoPane = false;
    private TextView emptyText;
    private View rootView;
    private ItemTouchHelper itemTouchHelper;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AppGroupDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getArguments() returns null when no bundle was set, so this fragment must always be
        // created with an arguments bundle.
        if (getArguments().containsKey("two_pane_mode")) {
            twoPane = getArguments().getBoolean("two_pane_mode");
        }

        // Must use the same condition as the deferEnterTransition call in onCreateView; if only
        // this half ran, the activity's postponed transition would never be started.
        if (!twoPane && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().postponeEnterTransition();
        }

        // onCreateView and onCreateOptionsMenu read group without a null check, so callers must
        // supply "item_id" for a group that GroupManager knows.
        if (getArguments().containsKey("item_id")) {
            // Load the group content specified by the fragment arguments.
            int itemId = getArguments().getInt("item_id");
            group = GroupManager.getInstance(getActivity()).getGroup(itemId);

            AppCompatActivity activity = (AppCompatActivity) this.getActivity();
            // The toolbar belongs to the host activity's layout; in a host without detail_toolbar
            // this is null and the title is left as it was.
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.detail_toolbar);
            if (toolbar != null) {
                activity.setSupportActionBar(toolbar);
                toolbar.setTitle(group.getName());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_appgroup_detail_content, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.app_group_content_list);
        // The adapter gets this fragment as its ItemViewHolderListener, so its view holders can
        // start drags through onStartDrag.
        adapter = new AppListAdapter2(this, group);

        // Covers inserts, removals and full refreshes, the three notifications groupListener
        // sends; range changes and moves keep the item count, so they are not overridden.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onChanged() {
                super.onChanged();
                updateEmptyView();
            }
        });
        recyclerView.setAdapter(adapter);

        emptyText = (TextView) rootView.findViewById(R.id.infoText);
        // Hidden first; the updateEmptyView call near the end of this method sets it from the real
        // item count.
        emptyText.setVisibility(View.GONE);

        LinearLayout addApps = (LinearLayout) rootView.findViewById(R.id.appgroup_detail_menu);
        // The inline add-apps row appears only in two-pane mode and only for CUSTOM groups; in
        // single-pane mode the same action comes from the options menu.
        if (twoPane && group != null && group.getGroupType() == GroupType.CUSTOM) {
            addApps.setVisibility(View.VISIBLE);
            addApps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppSelection();
                }
            });
        } else {
            addApps.setVisibility(View.GONE);
        }

        SwipeDragCallback callback = new SwipeDragCallback(adapter);
        OrderType orderType = group.getGroupOrderType();
        // Long-press reordering is enabled only for groups with a CUSTOM order, so alphabetic
        // lists cannot be rearranged by long press.
        callback.setLongPressDragEnabled(orderType == OrderType.CUSTOM);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        if (!twoPane && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            deferEnterTransition(rootView);
        }

        updateEmptyView();
        // Registered on every view creation and removed again in onDestroyView(); the two must stay paired or
        // listeners pile up on the shared GroupManager.
        GroupManager.getInstance(getActivity()).addListener(groupListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        GroupManager.getInstance(getActivity()).removeListener(groupListener);
        super.onDestroyView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void deferEnterTransition(final View view) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removed first so the callback runs once. Returning true lets the first frame
                // draw, and by then the view has been measured and laid out for the transition.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                // getActivity() can return null once the fragment is detached; the start is then skipped.
                if (getActivity() != null) {
                    getActivity().startPostponedEnterTransition();
                }
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // prevent menu in automatic group or two-pane mode
        if (!twoPane && group.getGroupType() != GroupType.AUTOMATIC) {
            inflater.inflate(R.menu.menu_app_group_content, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for any other item lets the host activity or other fragments handle it.
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_add_group_content:
                openAppSelection();
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    public void openAppSelection() {
        Intent addGroupContent = new Intent(getActivity(), AppSelectionActivity.class);
        // The selection screen gets the group id under the same "item_id" key that this fragment
        // reads.
        addGroupContent.putExtra("item_id", group.getId());
        startActivity(addGroupContent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on every resume, not only when the fragment is first created.
        AnalyticsTracker.sendScreenView("AppGroupDetailFragment", getActivity());
    }

    /**
     * Handles empty view visibility.
     */
    private void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Valid only after onCreateView has created itemTouchHelper.
        itemTouchHelper.startDrag(holder);
    }

    /**
     * Only events for the group shown here are handled. A position outside 0 to adapter.getItemCount() - 1
     * takes the adapter.notifyDataSetChanged() path; with 5 items, -1 and 5 both do.
     */
    NoOpItemDragListener groupListener = new NoOpItemDragListener() {

        @Override
        public void onEntryInserted(AppEntry entry, AppGroup toGroup, int position) {
            // GroupManager is shared, so events for other groups are ignored by comparing ids.
            if (toGroup.getId() == group.getId()) {
                if (position > -1 && position < adapter.getItemCount()) {
                    adapter.notifyItemInserted(position);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onEntryRemoved(AppEntry entry, AppGroup fromGroup, int position) {
            if (fromGroup.getId() == group.getId()) {
                if (position > -1 && position < adapter.getItemCount()) {
                    adapter.notifyItemRemoved(position);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
}
