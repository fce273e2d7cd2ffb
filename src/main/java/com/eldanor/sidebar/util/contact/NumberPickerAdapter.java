/*
 * Lists a contact's phone numbers with their type labels and keeps one tapped row as the
 * selection. The selected row is drawn in the theme's accent colour and the other rows in the
 * primary text colour. The owning dialog reads the choice through getSelectedNumber.
 */
package com.eldanor.sidebar.util.contact;

import android.app.Activity;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldanor.sidebar.R;
import com.eldanor.sidebar.util.AppUtils;

import java.util.List;

public class NumberPickerAdapter extends RecyclerView.Adapter<NumberPickerAdapter.NumberViewHolder> {
    Activity activity;

    int defaultColor;

    int selectedColor;

    List<ContactNumber> numbers = null;

    /**
     * -1 means nothing is selected yet.
     */
    int selectedPosition = -1;

    public NumberPickerAdapter(Activity activity) {
        this.activity = activity;
        resolveColors();
    }

    /**
     * Resolved once from the activity's theme when the adapter is built.
     */
    private void resolveColors() {
        selectedColor = AppUtils.getColorFromAttr(activity, R.attr.colorAccent);
        defaultColor = AppUtils.getColorFromAttr(activity, android.R.attr.textColorPrimary);
    }

    @Override
    public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_number_picker_list_item, parent, false);
        final NumberViewHolder holder = new NumberViewHolder(view);

        // The listener reads the holder's current adapter position, so it stays correct after the
        // holder is rebound to another row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int beforePosition = selectedPosition;
                selectedPosition = holder.getAdapterPosition();
                // The tapped row is recoloured directly, and the previously selected row is
                // rebound so that it recolours to the default.
                updateColors(holder);
                notifyItemChanged(beforePosition);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(NumberViewHolder holder, int position) {
        ContactNumber number = numbers.get(position);

        // getTypeLabel returns the given label for a custom type, so custom entries show an empty
        // type here.
        String typeLabel = (String) Phone.getTypeLabel(activity.getResources(), number.getType(), "");

        holder.typeView.setText(typeLabel);
        holder.numberView.setText(number.getNumber());

        updateColors(holder);
    }

    private void updateColors(NumberViewHolder holder) {
        // Compares against the holder's position, so the same test works both from a bind and from
        // a click.
        int color = selectedPosition == holder.getAdapterPosition() ? selectedColor : defaultColor;

        holder.numberView.setTextColor(color);
        holder.typeView.setTextColor(color);
    }

    @Override
    public int getItemCount() {
        return numbers == null ? 0 : numbers.size();
    }

    /**
     * Does not notify the RecyclerView, so it must be called before the adapter is attached, as
     * the dialog does.
     */
    public void setNumbers(List<ContactNumber> numbers) {
        this.numbers = numbers;
    }

    /**
     * Null when no list is set or nothing has been tapped.
     */
    public ContactNumber getSelectedNumber() {
        return numbers != null && selectedPosition > -1 && numbers.size() >= selectedPosition ? numbers.get(selectedPosition) : null;
    }

    public class NumberViewHolder extends RecyclerView.ViewHolder {
        public TextView typeView;
        public TextView numberView;

        public NumberViewHolder(View view) {
            super(view);
            typeView = (TextView) view.findViewById(R.id.type);
            numberView = (TextView) view.findViewById(R.id.number);
        }
    }
}
