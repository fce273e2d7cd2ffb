/*
 * Shows a contact's numbers in a list and lets the user either call the tapped number once or make
 * it the default. The numbers and the listener are set through newInstance before show.
 * onCreateDialog builds a new NumberPickerAdapter over them. Each button checks the adapter's
 * selection before passing it to the listener.
 */
package com.eldanor.sidebar.util.contact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.eldanor.sidebar.R;

import java.util.List;

public class NumberPickerDialog extends DialogFragment {
    List<ContactNumber> numbers = null;
    NumberPickerListener listener;

    /**
     * Callbacks for the two buttons: the neutral button sends the number for a single call, and
     * the positive button sends it to become the default.
     */
    public interface NumberPickerListener {
        void onNumberSelected(ContactNumber number);

        void onDefaultNumberSelected(ContactNumber contactNumber);
    }

    public static NumberPickerDialog newInstance(List<ContactNumber> numbers, NumberPickerListener listener) {
        NumberPickerDialog dialog = new NumberPickerDialog();
        // the listener and the number list are not kept in the arguments,
        // so the instance is retained across configuration changes
        dialog.setRetainInstance(true);
        dialog.setNumbers(numbers);
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Prepare Dialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        //Inflate Layout for Dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent exists yet; the AlertDialog places this view itself through setView.
        View customDialogView = inflater.inflate(R.layout.fragment_number_picker_list, null);

        //set RecyclerView list
        final NumberPickerAdapter adapter = new NumberPickerAdapter(getActivity());
        // The selection lives only in this adapter, which is created anew each time the dialog
        // view is built.
        adapter.setNumbers(numbers);
        RecyclerView recyclerView = (RecyclerView) customDialogView.findViewById(R.id.number_picker_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        //Build Dialog
        builder.setTitle(getActivity().getString(R.string.contact_number_picker_title))
                .setView(customDialogView)
                .setPositiveButton(getActivity().getString(R.string.contact_number_picker_standard),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // AlertDialog buttons dismiss the dialog after this handler, so
                                // with no valid number the dialog closes after the toast without
                                // calling the listener.
                                if (isNumberSelected(adapter)) {
                                    listener.onDefaultNumberSelected(adapter.getSelectedNumber());
                                }
                            }
                        })
                .setNeutralButton(getActivity().getString(R.string.contact_number_picker_once),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same check as the positive button, but this button asks for a
                                // one-time call.
                                if (isNumberSelected(adapter)) {
                                    listener.onNumberSelected(adapter.getSelectedNumber());
                                }
                            }
                        });
        //Return the Dialog
        return builder.create();
    }

    /**
     * A selection counts only when a row has been tapped and its number text is not null or empty;
     * otherwise a short toast says nothing was selected.
     */
    private boolean isNumberSelected(NumberPickerAdapter adapter) {
        boolean isSelected = false;
        ContactNumber number = adapter.getSelectedNumber();
        if (number != null && !TextUtils.isEmpty(number.getNumber())) {
            isSelected = true;
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.contact_number_picker_nothing_selected), Toast.LENGTH_SHORT).show();
        }
        return isSelected;
    }

    /**
     * Stores the list with no check; a null list shows an empty picker, because the adapter counts
     * null as zero rows.
     */
    public void setNumbers(List<ContactNumber> numbers) {
        this.numbers = numbers;
    }

    public void setListener(NumberPickerListener listener) {
        this.listener = listener;
    }
}
