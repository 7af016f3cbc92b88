/*
 * Stand-in for MaterialSearchView (com.miguelcatalan:materialsearchview), which no registry
 * reachable here serves. Written from MainActivity's calls: a text field, hidden until the
 * toolbar item handed to setMenuItem opens it, that reports each change and each submitted query
 * (the keyboard's search action) to its OnQueryTextListener and its opening and closing to its
 * SearchViewListener.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);

        boolean onQueryTextSubmit(String query);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText searchText;
    private boolean searchOpen;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setHint(android.R.string.search_go);
        searchText.setBackgroundColor(Color.WHITE);
        addView(searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null)
                    queryTextListener.onQueryTextChange(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String query = searchText.getText().toString();
                // An empty query is not submitted.
                if (queryTextListener != null && query.trim().length() > 0)
                    queryTextListener.onQueryTextSubmit(query);
                return true;
            }
        });
        setVisibility(GONE);
    }

    /** A click on the item opens the search. */
    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void showSearch() {
        if (searchOpen)
            return;
        searchOpen = true;
        setVisibility(VISIBLE);
        searchText.requestFocus();
        inputMethodManager().showSoftInput(searchText, 0);
        if (searchViewListener != null)
            searchViewListener.onSearchViewShown();
    }

    /** Clears the text, hides the keyboard and the view. */
    public void closeSearch() {
        if (!searchOpen)
            return;
        searchOpen = false;
        searchText.setText(null);
        inputMethodManager().hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        setVisibility(GONE);
        if (searchViewListener != null)
            searchViewListener.onSearchViewClosed();
    }

    /** The app hands this view no suggestions, so there is no list to show. */
    public void showSuggestions() {
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
