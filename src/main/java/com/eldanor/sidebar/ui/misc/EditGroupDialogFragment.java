/*
 * Shows a dialog that creates a group (no group set) or edits a group's name, type and order, and
 * hands the choice to GroupSaveListener. newInstance passes the RecyclerView, the listener and the
 * group through setters, not arguments, and retains the instance so these survive configuration
 * changes. Clicking a type radio button enables the order choices only for the custom type. An
 * empty name shows a Snackbar on the RecyclerView instead of saving.
 */
package com.eldanor.sidebar.ui.misc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.lists.types.GroupType;
import com.eldanor.sidebar.lists.types.OrderType;
import com.eldanor.sidebar.model.AppGroup;

public class EditGroupDialogFragment extends DialogFragment {

    private EditGroupDialogFragment.GroupSaveListener saveListener;
    private RecyclerView recyclerView;

    private AppGroup group;

    RadioButton autoRadio, customRadio;
    RadioButton alphabeticRadio, userDefinedRadio;

    public static EditGroupDialogFragment newInstance(RecyclerView recyclerView, EditGroupDialogFragment.GroupSaveListener saveListener,
                                                      AppGroup group) {
        EditGroupDialogFragment f = new EditGroupDialogFragment();
        // Setter-supplied fields are not in the arguments bundle, so they stay only while the
        // instance is retained. A fragment built by the system through the empty constructor would
        // have them all null.
        f.setRetainInstance(true);
        f.setRecyclerView(recyclerView);
        f.setSaveListener(saveListener);
        f.setGroup(group);
        return f;
    }

    public EditGroupDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because AlertDialog supplies the container; the annotation
        // silences the lint warning about that.
        @SuppressLint("InflateParams") View root = inflater.inflate(R.layout.fragment_edit_group, null);
        final EditText nameInput = (EditText) root.findViewById(R.id.add_group_text);
        autoRadio = (RadioButton) root.findViewById(R.id.rbTypeAuto);
        customRadio = (RadioButton) root.findViewById(R.id.rbTypeCustom);
        alphabeticRadio = (RadioButton) root.findViewById(R.id.rbOrderAlphabetic);
        userDefinedRadio = (RadioButton) root.findViewById(R.id.rbOrderUserDefined);
        EditGroupDialogFragment.RadioClickListener radioClickListener = new EditGroupDialogFragment.RadioClickListener();
        autoRadio.setOnClickListener(radioClickListener);
        customRadio.setOnClickListener(radioClickListener);

        // Whether a group was supplied selects the "add" or the "edit" title.
        builder.setTitle(group == null ? R.string.appgroup_add_group_dialog_title : R.string.appgroup_edit_group_dialog_title)
                .setView(root)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, so a name of only spaces counts as empty. In that
                        // case the dialog still closes, saveListener is not called, and the
                        // Snackbar appears on the RecyclerView given to newInstance.
                        String groupName = nameInput.getText().toString().trim();
                        if (TextUtils.isEmpty(groupName)) {
                            Snackbar
                                    .make(recyclerView, R.string.appgroup_add_group_dialog_empty_name, Snackbar.LENGTH_LONG)
                                    .show();
                        } else {
                            // Automatic always gives ALPHABETIC. Custom with alphabetic gives
                            // ALPHABETIC. Custom with user-defined gives CUSTOM, and so does the
                            // case where neither type is checked.
                            final OrderType groupOrderType = autoRadio.isChecked() ?
                                    OrderType.ALPHABETIC : (customRadio.isChecked() && alphabeticRadio.isChecked()) ?
                                    OrderType.ALPHABETIC : OrderType.CUSTOM;
                            // Any state other than automatic checked, including none checked,
                            // yields GroupType.CUSTOM.
                            final GroupType groupType = autoRadio.isChecked() ?
                                    GroupType.AUTOMATIC : GroupType.CUSTOM;
                            if (saveListener != null) saveListener.onSave(groupName, groupType, groupOrderType);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });

        // Editing pre-fills every control and disables the order choices for automatic groups; a
        // new group leaves the controls as the layout defines them.
        if (group != null) {
            nameInput.setText(group.getName());
            boolean isAuto = group.getGroupType() == GroupType.AUTOMATIC;
            autoRadio.setChecked(isAuto);
            customRadio.setChecked(!isAuto);
            alphabeticRadio.setEnabled(!isAuto);
            userDefinedRadio.setEnabled(!isAuto);
            boolean orderTypeAlphabetic = group.getGroupOrderType() == OrderType.ALPHABETIC;
            alphabeticRadio.setChecked(orderTypeAlphabetic);
            userDefinedRadio.setChecked(!orderTypeAlphabetic);
        }

        return builder.create();
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSaveListener(EditGroupDialogFragment.GroupSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    public void setGroup(AppGroup group) {
        this.group = group;
    }

    public interface GroupSaveListener {

        /**
         * Receives a trimmed, non-empty name.
         */
        public void onSave(String groupName, GroupType type, OrderType orderType);

    }

    private class RadioClickListener implements View.OnClickListener {
        public RadioClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Only a click on the custom button enables the order choices; clicking automatic
            // disables both. Their checked state stays, but for automatic groups the save handler
            // ignores it.
            alphabeticRadio.setEnabled(v.getId() == R.id.rbTypeCustom);
            userDefinedRadio.setEnabled(v.getId() == R.id.rbTypeCustom);
        }
    }
}
