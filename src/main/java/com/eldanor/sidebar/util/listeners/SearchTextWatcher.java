/*
 * Turns edits of a search field into a normalized query and passes it to every registered
 * QueryListener, in the order they were added, after each change.
 */
package com.eldanor.sidebar.util.listeners;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;

public class SearchTextWatcher implements TextWatcher {

    private List<QueryListener> listeners = new ArrayList<>();

    public void addListener(QueryListener listener) {
        listeners.add(listener);
    }

    private void notifyListeners(String query) {
        for (QueryListener listener : listeners) {
            listener.onQueryChanged(query);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Null or empty text gives an empty query; otherwise the text is trimmed and upper-cased
        // with the default locale, so "  mail " becomes "MAIL".
        String newValue = "";
        if (editable != null && !TextUtils.isEmpty(editable.toString())) {
            newValue = editable.toString().trim().toUpperCase();
        }
        notifyListeners(newValue);
    }

    public interface QueryListener {
        void onQueryChanged(String query);
    }
}
