/*
 * Lists the user's app groups in a RecyclerView, with drag and swipe through an ItemTouchHelper
 * and a dialog for adding groups. The activity registers with the GroupManager singleton and
 * refreshes the adapter on each group or entry change. A layout that contains
 * appgroup_detail_container switches to two-pane mode, where a menu view replaces the floating
 * button as the add trigger. Without premium, adding stops at three groups and an upsell dialog
 * appears instead. Saving the add dialog passes name, list type and order type to
 * GroupManager.createGroup.
 */
package com.eldanor.sidebar.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.adapter.AppGroupAdapter;
import com.eldanor.sidebar.adapter.GroupManager;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppEntry;
import com.eldanor.sidebar.model.AppGroup;
import com.eldanor.sidebar.ui.misc.EditGroupDialogFragment;
import com.eldanor.sidebar.util.AnalyticsTracker;
import com.eldanor.sidebar.util.AnimationHelper;
import com.eldanor.sidebar.util.listeners.NoOpItemDragListener;
import com.eldanor.sidebar.util.Utils;
import com.eldanor.sidebar.util.recyclerview.ItemViewHolderListener;
import com.eldanor.sidebar.util.recyclerview.SwipeDragCallback;

public class AppGroupActivity extends AppCompatActivity implements ItemViewHolderListener {
	
	private RecyclerView recyclerView;
	private AppGroupAdapter adapter;
	private android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
	
	/**
	 * True when the inflated layout holds a detail container, meaning the wide two-pane layout.
	 */
	private boolean detailPane;
	
	/**
	 * Refreshes the list on group changes. Positional updates happen only for positions inside
	 * 0..count−1; anything else, such as −1, falls back to adapter.notifyDataSetChanged().
	 */
	NoOpItemDragListener dataListener = new NoOpItemDragListener() {
		
		@Override
		public void onEntryInserted(AppEntry app, AppGroup toGroup, int position) {
			// Entry insertions and removals redraw every row, whatever the position.
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onEntryRemoved(AppEntry app, AppGroup fromGroup, int position) {
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onGroupMoved(AppGroup group, int position) {
			// For a move, only the single row at position is redrawn.
			if (position > -1 && position < adapter.getItemCount()) {
				adapter.notifyItemChanged(position);
			} else {
				adapter.notifyDataSetChanged();
			}			
		}
		
		@Override
		public void onGroupUpdated(AppGroup group, int position) {
			adapter.notifyDataSetChanged();
		}
		
		@Override
		public void onGroupInserted(AppGroup group, int position) {
			// The bounds check uses the current count, so the adapter must already include the new
			// group. With 4 groups after the insert, positions 0–3 animate.
			if (position > -1 && position < adapter.getItemCount()) {
				adapter.notifyItemInserted(position);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onGroupRemoved(AppGroup group, int position) {
			// If the adapter already excludes the removed group, removing the last one gives a
			// position equal to the count and takes the full refresh. Example: removing index 2 of
			// 3 leaves a count of 2.
			if (position > -1 && position < adapter.getItemCount()) {
				adapter.notifyItemRemoved(position);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appgroup_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(getTitle());
		
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		recyclerView = (RecyclerView) findViewById(R.id.appgroup_list);
		assert recyclerView != null;
		
		adapter = new AppGroupAdapter(this, this);
		recyclerView.setAdapter(adapter);
		
		// The callback applies swipe and drag to the adapter. onStartDrag below reuses this same
		// helper to begin a drag on request.
		SwipeDragCallback callback = new SwipeDragCallback(adapter);
		itemTouchHelper = new android.support.v7.widget.helper.ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
		
		// Only the two-pane layout defines this container.
		if (findViewById(R.id.appgroup_detail_container) != null) {
			detailPane = true;
		}
		
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		if (detailPane) {
			// INVISIBLE keeps the button's space in the layout while the menu view takes over
			// adding.
			fab.setVisibility(View.INVISIBLE);
			LinearLayout menu = (LinearLayout) findViewById(R.id.appgroup_menu);
			menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showAddGroupDialog();
				}
			});
		} else {
			fab.setVisibility(View.VISIBLE);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showAddGroupDialog();
				}
			});
			AnimationHelper.fadeInView(fab, this);
		}
		
		// The listener is registered once per creation and removed in onPause when finishing or
		// when the activity is recreated for a configuration change.
		GroupManager.getInstance(this).addListener(dataListener);
	}
	
	@Override
	protected void onPause() {
		// Removed only when finishing or recreated, so updates keep arriving while another screen
		// covers this one.
		if (isFinishing() || isChangingConfigurations()) {
			GroupManager.getInstance(this).removeListener(dataListener);		
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A screen view is sent on every resume, named by the class's simple name.
		AnalyticsTracker.sendScreenView(getClass().getSimpleName(), this);				
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_app_group, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up just finishes, so the user returns to whichever screen started this one.
			finish();
			handled = true;
			break;
		case R.id.action_add_group:
			showAddGroupDialog();
			handled = true;
			break;
		default:
			// Returning false lets the framework offer the item to other handlers.
			handled = false;
			break;
		}
		return handled;
	}
	
	public boolean isDetailPane() {
		return detailPane;
	}
	
	public void showAddGroupDialog() {
		// Example: without premium, 3 existing groups bring up the upsell; with 2, the add dialog
		// opens and a third may be created.
		if (!Utils.isPremium(this) && GroupManager.getInstance(this).getGroupCount() >= 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The 3 here fills the string's placeholder and has to match the limit in the check
			// above.
			builder.setMessage(String.format(getString(R.string.appgroup_go_pro), 3));
			builder.setPositiveButton(R.string.appgroup_go_pro_details, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(AppGroupActivity.this, ExtendedVersionActivity.class);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.create().show();
		} else {
			EditGroupDialogFragment dialog = EditGroupDialogFragment.newInstance(recyclerView, dialogListener, null);
			dialog.show(getFragmentManager(), "dialog");
		}
	} 
	
	
	private EditGroupDialogFragment.GroupSaveListener dialogListener = new EditGroupDialogFragment.GroupSaveListener() {
		@Override
		public void onSave(String name, GroupType listType, OrderType orderType) {
			// The list itself is refreshed only through dataListener callbacks, not here.
			GroupManager.getInstance(AppGroupActivity.this).createGroup(name, listType, orderType);
		}
	};

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		// The adapter received this activity as its listener when it was built, so drag requests
		// from its rows arrive here.
		itemTouchHelper.startDrag(viewHolder);
	}
}
