// Stand-in for Miguel Catalan's MaterialSearchView
// (com.miguelcatalan.materialsearchview.MaterialSearchView): a search box laid over the toolbar,
// hidden until its menu item is tapped. Its views are built in code (no resources of its own): a
// close button and a text field on top, and under them the suggestions that contain the typed text.
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    private final EditText searchText;
    private final ListView suggestionList;
    private final ArrayAdapter<String> suggestionAdapter;
    private String[] suggestions = new String[0];
    private boolean open;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        // A single close button stands in for the library's bar, which has a back arrow that
        // closes the box, a clear button that only empties the text, and an optional voice button.
        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setContentDescription("Close search");
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchText.setTextColor(Color.BLACK);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter reports both its down and its up; only the down submits.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    submit(searchText.getText().toString());
                }
                return true;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
                filterSuggestions();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        bar.addView(closeButton, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        bar.addView(searchText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        column.addView(bar, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        suggestionAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                new ArrayList<String>());
        suggestionList = new ListView(context);
        suggestionList.setAdapter(suggestionAdapter);
        suggestionList.setVisibility(GONE);
        suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String suggestion = suggestionAdapter.getItem(position);
                searchText.setText(suggestion);
                // Every tapped suggestion is submitted here; the library only copies it into the
                // text unless setSubmitOnClick(true) was called.
                submit(suggestion);
            }
        });
        column.addView(suggestionList, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHint(CharSequence hint) {
        searchText.setHint(hint);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setSuggestions(String[] suggestions) {
        this.suggestions = suggestions != null ? suggestions : new String[0];
        filterSuggestions();
    }

    public boolean isSearchOpen() {
        return open;
    }

    /** Opens the search box; there is no opening animation, so animate changes nothing. */
    public void showSearch(boolean animate) {
        if (open) {
            return;
        }
        open = true;
        setVisibility(VISIBLE);
        searchText.requestFocus();
        imm().showSoftInput(searchText, 0);
        if (searchViewListener != null) {
            // This listener call comes at once here; the library, when animating, calls
            // onSearchViewShown only after its reveal animation ends.
            searchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        if (!open) {
            return;
        }
        open = false;
        searchText.setText(null);
        searchText.clearFocus();
        imm().hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }

    /** Tapping the given menu item opens the search box. */
    public void setMenuItem(MenuItem menuItem) {
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch(true);
                return true;
            }
        });
    }

    // A listener that does not take the query (returns false) leaves it to the box: it closes.
    private void submit(String query) {
        // Empty or blank text is passed on here too, whereas the library's submit skips a query
        // that is empty after trimming.
        if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(query)) {
            closeSearch();
        }
    }

    // Lists the suggestions containing the typed text (case-insensitive); none while it is empty.
    private void filterSuggestions() {
        String typed = searchText.getText().toString().trim().toLowerCase(Locale.getDefault());
        suggestionAdapter.clear();
        if (typed.length() > 0) {
            for (String suggestion : suggestions) {
                // A suggestion matches when it contains the typed text anywhere; the library's
                // adapter keeps only the suggestions that start with it.
                if (suggestion != null && suggestion.toLowerCase(Locale.getDefault()).contains(typed)) {
                    suggestionAdapter.add(suggestion);
                }
            }
        }
        suggestionList.setVisibility(suggestionAdapter.isEmpty() ? GONE : VISIBLE);
    }

    private InputMethodManager imm() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
