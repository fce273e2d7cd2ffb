/*
 * Builds a compound search box by inflating view_search into this RelativeLayout. A text watcher
 * on the field swaps the clear button and the info view by whether the text is empty. After each
 * change it passes the full text to the optional SearchListener. The clear button empties the
 * field, which runs the watcher again, so the listener also sees the cleared text.
 */
package com.eldanor.sidebar.ui.misc;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eldanor.sidebar.R;

public class CustomSearchView extends RelativeLayout {

    EditText searchField;
    TextView appNameFilter;
    View searchInfo;
    View clearButton;
    SearchListener searchListener;

    public CustomSearchView(Context context) {
        this(context, null);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this view, so
        // findViewById below finds them.
        layoutInflater.inflate(R.layout.view_search, this, true);

        appNameFilter = (TextView) findViewById(R.id.app_name_filter);
        searchInfo = findViewById(R.id.search_info);
        clearButton = findViewById(R.id.search_clear);
        searchField = (EditText) findViewById(R.id.search_edit_text);
        searchField.addTextChangedListener(new SearchTextWatcher());
        // Starts hidden, as the watcher would set it for empty text, until the first change;
        // searchInfo keeps its visibility from the layout.
        clearButton.setVisibility(View.INVISIBLE);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText triggers afterTextChanged, which hides this button and notifies the
                // listener.
                searchField.setText("");
            }
        });
    }

    public EditText getSearchField() {
        return searchField;
    }

    /**
     * Only one listener is kept: a new one replaces the old one, and null stops notifications.
     */
    public void setSearchFieldListener(SearchListener listener) {
        this.searchListener = listener;
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Exactly one of the two views is visible: clear for non-empty text, info for empty
            // text. INVISIBLE keeps their space, so the layout does not shift.
            clearButton.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
            searchInfo.setVisibility(TextUtils.isEmpty(s.toString()) ? View.VISIBLE : View.INVISIBLE);
            if (searchListener != null)
                searchListener.onSearchChanged(getSearchField().getText().toString());
        }
    }

    public interface SearchListener {
        void onSearchChanged(String newText);
    }
}
